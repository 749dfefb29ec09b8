// Replacement of the maker's shared library: mall constants.
package kd.scm.malcore.constant;

import java.util.Arrays;
import java.util.List;

public class MalConstant {

    /** Lower-case suffixes of the picture files that the mall accepts. */
    public static final List<String> IMG_NAME_LIST = Arrays.asList(".jpg", ".jpeg", ".png", ".gif", ".bmp");
}
