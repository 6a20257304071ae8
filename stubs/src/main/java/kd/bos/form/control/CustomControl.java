// Stand-in for the kd.bos host (no registry serves it): only what this project calls.
package kd.bos.form.control;

import java.util.List;

/** A custom control: the data handed to it goes to the page in the browser. */
public class CustomControl extends Control {

    public CustomControl(String key, List<String> shown) {
        super(key, shown);
    }

    public void setData(Object data) {
        show("custom", data);
    }
}
