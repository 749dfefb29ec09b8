// Replacement of the maker's shared library: kd.scm.common.enums.MalStatusEnum (the mall status of suppliers and goods; B = admitted).
package kd.scm.common.enums;

public enum MalStatusEnum {
    B("B");

    private final String val;

    MalStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
