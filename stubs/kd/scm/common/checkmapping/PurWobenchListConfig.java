// Replacement of the maker's shared library: kd.scm.common.checkmapping.PurWobenchListConfig (which list entity each workbench tab shows).
package kd.scm.common.checkmapping;

import java.util.HashMap;
import java.util.Map;

public class PurWobenchListConfig {

    private final Map<String, String> entryEntityMap = new HashMap<>();

    /** Tab key to list entity. */
    public Map<String, String> getEntryEntityMap() {
        return entryEntityMap;
    }
}
