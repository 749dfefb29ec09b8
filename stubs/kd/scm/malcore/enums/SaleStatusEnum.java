// Replacement of the maker's shared library: kd.scm.malcore.enums.SaleStatusEnum, the salestatus combo of pmm_prodpool.
package kd.scm.malcore.enums;

public enum SaleStatusEnum {
    SALE("1");

    private final String val;

    SaleStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
