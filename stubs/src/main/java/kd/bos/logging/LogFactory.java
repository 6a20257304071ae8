// Stand-in for the kd.bos host (no registry serves it): only what this project calls.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }
}
