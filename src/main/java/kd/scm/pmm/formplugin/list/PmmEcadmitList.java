/*
 * Drives a list of pmm_ecadmit platform records. It hides mall-only buttons and columns when
 * MalOrderUtil.getDefaultMalVersion() is false, relinks cart lines to goods records, and wraps the
 * open, shut and viewresult operations. beforeDoOperation enforces a single selected row and, for
 * open, a feature license; afterDoOperation then acts on that row only when the operation
 * succeeded. Open and shut may first ask for confirmation. The row id is stored in the page cache
 * under open_id or shut_id and read back in confirmCallBack, so the prompt and its answer can
 * happen across separate requests. Opening shows a modal page, and closing it refreshes the list
 * through closedCallBack.
 */
package kd.scm.pmm.formplugin.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.MalStatusEnum;
import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.FeatureCheckUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.ParamUtil;

/**
 * Registered as IConfirmCallBack so the YesNo prompts raised in afterDoOperation return to
 * confirmCallBack with their callback ids "open_continue" and "shut_confirm".
 */
public class PmmEcadmitList extends AbstractListPlugin implements IConfirmCallBack{

    /**
     * Shared logger; shut writes caught failures here, at info level for the transactional stage
     * and at warn level for the service-flow stage.
     */
    private static final Log log = LogFactory.getLog(PmmEcadmitList.class.getName());
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
    }
    
    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        // The setVisible calls run only on this branch, so with the default mall version the
        // buttons keep the visibility the form defines.
        if (!MalOrderUtil.getDefaultMalVersion()) {
            // 控制对外商城tab按钮不显示
            getView().setVisible(false, new String[] {"tblopen"});
            getView().setVisible(false, new String[] {"viewresult"});
            getView().setVisible(false, new String[] {""});
        }
    }
    
    /**
     * Applies the same version check as afterBindData, but to the external_search column, and does
     * so before the list columns are built.
     */
    public void beforeCreateListColumns(final BeforeCreateListColumnsArgs args) {
        final IListColumn externalSearch = args.getListColumn("external_search");
        if (!MalOrderUtil.getDefaultMalVersion()) {
            // 控制对外商城的列域不显示
            externalSearch.setVisible(0);
        }
    }
    
    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        // Only the updateshop item is handled; every other key falls through to default after the
        // base handling has run.
        switch (evt.getItemKey()) {
            case "updateshop":
                // Kept in a variable because the final load of cart lines reuses it.
                QFilter qFilter = new QFilter("goodsource", "=", EcPlatformEnum.ECPLATFORM_JD.getVal());
                DynamicObjectCollection queryMal =
                    QueryServiceHelper.query("mal_shopcartbill", "remark", new QFilter[] {qFilter});
                // With no matching cart lines there is nothing to relink, so the item ends without
                // the success notice.
                if (queryMal.size() == 0) {
                    return;
                }
                // Cart-line remarks are collected as goods numbers; duplicates are kept, which
                // only repeats values in the later "in" filter.
                List<Object> listMal = new ArrayList<>(queryMal.size());
                for (DynamicObject dyn : queryMal) {
                    listMal.add(dyn.get("remark"));
                }

                DynamicObjectCollection queryMalId = QueryServiceHelper.query("pbd_mallgoods", "id,number",
                    new QFilter[] {new QFilter("number", "in", listMal)});
                List<Long> listMalId = new ArrayList<>(queryMalId.size());
                // Maps goods number to goods id and decides which cart lines get relinked.
                // Example: remarks "A", "B", "A" find goods A (id 10) and B (id 20), giving {A=10,
                // B=20}.
                Map<Object, Object> map = new HashMap<>(queryMalId.size());
                for (DynamicObject dyn : queryMalId) {
                    listMalId.add(dyn.getLong("id"));
                    map.put(dyn.get("number"), dyn.get("id"));
                }

                // One existence query per goods id. Ids with no pmm_prodmanage record yet get one
                // created; goods that get none are not relinked.
                for (int i = 0; i < listMalId.size(); i++) {
                    DynamicObjectCollection query = QueryServiceHelper.query("pmm_prodmanage", "id",
                        new QFilter[] {new QFilter("id", "=", listMalId.get(i))});
                    if (query.size() <= 0 && !saveEcProdToSelfProd(listMalId.get(i))) {
                        // values().remove drops the mapping whose value equals this id, so its
                        // number no longer matches any cart line. In the example, if id 20 has no
                        // pmm_prodmanage record and cannot be copied, the map becomes {A=10} and
                        // only the two lines with remark A are updated.
                        map.values().remove(listMalId.get(i));
                    }
                }
                // Only JD cart lines (the goodsource filter above) whose remark matches a goods
                // number are relinked.
                DynamicObject[] dynProd = BusinessDataServiceHelper.load("mal_shopcartbill", "goods.id,remark",
                    new QFilter[] {new QFilter("remark", "in", listMal), qFilter});
                // Lines whose remark has no entry in the map are saved unchanged.
                for (DynamicObject dyn : dynProd) {
                    Object sku = dyn.get("remark");
                    if (map.containsKey(sku)) {
                        // Points the goods reference at the goods id, the same value the existence
                        // query looked up by id in pmm_prodmanage.
                        dyn.set("goods_id", map.get(sku));
                    }
                }
                // The whole batch is saved in one call, and the success notice appears even when
                // no line changed.
                SaveServiceHelper.save(dynProd);
                getView()
                    .showSuccessNotification(ResManager.loadKDString("数据已完成升级。", "PmmEcadmitList_0", "scm-pmm-formplugin", new Object[0]));
                break;
            default:
                break;
        }
    }

    /**
     * Copies one mall goods record into pmm_prodmanage. Only audited, enabled goods are copied.
     * Otherwise nothing is created and false is returned, so the caller leaves its cart lines.
     */
    private boolean saveEcProdToSelfProd(Long pkId) {
        // 查询所有状态正常的商品
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("status", "=", BillStatusEnum.AUDIT.getVal()));
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("id", "=", pkId));

        String selectFields = "id,number,name,mainpic,source,model,group,unitid,brandid";
        DynamicObject ecGoods = QueryServiceHelper.queryOne("pbd_mallgoods", selectFields, filters.toArray(new QFilter[0]));
        if (ecGoods == null) {
            return false;
        }

        // 生成系统自有数据
        String source = ecGoods.getString("source");
        // The goods source selects supplier, standard, unit and currency through MalOrderUtil, so
        // these four fields come from the defaults for that source.
        DynamicObject prod = BusinessDataServiceHelper.newDynamicObject("pmm_prodmanage");
        // Reusing the goods id as the product id lets the caller's existence check by id find this
        // record on later runs, so the same goods record is not copied a second time.
        prod.set("id", ecGoods.get("id"));
        prod.set("number", ecGoods.getString("number"));
        prod.set("name", ecGoods.getString("name"));
        prod.set("thumbnail", ecGoods.getString("mainpic"));
        prod.set("supplier", MalOrderUtil.getEcSupplierId(source));
        prod.set("standard_id", MalOrderUtil.getDefualtStandard(source));
        prod.set("unit_id", MalOrderUtil.getEcUnitId(source));
        prod.set("curr_id", MalOrderUtil.getEcCurrencyId(source));
        prod.set("category_id", ecGoods.getLong("group"));
        // These constant fields are the same for every copy; only the fields read from the goods
        // record or derived from its source vary.
        prod.set("origin", "1");
        prod.set("status", "C");
        prod.set("enable", "1");
        prod.set("source", source);
        prod.set("mallstatus", MalStatusEnum.B.getVal());
        prod.set("taxprice", BigDecimal.ZERO);
        prod.set("brand_id", ecGoods.getLong("brandid"));
        SaveServiceHelper.save(new DynamicObject[]{prod});
        return true;
    }
    
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Selected rows are read from the list view; the checks below apply only to open, shut and
        // viewresult, so other operations pass through untouched.
        final String key = ((AbstractOperate)args.getSource()).getOperateKey();
        final ListSelectedRowCollection slCollection = ((IListView)this.getView()).getSelectedRows();
        if ("open".equals(key) || "shut".equals(key) || "viewresult".equals(key)) {
            // Cancelling with nothing selected stops the operation without a message.
            if (slCollection.size() == 0) {
                args.setCancel(true);
                return;
            }
            
            // More than one primary key cancels with a tip, so at most one row reaches these
            // operations.
            if (1 < slCollection.getPrimaryKeyValues().length) {
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一行数据。", "PmmEcadmitList_1", "scm-pmm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // 开通按钮做一下特性校验，自营商城要校验商城特性，其他平台要校验电商特性
            if ("open".equals(key)) {
                // With one row enforced above, the set holds a single platform, so the branch
                // below picks one of the two feature checks for it.
                Map<Object, DynamicObject> ecAdmitDynMap = BusinessDataServiceHelper.loadFromCache(slCollection.getPrimaryKeyValues(), "pmm_ecadmit");
                // 记录要开通的平台
                Set<String> platformSet = new HashSet<>(ecAdmitDynMap.size());
                for (DynamicObject ecAdmitDyn : ecAdmitDynMap.values()) {
                    platformSet.add(ecAdmitDyn.getString("platform"));
                }
                Map<String, Object> checkResult;
                // 如果包含自营商城开通，后面的校验走商城特性
                if (platformSet.contains(EcPlatformEnum.ECPLATFORM_SELF.getVal())) {
                    checkResult = FeatureCheckUtil.checkMalFeature();
                } else {
                    checkResult = FeatureCheckUtil.checkMalJdFeature();
                }

                // An empty result is treated like a granted license; only a non-empty result whose
                // hasLicense is false blocks the open.
                if (CollectionUtils.isEmpty(checkResult) || (Boolean)checkResult.get("hasLicense")) {
                    // 有服务，继续原有后续逻辑
                    return;
                }
                // 提示信息
                String msg = String.valueOf(checkResult.get("licenseMsg"));
                // Shows a form built from the license message, then cancels the open.
                final FormShowParameter parameter = FeatureCheckUtil.buildCancelFormShowParameter("", this.getView().getEntityId(), msg);
                this.getView().showForm(parameter);
                args.setCancel(true);
            }
            
        }
    }
    
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String key = args.getOperateKey();
        // A missing or failed result leaves the view as it is; the follow-up steps below run only
        // after the operation itself succeeded.
        if (null == args.getOperationResult()) {
            return;
        }
        if (!args.getOperationResult().isSuccess())
        {
            return;
        }
        final ListSelectedRowCollection slCollection = ((IListView)this.getView()).getSelectedRows();
        if ("open".equals(key) || "shut".equals(key) || "viewresult".equals(key)) {
            // Takes the first row because beforeDoOperation let through only single selections for
            // these keys.
            final Long id = (Long)slCollection.get(0).getPrimaryKeyValue();
            switch (key) {
                case "open":
                    /* 先检查选择行记录状态，是否是'初始化中'。状态为'初始化中'时提示是否继续开通 */
                    final QFilter filter = new QFilter("id", "=", id).and(new QFilter("openstatus", "=", "4"));
                    // exists checks the id together with openstatus "4" without loading the
                    // record; a match asks for confirmation, otherwise handleOpen runs at once.
                    if (QueryServiceHelper.exists("pmm_ecadmit", new QFilter[] {filter})) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("open_continue");
                        String confirmTip = ResManager.loadKDString("该电商正在初始化中，是否继续开通？", "PmmEcadmitList_6", "scm-pmm-formplugin", new Object[0]);
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                confirmCallBacks);
                        // The id is cached alongside the queued prompt; confirmCallBack reads it
                        // back on a Yes answer, and a No leaves it unused.
                        this.getPageCache().put("open_id", Parser.toString(id));
                    } else {
                        this.handleOpen(id);
                    }
                    break;
                    
                case "shut":
                    // The parameter is parsed with Boolean.parseBoolean, so anything but "true"
                    // (ignoring case), including null, leaves ecProductOp false and leads straight
                    // to shut.
                    String ecProductOpStr = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "ec_product_op");
                    boolean ecProductOp = Boolean.parseBoolean(ecProductOpStr);
                    // Loaded here only to read the platform; shut loads the record again itself.
                    DynamicObject pmmEcadmitDyn = BusinessDataServiceHelper.loadSingle(id, "pmm_ecadmit");
                    if (pmmEcadmitDyn == null) {
                        return;
                    }
                    String source = pmmEcadmitDyn.getString("platform");
                    // 自营商城继续走原逻辑
                    if (ecProductOp && !EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
                        // Only when the parameter is on and the platform is not ECPLATFORM_SELF
                        // does the shut wait for a Yes; the break skips the direct shut call.
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("shut_confirm");
                        String confirmTip = ResManager.loadKDString("启用电商商品运营情况下，停用电商会同时将企业端商品也全部下架。再次开通时，按照商品的最新一次上下架状态自动更新企业端商品状态。确定要停用吗？", "PmmEcadmitList_7", "scm-pmm-formplugin", new Object[0]);
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                confirmCallBacks);
                        this.getPageCache().put("shut_id", Parser.toString(id));
                        break;
                    }
                    shut(id);
                    break;
                    
                case "viewresult":
                    // Opens the newest initialization result for this record, if one exists.
                    showResult(id);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Shuts a platform in two stages. Setting openstatus to "3" and invalidating its interface
     * entries share one transaction, so a failure in either rolls both back and ends the shut.
     * Disabling the task's service flows runs only after that transaction has committed, so its
     * failure never undoes the shut.
     */
    private void shut(Long id) {
        DynamicObject pmmEcadmitDyn = BusinessDataServiceHelper.loadSingle(id, "pmm_ecadmit");
        if (pmmEcadmitDyn == null) {
            return;
        }
        String source = pmmEcadmitDyn.getString("platform");
        try (final TXHandle h = TX.required()) {
            try {
                pmmEcadmitDyn.set("openstatus", "3");
                SaveServiceHelper.save(new DynamicObject[] {pmmEcadmitDyn});
                // 获取该平台的外部系统接口配置并置为无效
                final DynamicObject[] loadApiset =  BusinessDataServiceHelper.load("pbd_extsys_apiset", "id,entryentity,entryentity.valid,entryentity.systype",
                        new QFilter[] {new QFilter("entryentity.systype", "=", source)});
                // The filter returns whole configuration records with at least one entry for this
                // platform; the loop clears valid only on entries whose systype matches, leaving
                // entries for other platforms in the same record as they were.
                if (loadApiset.length > 0) {
                    for (final DynamicObject dyn : loadApiset) {
                        final DynamicObjectCollection entryentity = (DynamicObjectCollection)dyn.get("entryentity");
                        for (final DynamicObject obj : entryentity) {
                            if (StringUtils.equals(obj.getString("systype"), source)) {
                                obj.set("valid", 0);
                            }
                        }
                    }
                    // Saved as one batch inside the transaction; with no matching configuration
                    // nothing is saved here and the shut still succeeds.
                    SaveServiceHelper.save(loadApiset);
                }
                getView().showSuccessNotification(ResManager.loadKDString("停用成功。", "PmmEcadmitList_3", "scm-pmm-formplugin", new Object[0]));
            } catch (Exception e) {
                log.info("error" + ExceptionUtil.getStackTrace(e));
                h.markRollback();
                getView().showErrorNotification(ResManager.loadKDString("停用失败。", "PmmEcadmitList_4", "scm-pmm-formplugin", new Object[0]));
                // Returning here skips the service-flow stage; the finally block still refreshes
                // the list.
                return;
            }
        } finally {
            // Runs after both success and failure, so the list shows the openstatus actually
            // stored.
            getView().invokeOperation("refresh");
        }

        // 禁用启用中的任务“推送iSC结构”相关服务流程
        QFilter taskFilter = new QFilter("platform", "=", source).and("type", "=", "1").and("status", "=", "C").and("enable", "=", "1").and("classname", "=", "kd.scm.pmm.service.ecinit.action.EcIscSchemaReleaseAction");
        // Selects this platform's init task for the named action class; loadSingleFromCache yields
        // null when none matches, and the stage is then skipped.
        DynamicObject taskDyn = BusinessDataServiceHelper.loadSingleFromCache("pmm_inittask", taskFilter.toArray());
        if (taskDyn != null) {
            DynamicObjectCollection taskEntryCol = taskDyn.getDynamicObjectCollection("entryentity");
            List<Long> flowIds = new ArrayList<>(taskEntryCol.size());
            // 以下服务流程不做禁用
            List<Long> exceptFlowIds = Arrays.asList(2160120406298735616L, 1289691211753349120L, 1310690786244854784L);
            // Each entry's flow_id is collected unless it is in the exclusion list.
            for (DynamicObject taskEntry : taskEntryCol) {
                if (!exceptFlowIds.contains(taskEntry.getLong("flow_id"))) {
                    flowIds.add(taskEntry.getLong("flow_id"));
                }
            }
            if (!flowIds.isEmpty()) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright",String.valueOf(true));
                option.setVariableValue("isStrict",String.valueOf(false));
                try {
                    // Disables the collected flows in one call; an exception from the call or from
                    // CommonUtil.check is only logged, because the shut has already committed.
                    OperationResult result = OperationServiceHelper.executeOperate("disable", "isc_service_flow", flowIds.toArray(new Object[0]), option);
                    CommonUtil.check(result);
                } catch (Exception e) {
                    // 暂不影响后续处理
                    log.warn("禁用关联服务流程：" + e.getMessage());
                }
            }
        }
    }

    private void showResult(Long id) {
        DynamicObjectCollection dyoCol =
            QueryServiceHelper.query("pmm_initresult", "id,emalauth",
                new QFilter[] {new QFilter("emalauth", "=", id)}, "modifytime desc");
        if (CollectionUtils.isEmpty(dyoCol)) {
            this.getView().showTipNotification(ResManager.loadKDString("未查询到初始化结果信息。", "PmmEcadmitList_5", "scm-pmm-formplugin", new Object[0]));
            return;
        }

        // The query is sorted by modifytime descending, so get(0) is the most recently modified
        // result; it opens in view status on a new main tab.
        final BillShowParameter param = BillFormUtil.assembleShowBillFormParam("pmm_initresult", ShowType.MainNewTabPage,
            OperationStatus.VIEW, dyoCol.get(0).getLong("id"), null, null);
        this.getView().showForm(param);
    }
    
    @Override
    public void beforeItemClick(final BeforeItemClickEvent evt)
    {
        // Runs before the modify operation, so the status change is saved before the operation
        // itself processes the row.
        if ("modify".equals(evt.getOperationKey())) {
            this.modifyJd();
        }
    }
    
    private void modifyJd()
    {
        final ListSelectedRowCollection slCollection = ((IListView)this.getView()).getSelectedRows();
        // Anything other than exactly one selected row leaves the record untouched.
        if (slCollection.size() > 1 || slCollection.size() == 0) {
            return;
        } else {
            final Long id = (Long)slCollection.get(0).getPrimaryKeyValue();
            final DynamicObject dyn = BusinessDataServiceHelper.loadSingle("pmm_ecadmit", "status", new QFilter[] {new QFilter("id", "=", id)});
            if (null != dyn) {
                // Only the status field was loaded, and only that field is set and saved.
                dyn.set("status", "A");
                SaveServiceHelper.save(new DynamicObject[] {dyn});
            }
        }
    }
    
    private void handleOpen(final Long id) {
        final DynamicObject dyo = QueryServiceHelper.queryOne("pmm_ecadmit",
            "platform, openstatus,client_id,client_secret,invoiceorgcode,currency,mesureunits,malsupplier,emalemail,invoicetype,paytype,entryentity.companyorg,entryentity.mallaccount,entryentity.mallpwd,skunum,initconfig",
            new QFilter[] {new QFilter("id", "=", id)});
        if (dyo == null) {
            return;
        }
        // Parameters for the open page; most keys drop the underscore of the field name (client_id
        // becomes clientid), and initconfig is passed as config, a long id.
        Map<String, Object> params = new HashMap<>(8);
        params.put("platform", dyo.getString("platform"));
        params.put("clientid", dyo.getString("client_id"));
        params.put("clientsecret", dyo.getString("client_secret"));
        params.put("invoiceorgcode", dyo.getString("invoiceorgcode"));
        params.put("id", id);
        params.put("currency", dyo.getString("currency"));
        params.put("mesureunits", dyo.getString("mesureunits"));
        params.put("malsupplier", dyo.getString("malsupplier"));
        params.put("emalemail", dyo.getString("emalemail"));
        params.put("invoicetype", dyo.getString("invoicetype"));
        params.put("paytype", dyo.getString("paytype"));

        // Entry fields come from the single row queryOne returns, so only that row's company,
        // account and password are passed.
        params.put("companyorg", dyo.getString("entryentity.companyorg"));
        params.put("mallaccount", dyo.getString("entryentity.mallaccount"));
        params.put("mallpwd", dyo.getString("entryentity.mallpwd"));
        params.put("skunum", dyo.getString("skunum"));
        params.put("config", dyo.getLong("initconfig"));

        // 开通异常处理
        String ignoreExceptions = Parser.toString(this.getView().getFormShowParameter().getCustomParams().get("ignoreExcetions"));
        // The ignoreExcetions custom parameter of this list's own show parameter is passed on only
        // when it is not blank, under the same key spelling.
        if (StringUtils.isNotBlank(ignoreExceptions)) {
            params.put("ignoreExcetions", ignoreExceptions);
        }

        // 根据platform重新打开不同页面
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(dyo.getString("platform"))) {
            // 自营商城，开通页面调整
            OpenFormUtil.openDynamicPage(this.getView(), "pmm_selfopen", ShowType.Modal, params, new CloseCallBack(this, "open"));
        } else {
            // Both pages receive the same parameters and the close callback id "open", which
            // closedCallBack answers with a refresh.
            OpenFormUtil.openDynamicPage(this.getView(), "pmm_ecopen", ShowType.Modal, params, new CloseCallBack(this, "open"));
        }
    }
    
    @Override
    public void closedCallBack(final ClosedCallBackEvent event) {
        super.closedCallBack(event);
        final String actionId = event.getActionId();
        // Either action id refreshes the list so changes made by the closed page appear; other ids
        // get only the base handling.
        if (actionId.equals("open") || actionId.equals("runningtask")) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The two callback ids are checked independently; each acts only on Yes and reads its own
        // page-cache key, written in afterDoOperation.
        if (StringUtils.equals("open_continue", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // Parser.toLong turns the cached string back into the id that afterDoOperation
                // stored.
                this.handleOpen(Parser.toLong(getView().getPageCache().get("open_id")));
            }
        }

        // 停用弹窗
        if (StringUtils.equals("shut_confirm", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // A confirmed shut takes the same path as an unconfirmed one, so the transaction
                // stage and the flow-disabling stage are identical.
                this.shut(Parser.toLong(getView().getPageCache().get("shut_id")));
            }
        }
    }
}
