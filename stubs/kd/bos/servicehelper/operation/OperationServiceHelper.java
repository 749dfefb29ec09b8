// Stand-in for the host platform: runs an entity's operation without a view.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Host;
import kd.bos.stub.Ops;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String key, String entity, DynamicObject[] objs, OperateOption option) {
        variables(key, entity, option);
        return Ops.run(key, entity, objs, option);
    }

    public static OperationResult executeOperate(String key, String entity, Object[] pks, OperateOption option) {
        variables(key, entity, option);
        return Ops.run(key, entity, pks, option);
    }

    /** Shows the variables that the operation is given, if any. */
    private static void variables(String key, String entity, OperateOption option) {
        if (option != null && !option.getVariables().isEmpty()) {
            Host.print("operation " + key + " on " + entity + " with " + option);
        }
    }
}
