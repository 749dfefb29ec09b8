// Replacement of the maker's shared library: kd.scm.common.util.MalOrderUtil (mall version, default currency and platform settings).
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

public class MalOrderUtil {

    private static final String MAL_APP = "UUPIH+47DAK";

    /** The full (default) mall version, unless the mall parameter "defaultmalversion" is false. */
    public static boolean getDefaultMalVersion() {
        return !"false".equals(ParamUtil.getSysCtrlParam(MAL_APP, "defaultmalversion"));
    }

    /** The currency id of the self-built mall's admission record, or "" when it has none. */
    public static String getDefaultCurrency() {
        DynamicObject admit = admission(EcPlatformEnum.ECPLATFORM_SELF.getVal());
        return admit == null || admit.getLong("currency") == 0L ? "" : admit.getString("currency");
    }

    /** The supplier of the platform's admission record; 0 when there is none. */
    public static Long getEcSupplierId(String platform) {
        DynamicObject admit = admission(platform);
        return admit == null ? 0L : admit.getLong("malsupplier");
    }

    /** The goods-class standard of the platform's admission record; 0 when there is none. */
    public static Long getDefualtStandard(String platform) {
        DynamicObject admit = admission(platform);
        return admit == null ? 0L : admit.getLong("standard");
    }

    /** The unit of the platform's admission record; 0 when there is none. */
    public static Long getEcUnitId(String platform) {
        DynamicObject admit = admission(platform);
        return admit == null ? 0L : admit.getLong("mesureunits");
    }

    /** The currency of the platform's admission record; 0 when there is none. */
    public static Long getEcCurrencyId(String platform) {
        DynamicObject admit = admission(platform);
        return admit == null ? 0L : admit.getLong("currency");
    }

    private static DynamicObject admission(String platform) {
        return QueryServiceHelper.queryOne("pmm_ecadmit", "currency,malsupplier,standard,mesureunits", new QFilter("platform", "=", platform).toArray());
    }
}
