/*
 * Adds handling to the mall goods list for the current platform, which getPlatform derives from
 * the cmbstandardlst field and which scopes most calls. Toolbar clicks and finished operations
 * lead to a background upgrade job, goods deletion, schema update, duplicate cleanup, scene
 * search, adding goods to a purchase package and setting material mappings. The last three are
 * multi-step flows: a check, an optional confirm answered in confirmCallBack, then a dialog whose
 * result arrives in closedCallBack. Adding to a package carries the chosen org and goods ids
 * between checkAddtopackege and addPackege through the page cache. preOpenForm blocks the list
 * when the license check fails.
 */
package kd.scm.pmm.formplugin.list;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.DefaultBillFormOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalLicenseUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.pmm.common.util.PmmMallGoodsUtil;

/**
 * Holds no per-instance state of its own; data that must survive between steps of a flow lives in
 * the page cache or in the callback ids given to dialogs.
 */
public class PmmMallGoodsList extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(PmmMallGoodsList.class.getName());

    /**
     * Callback id registered by externalSearch and matched in closedCallBack; both places must use
     * this same value.
     */
    private static final String EC_SEARCH = "ec_search";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("mappingupgrade".equals(evt.getItemKey())) {
            JobInfo jobInfo = new JobInfo();
            String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
            jobInfo.setAppId(routeAppId);
            jobInfo.setJobType(JobType.REALTIME);
            // 数据升级中
            jobInfo.setName(ResManager.loadKDString("数据升级中", "PmmMallGoodsList_4", "scm-pmm-formplugin"));
            // A fresh random id is generated on every click, so each run gets a job id of its own.
            jobInfo.setId(UUID.randomUUID().toString());
            jobInfo.setTaskClassname(
                    "kd.scm.pmm.formplugin.task.PmmEcGoodsMappingUpgradeTask");
            Map<String, Object> params = new HashMap<>();
            // The task receives an empty parameter map, so it gets nothing from this list beyond
            // the job itself.
            jobInfo.setParams(params);
            CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
            JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
            clientJobInfo.setCloseCallBack(closeCallBack);
            // 不允许放到后台执行
            clientJobInfo.setCanBackground(false);
            JobForm.dispatch(clientJobInfo, getView());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String platform = getPlatform();
        // 当前平台的商城入驻信息对应场景式搜索是否显示
        DynamicObject ecAdmitDyn = BusinessDataServiceHelper.loadSingleFromCache(
                "pmm_ecadmit", new QFilter[]{new QFilter("platform", "=", platform)
                        .and("openstatus", "=", "2")});
        if (ecAdmitDyn != null) {
            this.getView()
                    .setVisible(ecAdmitDyn.getBoolean("external_search"), new String[]{"bar_external_search"});
        }
        if (!MalOrderUtil.getDefaultMalVersion()) {
            this.getView().setVisible(false, new String[]{"btn_addtopackege"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("modify".equals(key)) {
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
            // Wrapping just the focused row makes queryDataBySelectedRows return that single row.
            selectedRows.add(billList.getCurrentSelectedRowInfo());
            QueryResult queryResult = billList.queryDataBySelectedRows(selectedRows);
            // If the row can no longer be found, the form opens with its default caption.
            if (queryResult.getCollection().size() > 0) {
                ((DefaultBillFormOperate) args.getSource()).addBeforeShowBillListener(formShowParameter -> formShowParameter
                        .setCaption(StringUtils.substring(
                                queryResult.getCollection().get(0).getString("name"), 0, 15)));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("del_download".equals(operateKey)) {
            BillList billList = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // With nothing selected, an empty id list is passed, and delDownloadGoods alone
            // decides what to delete for the platform.
            if (selectedRows.isEmpty()) {
                PmmMallGoodsUtil.delDownloadGoods(new ArrayList<>(), getPlatform());
            } else {
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                PmmMallGoodsUtil.delDownloadGoods(Arrays.asList(primaryKeyValues), getPlatform());
            }
            // The list is refreshed so that deleted rows disappear.
            this.getView().invokeOperation("refresh");
        } else if ("update_ec_isc_schema".equals(operateKey)) {
            // The schema update runs on a thread pool, so the request does not wait for it, and
            // its outcome is never shown to the user.
            ThreadPools.executeOnce("kd.scm.pmm.formplugin.list.PmmMallGoodsList.afterDoOperation", () -> {
                PmmMallGoodsUtil.updateEcIscSchema(getPlatform());
            });
        } else if ("clean_duplicate_items".equals(operateKey)) {
            // Runs synchronously. No refresh follows, so the list shows its old rows until it is
            // reloaded.
            PmmMallGoodsUtil.cleanDuplicateItems(getPlatform());
        } else if ("external_search".equals(operateKey)) {
            // 场景式商城搜索
            externalSearch();
        } else if ("addtopackege".equals(operateKey)) {
            // 加入到采购套餐
            OperationResult result = afterDoOperationEventArgs.getOperationResult();
            // A failed operation, or one with no result, skips all add-to-package checks.
            if (null == result || !result.isSuccess()) {
                return;
            }
            checkAddtopackege(afterDoOperationEventArgs);
        }

        if ("setmaterialmapping".equals(operateKey)) {
            showMaterialMapping();
        }

    }

    /**
     * Opens the material picker straight away when none of the selected goods has a mapping.
     * Otherwise it asks first, and a Yes in confirmCallBack opens the same picker. For example,
     * with three goods selected and one already mapped, the "partial overwrite" text is shown.
     */
    private void showMaterialMapping() {
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectCol = listview.getSelectedRows();
        //获取所有被选择的商品id
        Set<Object> idSet = new HashSet<>();
        for (ListSelectedRow selectedRow : selectCol) {
            idSet.add(selectedRow.getPrimaryKeyValue());
        }
        //查询pmm_prodmatmapping里面有没有商品对应的物料关系
        QFilter qFilter = new QFilter("ecgoods", "in", idSet);
        // Only ids are fetched, because the row count alone decides which way to go.
        DynamicObjectCollection prodMatMappings = QueryServiceHelper.query("pmm_prodmatmapping", "id", qFilter.toArray());
        if (prodMatMappings.size() == 0) {
            showF7Form();
        } else {
            String confirmTip;
            if (selectCol.size() > 1) {
                confirmTip = ResManager.loadKDString("部分商品已关联了物料，重新关联将覆盖更新，是否继续？", "GoodsManageList_47", "scm-pmm-formplugin");
            } else {
                //已存在物料对应关系，确认要更新吗
                confirmTip = ResManager.loadKDString("已存在物料对应关系，确认要更新吗？", "GoodsManageList_27", "scm-pmm-formplugin");
            }
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("setMultipleMaterialMappingDynConfirm", this));
        }
    }

    /**
     * Opens a modal single-select lookup of bd_material, sized 1200 by 600 pixels. The chosen row
     * comes back in closedCallBack under multipleMaterialMatMapping.
     */
    private void showF7Form() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bd_material");
        parameter.setFormId("bos_basedatatreelistf7");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Single selection means one material is applied to every selected goods record, which is
        // why closedCallBack reads only element 0.
        parameter.setMultiSelect(false);
        parameter.setLookUp(true);
        StyleCss css = new StyleCss();
        css.setWidth("1200px");
        css.setHeight("600px");
        parameter.getOpenStyle().setInlineStyleCss(css);
        parameter.setCloseCallBack(new CloseCallBack(this, "multipleMaterialMatMapping"));
        this.getView().showForm(parameter);
    }

    /**
     * Opens the search parameter page of the mal app as a modal dialog, with the current platform
     * as its sources. The result is handled under EC_SEARCH.
     */
    private void externalSearch() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mal_search_parampage");
        fsp.setAppId("mal");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, EC_SEARCH));
        Map<String, Object> params = new HashMap<>();
        params.put("sources", getPlatform());
        fsp.setCustomParam("malSearchParam", params);
        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (EC_SEARCH.equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Empty return data, as when the dialog is closed without a search, opens nothing.
            if (!ObjectUtils.isEmpty(returnData)) {
                // The dialog's return data is serialized to a JSON string and handed to the search
                // page, which opens in a new window tagged with the platform.
                String malSearchStr = JSON.toJSONString(returnData);
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("mal_ecsearch_v1");
                fsp.getOpenStyle().setShowType(ShowType.NewWindow);
                fsp.setCustomParam("param_search", malSearchStr);
                // 外部搜索来源标记
                fsp.setCustomParam("ec_search_source", getPlatform());
                this.getView().showForm(fsp);
            }
        }
        // A null return means the picker was closed without choosing a material.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "multipleMaterialMatMapping") && closedCallBackEvent.getReturnData() != null) {
            //获取物料id
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            Object materialId = returnData.get(0).getPrimaryKeyValue();

            //获取商品id
            BillList billList = (BillList) getControl("billlistap");
            // Uses the list selection as it stands when the picker closes, which may differ from
            // the selection when it was opened.
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            QueryResult queryResult = billList.queryDataBySelectedRows(selectedRows);
            DynamicObjectCollection selectedGoodsCollection = queryResult.getCollection();
            Map<Long, DynamicObject> goodsIdMatMappingDyn = new HashMap<>(16);
            Map<Long, String> goodsIdMatPlatformMap = new HashMap<>(16);
            Set<Long> selectedGoodsId = new HashSet<>();

            for (DynamicObject selectedGoods : selectedGoodsCollection) {
                selectedGoodsId.add(selectedGoods.getLong("id"));
                // Each goods record's source field becomes the platform of any new mapping created
                // for it.
                goodsIdMatPlatformMap.put(selectedGoods.getLong("id"), selectedGoods.getString("source"));
            }

            DynamicObject[] prodMatMappingDyns = new DynamicObject[selectedGoodsId.size()];
            QFilter qFilter = new QFilter("ecgoods", "in", selectedGoodsId);
            // Collects the ids of every existing mapping for the selected goods, then loads the
            // full objects so they can be changed and saved.
            List<Object> list = QueryServiceHelper.queryPrimaryKeys("pmm_prodmatmapping", qFilter.toArray(), null, Integer.MAX_VALUE);
            DynamicObject[] existingProdMatMappings = BusinessDataServiceHelper.load(list.toArray(), BusinessDataServiceHelper.newDynamicObject("pmm_prodmatmapping").getDynamicObjectType());
            if (existingProdMatMappings.length > 0) {
                for (DynamicObject prodMatMappingDyn : existingProdMatMappings) {
                    // Keyed by goods id, so if one goods record has several mappings, only the one
                    // loaded last is updated.
                    goodsIdMatMappingDyn.put(prodMatMappingDyn.getLong("ecgoods.id"), prodMatMappingDyn);
                }
            }

            // Slot i of the array matches row i of the selected collection. Each slot is filled
            // with either the updated existing mapping or a new one.
            for (int i = 0; i < selectedGoodsCollection.size(); i++) {
                DynamicObject ecgoods = selectedGoodsCollection.get(i);
                long ecgoodsId = ecgoods.getLong("id");
                if (goodsIdMatMappingDyn.containsKey(ecgoodsId)) {
                    //更新记录
                    DynamicObject prodMatMappingDyn = goodsIdMatMappingDyn.get(ecgoodsId);
                    prodMatMappingDyn.set("material_id", materialId);
                    prodMatMappingDyns[i] = prodMatMappingDyn;
                } else {
                    //新增记录
                    DynamicObject newProdMatMappingDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodmatmapping");
                    newProdMatMappingDyn.set("radiogroupfield", "1");
                    newProdMatMappingDyn.set("platform", goodsIdMatPlatformMap.get(ecgoodsId));
                    newProdMatMappingDyn.set("goods_id", ecgoodsId);
                    newProdMatMappingDyn.set("goods", ecgoods);
                    // The goods record is stored both in goods and in ecgoods, as an id and as an
                    // object.
                    newProdMatMappingDyn.set("ecgoods_id", ecgoodsId);
                    newProdMatMappingDyn.set("ecgoods", ecgoods);
                    newProdMatMappingDyn.set("material_id", materialId);
                    newProdMatMappingDyn.set("creator_id", RequestContext.get().getCurrUserId());
                    prodMatMappingDyns[i] = newProdMatMappingDyn;
                }
            }

            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", "false");
            option.setVariableValue("ishasright", "true");
            // Existing and new mappings are saved together in one save call, with the option
            // variables set above.
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pmm_prodmatmapping", prodMatMappingDyns, option);
            if (!saveResult.isSuccess()) {
                List<IOperateInfo> errorInfoList = saveResult.getAllErrorOrValidateInfo();
                String errorMsg = ExceptionUtil.getErrorInfoDetails(errorInfoList);
                this.getView().showErrorNotification(
                        ResManager.loadKDString("物料关系设置失败{0}条，失败原因：{1}", "GoodsManageList_49", "scm-pmm-formplugin", errorInfoList.size(), errorMsg));
                log.error(errorMsg);
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("已成功设置物料关系。", "GoodsManageList_48", "scm-pmm-formplugin"));
                // The list is refreshed only after a successful save.
                billList.refresh();
            }
        }

    }

    /**
     * Returns an empty string when the model has no cmbstandardlst property or its value is empty;
     * otherwise it maps the value through EcApiUtil.getSource. Callers pass an empty result on
     * unchanged, for example into the platform filter in afterBindData.
     */
    private String getPlatform() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String cmbstandardlst = "";
        if (dataEntity.containsProperty("cmbstandardlst")) {
            cmbstandardlst = dataEntity.getString("cmbstandardlst");
        }
        if(ObjectUtils.isEmpty(cmbstandardlst)){
            return "";
        }
        return EcApiUtil.getSource(cmbstandardlst);
    }


    /**
     * Goods whose status is not "C" each add a line to msg; the ids of the others go into
     * prodList. The user must then have add permission on packages, an org is chosen, and either
     * the flow stops with a tip, asks for confirmation, or goes straight to addPackege.
     */
    private void checkAddtopackege(AfterDoOperationEventArgs e) {
        IListView listview = (IListView) this.getView();
        Object[] selectCol = listview.getSelectedRows().getPrimaryKeyValues();
        if (selectCol.length == 0) {
            return;
        }

        if (null != selectCol) {
            ArrayList<Long> proIds = new ArrayList<>(selectCol.length);

            for (Object s : selectCol) {
                // Primary keys go through toString to become Long ids for the query.
                proIds.add(Long.parseLong(s.toString()));
            }
            QFilter idFilter = new QFilter("id", "in", proIds);
            QFilter[] filters = {idFilter};

            String selectFields = "id,number,name,source,status";
            DynamicObjectCollection col = QueryServiceHelper.query("pmm_mallgoods", selectFields, filters);

            StringBuilder msg = new StringBuilder(64);
            // A set of id strings, so repeated ids collapse into one.
            Set<String> prodList = new HashSet<>(col.size());
            for (DynamicObject prod : col) {
                if (!"C".equals(prod.getString("status"))) { // 商品未审核
                    msg.append(ResManager.loadKDString("商品{0}未审核，不允许加入采购套餐。\r\n",
                            "PmmMallGoodsList_7", "scm-pmm-formplugin",
                            prod.getString("number") + prod.getString("name")));
                } else {
                    prodList.add(String.valueOf(prod.getLong("id")));
                }
            }

            // 校验当前用户是否有采购套餐的新增权限
            String appId = AppMetadataCache.getAppInfo("pmm").getId();
            HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(
                    UserServiceHelper.getCurrentUserId(), "04", true, appId,
                    "pmm_packageselection", "47156aff000000ac");
            List<Long> orgids = hasPermOrgResult.getHasPermOrgs();
            if (!hasPermOrgResult.hasAllOrgPerm() && orgids.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("无“采购套餐”的“新增”权限，请联系管理员。",
                        "PmmMallGoodsList_2", "scm-pmm-formplugin"));
                return;
            }
            // Stays 0 only when the user has all-org permission, the current org is not found, and
            // no org has fispurchase equal to "1".
            Long org = 0L;
            long curOrg = RequestContext.get().getOrgId();

            // 用户有全局新增
            if (hasPermOrgResult.hasAllOrgPerm()) {
                DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "id,fispurchase",
                        new QFilter[]{new QFilter("id", "=", curOrg)});
                if (orgDyn == null) {
                    DynamicObjectCollection orgDyncol = QueryServiceHelper.query("bos_org", "id,fispurchase",
                            new QFilter[]{new QFilter("fispurchase", "=", "1")});

                    if (orgDyncol.size() > 0) {
                        org = orgDyncol.get(0).getLong("id");
                    }
                } else {
                    org = curOrg;
                }
            } else {
                // With restricted permission, the current org is used if it is permitted;
                // otherwise the first permitted org is used. For example, permitted [5, 7] and
                // current 9 gives 5.
                if (!orgids.contains(curOrg)) {
                    org = orgids.get(0);
                } else {
                    org = curOrg;
                }
            }

            // 所有的商品都非法时
            if (prodList.size() == 0 && msg.length() > 0) {
                getView().showTipNotification(msg.toString());
                return;
            }

            // These entries carry the org and the ids across the confirm round trip. Both are
            // written before branching, so a later run always overwrites any stale values.
            getPageCache().put("pakage_org", String.valueOf(org));
            getPageCache().put("pakage_prodlist", String.join(",", prodList));
            if (msg.length() > 0) {
                // 已选 %1$s条数据加入采购套餐，%2$s条符合条件，是否继续
                String error = String.format(
                        ResManager.loadKDString("已选 %1$s条数据加入采购套餐，%2$s条符合条件，是否继续？",
                                "PmmMallGoodsList_3", "scm-pmm-formplugin"),
                        selectCol.length, prodList.size());
                getView().showConfirm(error, msg.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener("addtopackege"));
            } else {
                addPackege();
            }
        }
    }

    /**
     * Reads the cached org and comma-joined ids, removes the cache entries so they cannot leak
     * into a later run, and opens a new package selection bill in a main-window tab with these
     * values as parameters.
     */
    private void addPackege() {
        String prodliststr = getPageCache().get("pakage_prodlist");
        Map<String, Object> param = new HashMap<>();
        param.put("source", "pbd_mallgoods");
        param.put("allprodids", prodliststr);
        param.put("cur_org", getPageCache().get("pakage_org"));
        getPageCache().remove("pakage_org");
        getPageCache().remove("pakage_prodlist");
        getPageCache().remove("pbd_mallgoods");
        getView().showForm(BillFormUtil.assembleShowBillFormParam("pmm_packageselection",
                ShowType.MainNewTabPage, OperationStatus.ADDNEW, 0L, param, null));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 商品加入采购套餐
        if ("addtopackege".equals(callBackId)
                && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            addPackege();
        }
        if ("setMultipleMaterialMappingDynConfirm".equals(callBackId)
                && (messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes)) == 0) {
            showF7Form();
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseCheckResult checkResult = MalLicenseUtil.check("pmm_mallgoods");
        if (checkResult != null && !checkResult.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(checkResult.getMsg());
            e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
        }
    }
}
