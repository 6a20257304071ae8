// Stand-in for the kd.bos host (no registry serves it): only what this project calls.
package kd.bos.servicehelper;

import kd.bos.host.Store;

public class QueryServiceHelper {

    public static boolean exists(String entityNumber, Object pk) {
        return Store.row(entityNumber, pk) != null;
    }
}
