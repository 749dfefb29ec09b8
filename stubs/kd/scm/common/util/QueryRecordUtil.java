// Replacement of the maker's shared library: kd.scm.common.util.QueryRecordUtil, loads a record by up to four field = value conditions.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class QueryRecordUtil {

    /**
     * Each non-null field/value pair is an "=" condition. Mode "loadOne" (the only one the callers use)
     * gives the first matching record with its references loaded, or null; orderBy and extra are unused.
     */
    public static DynamicObject queryRecordSet(String entity, String selectFields, String f1, Object v1, String f2,
            Object v2, String f3, Object v3, String f4, Object v4, String orderBy, String mode, Object extra) {
        List<QFilter> filters = new ArrayList<>(4);
        String[] fields = {f1, f2, f3, f4};
        Object[] values = {v1, v2, v3, v4};
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null && values[i] != null) {
                filters.add(new QFilter(fields[i], "=", values[i]));
            }
        }
        DynamicObject[] records = BusinessDataServiceHelper.load(entity, selectFields, filters.toArray(new QFilter[0]));
        return records.length == 0 ? null : records[0];
    }
}
