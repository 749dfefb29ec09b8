// Stand-in for the host platform: an open transaction; marked for rollback, closing it puts the store back.
package kd.bos.db.tx;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;

public class TXHandle implements AutoCloseable {
    private final Map<String, LinkedHashMap<Long, DynamicObject>> start = Host.store.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Host.store.restore(start);
            Host.print("rolled back");
        }
    }
}
