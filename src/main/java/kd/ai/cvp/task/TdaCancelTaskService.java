/*
 * Marks difference-analysis test task history rows as cancelled. The asynchronous entry looks up
 * one task's running rows on the shared pool. The cancel step, also called by the periodic flush,
 * sets each row's status and saves the batch.
 */
package kd.ai.cvp.task;

import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 取消差异分析测试任务
 */
public class TdaCancelTaskService {

    private static final Log logger = LogFactory.getLog(TdaCancelTaskService.class);
    static final String ENTITY_TASK_HISTORY = "cvp_tda_task_history";
    static final String STATUS_RUNNING = "running";

    /**
     * 在线程池中把该任务运行中的记录置为 cancel，任务 id 为空时不处理
     */
    public static void asyncCancelTdaTask(RequestContext ctx, String taskId) {
        if (StringUtils.isEmpty(taskId)) {
            return;
        }
        // Loading runs inside the pooled task, so the caller returns at once; only rows still
        // running match, so finished or cancelled rows keep their status.
        ThreadUtils.get().execute(() -> cancel(BusinessDataServiceHelper.load(ENTITY_TASK_HISTORY, "id,taskId,billstatus",
                new QFilter[]{new QFilter("taskId", "=", taskId), new QFilter("billstatus", "=", STATUS_RUNNING)})));
    }

    static void cancel(DynamicObject[] tasks) {
        for (DynamicObject task : tasks) {
            task.set("billstatus", "cancel");
            logger.info("取消测试任务：" + task.getString("taskId"));
        }
        SaveServiceHelper.save(tasks);
    }
}
