// Stand-in for the host platform: the current user and organisation, from the run's "context".
package kd.bos.context;

import kd.bos.lang.Lang;
import kd.bos.stub.Host;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    /** The tenant of the run (its context "tenantId"). */
    public String getTenantId() {
        return Host.context.getString("tenantId");
    }

    public long getCurrUserId() {
        return Host.userId();
    }

    public long getOrgId() {
        return Host.orgId();
    }

    public String getUserName() {
        return Host.context.getString("userName") == null ? "user" + Host.userId() : Host.context.getString("userName");
    }

    public String getTraceId() {
        // A fixed trace id in this stub, whereas the host gives each request its own.
        return "trace";
    }

    public Lang getLang() {
        // Always zh_CN in this stub, whatever language the host's current user works in.
        return Lang.zh_CN;
    }
}
