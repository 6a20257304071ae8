// Stand-in for the kd.bos host (no registry serves it): only what this project calls.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** An entity or entry type: its name and its fields in order. */
public class DynamicObjectType {

    private final String name;
    private final String caption;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, String caption) {
        this.name = name;
        this.caption = caption;
    }

    public String getName() {
        return name;
    }

    public String getCaption() {
        return caption;
    }

    public DynamicProperty addProperty(String field, String caption, String kind, String refEntity, DynamicObjectType itemType) {
        DynamicProperty property = new DynamicProperty(field, caption, kind, refEntity, itemType, properties.size());
        properties.put(field, property);
        return property;
    }

    public DynamicProperty getProperty(String field) {
        return properties.get(field);
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }
}
