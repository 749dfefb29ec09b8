// Replacement of the maker's shared library: kd.scm.common.util.PurBizPersonUtil (the current user's purchasing business-person rows).
package kd.scm.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PurBizPersonUtil {

    /** The pur_bizperson rows of the current user, with the given fields. */
    public static DynamicObjectCollection getBizPartners(String[] fields) {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        return QueryServiceHelper.query("pur_bizperson", String.join(",", fields), filter.toArray());
    }
}
