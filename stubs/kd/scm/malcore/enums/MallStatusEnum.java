// Replacement of the maker's shared library: kd.scm.malcore.enums.MallStatusEnum, the mallstatus combo of pmm_prodpool.
package kd.scm.malcore.enums;

public enum MallStatusEnum {
    SOLD("A"),
    UNSOLD("B"),
    TEMPSTATUS("C"),
    BACKMODIFY("D"),
    SOLDOUT("E");

    private final String val;

    MallStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
