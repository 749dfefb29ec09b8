// Replacement of the maker's shared library: kd.scm.common.util.cal.CalculateUtils, price and tax maths (rate in percent).
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CalculateUtils {
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /** Tax-inclusive price: price * (1 + rate/100). */
    public static BigDecimal calTaxPrice(BigDecimal price, BigDecimal taxRate, int scale) {
        return price.multiply(HUNDRED.add(taxRate)).divide(HUNDRED, scale, RoundingMode.HALF_UP);
    }

    /** Price without tax: taxPrice / (1 + rate/100). */
    public static BigDecimal calPrice(BigDecimal taxPrice, BigDecimal taxRate, int scale) {
        return taxPrice.multiply(HUNDRED).divide(HUNDRED.add(taxRate), scale, RoundingMode.HALF_UP);
    }

    /** Price without tax, taking the tax contained in the tax-inclusive price off it. */
    public static BigDecimal calPriceIsPriceInTax(BigDecimal taxRate, BigDecimal taxPrice, int scale) {
        BigDecimal tax = taxPrice.multiply(taxRate).divide(HUNDRED.add(taxRate), scale, RoundingMode.HALF_UP);
        return taxPrice.subtract(tax).setScale(scale, RoundingMode.HALF_UP);
    }
}
