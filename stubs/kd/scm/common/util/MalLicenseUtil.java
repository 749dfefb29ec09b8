// Replacement of the maker's shared library: kd.scm.common.util.MalLicenseUtil (the mall licence of mall forms, asked of the host's licence service).
package kd.scm.common.util;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class MalLicenseUtil {

    /** The mall licence check for a mall form; never null. */
    public static LicenseCheckResult check(String formId) {
        return LicenseServiceHelper.checkPerformGroup(FeatureCheckUtil.MAL_GROUP);
    }
}
