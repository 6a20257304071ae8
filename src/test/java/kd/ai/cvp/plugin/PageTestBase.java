package kd.ai.cvp.plugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import org.junit.Before;

import kd.bos.host.FormView;
import kd.bos.host.SessionHost;
import kd.bos.host.Store;

/** Opens forms through the host stand-in as its start does, over the example session's data. */
public abstract class PageTestBase {

    @Before
    public void loadExampleData() throws IOException, InterruptedException {
        // Waits for the previous test's background work before clearing, so it cannot write into
        // this test's store.
        SessionHost.awaitBackgroundTasks();
        Store.clear();
        JSONObject session = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/session.json")),
                StandardCharsets.UTF_8), Feature.OrderedField);
        SessionHost.load(session.getJSONObject("entities"), session.getJSONObject("rows"));
    }

    protected static void loadRows(String rowsJson) {
        // null entities means only rows are added on top of the example data.
        SessionHost.load(null, JSON.parseObject(rowsJson, Feature.OrderedField));
    }

    /** Opens a form; params are key, value pairs. */
    protected static FormView open(String form, String pageId, Object pk, Object... params) {
        Map<String, Object> custom = new HashMap<>();
        // params must come in pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            custom.put((String) params[i], params[i + 1]);
        }
        return SessionHost.open(form, pageId, pk, custom);
    }

    protected static List<String> set(FormView view, String field, Object value) {
        // -1 addresses a header field, not an entry row.
        SessionHost.set(view, field, value, -1);
        return view.drain();
    }

    /** Sets an entry field of the row with this seq. */
    protected static List<String> setRow(FormView view, String field, int seq, Object value) {
        // seq is 1-based like the row numbers in tips, while the host takes a 0-based index.
        SessionHost.set(view, field, value, seq - 1);
        return view.drain();
    }

    /** A new plan for the example business object with these templates, the first one current. */
    protected static FormView newPlan(String number, Long... templates) {
        FormView view = open("cvp_plan", null, null);
        set(view, "number", number);
        set(view, "businessobject", "demo_bill");
        // Without templates the plan has no current template.
        if (templates.length > 0) {
            set(view, "choosetemplatebase", Arrays.asList(templates));
        }
        return view;
    }
}
