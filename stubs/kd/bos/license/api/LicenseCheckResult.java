// Stand-in for the host platform: the answer of a licence check.
package kd.bos.license.api;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class LicenseCheckResult {
    private final Boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(Boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }

    /** The page that tells of the missing licence, shown in place of the refused form. */
    public FormShowParameter getCancelFormShowParameter() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_licensetip");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("msg", msg);
        return parameter;
    }
}
