// Stand-in for the kd.bos host (no registry serves it): its part that this project needs.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

/**
 * Entities and forms, read from the product's resource "metadata.json" and from the entities that
 * a session adds. A field is written "kind", "kind:referred entity" or either with "|caption";
 * every entity and entry gets a Long "id" unless it names its own, every entry row a "seq".
 */
public class Metadata {

    /** The basedata list of business objects: one row an entity, its number as String pk. */
    public static final String BUSINESS_OBJECTS = "bos_entityobject";

    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();
    private static final Map<String, JSONObject> FORMS = new HashMap<>();

    static {
        try {
            Enumeration<URL> urls = Metadata.class.getClassLoader().getResources("metadata.json");
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    JSONObject json = JSON.parseObject(in, JSONObject.class, Feature.OrderedField);
                    addEntities(json.getJSONObject("entities"));
                    json.getJSONObject("forms").forEach((id, form) -> FORMS.put(id, (JSONObject) form));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        MainEntityType list = new MainEntityType(BUSINESS_OBJECTS, "业务对象");
        for (String field : new String[]{"id", "number", "name"}) {
            list.addProperty(field, field, "text", null, null);
        }
        TYPES.put(BUSINESS_OBJECTS, list);
    }

    public static synchronized void addEntities(JSONObject entities) {
        if (entities == null) {
            return;
        }
        entities.forEach((number, value) -> {
            JSONObject entity = (JSONObject) value;
            MainEntityType type = new MainEntityType(number, entity.getString("name"));
            addFields(type, entity.getJSONObject("fields"));
            JSONObject entries = entity.getJSONObject("entries");
            if (entries != null) {
                entries.forEach((entry, fields) -> {
                    DynamicObjectType rowType = new DynamicObjectType(entry, entry);
                    rowType.addProperty("seq", "seq", "integer", null, null);
                    addFields(rowType, (JSONObject) fields);
                    type.addProperty(entry, entry, "entry", null, rowType);
                });
            }
            TYPES.put(number, type);
        });
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (!fields.containsKey("id")) {
            type.addProperty("id", "id", "long", null, null);
        }
        fields.forEach((name, spec) -> {
            String[] parts = spec.toString().split("\\|", 2);
            String[] kind = parts[0].split(":", 2);
            String refEntity = kind.length > 1 ? kind[1] : null;
            DynamicObjectType itemType = null;
            if ("mulbasedata".equals(kind[0])) {
                itemType = new DynamicObjectType(name, name);
                itemType.addProperty("id", "id", "long", null, null);
                itemType.addProperty("seq", "seq", "integer", null, null);
                itemType.addProperty("fbasedataid", "fbasedataid", "basedata", refEntity, null);
            }
            type.addProperty(name, parts.length > 1 ? parts[1] : name, kind[0], refEntity, itemType);
        });
    }

    public static synchronized MainEntityType type(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            throw new IllegalArgumentException("no entity " + number);
        }
        return type;
    }

    public static synchronized List<MainEntityType> types() {
        return new ArrayList<>(TYPES.values());
    }

    /** A form: its entity (none for a page without data), its plug-ins and its controls by key. */
    public static JSONObject form(String formId) {
        JSONObject form = FORMS.get(formId);
        if (form == null) {
            throw new IllegalArgumentException("no form " + formId);
        }
        return form;
    }
}
