/*
 * Drives the difference-analysis page and its task history list through the session host. It
 * checks the licence refusal, the customtda events, cancellation on close and the history list
 * operations. The helpers send a control event or a list operation and return what the view
 * showed, and status rereads a task's stored state.
 */
package kd.ai.cvp.plugin.tda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.ai.cvp.plugin.PageTestBase;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.SessionHost;
import kd.bos.host.Store;

public class TdaPluginsTest extends PageTestBase {

    private static List<String> event(FormView view, String name, String args) {
        SessionHost.event(view, "customtda", name, args);
        return view.drain();
    }

    private static List<String> operate(FormView view, String key, Object pk) {
        SessionHost.operate(view, key, pk);
        return view.drain();
    }

    private static String status(DynamicObject task) {
        return Store.row("cvp_tda_task_history", task.getPkValue()).getString("billstatus");
    }

    @Test
    public void tdaPageEndsAtTheLicenceRefusalWithoutInitialisingTheControl() {
        FormView view = open("cvp_tda_info", null, null, "tda_operate_type", "tda_new_task");
        // Opening a new task without a licence yields only the error, so the control is never
        // initialised.
        assertEquals(Arrays.asList("error: 请求失败，未获取到产品许可，请联系管理员。"), view.drain());
    }

    @Test
    public void customEventsKeepTheUploadInTheParentAndCreateATestTaskThatCloseCancels() throws InterruptedException {
        FormView parent = open("cvp_tda_task_history_list", "parent", null);
        // The child page is opened with pageId parent, which is how uploadContract finds the
        // parent page's cache.
        FormView view = open("cvp_tda_info", "tda", null, "pageId", "parent", "tda_operate_type", "tda_new_task");
        view.drain();
        assertTrue(event(view, "uploadContract", "[{\"name\":\"a.pdf\"}]").isEmpty());
        assertEquals("[{\"name\":\"a.pdf\"}]", parent.getPageCache().getBigObject("contractAtt"));

        List<String> shown = event(view, "createTestTask", "{\"billid\":\"1\"}");
        List<DynamicObject> created = Store.rows("cvp_tda_task_history").stream()
                .filter(task -> "{\"billid\":\"1\"}".equals(task.get("taskargs"))).collect(Collectors.toList());
        assertEquals(1, created.size());
        DynamicObject task = created.get(0);
        assertEquals("running", task.get("billstatus"));
        // Page id tda gives the cache key tdaTestTaskId_tda.
        assertEquals(task.get("taskId"), view.getPageCache().get("tdaTestTaskId_tda"));
        assertEquals(Arrays.asList("custom customtda: {\"method\":\"createTestTask\",\"data\":\"" + task.get("taskId") + "\"}"), shown);

        assertEquals(Arrays.asList("tip: 操作不存在"), event(view, "printReport", ""));

        // Closing clears the parent's contractAtt and cancels only this page's task, while history
        // row 301 stays running.
        SessionHost.close(view);
        SessionHost.awaitBackgroundTasks();
        assertNull(parent.getPageCache().getBigObject("contractAtt"));
        assertEquals("cancel", status(task));
        assertEquals("running", Store.row("cvp_tda_task_history", 301L).getString("billstatus"));
    }

    @Test
    public void closingWithoutATestTaskCancelsNothing() throws InterruptedException {
        FormView view = open("cvp_tda_info", null, null, "tda_operate_type", "tda_new_task");
        // The pool's task count is taken before closing, so an unchanged count shows that no
        // cancel task was submitted.
        long tasks = ThreadUtils.get().getTaskCount();
        SessionHost.close(view);
        SessionHost.awaitBackgroundTasks();
        assertEquals(tasks, ThreadUtils.get().getTaskCount());
    }

    @Test
    public void historyViewOpensTheTdaPageForTheTask() {
        FormView list = open("cvp_tda_task_history_list", null, null);
        // The view operation on row 301 shows cvp_tda_info with the show-task parameters and
        // billid 301.
        assertEquals(Arrays.asList("show form: cvp_tda_info {tda_operate_type=tda_show_task, billid=301}"),
                operate(list, "taskhistoryview", 301L));
    }

    @Test
    public void historyOperationsStopAtMissingOrCancelledRowsOtherKeysAndNonLongKeys() {
        FormView list = open("cvp_tda_task_history_list", null, null);
        // Per the test name, row 399 is missing and row 302 is cancelled, and each case gets its
        // own tip.
        assertEquals(Arrays.asList("tip: 查询失败，记录可能已经被删除。"), operate(list, "taskhistoryview", 399L));
        assertEquals(Arrays.asList("tip: 无法查看已取消的任务。"), operate(list, "taskhistoryview", 302L));
        // Other operation keys show nothing.
        assertTrue(operate(list, "refresh", 301L).isEmpty());
        // A String key instead of a Long produces a single error message from the list.
        List<String> shown = operate(list, "taskhistoryview", "301");
        assertEquals(1, shown.size());
        assertTrue(shown.get(0), shown.get(0).startsWith("error message: 差异分析方案列表异常:"));
    }
}
