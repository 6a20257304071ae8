// Stand-in for the kd.bos host (no registry serves it): only what this project calls.
package kd.bos.entity;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** The filter columns of an entity: one map a field of the header and of its entries. */
public class EntityTypeUtil {

    private static final Map<String, Integer> SQL_TYPES = new HashMap<>();

    static {
        SQL_TYPES.put("text", Types.NVARCHAR);
        SQL_TYPES.put("localetext", Types.NVARCHAR);
        SQL_TYPES.put("basedata", Types.NVARCHAR);
        SQL_TYPES.put("combo", Types.VARCHAR);
        SQL_TYPES.put("decimal", Types.DECIMAL);
        SQL_TYPES.put("integer", Types.INTEGER);
        SQL_TYPES.put("long", Types.BIGINT);
        SQL_TYPES.put("date", Types.DATE);
        SQL_TYPES.put("datetime", Types.TIMESTAMP);
        SQL_TYPES.put("boolean", Types.BOOLEAN);
    }

    public List<Map<String, Object>> getFilterColumns(MainEntityType type, boolean onlyPhysicalFields) {
        List<Map<String, Object>> columns = new ArrayList<>();
        addColumns(columns, type, type.getName());
        for (DynamicProperty property : type.getProperties()) {
            if ("entry".equals(property.getKind())) {
                addColumns(columns, property.getItemType(), property.getName());
            }
        }
        return columns;
    }

    private static void addColumns(List<Map<String, Object>> columns, DynamicObjectType type, String entryEntity) {
        for (DynamicProperty property : type.getProperties()) {
            String kind = property.getKind();
            if (!SQL_TYPES.containsKey(kind) || "id".equals(property.getName()) || "seq".equals(property.getName())) {
                continue;
            }
            boolean basedata = "basedata".equals(kind);
            Map<String, Object> column = new HashMap<>();
            // A basedata field is offered by its name, as "<field>.name".
            column.put("fieldName", basedata ? property.getName() + ".name" : property.getName());
            column.put("fieldCaption", property.getCaption());
            column.put("fieldType", SQL_TYPES.get(kind));
            column.put("type", kind);
            column.put("entryEntity", entryEntity);
            columns.add(column);
        }
    }
}
