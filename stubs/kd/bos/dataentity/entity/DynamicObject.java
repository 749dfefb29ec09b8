// Stand-in for the host platform: a data entity, its values kept by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.stub.Host;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName(), initial(p));
        }
    }

    private Object initial(IDataEntityProperty p) {
        if (p instanceof EntryProp) {
            return new DynamicObjectCollection(((EntryProp) p).getItemType(), this);
        }
        if (p instanceof MulBasedataProp) {
            return new DynamicObjectCollection(kd.bos.stub.Meta.type(((MulBasedataProp) p).getBaseEntityId() + "$mul"), this);
        }
        return ((FieldProp) p).defaultValue();
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || idOf(name) != null;
    }

    private IDataEntityProperty prop(String name, boolean learn) {
        IDataEntityProperty p = learn ? type.property(name) : type.getProperty(name);
        if (p == null && !type.isOpen()) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
        }
        return p;
    }

    /** The basedata field behind a "field_id" name, or null. */
    private String idOf(String name) {
        String base = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        return base != null && type.getProperty(name) == null && type.getProperty(base) instanceof BasedataProp ? base : null;
    }

    public Object get(String name) {
        if (idOf(name) != null) {
            DynamicObject ref = getDynamicObject(idOf(name));
            return ref == null ? 0L : ref.getPkValue();
        }
        IDataEntityProperty p = type.getProperty(name);
        if (p == null && name.indexOf('.') > 0) {
            Object v = this;
            for (String part : name.split("\\.")) {
                if (!(v instanceof DynamicObject)) {
                    return null;
                }
                v = ((DynamicObject) v).get(part);
            }
            return v;
        }
        if (p == null) {
            prop(name, false);
            return values.get(name);
        }
        if (p instanceof FieldProp && "alias".equals(((FieldProp) p).getKind())) {
            // "alias:id": another name of a field of the same record
            return get(String.valueOf(((FieldProp) p).defaultValue()));
        }
        Object v = values.get(name);
        // A basedata value stored as a pk is looked up in Host.store again on every get in this
        // stub, whereas a record loaded by the platform holds the referenced object itself.
        if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
            return Host.store.get(((BasedataProp) p).getBaseEntityId(), v);
        }
        if (p instanceof EntryProp && v == null) {
            v = initial(p);
            values.put(name, v);
        }
        return v;
    }

    public Object get(IDataEntityProperty p) {
        return get(p.getName());
    }

    public void set(String name, Object value) {
        if (idOf(name) != null) {
            set(idOf(name), value);
            return;
        }
        IDataEntityProperty p = prop(name, true);
        values.put(name, coerce(p, value));
    }

    public void set(IDataEntityProperty p, Object value) {
        set(p.getName(), value);
    }

    private Object coerce(IDataEntityProperty p, Object v) {
        String kind = ((FieldProp) p).getKind();
        if (v instanceof DynamicObject || v instanceof DynamicObjectCollection) {
            return v;
        }
        switch (kind) {
            case "mulbasedata":
                return mul((MulBasedataProp) p, v);
            case "basedata":
                return v == null || "".equals(v) || "0".equals(v.toString()) ? null : v instanceof Number ? Long.valueOf(((Number) v).longValue()) : v;
            case "decimal": case "price": case "amount": case "qty":
                return v == null || "".equals(v) ? null : toDecimal(v);
            case "integer":
                return v == null ? 0 : Integer.valueOf((int) toLong(v));
            case "long":
                return v == null ? 0L : Long.valueOf(toLong(v));
            case "boolean":
                return toBoolean(v);
            case "date":
                return toDate(v);
            case "text": case "largetext": case "combo": case "mulcombo": case "picture": case "textarea":
                return v == null ? "" : v instanceof LocaleString ? v.toString() : v;
            default:
                return v;
        }
    }

    /** A multi-basedata value from pks (a list or an array): one row per record, holding it as "fbasedataid". */
    private DynamicObjectCollection mul(MulBasedataProp p, Object v) {
        DynamicObjectCollection rows = (DynamicObjectCollection) initial(p);
        Iterable<?> pks = v instanceof Object[] ? java.util.Arrays.asList((Object[]) v)
                : v instanceof Iterable ? (Iterable<?>) v : v == null ? java.util.Collections.emptyList() : java.util.Collections.singletonList(v);
        for (Object pk : pks) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("fbasedataid", pk instanceof DynamicObject ? pk : Host.store.get(p.getBaseEntityId(), pk));
            rows.add(row);
        }
        return rows;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : toDecimal(v);
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            v = new DynamicObjectCollection(new DynamicObjectType(name, true), this);
            // An open type learns the entry, so that copies of the object keep its rows.
            prop(name, true);
            values.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public String toString() {
        return Host.show(this);
    }

    public static long toLong(Object v) {
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return new BigDecimal(v.toString().trim());
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }
}
