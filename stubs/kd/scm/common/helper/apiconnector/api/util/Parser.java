// Replacement of the maker's shared library: kd.scm.common.helper.apiconnector.api.util.Parser, null-safe value conversions.
package kd.scm.common.helper.apiconnector.api.util;

public class Parser {
    /** Text of a value; null stays null. */
    public static String toString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /** A checkbox value: true only for true or "true"; null is false. */
    public static boolean toBoolean(Object value) {
        return Boolean.parseBoolean(String.valueOf(value));
    }

    /** A number or numeric text as Long; null or blank gives null. */
    public static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || String.valueOf(value).trim().isEmpty() ? null : Long.valueOf(String.valueOf(value).trim());
    }
}
