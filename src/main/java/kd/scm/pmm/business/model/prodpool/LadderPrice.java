/*
 * Immutable tier of a quantity-based price: a lower quantity bound, an upper bound where zero
 * means no cap, and the price for that tier. The service builds these from protocol sub-rows or
 * catalog price rows.
 */
package kd.scm.pmm.business.model.prodpool;

import java.math.BigDecimal;

/**
 * 商品目录阶梯价：起订量、终订量（0 表示不封顶）、价格
 */
public class LadderPrice {
    private final BigDecimal qtyfrom;
    private final BigDecimal qtyto;
    private final BigDecimal ladprice;

    public LadderPrice(BigDecimal qtyfrom, BigDecimal qtyto, BigDecimal ladprice) {
        this.qtyfrom = qtyfrom;
        this.qtyto = qtyto;
        this.ladprice = ladprice;
    }

    public BigDecimal getQtyfrom() {
        return qtyfrom;
    }

    public BigDecimal getQtyto() {
        return qtyto;
    }

    public BigDecimal getLadprice() {
        return ladprice;
    }
}
