// Replacement of the maker's shared library: kd.scm.common.enums.BillStatusEnum (values of the billstatus combo).
package kd.scm.common.enums;

public enum BillStatusEnum {
    SAVE("A"), AUDIT("C"), CLOSED("D"), CANCELED("E");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
