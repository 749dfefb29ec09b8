/*
 * Business type codes stored in biztype; DOWNLOAD makes the service pick catalog records that are
 * already listed.
 */
package kd.scm.pmm.business.prodaudit.enums;

/**
 * 商品审核单业务类型：上架/下架
 */
public enum PmmBizTypeEnum {
    UPLOAD("1"), DOWNLOAD("2");

    private final String val;

    PmmBizTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
