// Stand-in for the kd.bos host (no registry serves it): only what this project calls.
package kd.bos.form.control;

import java.util.List;

/** A control of a form; what it shows goes to its page's record. */
public class Control {

    private final String key;
    private final List<String> shown;

    public Control(String key, List<String> shown) {
        this.key = key;
        this.shown = shown;
    }

    protected void show(String kind, Object content) {
        shown.add(kind + " " + key + ": " + content);
    }
}
