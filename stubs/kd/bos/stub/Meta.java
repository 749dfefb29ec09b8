// Stand-in for the host platform: reads form metadata (src/main/resources/metadata/<formId>.json).
package kd.bos.stub;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.FieldProp;

public final class Meta {
    private static final Map<String, JSONObject> FORMS = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private Meta() {
    }

    /** The metadata of a form or entity, or null when it has none. */
    public static synchronized JSONObject form(String formId) {
        if (formId == null) {
            return null;
        }
        if (!FORMS.containsKey(formId)) {
            JSONObject json = null;
            try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + formId + ".json")) {
                if (in != null) {
                    json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            FORMS.put(formId, json);
        }
        return FORMS.get(formId);
    }

    public static JSONObject section(String formId, String key) {
        JSONObject f = form(formId);
        JSONObject s = f == null ? null : f.getJSONObject(key);
        return s == null ? new JSONObject() : s;
    }

    public static List<String> list(String formId, String key) {
        JSONObject f = form(formId);
        List<String> l = f == null ? null : f.getJSONArray(key) == null ? null : f.getJSONArray(key).toJavaList(String.class);
        return l == null ? new ArrayList<>() : l;
    }

    /** The field holding the bill status (A saved, B submitted, C audited): the metadata's "billStatus", else billstatus. */
    public static String statusField(String entity) {
        JSONObject f = form(entity);
        return f != null && f.getString("billStatus") != null ? f.getString("billStatus") : "billstatus";
    }

    /** The entity that a form saves into (its "entity"), or the form id itself. */
    public static String entityOf(String formId) {
        JSONObject f = form(formId);
        return f != null && f.getString("entity") != null ? f.getString("entity") : formId;
    }

    /** The table that holds an entity's records: its "table" where it shares another entity's records. */
    public static String tableOf(String entity) {
        JSONObject f = form(entity);
        return f != null && f.getString("table") != null ? f.getString("table") : entity;
    }

    /** The entity type: declared fields and entries, or an open type where there is no metadata. */
    public static synchronized MainEntityType type(String name) {
        MainEntityType t = TYPES.get(name);
        if (t == null) {
            JSONObject f = form(name);
            if (f == null) {
                for (JSONObject other : forms()) {
                    if (name.equals(other.getString("entity"))) {
                        f = other;
                        break;
                    }
                }
            }
            // An entity with neither a metadata file nor another form naming it as its "entity"
            // gets an open type that takes any property, so reading or setting an unknown field
            // never fails here; the platform cannot load the type of an entity it has no metadata
            // for.
            t = f == null ? new MainEntityType(name, true)
                    : f.getString("entity") != null ? new BillEntityType(name) : new MainEntityType(name, false);
            TYPES.put(name, t);
            if (f != null) {
                fill(t, f, t);
            } else if (name.endsWith("$mul")) {
                // A row of a multi-basedata field: its record is "fbasedataid" (its pk "fbasedataid_id").
                t.addField(FieldProp.of("fbasedataid", "basedata:" + name.substring(0, name.length() - 4)));
            }
        }
        return t;
    }

    private static List<JSONObject> forms() {
        List<JSONObject> all = new ArrayList<>();
        try {
            java.net.URL dir = Meta.class.getClassLoader().getResource("metadata");
            if (dir != null && "file".equals(dir.getProtocol())) {
                for (java.io.File file : new java.io.File(dir.toURI()).listFiles()) {
                    JSONObject f = form(file.getName().replace(".json", ""));
                    if (f != null) {
                        all.add(f);
                    }
                }
            }
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return all;
    }

    private static void fill(EntityType t, JSONObject def, MainEntityType main) {
        t.addField(new FieldProp("id", "long"));
        JSONObject fields = def.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                t.addField(FieldProp.of(key, fields.getString(key)));
            }
        }
        JSONObject entries = def.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                EntryType e = t instanceof MainEntityType ? new EntryType(key, t) : new SubEntryType(key, t);
                e.addField(new FieldProp("seq", "integer"));
                e.setTree(entries.getJSONObject(key).getBooleanValue("tree"));
                main.getAllEntities().put(key, e);
                fill(e, entries.getJSONObject(key), main);
                t.addEntry(e);
            }
        }
    }
}
