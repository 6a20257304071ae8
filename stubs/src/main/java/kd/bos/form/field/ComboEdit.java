// Stand-in for the kd.bos host (no registry serves it): only what this project calls.
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {

    public ComboEdit(String key, List<String> shown) {
        super(key, shown);
    }

    public void setComboItems(List<ComboItem> items) {
        show("combo", items);
    }
}
