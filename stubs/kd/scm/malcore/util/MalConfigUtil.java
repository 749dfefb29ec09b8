// Replacement of the maker's shared library: kd.scm.malcore.util.MalConfigUtil (mall configuration, from the mall's system parameters).
package kd.scm.malcore.util;

import kd.scm.common.util.ParamUtil;

public class MalConfigUtil {

    /** True when the mall runs the V1 search (the mall parameter "searchv1"). */
    public static boolean isSearchV1() {
        return Boolean.parseBoolean(ParamUtil.getSysCtrlParam("UUPIH+47DAK", "searchv1"));
    }
}
