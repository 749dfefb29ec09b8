package kd.scm.pmm.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 商品保存时删除已移除价格行的商品池的操作插件
 */
public class PmmProdManageSavePlugin extends AbstractOperationServicePlugIn {

    /**
     * A save from the goods form hands over the pools of the price rows the user deleted
     * ("101,103"); they are deleted together with the save. Other saves hand over nothing.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        OperateOption option = this.getOption();
        String deleteProdPoolIds = option.getVariableValue("deleteProdPoolIds", "");
        if (!"true".equals(option.getVariableValue("isSaveFromEdit", "")) || StringUtils.isEmpty(deleteProdPoolIds)) {
            return;
        }
        List<Long> prodPoolIds = new ArrayList<>();
        for (String prodPoolId : deleteProdPoolIds.split(",")) {
            prodPoolIds.add(Long.valueOf(prodPoolId));
        }
        DeleteServiceHelper.delete("pmm_prodpool", new QFilter[] { new QFilter("id", "in", prodPoolIds) });
    }
}
