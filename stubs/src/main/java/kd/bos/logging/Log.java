// Stand-in for the kd.bos host (no registry serves it): only what this project calls.
package kd.bos.logging;

/** Writes to stderr. */
public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    private void write(String level, String message, Throwable t) {
        System.err.println(level + " " + name + " - " + message + (t == null ? "" : " : " + t));
    }

    public void info(String message) {
        write("INFO", message, null);
    }

    public void warn(String message, Throwable t) {
        write("WARN", message, t);
    }

    public void error(String message) {
        write("ERROR", message, null);
    }

    public void error(String message, Throwable t) {
        write("ERROR", message, t);
    }

    public void error(String message, Object arg) {
        write("ERROR", message.replace("{}", String.valueOf(arg)), null);
    }
}
