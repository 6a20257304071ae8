/*
 * One shared pool of two daemon threads named ai-cvp-task, fed by an unbounded queue. Extra tasks
 * therefore wait rather than being rejected, and the threads never hold the process open.
 */
package kd.ai.cvp.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 产品共用的线程池（守护线程）
 */
public class ThreadUtils {

    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(2, 2, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), runnable -> {
                Thread thread = new Thread(runnable, "ai-cvp-task");
                thread.setDaemon(true);
                return thread;
            });

    public static ThreadPoolExecutor get() {
        return EXECUTOR;
    }
}
