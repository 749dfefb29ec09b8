// Replacement of the maker's shared library: fuzzy-search helpers of the mall.
package kd.scm.malcore.util;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MalFuzzySearchUtil {

    /** Drops the later rows whose number repeats an earlier row's. */
    public static void queryDataDuplicatesRemoveByNumber(List<Object> queryData) {
        Set<Object> numbers = new HashSet<>();
        queryData.removeIf(row -> !numbers.add(((Map<?, ?>) row).get("number")));
    }
}
