// Stand-in for the host platform: the system-parameter service; it answers from the run's context ("params": key -> value).
package kd.bos.servicehelper.parameter;

import kd.bos.stub.Host;

public class SystemParamServiceHelper {

    /** The value of a parameter of a form (or app), or null when the run gives none. */
    public static Object getBillParameter(String formId, String key) {
        return Host.param(key);
    }
}
