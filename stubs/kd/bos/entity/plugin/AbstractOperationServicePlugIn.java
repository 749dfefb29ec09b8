// Stand-in for the host platform: the base of operation plug-ins, which the operation engine calls.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;
    private kd.bos.entity.operate.result.OperationResult operationResult;

    public void setOperationResult(kd.bos.entity.operate.result.OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public kd.bos.entity.operate.result.OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }
}
