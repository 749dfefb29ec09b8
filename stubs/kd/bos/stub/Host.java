// Stand-in for the host platform: the run's shared state (context, store, open views, printed lines).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;

public final class Host {
    public static JSONObject context = new JSONObject();
    public static final Store store = new Store();
    public static final Map<String, IFormView> views = new LinkedHashMap<>();
    public static final Map<String, Object> cache = new HashMap<>();
    public static final List<String> lines = new ArrayList<>();
    /** Work handed on by a request, which runs once that request is done. */
    public static final List<Runnable> later = new ArrayList<>();
    public static boolean echo = false;

    private Host() {
    }

    /** Clears everything for a new run. */
    public static void reset(JSONObject ctx) {
        context = ctx == null ? new JSONObject() : ctx;
        store.clear();
        views.clear();
        cache.clear();
        lines.clear();
        later.clear();
    }

    /** Prints one line of what the host shows or does. */
    public static void print(String line) {
        lines.add(line);
        if (echo) {
            System.out.println(line);
        }
    }

    public static long userId() {
        return context.getLongValue("user");
    }

    public static long orgId() {
        return context.getLongValue("org");
    }

    /** Whether the run grants the permission item (or "all"). */
    public static boolean permitted(String item) {
        // Listing "all" grants every item, and only the item is checked, not the user, org or form
        // it is asked for; the platform's permission check weighs all of these.
        List<String> perms = context.getJSONArray("permissions") == null ? null : context.getJSONArray("permissions").toJavaList(String.class);
        return perms != null && (perms.contains(item) || perms.contains("all"));
    }

    /** A value that the run gives for a host service, e.g. a system parameter. */
    public static Object param(String key) {
        JSONObject params = context.getJSONObject("params");
        return params == null ? null : params.get(key);
    }

    public static String show(Object v) {
        if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            kd.bos.dataentity.entity.DynamicObject d = (kd.bos.dataentity.entity.DynamicObject) v;
            return d.getDataEntityType().getName() + "#" + d.getPkValue();
        }
        if (v instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
            List<String> rows = new ArrayList<>();
            for (kd.bos.dataentity.entity.DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) v) {
                rows.add(show(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row));
            }
            return rows.toString();
        }
        if (v instanceof kd.bos.entity.datamodel.ListSelectedRowCollection) {
            return java.util.Arrays.toString(((kd.bos.entity.datamodel.ListSelectedRowCollection) v).getPrimaryKeyValues());
        }
        if (v instanceof Object[]) {
            return java.util.Arrays.toString((Object[]) v);
        }
        if (v instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(v);
    }
}
