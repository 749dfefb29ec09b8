// Replacement of the maker's shared library: kd.scm.common.helper.apiconnector.api.util.EcApiUtil, reads a platform's admission (pmm_ecadmit).
package kd.scm.common.helper.apiconnector.api.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

public class EcApiUtil {
    /** The goods-class standard of the self-built mall, used when it has no admission of its own. */
    private static final String SELF_STANDARD = "944841720602823680";

    /** The id (as text) of the goods-class standard of the platform's admission, or null when it has none. */
    public static String getStandard(String platform) {
        DynamicObject admit = QueryServiceHelper.queryOne("pmm_ecadmit", "standard.id",
                new QFilter[] {new QFilter("platform", "=", platform)});
        long standardId = admit == null ? 0L : admit.getLong("standard.id");
        if (standardId != 0L) {
            return String.valueOf(standardId);
        }
        return EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform) ? SELF_STANDARD : null;
    }

    /** The platform whose admission uses the standard, or null. */
    public static String getSource(String standardId) {
        DynamicObject admit = QueryServiceHelper.queryOne("pmm_ecadmit", "platform",
                new QFilter[] {new QFilter("standard.id", "=", Long.valueOf(standardId))});
        return admit == null ? null : admit.getString("platform");
    }

    /** The platform's display name; the code itself for an unknown platform. */
    public static String getMalName(String platform) {
        EcPlatformEnum ecPlatform = EcPlatformEnum.fromVal(platform);
        return ecPlatform == null ? platform : ecPlatform.getName();
    }
}
