// Replacement of the maker's shared library: goods-class standard of an e-commerce platform.
package kd.scm.malcore.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MalGoodsClassStandardUtil {

    /** Number of the goods-class standard of the platform's admission, or null without one. */
    public static String getGoodsClassStandardNumber(String platform) {
        DynamicObject admit = QueryServiceHelper.queryOne("pmm_ecadmit", "standard.number",
                new QFilter[]{new QFilter("platform", "=", platform)});
        return admit == null ? null : admit.getString("standard.number");
    }
}
