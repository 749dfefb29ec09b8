// Stand-in for the host platform: the base of scheduled tasks; the task reports custom data back.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private final Map<String, Object> customData = new HashMap<>();

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    protected void feedbackCustomdata(Map<String, Object> data) {
        customData.putAll(data);
    }

    /**
     * Percent and desc are dropped here, whereas the host reports them as progress.
     */
    protected void feedbackProgress(int percent, String desc, Map<String, Object> data) {
        if (data != null) {
            feedbackCustomdata(data);
        }
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
