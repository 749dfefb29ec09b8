// Replacement of the maker's shared library: kd.scm.common.util.ParamUtil (application system parameters, asked of the host's parameter service).
package kd.scm.common.util;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ParamUtil {

    /** The parameter's value as text ("true"/"false" for a switch), or null when it is not set. */
    public static String getSysCtrlParam(String appId, String key) {
        Object value = SystemParamServiceHelper.getBillParameter(appId, key);
        return value == null ? null : String.valueOf(value);
    }
}
