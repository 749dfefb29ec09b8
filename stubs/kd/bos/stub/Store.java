// Stand-in for the host platform: the in-memory database, entity name -> primary key -> record.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * Keeps each table (named by Meta.tableOf) as a map from Long pk to record in insertion order, and
 * hands out new ids counting up from 1,000,001. get returns the stored record itself, so changing
 * it changes the store, while save stores a copy in which a reference to a stored base-data record
 * becomes that record's pk. snapshot and restore swap whole tables so a transaction can roll back.
 */
public final class Store {
    private final Map<String, LinkedHashMap<Long, DynamicObject>> tables = new HashMap<>();
    private final AtomicLong ids = new AtomicLong(1_000_000L);

    public synchronized void clear() {
        tables.clear();
        ids.set(1_000_000L);
    }

    public long newId() {
        return ids.incrementAndGet();
    }

    private LinkedHashMap<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(Meta.tableOf(entity), k -> new LinkedHashMap<>());
    }

    /** The stored record (live), or null. */
    public synchronized DynamicObject get(String entity, Object pk) {
        if (pk == null || "".equals(pk)) {
            return null;
        }
        try {
            int dot = entity.indexOf('.');
            if (dot > 0) {
                return entryRow(entity.substring(0, dot), entity.substring(dot + 1), DynamicObject.toLong(pk));
            }
            return table(entity).get(DynamicObject.toLong(pk));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** An entry row of a stored record ("entity.entry" references point at entry rows), or null. */
    private DynamicObject entryRow(String entity, String entry, long pk) {
        for (DynamicObject o : table(entity).values()) {
            for (DynamicObject row : o.getDynamicObjectCollection(entry)) {
                if (DynamicObject.toLong(row.getPkValue()) == pk) {
                    return row;
                }
            }
        }
        return null;
    }

    public synchronized List<DynamicObject> all(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    /** Stores a copy of the object (new ids for it and its rows where they have none); returns the pk. */
    public synchronized Object save(DynamicObject o) {
        assignIds(o);
        table(o.getDataEntityType().getName()).put(DynamicObject.toLong(o.getPkValue()), copy(o));
        return o.getPkValue();
    }

    public synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(DynamicObject.toLong(pk)) != null;
    }

    private void assignIds(DynamicObject o) {
        if (DynamicObject.toLong(o.getPkValue()) == 0L) {
            o.set("id", newId());
        }
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    /** A deep copy; referenced stored records are kept as their pk, so they read live. */
    public DynamicObject copy(DynamicObject src) {
        DynamicObject c = new DynamicObject(src.getDataEntityType());
        for (IDataEntityProperty p : new ArrayList<>(src.getDataEntityType().getProperties())) {
            Object v = src.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = c.getDynamicObjectCollection(p.getName());
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row));
                }
                continue;
            }
            if (p instanceof BasedataProp && v instanceof DynamicObject
                    && get(((BasedataProp) p).getBaseEntityId(), ((DynamicObject) v).getPkValue()) == v) {
                v = ((DynamicObject) v).getPkValue();
            }
            c.set(p.getName(), v);
        }
        return c;
    }

    /** A copy of every table, for a transaction to roll back to. */
    public synchronized Map<String, LinkedHashMap<Long, DynamicObject>> snapshot() {
        Map<String, LinkedHashMap<Long, DynamicObject>> copy = new HashMap<>();
        tables.forEach((entity, rows) -> {
            LinkedHashMap<Long, DynamicObject> t = new LinkedHashMap<>();
            rows.forEach((pk, o) -> t.put(pk, copy(o)));
            copy.put(entity, t);
        });
        return copy;
    }

    public synchronized void restore(Map<String, LinkedHashMap<Long, DynamicObject>> snapshot) {
        tables.clear();
        tables.putAll(snapshot);
    }

    /** Loads a scenario's "data": entity -> array of records. */
    public synchronized void load(JSONObject data) {
        if (data == null) {
            return;
        }
        for (String entity : data.keySet()) {
            for (Object rec : data.getJSONArray(entity)) {
                DynamicObject o = fromJson(Meta.type(entity), (JSONObject) rec);
                // Primary keys are Long, as in the host, also for entities without metadata.
                o.set("id", DynamicObject.toLong(o.getPkValue()) == 0L ? newId() : DynamicObject.toLong(o.getPkValue()));
                table(entity).put(DynamicObject.toLong(o.getPkValue()), o);
            }
        }
    }

    public static DynamicObject fromJson(DynamicObjectType type, JSONObject rec) {
        DynamicObject o = new DynamicObject(type);
        for (String key : rec.keySet()) {
            Object v = rec.get(key);
            if (v instanceof JSONArray) {
                IDataEntityProperty p = type.getProperty(key);
                DynamicObjectCollection rows = p instanceof EntryProp || p == null || "any".equals(((kd.bos.entity.property.FieldProp) p).getKind())
                        ? o.getDynamicObjectCollection(key) : null;
                if (rows != null && ((JSONArray) v).stream().allMatch(x -> x instanceof JSONObject)) {
                    for (Object r : (JSONArray) v) {
                        rows.add(fromJson(rows.getDynamicObjectType(), (JSONObject) r));
                    }
                    continue;
                }
            }
            o.set(key, "id".equals(key) && v instanceof Integer ? Long.valueOf((Integer) v) : v);
        }
        return o;
    }
}
