// Replacement of the maker's shared library: kd.scm.common.util.StringConversionUtil, splits a comma-joined id list.
package kd.scm.common.util;

import java.util.ArrayList;

public class StringConversionUtil {
    public static ArrayList<String> conversion(String joined) {
        ArrayList<String> list = new ArrayList<>();
        if (joined != null) {
            for (String part : joined.split(",")) {
                if (!part.trim().isEmpty()) {
                    list.add(part.trim());
                }
            }
        }
        return list;
    }
}
