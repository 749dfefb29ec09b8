// Stand-in for the host platform: the licence service. It always refuses: no licence can be had here.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    public static LicenseCheckResult checkPerformGroup(String group) {
        return new LicenseCheckResult(Boolean.FALSE, "没有许可分组“" + group + "”的许可，请联系管理员。");
    }
}
