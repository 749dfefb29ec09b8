// Stand-in for the host platform: loads whole records (copies) from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;
import kd.bos.stub.Meta;
import kd.bos.stub.Query;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Meta.type(entity));
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return load(entity, select, filters, null);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : Query.rows(entity, "id", filters, orderBy, -1)) {
            DynamicObject o = Host.store.get(entity, row.get("id"));
            if (o != null && out.stream().noneMatch(x -> x.getPkValue().equals(o.getPkValue()))) {
                out.add(Host.store.copy(o));
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Host.store.get(type.getName(), pk);
            if (o != null) {
                out.add(Host.store.copy(o));
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject o = Host.store.get(entity, pk);
        return o == null ? null : Host.store.copy(o);
    }

    /**
     * The select list is ignored in this stub, so the whole record is copied, whereas the host
     * loads only the listed fields.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        DynamicObject[] all = load(entity, select, filters);
        return all.length == 0 ? null : all[0];
    }

    /**
     * Nothing is cached here: every call reads and copies the record from the store, unlike the
     * host, which may answer from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, "", filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
        return loadSingle(entity, select, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject o = loadSingle(pk, entity);
            if (o != null) {
                out.put(o.getPkValue(), o);
            }
        }
        return out;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject o : load(entity, "", filters)) {
            out.put(o.getPkValue(), o);
        }
        return out;
    }
}
