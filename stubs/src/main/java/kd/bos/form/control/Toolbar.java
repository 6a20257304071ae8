// Stand-in for the kd.bos host (no registry serves it): only what this project calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public Toolbar(String key, List<String> shown) {
        super(key, shown);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** The user clicks an item: every listener hears it. */
    public void fireItemClick(String itemKey) {
        ItemClickEvent event = new ItemClickEvent(this, itemKey);
        itemClickListeners.forEach(listener -> listener.itemClick(event));
    }
}
