// Stand-in for the host platform: id generation.
package kd.bos.servicehelper;

import kd.bos.stub.Host;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return Host.store.newId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Host.store.newId();
        }
        return ids;
    }
}
