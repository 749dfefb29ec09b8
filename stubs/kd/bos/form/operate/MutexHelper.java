// Stand-in for the host platform: network locks on a record and operation, held in memory for the run.
package kd.bos.form.operate;

import kd.bos.context.RequestContext;
import kd.bos.stub.Host;

public class MutexHelper {
    /** Takes the lock for the current user; false (with the holder in message) when another user holds it. */
    public static boolean require(String entity, Object pk, String operateKey, StringBuilder message) {
        String key = "mutex:" + entity + "#" + pk + ":" + operateKey;
        Object holder = Host.cache.putIfAbsent(key, RequestContext.get().getCurrUserId());
        boolean got = holder == null || holder.equals(RequestContext.get().getCurrUserId());
        if (!got) {
            message.append("locked by user ").append(holder);
        }
        Host.print("lock " + entity + "#" + pk + " " + operateKey + (got ? "" : " refused: " + message));
        return got;
    }

    public static void release(String entity, String operateKey, Object pk) {
        if (pk != null && Host.cache.remove("mutex:" + entity + "#" + pk + ":" + operateKey) != null) {
            Host.print("unlock " + entity + "#" + pk + " " + operateKey);
        }
    }
}
