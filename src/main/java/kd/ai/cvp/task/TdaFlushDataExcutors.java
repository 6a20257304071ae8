/*
 * Starts, once per loaded class, a daemon scheduler that cancels test tasks left running too long,
 * checking each minute. Each run loads the running history rows, keeps those created before the
 * cut-off and hands them to the shared cancel step.
 */
package kd.ai.cvp.task;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 任务展示的刷新线程：运行超过时限仍为 running 的测试任务（页面未关闭就离开了）置为 cancel
 */
public class TdaFlushDataExcutors {

    private static final Log logger = LogFactory.getLog(TdaFlushDataExcutors.class);
    /** 测试任务最长运行时间（分钟） */
    static final long RUNNING_LIMIT_MINUTES = 30L;
    private static final long FLUSH_PERIOD_MINUTES = 1L;
    private static final AtomicBoolean STARTED = new AtomicBoolean(false);

    /**
     * 每个进程只启动一次
     */
    public static void excuteTask(RequestContext ctx) {
        // Only the first caller wins compareAndSet, so later or concurrent calls never start a
        // second scheduler.
        if (!STARTED.compareAndSet(false, true)) {
            return;
        }
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "ai-cvp-tda-flush");
            thread.setDaemon(true);
            return thread;
        });
        scheduler.scheduleAtFixedRate(TdaFlushDataExcutors::cancelOverdueTasks, 0L, FLUSH_PERIOD_MINUTES, TimeUnit.MINUTES);
    }

    static void cancelOverdueTasks() {
        try {
            // With the 30-minute limit, a task created 31 minutes ago falls before the cut-off and
            // is cancelled; one created 29 minutes ago stays running.
            long limit = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(RUNNING_LIMIT_MINUTES);
            DynamicObject[] running = BusinessDataServiceHelper.load(TdaCancelTaskService.ENTITY_TASK_HISTORY, "id,taskId,billstatus,createtime",
                    new QFilter[]{new QFilter("billstatus", "=", TdaCancelTaskService.STATUS_RUNNING)});
            TdaCancelTaskService.cancel(Arrays.stream(running).filter(task -> {
                Date createTime = (Date) task.get("createtime");
                // Rows lacking createtime are never cancelled here.
                return createTime != null && createTime.getTime() < limit;
            }).toArray(DynamicObject[]::new));
        } catch (Exception e) {
            // Logging instead of rethrowing keeps the schedule alive, since the executor stops
            // repeating a periodic task that throws.
            logger.error("刷新测试任务失败", e);
        }
    }
}
