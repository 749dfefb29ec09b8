package kd.scm.pmm.formplugin.edit;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.InputFocusListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.plugin.AbstractMalFormPlugin;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.pmm.business.service.ProdMatMappingService;
import kd.scm.pmm.business.service.impl.ProdMatMappingServiceImpl;

/**
 * Edit plugin for goods: it drives the attribute, group and value dialogs, the scope and price
 * callbacks of contract rows, and the follow-up steps after save, submit and audit.
 */
public class GoodsManageEdit extends AbstractMalFormPlugin implements BeforeF7SelectListener, RowClickEventListener, InputFocusListener, HyperLinkClickListener, UploadListener {

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals("prodattributetext")) {
            String formId = "pmm_prodattribute";
            QFilter baseAttrQf = getProdAttrQf();
            // Attribute names open as a multi-select tree and values as a single-select tree.
            // Groups open as a multi-select flat list.
            showF7Form(formId, baseAttrQf, key, Boolean.TRUE, Boolean.TRUE);
        }
        if (key.equals("prodattributevaluetext")) {
            int baserowIndex = getProdAttrRowIndex();
            Object prodattributetext = getModel().getValue("prodattributetext", baserowIndex);
            // The value dialog is filtered by the attribute on the same row, so the attribute name
            // has to be entered first.
            if (StringUtils.isEmpty(String.valueOf(prodattributetext).trim())) {
                this.getView().showMessage(ResManager.loadKDString("请先录入“规格名称”，再录入“规格值”。", "GoodsManageEdit_37", "scm-pmm-formplugin"));
                return;
            }
            String formId = "pmm_prodattributevalue";
            QFilter baseAttrValQf = getProdAttrValQf();
            showF7Form(formId, baseAttrValQf, key, Boolean.FALSE, Boolean.TRUE);
        }
        if (key.equals("prodattributegrouptext")) {
            String formId = "pmm_prodattributegroup";
            QFilter groupQf = getProdAttrGroupQf();
            showF7Form(formId, groupQf, key, Boolean.TRUE, Boolean.FALSE);
        }
    }

    /**
     * 跳转f7关闭回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData != null && "increase".equals(returnData.toString()) && ("batchimportpics").equals(actionId)) {
            batchImportPicsByIncrease();
        }
        if (returnData != null && "cover".equals(returnData.toString()) && ("batchimportpics").equals(actionId)) {
            // coverFlag is put in the page cache before the cover import runs.
            getPageCache().put("coverFlag", "true");
            batchImportPicsByCover();
        }
        // A switch on a String throws on null, so every callback that reaches here must carry an
        // action id. The action ids match the keys passed to showF7Form and to the other forms
        // this page opens.
        switch (actionId) {
            case "prodattributegrouptext":
                dealAttrGroupCloseCallBack(closedCallBackEvent, "prodattributegrouptext");
                break;
            case "prodattributetext":
                dealAttrGroupCloseCallBack(closedCallBackEvent, "prodattributetext");
                break;
            case "prodattributevaluetext":
                dealAttrGroupCloseCallBack(closedCallBackEvent, "prodattributevaluetext");
                break;
            case "ACTION_ORGSCPOESETTINE":
                dealOrgScopeCloseCallBack(closedCallBackEvent);
                // Entry buttons and enablement are refreshed after the organisation or region
                // scope of a row changes.
                this.setEntryButtonView();
                this.setGoodsEntryEnable();
                break;
            case "setLadderPriceCallBack":
                dealLadderPriceCloseCallBack(closedCallBackEvent);
                break;
            case "setRegionCallBack":
                dealRegionCloseCallBack(closedCallBackEvent);
                this.setEntryButtonView();
                this.setGoodsEntryEnable();
                break;
            default:
                break;
        }
    }

    private void dealRegionCloseCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (returnData != null && returnData.get("regionrestriction") != null) {
            // The sales address ids are stored as JSON on the current protocol entry row.
            int index = this.getModel().getEntryCurrentRowIndex("protocolentry");
            getModel().setValue("entry_regionrestriction", returnData.get("regionrestriction"));

            // 销售地址
            getModel().setValue("entrybigaddresslist_tag", SerializationUtils.toJsonString(returnData.get("addressIds")), index);
        }
    }

    private void dealLadderPriceCloseCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (returnData != null && returnData.get("entry") != null) {
            int index = this.getModel().getEntryCurrentRowIndex("protocolentry");
            // Tiers are sorted by start quantity ascending, so get(0) is the lowest tier. The
            // returned entry list must hold at least one tier, because get(0) is not guarded.
            List<LadderPriceInfo> ladderPrices = ((List<LadderPriceInfo>) returnData.get("entry")).stream().sorted(Comparator.comparing(LadderPriceInfo::getQtyfrom)).collect(Collectors.toList());
            //按起始数量排序后取第一档阶梯价为合同行主表单价
            getModel().setValue("entry_taxprice",ladderPrices.get(0).getLadprice());
            getModel().setValue("entrypricelist", SerializationUtils.toJsonString(ladderPrices), index);
        }
    }

    /**
     * 显示可使用组织
     *
     * @param closedCallBackEvent
     */
    private void dealOrgScopeCloseCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (returnData != null) {
            //协议物料的可见范围
            int selectRow = this.getModel().getEntryCurrentRowIndex("protocolentry");
            // isgoodvisible is unboxed in the ternary below, so the returned map must contain it.
            // true gives central purchase type "1", false gives "2".
            Boolean isgoodvisible = (Boolean) returnData.get("isgoodvisible");

            getModel().setValue("entry_isgoodvisible", isgoodvisible, selectRow);
            // 组织
            getModel().setValue("entrybigorgnamelist_tag", SerializationUtils.toJsonString(returnData.get("orgIds")), selectRow);
            //按可见范围设置集中采购类型
            getModel().setValue("entry_centralpurtype", isgoodvisible ? "1" : "2", selectRow);
        }
    }

    /**
     * 获取不同属性f7 界面返回数据  保存到界面
     * @param closedCallBackEvent   回调事件
     * @param fieldname f7 回调标识和  录入属性  字段名称 对应关系
     */
    private void dealAttrGroupCloseCallBack(ClosedCallBackEvent closedCallBackEvent, String fieldname) {
        if ( null != closedCallBackEvent.getReturnData()) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            // The selection is written starting at the row recorded by getProdAttrRowIndex, the
            // same row used to build the dialog filter.
            int index=getProdAttrRowIndex();
            //设置界面值
            updateFieldValue(rows,index, fieldname);
        }
    }

    /**
     * 被dealAttrGroupCloseCallBack调用  设置界面值
     * @param rows  获取的f7返回数据
     * @param index 录入行号
     * @param fieldname 要设置值的字段名称
     */
    private void updateFieldValue(ListSelectedRowCollection rows, int index, String fieldname) {
        // With several selections the current row takes the first name and rows.size()-1 new rows
        // take the rest; the loop writes to consecutive indexes, so it relies on the appended rows
        // following the current one. For example, 3 names picked on row 2 fill rows 2, 3 and 4.
        // With zero selections nothing changes.
        if(rows.size()>1){
            getModel().appendEntryRow("prodattributeentry",index,rows.size()-1);
            // The batchselectattr flag is in the page cache only while the batch of setValue calls
            // runs, and is removed right after the loop.
            getPageCache().put("batchselectattr", "true");
            for (ListSelectedRow row : rows) {
                String name = row.getName();
                getModel().setValue(fieldname,  name,index++);
            }
            getPageCache().remove("batchselectattr");
        }else if(rows.size()==1){
            String name = rows.get(0).getName();
            getModel().setValue(fieldname, name,index);
        }
    }

    /**
     * 显示f7界面
     *
     * @param formId     基础资料 元数据id
     * @param qFilter    f7 场景过滤
     * @param key        f7 返回回调参数key
     * @param ismMulSelct f7 界面是否支持单选多选
     * @param isTree     是否树形f7
     */

    private void showF7Form(String formId, QFilter qFilter, String key, boolean ismMulSelct, boolean isTree) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        if (isTree) {
            parameter.setFormId("bos_treelistf7");
        } else {
            parameter.setFormId("bos_listf7");
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        parameter.getOpenStyle().setInlineStyleCss(css);
        parameter.setShowTitle(false);
        parameter.setF7Style(2);
        parameter.setMultiSelect(ismMulSelct);
        parameter.setLookUp(true);
        parameter.setShowApproved(true);
        // The field key is used as the callback action id, so closedCallBack can route the
        // selection back to the same field.
        parameter.setCloseCallBack(new CloseCallBack(this, key));
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.getQFilters().add(qFilter);
        parameter.setListFilterParameter(listFilterParameter);
        this.getView().showForm(parameter);
    }
    /**
     * 基本资料  属性分组  录入框，f7 弹窗界面 获取默认场景过滤
     * @return
     */
    private QFilter getProdAttrGroupQf() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject group = dataEntity.getDynamicObject("category");
        QFilter groupQf = new QFilter("Status", "=", "C");
        groupQf.and(new QFilter("enable", "=", "1"));
        if (null != group) {
            long groupId = group.getLong("id");
            // Groups are narrowed to those owning attributes in the goods category, and to the
            // typed attribute name if one is entered.
            QFilter qFilter = new QFilter("group.id", "=", groupId);
            int cacheBaseRowIndex = getProdAttrRowIndex();
            Object prodattributetext = getModel().getValue("prodattributetext", cacheBaseRowIndex);
            if (null != prodattributetext && !StringUtils.isEmpty(String.valueOf(prodattributetext).trim())) {
                qFilter.and(new QFilter("prodattributename.name", "=", String.valueOf(prodattributetext).trim()));
            }
            DynamicObjectCollection pmm_prodattribute = QueryServiceHelper.query("pmm_prodattribute", "prodattributegroup.id", qFilter.toArray());
            Set<Long> categoryIds = new HashSet<>(16);
            for (DynamicObject row : pmm_prodattribute) {
                categoryIds.add(row.getLong("prodattributegroup.id"));
            }
            // If no attribute in the category matches, categoryIds stays empty and no id filter is
            // added. The dialog then lists every audited, enabled group instead of none.
            if (categoryIds.size() > 0) {
                groupQf.and(new QFilter("id", "in", categoryIds));
            }
        }
        return groupQf;
    }

    /**
     * 基本资料  属性值  录入框，f7 弹窗界面 获取默认场景过滤
     * @return
     */
    private QFilter getProdAttrValQf() {
        int baserowIndex = getProdAttrRowIndex();
        QFilter qFilter = new QFilter("Status", "=", "C");
        qFilter.and(new QFilter("enable", "=", "1"));
        Object prodattribute = this.getModel().getValue("prodattribute", baserowIndex);
        // Values are limited to the group of the attribute's name class; without an attribute only
        // the status and enable filters apply.
        if (null != prodattribute && null != ((DynamicObject) prodattribute).get("prodattributename")) {
            DynamicObject attrDyn = ((DynamicObject) prodattribute).getDynamicObject("prodattributename");
            qFilter.and(new QFilter("group.id", "=", attrDyn.getLong("id")));
        }
        return qFilter;
    }

    /**
     * 基本资料  属性名称  录入框，f7 弹窗界面 获取默认场景过滤
     * @return
     */
    private QFilter getProdAttrQf() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject group = dataEntity.getDynamicObject("category");
        QFilter qFilter = new QFilter("Status", "=", "C");
        qFilter.and(new QFilter("enable", "=", "1"));
        if (null != group) {
            long groupId = group.getLong("id");
            // Attribute names are limited to the goods category, and also to the group and type
            // typed on the current row.
            qFilter.and(new QFilter("group.id", "=", groupId));
        }
        int cacheBaseRowIndex = getProdAttrRowIndex();
        Object prodattributegrouptext = getModel().getValue("prodattributegrouptext", cacheBaseRowIndex);
        if (null != prodattributegrouptext && !StringUtils.isEmpty(String.valueOf(prodattributegrouptext).trim())) {
            qFilter.and(new QFilter("prodattributegroup.name", "=", String.valueOf(prodattributegrouptext).trim()));
        }
        Object attributetypetext = getModel().getValue("attributetypetext", cacheBaseRowIndex);
        if (null != attributetypetext && !StringUtils.isEmpty(String.valueOf(attributetypetext).trim())) {
            qFilter.and(new QFilter("attributetype", "=", String.valueOf(attributetypetext).trim()));
        }
        DynamicObjectCollection baseAtrEntry = getModel().getEntryEntity("prodattributeentry");
        Set<String> attrNames = new HashSet<>(16);
        for (DynamicObject row : baseAtrEntry) {
            attrNames.add(row.getString("prodattributetext"));
        }
        // Names already on the attribute entry are excluded, including the current row's own text,
        // so the same attribute cannot be picked twice.
        qFilter.and(new QFilter("prodattributename.name", "not in", attrNames));
        return qFilter;
    }

    @Override
    public void initialize() {
        super.initialize();
        RichTextEditor richTextEditor = this.getControl("richtexteditorap");
        RichTextEditor richTextEditor1 = this.getControl("richtexteditorap1");
        // Both rich text editors report focus events to this plugin.
        richTextEditor.addInputFocusListener(this);
        richTextEditor1.addInputFocusListener(this);
    }

    private void setOrgFilter(ListShowParameter showParameter) {
        List<Long> userHasAllPurPermissionOrgs = OrgUtil.getAllPurViewPermissionOrgs("pmm_prodmanage");
        // Any existing dialog filters are cleared first, so only the permission-based organisation
        // filter remains.
        showParameter.getListFilterParameter().getQFilters().clear();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", userHasAllPurPermissionOrgs));
    }

    /**
     * f7 弹窗前事件
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // 属性名称
        if (StringUtils.equals(fieldKey, "prodattribute")) {
            // 获取分类信息
            DynamicObject category = (DynamicObject) this.getModel().getValue("category");
            // Without a category the filter uses group id 0. The ids are collected first and then
            // passed as an id "in" filter on the dialog.
            Long categoryId = category != null ? category.getLong("id") : 0L;
            // 过滤 对应分类下面启用的属性
            QFilter prodAttributeFilter = new QFilter("group", "=", categoryId).and(new QFilter("enable", "=", "1"));
            DynamicObjectCollection prodAttributeDyoCol = QueryServiceHelper.query("pmm_prodattribute", "id", new QFilter[]{prodAttributeFilter});
            List<Long> idList = prodAttributeDyoCol.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
            QFilter filter = new QFilter("id", "in", idList);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
        // 属性内容
        if (StringUtils.equals(fieldKey, "prodattributevalue")) {
            // 属性名称
            DynamicObject prodAttribute = (DynamicObject) this.getModel().getValue("prodattribute");
            // Attribute values are filtered by the chosen attribute's name class, so the dialog is
            // cancelled until an attribute is chosen.
            if (null == prodAttribute) {
                this.getView().showMessage(ResManager.loadKDString("请先录入“属性名称”，再录入属性内容。", "GoodsManageEdit_1", "scm-pmm-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            Long prodAttributeClassId = prodAttribute.getLong("prodattributename.id");
            // 过滤 对应属性下面启用的属性值
            QFilter prodAttributeFilter = new QFilter("group", "=", prodAttributeClassId).and(new QFilter("enable", "=", "1"));
            DynamicObjectCollection prodAttributeDyoCol = QueryServiceHelper.query("pmm_prodattributevalue", "id", new QFilter[]{prodAttributeFilter});
            List<Long> idList = prodAttributeDyoCol.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
            QFilter filter = new QFilter("id", "in", idList);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
        // 基准物料
        if (StringUtils.equals(fieldKey, "materiel")) {
            // 添加场景过滤条件
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            // No filter is added when there is no category or no mapping for it, so the material
            // dialog is then left unrestricted by category.
            QFilter qFilter = getQFilterByCategoryMapping();
            if (qFilter != null) {
                qFilters.add(qFilter);
            }
        }

    }

    private QFilter getQFilterByCategoryMapping() {
        DynamicObject category = (DynamicObject) this.getModel().getValue("category");
        if(category==null){
            return null;
        }
        long categoryId = category.getLong("id");
        // 按商品分类与物料的映射过滤物料
        ProdMatMappingService prodMatMappingService = new ProdMatMappingServiceImpl();
        Map<Long, List<Long>> goodsCategoryMapping = prodMatMappingService.getMaterialIdsByGoodsCategoryMapping(categoryId);
        List<Long> materialIds = goodsCategoryMapping.get(categoryId);
        if (materialIds == null) {
            return null;
        }
        return new QFilter("id", "in", materialIds);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "bar_preview":
                Long id = (Long) this.getModel().getValue("id");
                showDetailPage(id);
                break;
            default:
                break;
        }
    }

    /**
     * 打开详情页
     *
     * @param productId
     */
    private void showDetailPage(Long productId) {
        FormShowParameter showParameter = new FormShowParameter();
        // The detail form depends on the default mall version; the product id is passed as a
        // string with origin "pur".
        if (MalOrderUtil.getDefaultMalVersion()) {
            showParameter.setFormId("mal_newproductdetail");
        } else {
            showParameter.setFormId("mal_productdetail");
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> detailParamMap = new HashMap<>();
        detailParamMap.put("productSelfId", String.valueOf(productId));
        detailParamMap.put("origin", "pur");
        showParameter.setCustomParams(detailParamMap);
        showParameter.setCaption(ResManager.loadKDString("商品预览", "GoodsManageEdit_0", "scm-pmm-formplugin"));
        this.getView().showForm(showParameter);
    }

    /**
     * 操作执行后
     *
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String itemKey = e.getOperateKey();
        // 查看协议信息
        if ("queryprotocol".equalsIgnoreCase(itemKey)) {
            this.showQueryProtocol();
        }
        if (("submit".equals(itemKey) || "save".equals(itemKey) || "batchsave".equals(itemKey)) && e.getOperationResult().isSuccess()) {
            Object mulmodel = getModel().getValue("mulmodel");
           // String.valueOf(null) gives "null", which parses as false, so a missing mulmodel is
           // handled as single-goods mode.
           if (!Boolean.parseBoolean(String.valueOf(mulmodel))){
               // In single-goods mode attributes are rebuilt from the entered text before the
               // refresh reloads the page.
               autoBaseByText();
               this.getView().invokeOperation("refresh");
           } else {
               //保存批量更新商品信息
               FormOperate source = (FormOperate) e.getSource();
               OperateOption option = source.getOption();
               // Batch SPU handling runs only when the operation option carries batchspulinkgoods;
               // otherwise the page is just refreshed.
               if (option.containsVariable("batchspulinkgoods")) {
                   boolean isSuccess = this.saveSpu(itemKey);
                   if (isSuccess) {
                       //保存组合sku
                       setMainGoodsEntryToOrderSku();
                       Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
                       // Only the setmulsku entry point saves the data entity again and caches the
                       // SPU fields after the combined SKUs are set.
                       if ("setmulsku".equals(customParams.get("operate"))){
                           SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity(true)});
                           saveSpuFieldCache();
                       }
                       this.getView().invokeOperation("refresh");
                   }
               } else {
                   this.getView().invokeOperation("refresh");
               }
           }
           // The tab name is updated after every successful save, submit or batch save, whatever
           // the mode.
           updateTabName();
        }
        //审核成功且存在SPU编码时同步SPU
        if (("audit".equals(itemKey)) && e.getOperationResult().isSuccess() && !ObjectUtils.isEmpty(getModel().getValue("spunumber"))) {
            syncSpu();
        }

        // A successful submit also passes the save block above, so it saves first and then
        // re-initialises the SPU state and field enabling.
        if ("unsubmit".equals(itemKey) || "submit".equals(itemKey)|| "unaudit".equals(itemKey)){
            initGoodsSpu();
            doFieldEnableByMulModel();
            this.getView().updateView();
        }

        //查看spu下的商品
        if ("viewskus".equals(itemKey)) {
            viewSpuEntryForm();
        }
        // 删除合同sku
        if ("deletegoodsentry".equals(itemKey) && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            afterDeleteGoodsEntry();
        }
        // 新增合同行
        if ("newgoodsentry".equals(itemKey)) {
            afterNewGoodsEntry();
        }
    }

    private void afterNewGoodsEntry() {
        int rowIndex = getModel().getEntryCurrentRowIndex("protocolentry");
        setProtocolEntryDefaultValue(rowIndex);
    }

    private void setProtocolEntryDefaultValue(int rowIndex) {
        // A new contract row starts with the all-areas and all-organisations texts and the ladder
        // price prompt in its edit fields.
        getModel().setValue("entryaddressedit", ResManager.loadKDString("所有区域可售", "GoodsManageEdit_46", "scm-pmm-formplugin"), rowIndex);
        getModel().setValue("entryorgnameedit", ResManager.loadKDString("所有组织可售", "GoodsManageEdit_47", "scm-pmm-formplugin"), rowIndex);
        getModel().setValue("entrypriceedit", ResManager.loadKDString("设置阶梯价", "GoodsManageEdit_41", "scm-pmm-formplugin"), rowIndex);
    }

}
