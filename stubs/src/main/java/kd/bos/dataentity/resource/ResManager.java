// Stand-in for the kd.bos host (no registry serves it): only what this project calls.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        // Returns the given text as is; kd.bos looks it up by resource id.
        return text;
    }
}
