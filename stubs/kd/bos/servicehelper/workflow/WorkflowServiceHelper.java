// Stand-in for the host platform: the workflow service; it answers from the run's context
// ("workflow": {"enabled": [entity numbers with an enabled process], "inProcess": [bill ids in a running process]}).
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Host;

public class WorkflowServiceHelper {

    /** The enabled process definitions of the entity (their entity number here); empty when none. */
    public static List<String> getEnabledProcDefByEntityNumber(String entityNumber) {
        List<String> defs = new ArrayList<>();
        if (workflow("enabled").contains(entityNumber)) {
            defs.add(entityNumber);
        }
        return defs;
    }

    /** Whether the bill is in a running process. */
    public static boolean inProcess(String billId) {
        return workflow("inProcess").contains(billId);
    }

    private static List<String> workflow(String key) {
        JSONObject wf = Host.context.getJSONObject("workflow");
        return wf == null || wf.getJSONArray(key) == null ? new ArrayList<>() : wf.getJSONArray(key).toJavaList(String.class);
    }
}
