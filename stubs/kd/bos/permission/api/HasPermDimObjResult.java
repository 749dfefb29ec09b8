// Stand-in for the host platform: the dimension objects (orgs) on which a user holds a permission item.
package kd.bos.permission.api;

import java.util.List;

public class HasPermDimObjResult {
    private final boolean allDimObjs;
    private final List<Long> dimObjs;

    public HasPermDimObjResult(boolean allDimObjs, List<Long> dimObjs) {
        this.allDimObjs = allDimObjs;
        this.dimObjs = dimObjs;
    }

    public boolean hasAllDimObjPerm() {
        return allDimObjs;
    }

    public List<Long> getHasPermDimObjs() {
        return dimObjs;
    }
}
