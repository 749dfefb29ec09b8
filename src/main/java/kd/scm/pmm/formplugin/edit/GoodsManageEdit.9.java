package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.FireFocusEvent;
import kd.bos.form.control.events.InputFocusListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.plugin.AbstractMalFormPlugin;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.malcore.domain.Sku;
import kd.scm.pmm.business.service.IPmmProdManageAuditService;
import kd.scm.pmm.business.service.impl.PmmProdManageAuditServiceImpl;

public class GoodsManageEdit extends AbstractMalFormPlugin implements BeforeF7SelectListener, RowClickEventListener, InputFocusListener, HyperLinkClickListener, UploadListener {

    private static final Log log = LogFactory.getLog(GoodsManageEdit.class);

    /**
     * Resolves attribute class names to ids and creates a class for every name not found. Unlike
     * getAttrGroupMap, this leaves the caller's set unchanged and skips existing names inside the
     * loop.
     */
    private Map<String, Long> getAttrClassMap(Set<String> attrSet) {
        Map<String, Long> atrrMap = new HashMap<>(16);
        if (attrSet.size() == 0) {
            return atrrMap;
        }
        QFilter qFilter = new QFilter("name", "in", attrSet);
        DynamicObjectCollection pmmProdattributeGroups = QueryServiceHelper.query("pmm_prodattributeclass", "id,name", qFilter.toArray());
        for (DynamicObject row : pmmProdattributeGroups) {
            atrrMap.put(row.getString("name"), row.getLong("id"));
        }
        if (attrSet.size() > 0) {
            List<DynamicObject> addDyns = new ArrayList<>(16);
            for (String attrGroupName : attrSet) {
                if (atrrMap.containsKey(attrGroupName)) {
                    continue;
                }
                DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodattributeclass");
                newDyn.set("name", attrGroupName);
                newDyn.set("createorg", RequestContext.get().getOrgId());
                newDyn.set("status", "C");
                newDyn.set("enable", "1");
                newDyn.set("origin", "2");
                // The primary key is assigned before saving so that the new id can go into the map
                // right away. A failed save is only logged, and the map still returns these ids.
                ORM.create().setPrimaryKey(newDyn);
                addDyns.add(newDyn);
                atrrMap.put(attrGroupName, newDyn.getLong("id"));
            }
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pmm_prodattributeclass", addDyns.toArray(new DynamicObject[0]), option);
            if (!operationResult.isSuccess()) {
                log.info(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
            }
        }
        return atrrMap;
    }

    /**
     * Resolves product attribute group names to ids and creates a group for every name not found.
     * The caller's set is modified: names found in the query are removed, so afterwards it holds
     * only the names created here.
     */
    private Map<String, Long> getAttrGroupMap(Set<String> prodAttrGroupSet) {
        Map<String, Long> atrrGroupMap = new HashMap<>(16);
        if (prodAttrGroupSet.size() == 0) {
            return atrrGroupMap;
        }
        QFilter qFilter = new QFilter("name", "in", prodAttrGroupSet);
        DynamicObjectCollection pmmProdattributeGroups = QueryServiceHelper.query("pmm_prodattributegroup", "id,name", qFilter.toArray());
        for (DynamicObject row : pmmProdattributeGroups) {
            atrrGroupMap.put(row.getString("name"), row.getLong("id"));
            prodAttrGroupSet.remove(row.getString("name"));
        }
        if (prodAttrGroupSet.size() > 0) {
            List<DynamicObject> addDyns = new ArrayList<>(16);
            for (String attrGroupName : prodAttrGroupSet) {
                DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodattributegroup");
                newDyn.set("name", attrGroupName);
                newDyn.set("createorg", RequestContext.get().getOrgId());
                newDyn.set("status", "C");
                newDyn.set("enable", "1");
                newDyn.set("origin", "2");
                // The id is assigned before the save so that it can go into the returned map. If
                // the save fails, only a log entry is written and the id stays in the map.
                ORM.create().setPrimaryKey(newDyn);
                addDyns.add(newDyn);
                atrrGroupMap.put(attrGroupName, newDyn.getLong("id"));
            }
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pmm_prodattributegroup", addDyns.toArray(new DynamicObject[0]), option);
            if (!operationResult.isSuccess()) {
                log.info(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
            }
        }
        return atrrGroupMap;
    }

    private void viewSpuEntryForm() {
        Object spunumber = this.getModel().getValue("spunumber");
        // 构建参数
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("spuNumber", spunumber);
        // Opens the SPU mapping dialog with the current SPU number. It closes back through the
        // callback key "spunumber".
        FormShowParameter formShowParameter = BillFormUtil.assembleShowDynamicFormParam("pmm_spumap", paramMap, new CloseCallBack(this, "spunumber"), ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Caches reference fields as ids in JSON under "fields". Empty brand, materiel and asstunit
     * are stored as "" so those keys are always present. Unit is read without a null check.
     */
    private void saveSpuFieldCache() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Map<String, String> fieldMap = new HashMap<>(16);
        fieldMap.put("unit", dataEntity.getString("unit.id"));
        fieldMap.put("brand", dataEntity.getDynamicObject("brand") == null ? "" : dataEntity.getString("brand.id"));
        fieldMap.put("keyword", dataEntity.getString("keyword"));
        fieldMap.put("materiel", dataEntity.getDynamicObject("materiel") == null ? "" : dataEntity.getString("materiel.id"));
        fieldMap.put("asstunit", dataEntity.getDynamicObject("asstunit") == null ? "" : dataEntity.getString("asstunit.id"));
        this.getPageCache().put("fields", SerializationUtils.toJsonString(fieldMap));
    }

    /**
     * Pushes header values into the embedded SKU page and saves it there. With no cached skuPageId
     * there is nothing to save, so this returns true.
     */
    private boolean saveSpu(String itemKey) {
        String skuPageId = this.getPageCache().get("skuPageId");
        if (!StringUtils.isEmpty(skuPageId)) {
            IDataModel skuModel = this.getView().getView(skuPageId).getModel();
            long skuId = skuModel.getDataEntity().getLong("id");
            IDataModel model = this.getModel();
            // An id of 0 means the SKU has not been saved yet. Name and group are copied only in
            // that case, so they are never overwritten on an existing SKU.
            if (0L == skuId) {
                skuModel.setValue("name", model.getValue("name"));
                skuModel.setValue("group", model.getValue("category"));
            }
            skuModel.setValue("supplier", model.getValue("supplier"));
            skuModel.setValue("orgfield", model.getValue("createorg"));
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            // Passes the source form, the triggering operation, the cached updatefield and the
            // goods id to the SKU save. The save runs with isshowmessage false, and only its
            // success flag is returned.
            option.setVariableValue("isshowmessage", String.valueOf(Boolean.FALSE));
            option.setVariableValue("source", "pmm_prodmanage");
            option.setVariableValue("operate", itemKey);
            option.setVariableValue("updatefield", this.getPageCache().get("updatefield"));
            option.setVariableValue("goodsId", this.getModel().getDataEntity().getString("id"));
            OperationResult operationResult = this.getView().getView(skuPageId).invokeOperation("save", option);
            return operationResult.isSuccess();
        }
        return true;
    }

    /**
     * Does nothing when the goods record has no SPU number. Otherwise it writes this single SKU
     * back to its SPU and refreshes the form.
     */
    private void syncSpu() {
        if (StringUtils.isEmpty(this.getModel().getDataEntity().getString("spunumber"))) {
            return;
        }
        IPmmProdManageAuditService entProdManageAuditService = new PmmProdManageAuditServiceImpl();
        List<Sku> skus = new ArrayList<>(8);
        skus.add(this.initSKu());
        Map<String, Object> res = entProdManageAuditService.writeBackSpu(skus);
        // A non-null msg is expected to be a StringBuilder and is shown as the detail of a notice
        // saying that no SPU was linked.
        if (res.get("msg") != null) {
            StringBuilder msg = (StringBuilder) res.get("msg");
            this.getView().showMessage(ResManager.loadKDString("商品未自动关联SPU，请先关联。", "GoodsManageEdit_38", "scm-pmm-formplugin", new Object[0]), msg.toString(), MessageTypes.Default);
        }
        this.getView().invokeOperation("refresh");
        // The parent view is refreshed only when this form was opened with the atrMap custom
        // parameter.
        if (null != this.getView().getFormShowParameter().getCustomParam("atrMap")) {
            this.getView().getParentView().invokeOperation("refresh");
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * Builds the SKU from the full data entity. Attribute values go into separate sets by
     * attribute type: "1" for base attributes and "2" for sale attributes. Values of any other
     * type are dropped, and duplicates collapse.
     */
    private Sku initSKu() {
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        Sku sku = new Sku();
        sku.setId(dynamicObject.getLong("id"));
        sku.setCreateOrg(dynamicObject.getLong("createorg_id"));
        sku.setNumber(dynamicObject.getString("number"));
        sku.setSpu(dynamicObject.getString("spunumber"));
        sku.setSupplier(dynamicObject.getLong("supplier_id"));
        DynamicObjectCollection prodattributeentry = dynamicObject.getDynamicObjectCollection("prodattributeentry");
        Set<Long> baseAttributeValues = new HashSet<>(prodattributeentry.size());
        Set<Long> saleAttributeValues = new HashSet<>(prodattributeentry.size());
        for (DynamicObject entry : prodattributeentry) {
            DynamicObject prodattribute = entry.getDynamicObject("prodattribute");
            if ("1".equals(prodattribute.getString("attributetype"))) {
                baseAttributeValues.add(entry.getLong("prodattributevalue_id"));
            } else if ("2".equals(prodattribute.getString("attributetype"))) {
                saleAttributeValues.add(entry.getLong("prodattributevalue_id"));
            }
        }
        sku.setBaseAttributeValues(baseAttributeValues);
        sku.setSaleAttributeValues(saleAttributeValues);
        return sku;
    }

    /**
     * 协议搜索
     */
    private void showQueryProtocol() {

        //判断用户是否有协议签订的查询权限
        boolean hasPermission = this.checkHasProtocolViewPermission();
        if (!hasPermission) {
            return;
        }

        // Entries are refreshed before the ids are collected, so the filter reflects the current
        // rows. Rows without a protocol are skipped.
        updateViewProtocolEntry();

        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObjectCollection protocolEntry = dynamicObject.getDynamicObjectCollection("protocolentry");

        List<Long> protocolIdList = new ArrayList<>(protocolEntry.size());
        for (DynamicObject entry : protocolEntry) {
            DynamicObject protocol = entry.getDynamicObject("protocol");
            if (protocol != null) {
                protocolIdList.add(protocol.getLong("id"));
            }
        }
        QFilter protocolQFilter = new QFilter("id", "in", protocolIdList);

        //获得当前用户有协议签订的查询权限的组织
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), null, null, "pmm_protocol", "47150e89000000ac");
        // Users without permission on all organizations only see protocols whose org is in their
        // permitted list.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            List<Long> permOrgs = hasPermOrgResult.getHasPermOrgs();
            protocolQFilter.and(new QFilter("org", "in", permOrgs));
        }

        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getListFilterParameter().setFilter(protocolQFilter);
        listShowParameter.setBillFormId("pmm_protocol_bd");
        listShowParameter.setCustomParam("isOpenNewTab", Boolean.TRUE);
        listShowParameter.setCustomParam("prodManageQuery", "true");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        this.getView().showForm(listShowParameter);
    }

    @Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> objectMap = e.getSourceData();
        for (Map.Entry<String,Object> obj: objectMap.entrySet()) {
            String property = obj.getKey();
            Object valus = obj.getValue();
            if (property.equalsIgnoreCase("taxprice")) {
                Object tax = objectMap.get("taxrate");
                // 未导入税率时按零税率计算不含税单价
                if(null == tax ) {
                    tax="0.00";
                    BigDecimal price = CalculateUtils.calPrice(new BigDecimal(String.valueOf(valus)), new BigDecimal(String.valueOf(tax)), 2);
                    this.getModel().setValue("price",price);
                }
            }else if(property.equalsIgnoreCase("content_import")){
                // The imported content is written to both the field and its _tag companion, so the
                // two hold the same value.
                this.getModel().setValue("content",valus);
                this.getModel().setValue("content_tag",valus);
            }
        }
    }

    /**
     * 校验是否有协议的查询权限
     */
    private boolean checkHasProtocolViewPermission() {
        //取得pmm应用标识
        String appId = AppMetadataCache.getAppInfo("pmm").getId();

        //判断用户是否有协议签订的查询权限
        boolean hasPermResult = PermissionServiceHelper.checkPermission(Long.valueOf(UserServiceHelper.getCurrentUserId()), appId, "pmm_protocol", "47150e89000000ac");

        if (!hasPermResult) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“协议签订”的“查询”权限，请联系管理员。", "GoodsManageEdit_3", "scm-pmm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 输入框得焦
     */
    @Override
    public void inputFocus(FireFocusEvent e) {
        // Each rich text editor key maps to the field that is pushed to the child SPU page when
        // the editor gains focus: richtexteditorap maps to content, and richtexteditorap1 maps to
        // specification.
        if (e.getSource() instanceof RichTextEditor) {
            String key = ((RichTextEditor) e.getSource()).getKey();
            if ("richtexteditorap".equals(key)) {
                updateChildSpuPage("content");
            }
            if ("richtexteditorap1".equals(key)) {
                updateChildSpuPage("specification");
            }
        }
    }

    /**
     * 链接点击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        if ("prodattributetext".equals(fieldName)) {
            // Both attribute links read the row returned by getProdAttrRowIndex, not the clicked
            // row from the event. A link on an empty cell opens nothing.
            int cacheBaseRowIndex = getProdAttrRowIndex();
            Object prodattribute = this.getModel().getValue("prodattribute", cacheBaseRowIndex);
            if (null != prodattribute) {
                DynamicObject info = (DynamicObject) prodattribute;
                this.showBaseF7ByLink("pmm_prodattribute", info.getLong("id"));
            }
        }
        if ("prodattributevaluetext".equals(fieldName)) {
            int cacheBaseRowIndex = getProdAttrRowIndex();
            Object prodattributevalue = this.getModel().getValue("prodattributevalue", cacheBaseRowIndex);
            if (null != prodattributevalue) {
                DynamicObject info = (DynamicObject) prodattributevalue;
                this.showBaseF7ByLink("pmm_prodattributevalue", info.getLong("id"));
            }
        }
        if ("entryorgnameedit".equals(fieldName)) {
            this.showOrgScopeSettingView();
        }
        if ("entrypriceedit".equals(fieldName)) {
            this.showLadderPriceEdit();
        }
        if ("entryaddressedit".equals(fieldName)) {
            this.showAddressEdit();
        }
    }

    private void showAddressEdit() {
        int selectRow = this.getModel().getEntryCurrentRowIndex("protocolentry");
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("addressIds", this.getModel().getValue("entrybigaddresslist_tag", selectRow));
        paramMap.put("regionrestriction", this.getModel().getValue("entry_regionrestriction", selectRow));
        // The dialog gets status "0" when isEditProtocolEntry returns true for the current
        // protocol row, and "1" otherwise.
        paramMap.put("status", this.isEditProtocolEntry(selectRow) ? "0" : "1");
        showParameter.setFormId("pbd_goodsregionsetting");
        showParameter.setCustomParams(paramMap);
        // The result comes back through the callback key setRegionCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "setRegionCallBack"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 显示阶梯价具体设置
     */
    private void showLadderPriceEdit() {
        int selectRow = this.getModel().getEntryCurrentRowIndex("protocolentry");
        // Price type "A" blocks the ladder price dialog. Every other price type may open it.
        if ("A".equals(this.getModel().getValue("entry_pricetype", selectRow))) {
            String msg = ResManager.loadKDString("只有价格类型为阶梯价才能设置阶梯价。", "PmmProtocolEdit_28", "scm-pmm-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
            return;
        }
        String entrypricelist = (String) this.getModel().getValue("entrypricelist", selectRow);
        List<LadderPriceInfo> ladderPrices = new ArrayList<>();
        if (StringUtils.isNotBlank(entrypricelist)) {
            ladderPrices = SerializationUtils.fromJsonStringToList(entrypricelist, LadderPriceInfo.class);
        }
        BigDecimal minorderqty = (BigDecimal) this.getModel().getValue("entry_minorderqty", selectRow);
        BigDecimal taxPrice = (BigDecimal) this.getModel().getValue("entry_taxprice", selectRow);
        Long curr = (Long) this.getModel().getValue("curr_id");
        // Fewer than two stored tiers are replaced by a default pair at the entry tax price. For
        // example, a minimum order quantity of 10 gives the tiers 10–11 and 11–0.
        if (ladderPrices.size() < 2) {
            ladderPrices.clear();
            ladderPrices.add(new LadderPriceInfo(minorderqty, minorderqty.add(BigDecimal.ONE), taxPrice, curr));
            ladderPrices.add(new LadderPriceInfo(minorderqty.add(BigDecimal.ONE), BigDecimal.ZERO, taxPrice, curr));
        }
        // The header currency overrides any currency stored in the tiers, including tiers that
        // were read from entrypricelist.
        for (LadderPriceInfo ladderPrice : ladderPrices) {
            ladderPrice.setCurrId(curr);
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pbd_ladderprice");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> detailParamMap = new HashMap<>();
        // The edited tiers come back through the callback key setLadderPriceCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "setLadderPriceCallBack"));
        detailParamMap.put("status", this.isEditProtocolEntry(selectRow) ? "0" : "1");
        detailParamMap.put("ladderPrices", SerializationUtils.toJsonString(ladderPrices));
        showParameter.setCustomParams(detailParamMap);
        this.getView().showForm(showParameter);
    }

    private void showOrgScopeSettingView() {
        int selectRow = this.getModel().getEntryCurrentRowIndex("protocolentry");
        Map<String, Object> detailParamMap = new HashMap<>();
        FormShowParameter showParameter = new FormShowParameter();
        // The status mapping here is reversed: isEditProtocolEntry true gives "1".
        detailParamMap.put("status", this.isEditProtocolEntry(selectRow) ? "1" : "0");
        detailParamMap.put("openSource", "goodsEdit");
        detailParamMap.put("orgIds", this.getModel().getValue("entrybigorgnamelist_tag", selectRow));
        detailParamMap.put("isgoodvisible", this.getModel().getValue("entry_isgoodvisible", selectRow));
        if (null != this.getModel().getValue("prodpool", selectRow)) {
            if (null != ((DynamicObject) this.getModel().getValue("prodpool", selectRow)).get("protocolentry")) {
                detailParamMap.put("protocolentryid", ((DynamicObject) this.getModel().getValue("prodpool")).getLong("protocolentry_id"));
            }
        }
        // The protocol id and its differentarea flag are passed only when the current row has a
        // protocol.
        if (null != this.getModel().getValue("protocol", selectRow)) {
            detailParamMap.put("protocolid", (Long) this.getModel().getValue("protocol_id", selectRow));
            detailParamMap.put("differentarea", ((DynamicObject) this.getModel().getValue("protocol", selectRow)).getBoolean("differentarea"));
        }
        showParameter.setFormId("pmm_orgscopesetting");
        showParameter.setCustomParams(detailParamMap);
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "ACTION_ORGSCPOESETTINE"));
        showParameter.setCaption(ResManager.loadKDString("采买组织设置", "GoodsManageProdPoolList_34", "scm-pmm-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 显示基础资料，F7形式
     */
    private void showBaseF7ByLink(String formId, long pk) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pk);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType originalEntityType = e.getOriginalEntityType();

        try {
            // The form is given a clone of the original entity type instead of the original. A
            // failed clone is rethrown as an unchecked exception.
            e.setNewEntityType((MainEntityType) originalEntityType.clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Sets skipNoField on the close event.
        e.setSkipNoField(true);
    }

}
