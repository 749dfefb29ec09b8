// Stand-in for the host platform: the permission service; it answers from the run's context
// ("permissions": the items the user holds, in the run's org; "superUser": true for an administrator).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.stub.Host;

public class PermissionServiceHelper {
    /**
     * The userId is ignored in this stub, whereas the host checks whether that user is an
     * administrator.
     */
    public static boolean isSuperUser(long userId) {
        return Host.context.getBooleanValue("superUser");
    }

    /** 1 when the user holds the permission item, else 0. */
    public static int checkPermission(Long userId, Long orgId, String appId, String entity, String item) {
        // The user, org, app and entity are ignored here, whereas the host checks the item for
        // that user in that org.
        return Host.permitted(item) ? 1 : 0;
    }

    /** Whether the user holds the permission item. */
    public static boolean checkPermission(Long userId, String appId, String entity, String item) {
        return Host.permitted(item);
    }

    /** The orgs on which the user holds the permission item; an administrator holds it on all. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entity, String item) {
        List<Long> orgs = new ArrayList<>();
        if (Host.permitted(item)) {
            orgs.add(Host.orgId());
        }
        return new HasPermOrgResult(isSuperUser(userId), orgs);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, boolean includeSub, String appId,
            String entity, String item) {
        return getAllPermOrgs(userId, viewType, appId, entity, item);
    }

    /** The orgs on which the user holds the permission item; an administrator holds it on all. */
    public static kd.bos.permission.api.HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entity, String item) {
        List<Long> orgs = new ArrayList<>();
        if (Host.permitted(item)) {
            orgs.add(Host.orgId());
        }
        return new kd.bos.permission.api.HasPermDimObjResult(isSuperUser(userId), orgs);
    }
}
