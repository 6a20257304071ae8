// Stand-in for the kd.bos host (no registry serves it): only what this project calls.
package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

/** The licence server, which no one here can have: it always refuses. */
public class LicenseServiceHelper {

    public static class LicenseCheckResult {
        public Boolean getHasLicense() {
            return false;
        }
    }

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult();
    }

    public static String getProductVersion() {
        return null;
    }

    public static Map<String, Date> getGroupTimeRange(Long groupId) {
        return Collections.emptyMap();
    }

    public static long getRemainCount(String groupNumber) {
        return 0L;
    }
}
