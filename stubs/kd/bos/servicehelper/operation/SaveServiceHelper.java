// Stand-in for the host platform: stores records directly.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Host;
import kd.bos.stub.Ops;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = Host.store.save(objs[i]);
            Host.print("saved " + objs[i].getDataEntityType().getName() + "#" + pks[i]);
        }
        return pks;
    }

    public static Object[] save(DynamicObjectType type, Object[] objs) {
        DynamicObject[] all = new DynamicObject[objs.length];
        System.arraycopy(objs, 0, all, 0, objs.length);
        return save(all);
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) {
        return Ops.run("save", entity, objs, option);
    }
}
