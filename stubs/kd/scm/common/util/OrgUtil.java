// Replacement of the maker's shared library: kd.scm.common.util.OrgUtil (purchasing orgs the user may work in, asked of the host's permission service).
package kd.scm.common.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgUtil {

    /** The view permission item. */
    private static final String VIEW = "47150e89000000ac";

    /** The orgs on which the user may view the entity. */
    public static List<Long> getAllPurViewPermissionOrgs(String entity) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "01", null, entity, VIEW).getHasPermOrgs();
    }

    /** The orgs on which the user holds purchase permission, for any entity. */
    public static List<Long> getUserHasAllPurPermissionOrgs() {
        return getAllPurViewPermissionOrgs(null);
    }
}
