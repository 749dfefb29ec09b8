// Replacement of the maker's shared library: kd.scm.common.ecapi.enums.EcPlatformEnum (the e-commerce platforms, codes of pmm_ecadmit.platform).
package kd.scm.common.ecapi.enums;

public enum EcPlatformEnum {
    ECPLATFORM_SELF("1", "自建商城"),
    ECPLATFORM_JD("2", "京东"),
    ECPLATFORM_SUNING("3", "苏宁"),
    ECPLATFORM_XY("4", "XY"),
    ECPLATFORM_CG("5", "CG"),
    ECPLATFORM_DL("6", "DL"),
    ECPLATFORM_JDPRO("7", "京东PRO"),
    ECPLATFORM_XFS("8", "XFS"),
    ECPLATFORM_ZKH("9", "ZKH");

    private final String val;
    private final String name;

    EcPlatformEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    /** The platform with this code, or null for an unknown code. */
    public static EcPlatformEnum fromVal(String val) {
        for (EcPlatformEnum platform : values()) {
            if (platform.val.equals(val)) {
                return platform;
            }
        }
        return null;
    }
}
