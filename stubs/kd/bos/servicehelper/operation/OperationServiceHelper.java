// Stand-in for the host platform: runs an entity's operation without a view.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Ops;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String key, String entity, DynamicObject[] objs, OperateOption option) {
        return Ops.run(key, entity, objs, option);
    }

    public static OperationResult executeOperate(String key, String entity, Object[] pks, OperateOption option) {
        return Ops.run(key, entity, pks, option);
    }
}
