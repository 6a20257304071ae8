// Stand-in for the kd.bos host (no registry serves it): its part that this project needs.
package kd.bos.host;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

/** The process's in-memory database: rows by entity and by String.valueOf(pk); loads give copies. */
public class Store {

    private static final Map<String, Map<String, DynamicObject>> ROWS = new HashMap<>();
    private static final Set<String> WRITTEN = new LinkedHashSet<>();
    private static long lastId = 100000L;

    public static synchronized List<DynamicObject> rows(String entityNumber) {
        if (Metadata.BUSINESS_OBJECTS.equals(entityNumber)) {
            return businessObjects();
        }
        return ROWS.getOrDefault(entityNumber, new HashMap<>()).values().stream().map(Store::copy)
                .collect(Collectors.toList());
    }

    public static synchronized DynamicObject row(String entityNumber, Object pk) {
        if (pk == null) {
            return null;
        }
        String key = String.valueOf(pk);
        if (Metadata.BUSINESS_OBJECTS.equals(entityNumber)) {
            return businessObjects().stream().filter(row -> key.equals(row.getPkValue())).findFirst().orElse(null);
        }
        DynamicObject row = ROWS.getOrDefault(entityNumber, new HashMap<>()).get(key);
        return row == null ? null : copy(row);
    }

    /** Keeps a copy of a row; one whose id is 0 or null gets a new id first. */
    public static synchronized void put(DynamicObject row) {
        Object pk = row.getPkValue();
        if (pk == null || Long.valueOf(0L).equals(pk)) {
            row.set("id", ++lastId);
        } else if (pk instanceof Long) {
            lastId = Math.max(lastId, (Long) pk);
        }
        ROWS.computeIfAbsent(row.getDynamicObjectType().getName(), k -> new LinkedHashMap<>())
                .put(String.valueOf(row.getPkValue()), copy(row));
    }

    /** A save by the product: kept, and its entity printed at the end of a session. */
    public static synchronized void save(DynamicObject row) {
        put(row);
        WRITTEN.add(row.getDynamicObjectType().getName());
    }

    public static synchronized boolean delete(String entityNumber, Object pk) {
        WRITTEN.add(entityNumber);
        return ROWS.getOrDefault(entityNumber, new HashMap<>()).remove(String.valueOf(pk)) != null;
    }

    public static synchronized Set<String> written() {
        return new LinkedHashSet<>(WRITTEN);
    }

    public static synchronized void clear() {
        ROWS.clear();
        WRITTEN.clear();
    }

    private static DynamicObject copy(DynamicObject row) {
        DynamicObject copy = new DynamicObject(row.getDynamicObjectType());
        for (DynamicProperty property : row.getDynamicObjectType().getProperties()) {
            Object value = row.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                ((DynamicObjectCollection) value).forEach(item -> rows.add(copy(item)));
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = copy((DynamicObject) value);
            }
            copy.set(property.getName(), value);
        }
        return copy;
    }

    private static List<DynamicObject> businessObjects() {
        MainEntityType listType = Metadata.type(Metadata.BUSINESS_OBJECTS);
        return Metadata.types().stream().filter(type -> type != listType).map(type -> {
            DynamicObject row = new DynamicObject(listType);
            row.set("id", type.getName());
            row.set("number", type.getName());
            row.set("name", type.getCaption());
            return row;
        }).collect(Collectors.toList());
    }
}
