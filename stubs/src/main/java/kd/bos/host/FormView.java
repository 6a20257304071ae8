// Stand-in for the kd.bos host (no registry serves it): its part that this project needs.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.CustomControl;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/** An open page: its model, controls, page cache and plug-ins; what it shows is recorded. */
public class FormView implements IFormView {

    private static final Map<String, FormView> OPEN_PAGES = new ConcurrentHashMap<>();

    private final String pageId;
    private final FormShowParameter showParameter;
    private final DataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> shown = new ArrayList<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, String> bigObjects = new HashMap<>();

    FormView(String pageId, FormShowParameter showParameter, DataModel model, Map<String, Object> controlKinds) {
        this.pageId = pageId;
        this.showParameter = showParameter;
        this.model = model;
        controlKinds.forEach((key, kind) -> controls.put(key, newControl(key, kind.toString())));
        OPEN_PAGES.put(pageId, this);
    }

    private Control newControl(String key, String kind) {
        switch (kind) {
            case "toolbar":
                return new Toolbar(key, shown);
            case "combo":
                return new ComboEdit(key, shown);
            case "label":
                return new Label(key, shown);
            case "custom":
                return new CustomControl(key, shown);
            default:
                throw new IllegalArgumentException("unknown control kind " + kind);
        }
    }

    List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** What the page has shown since the last call. */
    public List<String> drain() {
        List<String> what = new ArrayList<>(shown);
        shown.clear();
        return what;
    }

    void close() {
        OPEN_PAGES.remove(pageId);
    }

    @Override
    public DataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IFormView getViewNoPlugin(String otherPageId) {
        return OPEN_PAGES.get(otherPageId);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            shown.add("enable " + key + ": " + enable);
        }
    }

    @Override
    public void showTipNotification(String message) {
        shown.add("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        shown.add("success: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        shown.add("error: " + message);
    }

    @Override
    public void showErrMessage(String errorCode, String title) {
        shown.add("error message: " + title + " " + errorCode);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shown.add("show form: " + parameter.getFormId() + " " + parameter.getCustomParams());
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String getPageId() {
                return pageId;
            }

            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public String getBigObject(String key) {
                return bigObjects.get(key);
            }

            @Override
            public void putBigObject(String key, String value) {
                bigObjects.put(key, value);
            }

            @Override
            public void removeBigObject(String key) {
                bigObjects.remove(key);
            }
        };
    }
}
