/*
 * Deletes goods-pool records at the end of a goods save's transaction, taking the pool ids and the
 * edit-form marker from the operation's option variables.
 */
package kd.scm.pmm.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.util.StringConversionUtil;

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
        List<Long> prodPoolIds = new ArrayList<>();
        // Each piece becomes a Long, so a piece that is not a whole number throws
        // NumberFormatException and leaves the method before any delete.
        for (String prodPoolId : StringConversionUtil.conversion(option.getVariableValue("deleteProdPoolIds", ""))) {
            prodPoolIds.add(Long.valueOf(prodPoolId));
        }
        // Anything other than the exact string "true" skips the delete, including the default ""
        // when the variable is missing; the empty-list check keeps an IN filter with no values
        // from reaching DeleteServiceHelper.
        if (!"true".equals(option.getVariableValue("isSaveFromEdit", "")) || prodPoolIds.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete("pmm_prodpool", new QFilter[] { new QFilter("id", "in", prodPoolIds) });
    }
}
