// Stand-in for the host platform: a query condition, evaluated here against in-memory records.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

public class QFilter implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    /** Renames the property that the filter tests. */
    public void __setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter f) {
        if (f != null) {
            nests.add(new Object[] {"and", f});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        if (f != null) {
            nests.add(new Object[] {"or", f});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }

    /** Whether the record passes; paths through an entry use the bound row where one is given. */
    public boolean test(DynamicObject record, Map<String, DynamicObject> bound) {
        boolean r = testOwn(record, bound);
        for (Object[] n : nests) {
            boolean next = ((QFilter) n[1]).test(record, bound);
            r = "and".equals(n[0]) ? r && next : r || next;
        }
        return r;
    }

    /** Adds the paths that the filter and its nested filters test. */
    public void paths(List<String> out) {
        out.add(property);
        for (Object[] n : nests) {
            ((QFilter) n[1]).paths(out);
        }
    }

    public static boolean testAll(QFilter[] filters, DynamicObject record, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(record, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testOwn(DynamicObject record, Map<String, DynamicObject> bound) {
        List<Object> actual = values(record, property, bound);
        if (actual == null) {
            actual = Collections.singletonList(property);
        }
        if (actual.isEmpty()) {
            actual = Collections.singletonList(null);
        }
        for (Object a : actual) {
            if (match(a)) {
                return true;
            }
        }
        return false;
    }

    /** The values at a dotted path (several through an entry); null when the path is no property. */
    public static List<Object> values(DynamicObject record, String path, Map<String, DynamicObject> bound) {
        List<Object> cur = new ArrayList<>(Collections.singletonList(record));
        for (String part : path.trim().split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object o : cur) {
                if (!(o instanceof DynamicObject)) {
                    if (o != null && "id".equals(part)) {
                        next.add(o);
                    }
                    continue;
                }
                Object v;
                try {
                    // Field names are not case-sensitive in a filter ("Status" is the status field).
                    DynamicObject d = (DynamicObject) o;
                    v = d.get(d.containsProperty(part) || !d.containsProperty(part.toLowerCase()) ? part : part.toLowerCase());
                } catch (IllegalArgumentException e) {
                    if (cur.size() == 1 && o == record) {
                        return null;
                    }
                    continue;
                }
                if (v instanceof DynamicObjectCollection) {
                    DynamicObject row = bound == null ? null : bound.get(part);
                    next.addAll(row != null ? Collections.singletonList(row) : (DynamicObjectCollection) v);
                } else {
                    next.add(v);
                }
            }
            cur = next;
        }
        return cur;
    }

    private boolean match(Object actual) {
        Object a = norm(actual);
        switch (cp) {
            case "=":
                return eq(a, value);
            case "!=":
            case "<>":
                return !eq(a, value);
            case "in":
                return in(a);
            case "not in":
                return !in(a);
            case "is null":
                return a == null || "".equals(a) || BigDecimal.ZERO.compareTo(num(a, BigDecimal.ONE)) == 0 && !(a instanceof String);
            case "is not null":
                return !(a == null || "".equals(a));
            case "like":
            case "ftlike":
                return a != null && like(a.toString(), String.valueOf(value));
            case "not like":
                return a == null || !like(a.toString(), String.valueOf(value));
            case ">":
                return cmp(a, value) > 0;
            case ">=":
                return cmp(a, value) >= 0;
            case "<":
                return cmp(a, value) < 0;
            case "<=":
                return cmp(a, value) <= 0;
            default:
                throw new IllegalArgumentException("compare operator not supported: " + cp);
        }
    }

    private boolean in(Object a) {
        Collection<?> vs = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof long[] ? Arrays.stream((long[]) value).boxed().toList()
                : Collections.singletonList(value);
        for (Object v : vs) {
            if (eq(a, v)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return norm(((DynamicObject) v).getPkValue());
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    private static BigDecimal num(Object v, BigDecimal fallback) {
        try {
            return v instanceof BigDecimal ? (BigDecimal) v : v instanceof Boolean ? ((Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO)
                    : new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b || "".equals(a) || "".equals(b) || BigDecimal.ZERO.equals(num(a == null ? b : a, null));
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal || a instanceof Boolean || b instanceof Boolean) {
            BigDecimal x = num(a, null);
            BigDecimal y = num(b, null);
            return x != null && y != null ? x.compareTo(y) == 0 : a.toString().equals(b.toString());
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int cmp(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            return num(a, BigDecimal.ZERO).compareTo(num(b, BigDecimal.ZERO));
        }
        if (a instanceof Date || b instanceof Date) {
            return DynamicObject.toDate(a).compareTo(DynamicObject.toDate(b));
        }
        return ((Comparable) a.toString()).compareTo(b.toString());
    }
}
