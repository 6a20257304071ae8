// Stand-in for the kd.bos host (no registry serves it): only what this project calls.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A field of an entity. Its kind is one of text, localetext, combo, integer, long, decimal, date,
 * datetime, boolean, basedata, mulbasedata (both with the referred entity) and entry (with its row
 * type).
 */
public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String caption;
    private final String kind;
    private final String refEntity;
    private final DynamicObjectType itemType;
    private final int ordinal;

    public DynamicProperty(String name, String caption, String kind, String refEntity, DynamicObjectType itemType, int ordinal) {
        this.name = name;
        this.caption = caption;
        this.kind = kind;
        this.refEntity = refEntity;
        this.itemType = itemType;
        this.ordinal = ordinal;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public String getCaption() {
        return caption;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public Object defaultValue() {
        switch (kind) {
            case "boolean":
                return Boolean.FALSE;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "entry":
            case "mulbasedata":
                return new DynamicObjectCollection();
            default:
                return null;
        }
    }
}
