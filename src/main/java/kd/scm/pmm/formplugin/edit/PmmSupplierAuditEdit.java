/*
 * Supplier admission application bill form that stops the form from opening when
 * `EmalParamsUtil.checkIsSelfOpened` rejects it, and gates the confirm and supplierinfo toolbar
 * items. A successful confirm operation takes a mutex on the bill. It then opens a modal result
 * page and passes it the bill id, the supplier name and id, and the business type. When that page
 * closes, `closedCallBack` releases the mutex and reloads the bill. The supplierinfo operation
 * opens the supplier's srm_supplierinfo record read-only in a new main tab. After each data bind,
 * the confirm item is shown only while the confirm status is unconfirmed.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.util.EmalParamsUtil;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.util.BillFormUtil;

/**
 * 供应商准入申请单：表单插件
 *
 */
public class PmmSupplierAuditEdit extends AbstractBillPlugIn {

    /**
     * These keys serve three roles: toolbar item keys in `beforeItemClick`, operation keys in
     * `afterDoOperation`, and, for confirm, the operation name given to `MutexHelper`.
     */
    private static final String KEY_CONFIRM = "confirm";
    private static final String KEY_SUPPLIERINFO = "supplierinfo";
    /**
     * Confirm-status field. `beforeItemClick` compares it with the literal "A", while
     * `resetStatus` compares it with `ConfirmStatusEnum.UNCONFIRM`.
     */
    private static final String BIZSTATUS = "cfmstatus";

    /**
     * These four keys name the custom parameters that `openDealPage` hands to the result page.
     */
    private static final String BILLID = "billid";
    private static final String SUPPLIERNAME = "suppliername";
    private static final String SUPPLIERID = "supplierid";
    private static final String BIZTYPE = "biztype";
    private static final String PMM_SUPPLIERAUDIT_CFM = "pmm_supplierauditcfm";
    /**
     * Action id given to the result page's `CloseCallBack`; `closedCallBack` matches on it to
     * release the lock and reload the bill.
     */
    private static final String RESULTCALLBACKID = "confirmActionId";

    private static final String MALLMANAGEBIZAPPID = "/FQ504NB63AY";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The check refuses by throwing `KDBizException`. That exception is turned into a cancel
        // carrying its message, so the form does not open; other exception types are not caught
        // here.
        try {
            EmalParamsUtil.checkIsSelfOpened();
        } catch (KDBizException exception) {
            e.setCancel(true);
            e.setCancelMessage(exception.getMessage());
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        // Items without a key pass through untouched.
        if (StringUtils.isEmpty(key)) {
            return;
        }
        DynamicObject tempObj = this.getModel().getDataEntity();
        // With no data entity, only confirm is cancelled; every other item is let through.
        if (tempObj == null) {
            if (KEY_CONFIRM.equals(key)) {
                evt.setCancel(true);
            }
            return;
        }

        String bizStatus = tempObj.getString(BIZSTATUS);

        switch (key) {
            case KEY_CONFIRM:
                // The status must be exactly "A". A null status also cancels, because
                // `"A".equals(null)` is false.
                if (!"A".equals(bizStatus)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("只有审批状态等于待审批 的资料才能录入审批结果。", "PmmSupplierAuditEdit_0", "scm-pmm-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
            case KEY_SUPPLIERINFO:
                Object object = this.getModel().getValue("supplier");
                // An empty supplier cancels the click silently, with no message.
                if (!(object instanceof DynamicObject)) {
                    evt.setCancel(true);
                    return;
                }

                QFilter qFilter = new QFilter("supplier", "=", ((DynamicObject) object).getPkValue());
                // `afterDoOperation` repeats this same lookup and reads its id without a null
                // check. Cancelling here when no registration row exists is what keeps that later
                // lookup from finding nothing in the normal flow.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("srm_supplierinfo", "id", new QFilter[] {qFilter});
                if (dynamicObject == null) {
                    this.getView().showMessage(ResManager.loadKDString("非招募渠道的供应商，无商家注册信息。", "PmmSupplierAuditEdit_1", "scm-pmm-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        // A missing or failed result does nothing, so the lock and the result page only follow a
        // successful operation.
        if (null == result || !result.isSuccess()) {
            return;
        }

        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case KEY_CONFIRM:
                // The lock on this bill's pk is taken before the result page opens. It is released
                // in closedCallBack or pageRelease, using the pk kept in the page cache under
                // lockId. While another user holds it, nothing opens and nothing is kept.
                if (!MutexHelper.require("pmm_supplieraudit", String.valueOf(this.getModel().getDataEntity().getPkValue()), KEY_CONFIRM, new StringBuilder("lock"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("其他用户正在录入该单据的审批结果，请稍后再试。", "PmmSupplierAuditEdit_2", "scm-pmm-formplugin", new Object[0]));
                    break;
                }
                this.getPageCache().put("lockId", String.valueOf(this.getModel().getDataEntity().getPkValue()));

                auditResult();
                break;
            case KEY_SUPPLIERINFO:
                Object object = this.getModel().getValue("supplier");
                if (object instanceof DynamicObject) {
                    // Builds a view-only bill parameter whose pk is the srm_supplierinfo id found
                    // for the current supplier.
                    BillShowParameter billShowParameter = new BillShowParameter();
                    billShowParameter.setStatus(OperationStatus.VIEW);
                    QFilter qFilter = new QFilter("supplier", "=", ((DynamicObject) object).getPkValue());
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("srm_supplierinfo", "id", new QFilter[] {qFilter});
                    billShowParameter.setPkId(dynamicObject.getLong("id"));
                    // 设置单据标识
                    billShowParameter.setBillTypeId("srm_supplierinfo");
                    // 设置生成新页面的标识
                    billShowParameter.setFormId("srm_supplierinfo");
                    // 设置弹出页面展示方式为新标签页
                    billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(billShowParameter);
                }
                break;
            default:
                break;
        }
    }

    private void auditResult() {
        // The result page is pmm_supplierauditcfm, opened modally, with `RESULTCALLBACKID` as its
        // close action.
        openDealPage(PMM_SUPPLIERAUDIT_CFM, RESULTCALLBACKID, ShowType.Modal);
    }

    private void openDealPage(String pageKey, String actionId, ShowType showType) {
        Map<String, Object> paramMap = new HashMap<>();
        // The bill's supplier must be filled in, because it is read twice, for its name and its
        // pk.
        paramMap.put(BILLID, this.getModel().getDataEntity().getPkValue());
        paramMap.put(SUPPLIERNAME, this.getModel().getDataEntity().getDynamicObject("supplier").getString("name"));
        paramMap.put(SUPPLIERID, this.getModel().getDataEntity().getDynamicObject("supplier").getPkValue());
        paramMap.put(BIZTYPE, this.getModel().getDataEntity().getString(BIZTYPE));
        // The `CloseCallBack` is bound to this plugin with the given `actionId`, so closing the
        // page comes back to `closedCallBack` here.
        this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap, new CloseCallBack(this, actionId),
                showType));
    }

    /**
     * 关闭页面回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        IFormView view = this.getView();
        BillModel model = (BillModel) this.getModel();
        switch (actionId) {
            case RESULTCALLBACKID:
                // Released with the same entity key and operation name used in `require`, and with
                // the pk saved under lockId.
                MutexHelper.release("pmm_supplieraudit", KEY_CONFIRM, this.getPageCache().get("lockId"));

                // Reloads the bill from storage by its pk and redraws the view. Clearing the
                // changed flag afterwards keeps the reload from counting as an unsaved edit.
                model.load(model.getPKValue());
                view.updateView();
                this.getModel().setDataChanged(false);
                break;
            default:
        }
    }

    public void pageRelease(EventObject e) {
        // Releases the lock when the page itself is released as well. This covers leaving the bill
        // without the result page closing through the callback.
        MutexHelper.release("pmm_supplieraudit", KEY_CONFIRM, this.getPageCache().get("lockId"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        resetStatus();
    }

    public void resetStatus() {
        // The flag is cleared first, so the freshly bound data is not treated as edited.
        this.getModel().setDataChanged(false);
        DynamicObject dataEntity = this.getModel().getDataEntity();

        String bizStatus = dataEntity.getString(BIZSTATUS);
        // A null status leaves the confirm item's visibility as it already was.
        if (bizStatus == null) {
            return;
        }

        if (bizStatus.equals(ConfirmStatusEnum.UNCONFIRM.getVal())) {
            // 待审核
            this.getView().setVisible(Boolean.TRUE, KEY_CONFIRM);
        } else {
            this.getView().setVisible(Boolean.FALSE, KEY_CONFIRM);
        }
    }

}
