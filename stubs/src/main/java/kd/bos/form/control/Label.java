// Stand-in for the kd.bos host (no registry serves it): only what this project calls.
package kd.bos.form.control;

import java.util.List;

public class Label extends Control {

    public Label(String key, List<String> shown) {
        super(key, shown);
    }

    public void setText(String text) {
        show("label", text);
    }
}
