// Stand-in for the kd.bos host (no registry serves it): its part that this project needs.
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The host's start: reads a JSON session file (entities it adds, rows for the store, pages to open
 * with their steps), opens each page through its form's metadata and plug-ins, fires the events of
 * each step and prints what the page showed; at the end, once the product's background tasks are
 * done, each page's values and the store's rows of every entity written.
 */
public class SessionHost {

    public static void main(String[] args) throws IOException, InterruptedException {
        JSONObject session = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])),
                StandardCharsets.UTF_8), Feature.OrderedField);
        load(session.getJSONObject("entities"), session.getJSONObject("rows"));
        List<FormView> views = new ArrayList<>();
        for (Object item : session.getJSONArray("pages")) {
            JSONObject page = (JSONObject) item;
            String form = page.getString("form");
            FormView view = open(form, page.getString("pageId"), page.get("pk"), page.getJSONObject("params"));
            views.add(view);
            String name = "[" + form + " " + view.getPageCache().getPageId() + "] ";
            print(name + "open", view);
            for (Object step : page.getJSONArray("steps")) {
                print(name + step, view);
                run(view, (JSONObject) step);
                print(null, view);
            }
        }
        awaitBackgroundTasks();
        System.out.println("== pages");
        views.forEach(view -> System.out.println(view.getFormShowParameter().getFormId() + " "
                + view.getModel().getDataEntity() + (view.getModel().isDataChanged() ? " (changed)" : "")));
        System.out.println("== store");
        for (String entity : Store.written()) {
            Store.rows(entity).forEach(row -> System.out.println(entity + " " + row));
        }
    }

    private static void print(String title, FormView view) {
        if (title != null) {
            System.out.println(title);
        }
        view.drain().forEach(line -> System.out.println("    " + line));
    }

    /** Adds the session's entities and puts its rows (basedata values as pks) in the store. */
    @SuppressWarnings("unchecked")
    public static void load(JSONObject entities, JSONObject rows) {
        Metadata.addEntities(entities);
        if (rows != null) {
            rows.forEach((entity, list) -> ((List<Object>) list).forEach(row -> Store.put(
                    DataModel.toRow(Metadata.type(entity), (Map<String, Object>) row))));
        }
    }

    /** Opens a form: a saved row when pk is given, a new one otherwise. */
    public static FormView open(String formId, String pageId, Object pk, Map<String, Object> params) {
        JSONObject form = Metadata.form(formId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (params != null) {
            params.forEach(parameter::setCustomParam);
        }
        String entity = form.getString("entity");
        MainEntityType type = entity != null ? Metadata.type(entity) : new MainEntityType(formId, formId);
        DynamicObject data = pk == null ? new DynamicObject(type) : Store.row(entity, pk);
        if (data == null) {
            throw new IllegalArgumentException("no " + entity + " row " + pk);
        }
        FormView view = new FormView(pageId != null ? pageId : UUID.randomUUID().toString(), parameter,
                new DataModel(type, data), form.getJSONObject("controls"));
        for (Object plugin : form.getJSONArray("plugins")) {
            try {
                AbstractFormPlugin instance = (AbstractFormPlugin) Class.forName(plugin.toString()).getDeclaredConstructor().newInstance();
                instance.setView(view);
                view.getPlugins().add(instance);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot load plug-in " + plugin, e);
            }
        }
        EventObject event = new EventObject(view);
        fire(view, plugin -> plugin.registerListener(event));
        fire(view, plugin -> {
            if (pk != null) {
                plugin.afterLoadData(event);
            } else {
                plugin.afterCreateNewData(event);
            }
        });
        fire(view, plugin -> plugin.beforeBindData(event));
        fire(view, plugin -> plugin.afterBindData(event));
        return view;
    }

    private static void fire(FormView view, Consumer<AbstractFormPlugin> event) {
        view.getPlugins().forEach(event);
    }

    /** One step of a session: set, click, event, operation or close. */
    public static void run(FormView view, JSONObject step) {
        if (step.containsKey("set")) {
            set(view, step.getString("set"), step.get("value"), step.getIntValue("row") - 1);
        } else if (step.containsKey("click")) {
            click(view, step.getOrDefault("toolbar", "toolbarap").toString(), step.getString("click"));
        } else if (step.containsKey("event")) {
            event(view, step.getOrDefault("key", "customtda").toString(), step.getString("event"), step.getString("args"));
        } else if (step.containsKey("operation")) {
            Object pk = step.get("pk");
            operate(view, step.getString("operation"), pk instanceof Integer ? Long.valueOf((Integer) pk) : pk);
        } else if (step.containsKey("close")) {
            close(view);
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** The user sets a field (row from 0 for an entry field, -1 for the header). */
    public static void set(FormView view, String field, Object value, int row) {
        DataModel model = view.getModel();
        Object oldValue = row < 0 ? model.getValue(field) : model.getValue(field, row);
        if (row < 0) {
            model.setValue(field, value);
        } else {
            model.setValue(field, value, row);
        }
        Object newValue = row < 0 ? model.getValue(field) : model.getValue(field, row);
        PropertyChangedArgs args = new PropertyChangedArgs(model.property(field),
                new ChangeData[]{new ChangeData(oldValue, newValue)});
        fire(view, plugin -> plugin.propertyChanged(args));
    }

    public static void click(FormView view, String toolbar, String itemKey) {
        ((Toolbar) view.getControl(toolbar)).fireItemClick(itemKey);
    }

    public static void event(FormView view, String controlKey, String eventName, String eventArgs) {
        CustomEventArgs args = new CustomEventArgs(view.getControl(controlKey), eventName, eventArgs);
        fire(view, plugin -> plugin.customEvent(args));
    }

    /** An operation on a list row, run as a Donothing operation. */
    public static void operate(FormView view, String operateKey, Object pk) {
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(
                new Donothing(operateKey, new ListSelectedRow(pk)));
        fire(view, plugin -> plugin.beforeDoOperation(args));
    }

    public static void close(FormView view) {
        BeforeClosedEvent event = new BeforeClosedEvent(view);
        fire(view, plugin -> plugin.beforeClosed(event));
        view.close();
    }

    /** Waits until the product's executor has run every task handed to it. */
    public static void awaitBackgroundTasks() throws InterruptedException {
        ThreadPoolExecutor executor = ThreadUtils.get();
        long deadline = System.currentTimeMillis() + 30_000L;
        while (executor.getCompletedTaskCount() < executor.getTaskCount() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10L);
        }
    }
}
