// Stand-in for the host platform: the organisation service; the root org is the run's "rootOrg" (default 1).
package kd.bos.servicehelper.org;

import kd.bos.stub.Host;

public class OrgUnitServiceHelper {
    public static long getRootOrgId() {
        return Host.context.containsKey("rootOrg") ? Host.context.getLongValue("rootOrg") : 1L;
    }
}
