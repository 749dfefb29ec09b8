/*
 * Runs save, submit and audit on pmm_prodpool in that order, each step on the pks the previous one
 * succeeded with, and throws at the first step that does not fully succeed.
 */
package kd.scm.pmm.business.service.impl;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pmm.business.service.ProdPoolCommandService;

public class ProdPoolCommandServiceImpl implements ProdPoolCommandService {

    private static final String PMM_PRODPOOL = "pmm_prodpool";

    @Override
    public void auditProdPool(List<DynamicObject> prodPools) {
        // Null or empty input does nothing.
        if (prodPools == null || prodPools.isEmpty()) {
            return;
        }
        // One option object serves all three steps, with its variables passed as strings.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        OperationResult result = OperationServiceHelper.executeOperate("save", PMM_PRODPOOL,
                prodPools.toArray(new DynamicObject[0]), option);
        check(result);
        // Submit receives only the pks that save reported as successful; since check has already
        // thrown on any failure, these are all the saved pools.
        result = OperationServiceHelper.executeOperate("submit", PMM_PRODPOOL, result.getSuccessPkIds().toArray(), option);
        check(result);
        result = OperationServiceHelper.executeOperate("audit", PMM_PRODPOOL, result.getSuccessPkIds().toArray(), option);
        check(result);
    }

    private void check(OperationResult result) {
        if (!result.isSuccess()) {
            // All error and validation messages of the failed step go into one exception; earlier
            // steps are not undone here, so the caller's transaction has to roll them back.
            throw new KDBizException(ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo()));
        }
    }
}
