/*
 * Shapes the supplier audit list. It cancels opening when the self-opened check fails, hides tree
 * toolbar buttons, limits rows by origin, status and the business person's supplier scope and
 * class, and sends supplier-name links to a supplier view. The same filter serves both the list
 * query and card filtering. The confirm operation is guarded by a mutex: afterDoOperation locks
 * the selected row, stores its id in the page cache as lockId and opens a modal result page.
 * Closing that page, or releasing this page, frees the lock.
 */
package kd.scm.pmm.formplugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.ICardCustomFilter;
import kd.scm.common.ecapi.util.EmalParamsUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.HyperLinkClickUtil;
import kd.scm.common.util.PurBizPersonUtil;

/**
 * 类型：供应商列表插件
 */
public class PmmSupplierAuditList extends StandardTreeListPlugin implements ICardCustomFilter {

    private static final String KEY_CONFIRM = "confirm";// 审核结果确认
    private static final String BILLSTATUS = "billstatus";// 单据状态
    private static final String BIZSTATUS = "cfmstatus";// 业务状态
    private static final String ORIGIN = "origin";// 来源
    private static final String ORIGIN_SUP = "1";// 来源供应商
    private static final String ORIGIN_PUR = "2";// 来源采购平台
    private static final String BILLID = "billid";// 变更记录的申请单ID
    private static final String SUPPLIERNAME = "suppliername";// 供应商名称
    private static final String SUPPLIERID = "supplierid";// 供应商ID
    private static final String BIZTYPE = "biztype";// 审批结果字段
    private static final String RESULTCALLBACKID = "confirmActionId";// 审批结果确认回调ID
    private static final String MALLMANAGEBIZAPPID = "/FQ504NB63AY";// 应用ID

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        try {
            // A KDBizException from this check cancels opening and shows its message instead of
            // the page.
            EmalParamsUtil.checkIsSelfOpened();
        } catch (KDBizException exception) {
            e.setCancel(true);
            e.setCancelMessage(exception.getMessage());
        }
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        // 隐藏新增、编辑、删除按钮
        this.getView().setVisible(Boolean.FALSE, new String[] {"btnnew", "btnedit", "btndel"});
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilterList = e.getQFilters();
        // The visibility filter is appended to the filters already supplied, so it narrows the
        // list rather than replacing them.
        qFilterList.add(getListFilter());
    }

    public QFilter getCustomFilter() {
        // Card views get the same filter as the list, so both select the same rows.
        return getListFilter();
    }

    public List<QFilter> getCustomFilterList() {
        return null;
    }

    /**
     * 过滤条件：来源为采购平台或来源为3的单据，或来源为供应商且单据状态为审核、关闭、作废或业务状态为D的单据；
     * 再按业务员的供应商范围和供应商分类过滤
     */
    public QFilter getListFilter() {
        QFilter qFilter = null;

        List<String> billStatusList = new ArrayList<>();
        billStatusList.add(BillStatusEnum.AUDIT.getVal());
        billStatusList.add(BillStatusEnum.CLOSED.getVal());
        billStatusList.add(BillStatusEnum.CANCELED.getVal());

        // Rows pass for origin 2, for origin 3, or for origin 1 when billstatus is audited, closed
        // or cancelled or cfmstatus is D; for example, an origin 1 row whose billstatus is outside
        // the list but whose cfmstatus is D is still shown.
        qFilter = new QFilter(ORIGIN, "=", ORIGIN_PUR)
                .or(new QFilter(ORIGIN, "=", ORIGIN_SUP).and(new QFilter(BILLSTATUS, "in", billStatusList))
                        .or(new QFilter(ORIGIN, "=", ORIGIN_SUP).and(new QFilter(BIZSTATUS, "=", "D"))))
                .or(new QFilter(ORIGIN, "=", "3"));


        // Business person rows are read with their supscope and supclass ids, which become the
        // supplier and group restrictions below.
        DynamicObjectCollection bizpersons = PurBizPersonUtil
                .getBizPartners(new String[] {"supscope", "supclass"});

        Set<Long> supclasses = new HashSet<>();
        Set<Long> supscopes = new HashSet<>();
        for (DynamicObject bizperson : bizpersons) {
            String supclass = bizperson.getString("supclass");
            // A value of "0" is skipped, so a row without a class or scope adds no id.
            if (!"0".equals(supclass)) {
                supclasses.add(Long.valueOf(supclass));
            }
            String supscope = bizperson.getString("supscope");
            if (!"0".equals(supscope)) {
                supscopes.add(Long.valueOf(supscope));
            }
        }

        // Each restriction is added only when at least one id was collected; with no business
        // person rows, or only zeros, the origin and status filter is returned alone.
        if (supscopes.size() > 0) {
            qFilter.and(new QFilter("supplier", "in", supscopes));
        }
        if (supclasses.size() > 0) {
            qFilter.and(new QFilter("group", "in", supclasses));
        }
        return qFilter;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            // Only the result page opened by openDealPage with this action id lands here; the
            // confirm lock is released using the pk string stored as lockId in afterDoOperation,
            // then the list reloads.
            case RESULTCALLBACKID:
                // 关闭审核结果确认页面时，释放锁
                MutexHelper.release("pmm_supplieraudit", "confirm", this.getPageCache().get("lockId"));
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * Also releases the confirm lock when this page is released, using the same cached lockId.
     */
    public void pageRelease(EventObject e) {
        // 释放锁
        MutexHelper.release("pmm_supplieraudit", "confirm", this.getPageCache().get("lockId"));
    }

    /**
     * 审核结果
     */
    private void auditResult() {
        openDealPage("pmm_supplierauditcfm", RESULTCALLBACKID, ShowType.Modal);
    }

    /**
     * 打开处理页面
     */
    private void openDealPage(String pageKey, String actionId, ShowType showType) {
        // The page receives the selected bill's id, its supplier's name and id, and its biztype,
        // plus a close callback carrying actionId so that closedCallBack can react when the page
        // closes.
        Map<String, Object> paramMap = new HashMap<String, Object>();
        DynamicObject supplierAudit = BillFormUtil.getSelectData(this.getView(), "pmm_supplieraudit");
        // Without a selected bill, no page opens.
        if (supplierAudit == null) {
            return;
        }
        // 申请单ID
        paramMap.put(BILLID, supplierAudit.getPkValue());
        // 供应商名称
        paramMap.put(SUPPLIERNAME, supplierAudit.getDynamicObject("supplier").getString("name"));
        // 供应商id
        paramMap.put(SUPPLIERID, supplierAudit.getDynamicObject("supplier").getPkValue());
        // 审核结果，用于页面显示
        paramMap.put(BIZTYPE, supplierAudit.getString("biztype"));
        this.getView()
                .showForm(BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap, new CloseCallBack(this, actionId),
                        showType));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if (StringUtils.equals("supplier_name", args.getHyperLinkClickEvent().getFieldName())) {
            // Cancelling stops the default link handling; the click on the supplier column is
            // handed to HyperLinkClickUtil with the supplier field and the srm_supplierinfo form.
            args.setCancel(true);
            HyperLinkClickUtil.MallSupplierView(this.getView(), "pmm_supplieraudit", "supplier", "id",
                    "srm_supplierinfo");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String key = operate.getOperateKey();
        // Operations without a key are left to the base plugin.
        if (StringUtils.isEmpty(key)) {
            return;
        }
        if (key.equals(KEY_CONFIRM)) {
            DynamicObject supplierAudit = BillFormUtil.getSelectData(this.getView(), "pmm_supplieraudit");
            // Confirm is cancelled when no bill is selected, so the operation does not run without
            // a selection.
            if (supplierAudit == null) {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        // Failed operations and those with no result get no follow-up here.
        if (null == result || !result.isSuccess()) {
            return;
        }
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case KEY_CONFIRM:
                // 对当前选中行加锁，防止多用户审核结果确认
                if (!MutexHelper.require("pmm_supplieraudit",
                        ((ListView)this.getView()).getSelectedRows().getPrimaryKeyValues()[0], KEY_CONFIRM,
                        new StringBuilder("lock"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("其他用户正在录入该单据的审批结果，请稍后再试。", "PmmSupplierAuditList_0", "scm-pmm-formplugin", new Object[0]));
                    break;
                }
                // The pk is kept as a string in the page cache because the release happens later,
                // in closedCallBack or pageRelease, which read it back from there.
                this.getPageCache().put("lockId",
                        ((ListView)this.getView()).getSelectedRows().getPrimaryKeyValues()[0].toString());
                auditResult();
                break;
            default:
                break;
        }
    }
}
