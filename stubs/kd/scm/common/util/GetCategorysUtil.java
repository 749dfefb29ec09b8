// Replacement of the maker's shared library: category tree helper over pbd_jdclass.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GetCategorysUtil {

    /** Ids of the categories of the source at the given level, among the nodes and their descendants. */
    public static ArrayList<String> getAllLeafNodeByLevel(ArrayList<String> nodeIds, String source, int level) {
        ArrayList<String> result = new ArrayList<>();
        List<Long> current = new ArrayList<>();
        nodeIds.forEach(id -> current.add(Long.valueOf(id)));
        String field = "id";
        while (!current.isEmpty()) {
            QFilter filter = new QFilter(field, "in", new ArrayList<>(current)).and(new QFilter("source", "=", source));
            current.clear();
            for (DynamicObject row : QueryServiceHelper.query("pbd_jdclass", "id,level", new QFilter[]{filter})) {
                if (row.getInt("level") == level) {
                    result.add(row.getString("id"));
                } else if (row.getInt("level") < level) {
                    current.add(row.getLong("id"));
                }
            }
            field = "parent.id";
        }
        return result;
    }
}
