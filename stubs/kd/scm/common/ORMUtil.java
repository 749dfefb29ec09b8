// Replacement of the maker's shared library: kd.scm.common.ORMUtil (loads whole records by a map of field -> operator -> value).
package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORMUtil {

    /** The records that meet every condition (ANDed); never null. */
    public static DynamicObject[] load(String entity, String selectFields, Map<String, Map<String, Object>> filter) {
        List<QFilter> filters = new ArrayList<>();
        filter.forEach((field, conditions) -> conditions.forEach((cp, value) -> filters.add(new QFilter(field, cp, value))));
        return BusinessDataServiceHelper.load(entity, selectFields, filters.toArray(new QFilter[0]));
    }
}
