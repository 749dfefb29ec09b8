// Replacement of the maker's shared library: kd.scm.common.enums.ConfirmStatusEnum (values of the cfmstatus combo).
package kd.scm.common.enums;

public enum ConfirmStatusEnum {
    UNCONFIRM("A");

    private final String val;

    ConfirmStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
