// Replacement of the maker's shared library: kd.scm.common.util.FeatureCheckUtil (mall and e-commerce feature checks through the host's licence service).
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class FeatureCheckUtil {
    /** Licence group of the mall. */
    static final String MAL_GROUP = "PRO_PMM";
    /** Licence group of the e-commerce (JD) mall. */
    static final String MAL_JD_GROUP = "PRO_PMLJD";

    public static Map<String, Object> checkMalFeature() {
        return toMap(LicenseServiceHelper.checkPerformGroup(MAL_GROUP));
    }

    public static Map<String, Object> checkMalJdFeature() {
        return toMap(LicenseServiceHelper.checkPerformGroup(MAL_JD_GROUP));
    }

    /** The tip page that tells about the missing feature of the form's entity. */
    public static FormShowParameter buildCancelFormShowParameter(String caption, String entityId, String msg) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_licensetip");
        if (caption != null && !caption.isEmpty()) {
            parameter.setCaption(caption);
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entityId", entityId);
        parameter.setCustomParam("msg", msg);
        return parameter;
    }

    private static Map<String, Object> toMap(LicenseCheckResult result) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("hasLicense", result.getHasLicense());
        map.put("licenseMsg", result.getMsg());
        return map;
    }
}
