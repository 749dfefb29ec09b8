// Replacement of the maker's shared library: kd.scm.common.util.ParamConfigUtil, reads switches of the parameter configuration (pur_updateparamconfig).
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ParamConfigUtil {

    /** True when the parameter key is configured as "Y" or "true"; false when it is absent. */
    public static boolean getBooleanParamConfig(String key) {
        DynamicObject config = QueryServiceHelper.queryOne("pur_updateparamconfig", "paramvalue",
                new QFilter[] {new QFilter("paramkey", "=", key)});
        return config != null && ("Y".equalsIgnoreCase(config.getString("paramvalue"))
                || "true".equalsIgnoreCase(config.getString("paramvalue")));
    }
}
