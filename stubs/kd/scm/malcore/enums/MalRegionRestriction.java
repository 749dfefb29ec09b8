// Replacement of the maker's shared library: kd.scm.malcore.enums.MalRegionRestriction, the regionrestriction combo of pmm_prodpool.
package kd.scm.malcore.enums;

public enum MalRegionRestriction {
    ALL_REGIONS("A", "所有区域可售"),
    SPECIFIED_REGIONS("B", "指定区域可售");

    private final String val;
    private final String name;

    MalRegionRestriction(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    /** A blank value reads as all regions. */
    public static MalRegionRestriction fromVal(String val) {
        for (MalRegionRestriction e : values()) {
            if (e.val.equals(val)) {
                return e;
            }
        }
        return ALL_REGIONS;
    }
}
