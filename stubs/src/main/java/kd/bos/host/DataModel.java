// Stand-in for the kd.bos host (no registry serves it): its part that this project needs.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

/** The model of a form over one row of its entity. setValue fires no event by itself. */
public class DataModel implements IDataModel {

    private final MainEntityType type;
    private final DynamicObject data;
    private boolean dataChanged;

    public DataModel(MainEntityType type, DynamicObject data) {
        this.type = type;
        this.data = data;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public Object getValue(String key) {
        return data.get(key);
    }

    public Object getValue(String key, int row) {
        return getEntryEntity(entryOf(key).getName()).get(row).get(key);
    }

    /**
     * This stub only stores the converted value and sets the changed flag, and no property-changed
     * event reaches any plug-in, unlike the platform's data model, where setValue raises the
     * property-changed event that plug-ins handle in propertyChanged.
     */
    @Override
    public void setValue(String key, Object value) {
        data.set(key, convert(type.getProperty(key), value));
        dataChanged = true;
    }

    /**
     * The entry-row setValue also stores the value without raising any event, unlike the
     * platform's model, which fires property-changed for the row.
     */
    @Override
    public void setValue(String key, Object value, int row) {
        DynamicProperty entry = entryOf(key);
        getEntryEntity(entry.getName()).get(row).set(key, convert(entry.getItemType().getProperty(key), value));
        dataChanged = true;
    }

    /** The property of a header or entry field. */
    public DynamicProperty property(String key) {
        DynamicProperty property = type.getProperty(key);
        return property != null ? property : entryOf(key).getItemType().getProperty(key);
    }

    private DynamicProperty entryOf(String key) {
        return type.getProperties().stream()
                .filter(p -> p.getItemType() != null && p.getItemType().getProperty(key) != null).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(type.getName() + " has no field " + key));
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObjectType rowType = type.getProperty(entryKey).getItemType();
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = new DynamicObject(rowType);
            row.set("seq", rows.size() + 1);
            rows.add(row);
        }
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    /** The page shows the model as it is; there is no separate cache to refresh. */
    @Override
    public void updateCache() {
        dataChanged = false;
    }

    /** A row of a type from a map of field values, each converted as setValue converts it. */
    public static DynamicObject toRow(DynamicObjectType rowType, Map<String, Object> values) {
        DynamicObject row = new DynamicObject(rowType);
        values.forEach((key, value) -> row.set(key, convert(rowType.getProperty(key), value)));
        return row;
    }

    /**
     * A basedata value given as a pk is loaded from the store; a multi-basedata value given as a
     * list of pks becomes rows whose fbasedataid is the loaded row; entry rows come from maps.
     */
    @SuppressWarnings("unchecked")
    static Object convert(DynamicProperty property, Object value) {
        if (property == null) {
            throw new IllegalArgumentException("no such field");
        }
        if (value == null || value instanceof DynamicObject || value instanceof DynamicObjectCollection) {
            return value;
        }
        switch (property.getKind()) {
            case "basedata":
                return "".equals(value) ? null : Store.row(property.getRefEntity(), value);
            case "mulbasedata":
            case "entry":
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (Object item : (Collection<Object>) value) {
                    DynamicObject row = "entry".equals(property.getKind())
                            ? toRow(property.getItemType(), (Map<String, Object>) item)
                            : toRow(property.getItemType(), Collections.singletonMap("fbasedataid", item));
                    row.set("seq", rows.size() + 1);
                    rows.add(row);
                }
                return rows;
            case "localetext":
                return new OrmLocaleValue(value.toString());
            case "integer":
                return ((Number) value).intValue();
            case "long":
                return ((Number) value).longValue();
            case "decimal":
                return new BigDecimal(value.toString());
            case "date":
            case "datetime":
                return value instanceof String ? parseDate((String) value) : value;
            default:
                return value;
        }
    }

    private static Object parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
