// Stand-in for the host platform: deletes records directly.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;
import kd.bos.stub.Query;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : Query.records(entity, filters)) {
            if (Host.store.delete(entity, o.getPkValue())) {
                Host.print("deleted " + entity + "#" + o.getPkValue());
                n++;
            }
        }
        return n;
    }
}
