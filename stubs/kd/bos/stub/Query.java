// Stand-in for the host platform: runs a query over the in-memory store and returns flat rows.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** The stored records of the entity that pass the filters (live). */
    public static List<DynamicObject> records(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        List<String> paths = paths(filters);
        for (DynamicObject o : Host.store.all(entity)) {
            if (passes(filters, paths, o, new HashMap<>())) {
                out.add(o);
            }
        }
        return out;
    }

    /** The paths that the filters test. */
    private static List<String> paths(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                f.paths(paths);
            }
        }
        return paths;
    }

    /** Whether the record passes the filters on one and the same row of each entry that their paths go through, as a joined query. */
    private static boolean passes(QFilter[] filters, List<String> paths, DynamicObject o, Map<String, DynamicObject> b) {
        for (Map<String, DynamicObject> fb : bindings(o, paths, b)) {
            if (QFilter.testAll(filters, o, fb)) {
                return true;
            }
        }
        return false;
    }

    /** Flat rows named as selected ("a, b.c, entry.d as x"); selecting entry fields gives a row per entry row. */
    public static DynamicObjectCollection rows(String entity, String select, QFilter[] filters, String orderBy, int top) {
        Map<String, String> items = new LinkedHashMap<>();
        for (String item : select.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("(?i)\\s+as\\s+|\\s+");
            items.put(parts.length > 1 ? parts[1].trim() : s, parts[0].trim());
        }
        DynamicObjectType rowType = new DynamicObjectType(entity, true);
        List<Object[]> found = new ArrayList<>();
        List<String> paths = paths(filters);
        for (DynamicObject o : Host.store.all(entity)) {
            for (Map<String, DynamicObject> b : bindings(o, items.values(), new HashMap<>())) {
                if (passes(filters, paths, o, b)) {
                    found.add(new Object[] {o, b});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Object[]> order = null;
            for (String part : orderBy.split(",")) {
                String[] w = part.trim().split("\\s+");
                String path = items.getOrDefault(w[0], w[0]);
                Comparator<Object[]> c = Comparator.comparing(r -> sortKey(value((DynamicObject) r[0], path, bind(r))),
                        Comparator.nullsFirst(Comparator.naturalOrder()));
                if (w.length > 1 && "desc".equalsIgnoreCase(w[1])) {
                    c = c.reversed();
                }
                order = order == null ? c : order.thenComparing(c);
            }
            found.sort(order);
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (Object[] r : found) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (Map.Entry<String, String> it : items.entrySet()) {
                row.set(it.getKey(), value((DynamicObject) r[0], it.getValue(), bind(r)));
            }
            out.add(row);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, DynamicObject> bind(Object[] r) {
        return (Map<String, DynamicObject>) r[1];
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparable sortKey(Object v) {
        return v instanceof Number ? new java.math.BigDecimal(v.toString()) : v instanceof Comparable ? (Comparable) v : v == null ? null : v.toString();
    }

    /** The first value at the path; a record gives its pk, an unset basedata field 0, as on the host. */
    public static Object value(DynamicObject o, String path, Map<String, DynamicObject> b) {
        List<Object> vs = QFilter.values(o, path, b);
        Object v = vs == null || vs.isEmpty() ? null : vs.get(0);
        if (v == null && isBasedata(o.getDataEntityType(), path)) {
            return 0L;
        }
        if (v instanceof DynamicObject && !(path.endsWith("fbasedataid") && vs.size() > 1)) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof DynamicObjectCollection ? null : v;
    }

    /**
     * One binding per combination of the entry rows (and sub-entry rows) that the paths go through, also
     * entries of a referenced record ("entry.ref.entry2.x"), beyond the rows that start binds.
     */
    private static List<Map<String, DynamicObject>> bindings(DynamicObject o, Iterable<String> paths, Map<String, DynamicObject> start) {
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        out.add(new HashMap<>(start));
        // Entries are bound at most three levels deep along the paths, so a path through a fourth
        // entry stays unbound here, while a database join has no such limit.
        for (int depth = 0; depth < 3; depth++) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> b : out) {
                String entry = null;
                DynamicObjectCollection rows = null;
                for (String path : paths) {
                    Object cur = o;
                    for (String part : path.split("\\.")) {
                        if (!(cur instanceof DynamicObject)) {
                            break;
                        }
                        DynamicObject base = (DynamicObject) cur;
                        if (!isEntry(base, part)) {
                            cur = base.getDataEntityType().getProperty(part) == null ? null : base.get(part);
                        } else if (b.containsKey(part)) {
                            cur = b.get(part);
                        } else {
                            entry = part;
                            rows = base.getDynamicObjectCollection(part);
                            break;
                        }
                    }
                    if (entry != null) {
                        break;
                    }
                }
                if (rows != null && rows.isEmpty()) {
                    // an empty entry binds no row, so that the entries after it are bound
                    b.put(entry, null);
                }
                if (rows == null || rows.isEmpty()) {
                    next.add(b);
                    continue;
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> nb = new HashMap<>(b);
                    nb.put(entry, row);
                    next.add(nb);
                }
            }
            out = next;
        }
        return out;
    }

    /** Whether the path ends on a basedata field, or on the id of one. */
    private static boolean isBasedata(DynamicObjectType t, String path) {
        IDataEntityProperty before = null;
        IDataEntityProperty p = null;
        for (String part : path.split("\\.")) {
            if (p instanceof BasedataProp) {
                t = Meta.type(((BasedataProp) p).getBaseEntityId());
            } else if (p instanceof EntryProp) {
                t = ((EntryProp) p).getItemType();
            }
            before = p;
            p = t == null ? null : t.getProperty(part);
        }
        return p instanceof BasedataProp || before instanceof BasedataProp && path.endsWith(".id");
    }

    private static boolean isEntry(DynamicObject o, String name) {
        if (o == null) {
            return false;
        }
        IDataEntityProperty p = o.getDataEntityType().getProperty(name);
        // an open type (no metadata) holds an entry as a collection of rows
        return p instanceof EntryProp || o.getDataEntityType().isOpen()
                && o.get(name) instanceof kd.bos.dataentity.entity.DynamicObjectCollection;
    }
}
