/*
 * Adds list behaviour to protocol bills. Clicking toolbar items caches renewal and copy markers,
 * the end and renew operations are checked before they run, and protocol termination runs after
 * the user confirms. Termination takes three steps: beforeDoOperation rejects multiple selections
 * and protocols that still have pending listing applications, afterDoOperation asks for
 * confirmation under callback id proend, and confirmCallBack checks permission and executes
 * protocolend. Renewal and copy state is shared through AppCache entries keyed by this page's id.
 * The protocolgood operation opens a new listing application for the selected protocols.
 */
package kd.scm.pmm.formplugin.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;

public class PmmProtocolList extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 获取列表选中行信息
        BillList list = (BillList) this.getView().getControl("billlistap");// 获取列表控件
        // 协议单续签
        if (StringUtils.equals("protocolcontinue", evt.getItemKey())) {
            // Renewal records its markers only when exactly one row is selected; zero or several
            // rows leave the cache untouched.
            Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
            if (objects.length != 1) {
                return;
            }
            DynamicObject protocol = BillFormUtil.getSelectData(this.getView(), "pmm_protocol");
            if (null == protocol) {
                return;
            }
            // Both entries go into the AppCache for this page id, so they can be read back under
            // the same id; protocolnum holds the selected protocol's id value rather than a bill
            // number.
            AppCache.get(this.getView().getPageId()).put("continue", "true");
            AppCache.get(this.getView().getPageId()).put("protocolnum", protocol.getString("id"));// 原协议号
        }
        // 复制
        if (StringUtils.equals("tblcopy", evt.getItemKey())) {
            // 缓存当前操作为复制
            AppCache.get(this.getView().getPageId()).put("option", "copy");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        BillList list = (BillList) this.getView().getControl("billlistap");// 获取列表控件
        Object[] protocolIds = list.getSelectedRows().getPrimaryKeyValues();
        if ("proend".equals(key) || "protocolcontinue".equals(key)) {
            // 协议单续签、终止操作下，限制只能选择一张单据操作。
            if (protocolIds.length > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("有且只能选择一张单据操作。", "PmmProtocolList_6", "scm-pmm-formplugin"));
                // Cancelling here means the per-protocol checks below are skipped for a multi-row
                // selection.
                args.setCancel(true);
                return;
            }
            // 协议终止。
            if ("proend".equals(key)) {
                checkProEnd(args, protocolIds);
            }
            // 协议续签。
            if ("protocolcontinue".equals(key)) {
                checkProtocolContinue(args, protocolIds);
            }
        }
    }

    /**
     * 协议续签校验
     */
    private void checkProtocolContinue(BeforeDoOperationEventArgs args, Object[] protocolIds) {
        // Only the first selected id is checked, because the caller has already rejected more than
        // one selection; the id is parsed from its string form into a long.
        QFilter qFilter = new QFilter("id", "=", Long.parseLong(String.valueOf(protocolIds[0])));
        DynamicObjectCollection protocols =
                QueryServiceHelper.query("pmm_protocol", "billstatus,continueprobillno", qFilter.toArray());
        // If no protocol matches the id, nothing is cancelled and the renewal goes ahead.
        if (protocols.size() > 0) {
            DynamicObject protocol = protocols.get(0);
            String billstatus = protocol.getString("billstatus");
            long continueprobillno = protocol.getLong("continueprobillno");
            // 仅支持对已审核的协议进行续签操作。
            if (!"C".equals(billstatus)) {
                String msg = ResManager.loadKDString("仅支持对已审核的协议进行续签操作。", "PmmProtocolList_3", "scm-pmm-formplugin");
                this.getView().showErrorNotification(msg);
                args.setCancel(true);
            }
            // 仅支持对无续签协议的协议进行续签操作。
            if (0L != continueprobillno) {
                String msg = ResManager.loadKDString("仅支持对无续签协议的协议进行续签操作。", "PmmProtocolList_4", "scm-pmm-formplugin");
                this.getView().showErrorNotification(msg);
                args.setCancel(true);
            }
        }
    }

    /**
     * 协议终止校验
     */
    private void checkProEnd(BeforeDoOperationEventArgs args, Object[] protocolIds) {
        // 查询关联该协议且确认状态为E或A的上架申请单
        QFilter qFilter = new QFilter("protocolid", "in", Long.parseLong(String.valueOf(protocolIds[0])));
        // The E and A conditions form one OR group that is then ANDed with the protocol filter, so
        // the query reads protocolid = id AND (cfmstatus E OR A).
        QFilter statusQfilter = new QFilter("cfmstatus", "=", "E");
        statusQfilter.or(new QFilter("cfmstatus", "=", "A"));
        qFilter.and(statusQfilter);
        DynamicObjectCollection query = QueryServiceHelper.query("pmm_prodaudit", "id", qFilter.toArray());
        // 该协议关联未审批通过的上架申请单，请先撤销上架申请，再终止协议。
        if (query.size() > 0) {
            String msg = ResManager.loadKDString("该协议关联未审批通过的上架申请单，请先撤销上架申请，再终止协议。", "PmmProtocolList_2",
                    "scm-pmm-formplugin");
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Runs only for the confirm box that afterDoOperation opens with callback id proend, and
        // only on a Yes answer; No leaves the protocol unchanged.
        if (StringUtils.equals("proend", messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            long currUserId = RequestContext.get().getCurrUserId();
            // The selected row is read again because the callback carries no protocol id; its org
            // is the organisation the permission is checked against.
            DynamicObject protocol = BillFormUtil.getSelectData(this.getView(), "pmm_protocol");
            long orgId = protocol.getDynamicObject("org").getLong("id");
            int permission = PermissionServiceHelper.checkPermission(Long.valueOf(currUserId), Long.valueOf(orgId),
                    "/FQ504NB63AY", "pmm_protocol", "2UY083WKU5W2");
            // 无“协议签订”的“协议终止”权限，请联系管理员
            if (permission == 0) {
                String msg = ResManager.loadKDString("无“协议签订”的“协议终止”权限，请联系管理员。", "PmmProtocolList_5",
                        "scm-pmm-formplugin");
                this.getView().showErrorNotification(msg);
                return;
            }
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", "false");
            option.setVariableValue("ishasright", "true");
            // The list holds only the one confirmed protocol id.
            List<Long> pks = new ArrayList<>(1024);
            pks.add(protocol.getLong("id"));
            OperationResult result = OperationServiceHelper.executeOperate("protocolend", "pmm_protocol", pks.toArray(), option);
            // A failed termination is reported with its errors and the list is not refreshed.
            CommonUtil.check(result);
            // Reloads the list so the terminated protocol shows its new state.
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate op = (AbstractOperate) afterDoOperationEventArgs.getSource();
        String operate = op.getOperateKey();
        // For protocolgood the result goes to CommonUtil.check before the success test below, so
        // its errors are reported whether or not it succeeded.
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult != null) {
            if ("protocolgood".equals(operate)) {
                CommonUtil.check(operationResult);
            }
        }
        // A null result is treated like success, so the follow-up actions also run for operations
        // that return no result.
        if (afterDoOperationEventArgs.getOperationResult() == null
                || afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            switch (operate) {
                case "protocolgood":
                    protocolGoodShowForm();
                    break;
                // 终止协议确认弹框
                case "proend": {
                    // 协议终止后，协议上架的商品将自动下架，是否继续？
                    String confirmTip = ResManager.loadKDString("协议终止后，协议上架的商品将自动下架，是否继续？", "PmmProtocolList_0",
                            "scm-pmm-formplugin");
                    // The callback id proend sends the user's answer to confirmCallBack, which
                    // executes protocolend only after the permission check.
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("proend", this));
                    break;
                }
                case "protocolabandon": {
                    // Abandoning reloads the list so the changed rows are shown again.
                    this.getView().invokeOperation("refresh");
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Deprecated
    private void protocolGoodShowForm() {
        // Unlike renewal, this passes every selected id, as a list under protocolIds, to a new
        // pmm_prodaudit bill opened in ADDNEW status with primary key 0 in a new main tab.
        Map<String, Object> paramMap = new HashMap<String, Object>();
        BillList list = (BillList) this.getView().getControl("billlistap");// 获取列表控件
        Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
        paramMap.put("protocolIds", Arrays.asList(objects));// 传递协议id
        this.getView().showForm(BillFormUtil.assembleShowBillFormParam("pmm_prodaudit", ShowType.MainNewTabPage,
                OperationStatus.ADDNEW, 0L, paramMap, null));// 跳转新单据页面
    }

}
