// Stand-in for the kd.bos host (no registry serves it): only what this project calls.
package kd.bos.context;

/** The current request: one user for the whole process. */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        // Reads system property kd.userId, default 1, instead of the signed-in user.
        return Long.getLong("kd.userId", 1L);
    }
}
