/*
 * Price type codes stored in pricetype; LADDER_PRICE is chosen whenever any tier rows exist.
 */
package kd.scm.pmm.business.prodaudit.enums;

/**
 * 价格类型
 */
public enum PmmPriceTypeEnum {
    // 固定价
    FIXED_PRICE("A"),
    // 阶梯价
    LADDER_PRICE("B");

    private final String val;

    PmmPriceTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
