// Replacement of the maker's shared library: kd.scm.common.util.MutexUtil (network locks on a record and operation,
// taken and released through the host's mutex service).
package kd.scm.common.util;

import kd.bos.form.operate.MutexHelper;

public class MutexUtil {

    /** Takes the lock of the current user; false when another user holds it. */
    public static boolean request(String dataId, String entity, String operateKey) {
        return MutexHelper.require(entity, dataId, operateKey, new StringBuilder());
    }

    public static void release(String dataId, String entity, String operateKey) {
        MutexHelper.release(entity, operateKey, dataId);
    }
}
