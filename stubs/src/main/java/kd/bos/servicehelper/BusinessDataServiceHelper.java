// Stand-in for the kd.bos host (no registry serves it): only what this project calls.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** Loads give copies of the stored rows; the selected fields are not narrowed. */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters) {
        return Store.rows(entityNumber).stream()
                .filter(row -> Arrays.stream(filters).allMatch(filter -> filter.test(row)))
                .toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, String entityNumber) {
        return Store.row(entityNumber, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityNumber, String selectProperties) {
        return Store.row(entityNumber, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.row(type.getName(), pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityNumber) {
        return Store.row(entityNumber, pk);
    }

    public static DynamicObject newDynamicObject(String entityNumber) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber));
    }
}
