package kd.scm.pmm.formplugin.edit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.OrgUtil;

/**
 * <p>Title:PmmProdSpuEdit</p>
 * <p>Description:物料spu表单插件</p>
 */
public class PmmProdSpuEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener, HyperLinkClickListener, UploadListener {

    /**
     * This handles an edit to a sale attribute value text. It renames the id and names in every
     * SKU row that references the old value, or deletes those rows when the text was cleared, and
     * then stores the new value id on the value row.
     */
    private void updateSkuEntryBySaleAttrchanage() {
        List<Long> deleteGoodsIds = new ArrayList<>(16);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object goodsspu = customParams.get("goodsspu");
        // 获取修改行的行号
        int salerowIndex = this.getCacheSaleRowIndex();
        int salevalrowIndex = this.getCacheSaleValRowIndex();
        // 获取规格值的值
        Object newValue = this.getModel().getValue("saleprodattrvaluetext", salevalrowIndex);
        long newAtrrId = 0;
        if (!ObjectUtils.isEmpty(newValue) && !StringUtils.isEmpty(String.valueOf(newValue).trim())) {
            QFilter qFilter = new QFilter("name", "=", String.valueOf(newValue));
            Object prodattributevaluetext = this.getModel().getValue("saleprodattributetext", salerowIndex);
            if (!ObjectUtils.isEmpty(prodattributevaluetext)) {
                qFilter.and(new QFilter("group.name", "=", String.valueOf(prodattributevaluetext)));
            }
            // 查询修改的值是否存在
            DynamicObjectCollection pmmAtrrs = QueryServiceHelper.query("pmm_prodattributevalue", "id", qFilter.toArray());
            // When several values share the name, the first one returned is used.
            if (pmmAtrrs.size() > 0) {
                newAtrrId = pmmAtrrs.get(0).getLong("id");
            }
        }
        // 获取销售规格值实体行
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("saleatrvalueentry", salevalrowIndex);
        // 修改前的规格值ID
        long atrValueId = DynamicObjectUtil.getDynamicObjectPk(entryRowEntity, "saleprodattributevalue");
        if (atrValueId != 0) {
            List<Integer> delRow = new ArrayList<>();
            // 获取sku分录
            DynamicObjectCollection mapEntry = this.getModel().getEntryEntity("spuskumapentry");
            for (DynamicObject dynamicObject : mapEntry) {
                String mapJson = dynamicObject.getString("spumapids");
                int seq = dynamicObject.getInt("seq");
                // 判断是否为被修改的行
                if (mapJson.contains(String.valueOf(atrValueId))) {
                    // seq is 1-based and model row indexes are 0-based, so seq 3 becomes row 2;
                    // the collected indexes feed both the rewrite loop and deleteEntryRows.
                    delRow.add(seq - 1);
                    // 规格值被清空时，记录状态为A的商品待删除
                    if (null != dynamicObject.get("goods") && "A".equals(dynamicObject.getString("goods.status")) && (null == newValue || StringUtils.isEmpty(String.valueOf(newValue).trim()))) {
                        deleteGoodsIds.add(dynamicObject.getLong("goods.id"));
                    }
                }
            }
            // 判断前端是否清空了销售规格值
            if (null != newValue && !StringUtils.isEmpty(String.valueOf(newValue).trim())) {
                if (0 == newAtrrId) {
                    // New text that matches no stored attribute value leaves everything unchanged:
                    // no SKU rows are rewritten or deleted, no goods are deleted, and the row
                    // keeps its old value.
                    return;
                }
                Object attrValueName = String.valueOf(newValue).trim();
                for (Integer seq : delRow) {
                    // 修改规格映射字段
                    Object spumapids = this.getModel().getValue("spumapids", seq);
                    String newSpuMapIds = String.valueOf(spumapids).replace(String.valueOf(atrValueId), String.valueOf(newAtrrId));
                    // 设置新的规格映射值
                    this.getModel().setValue("spumapids", newSpuMapIds, seq);
                    // 修改规格名称值的字段
                    Object atrvaluename = this.getModel().getValue("atrvaluename", seq);
                    String newAttrValeName = String.valueOf(atrvaluename).replace(entryRowEntity.getString("saleprodattributevalue.name"), String.valueOf(attrValueName));
                    // 设置新的规格名称字段
                    this.getModel().setValue("atrvaluename", newAttrValeName, seq);
                    // 修改SKU名称
                    Object skuName = this.getModel().getValue("skuname", seq);
                    String newSkuName = String.valueOf(skuName).replace(entryRowEntity.getString("saleprodattributevalue.name"), String.valueOf(attrValueName));
                    // 设置SKU名称
                    this.getModel().setValue("skuname", newSkuName, seq);
                    DynamicObjectCollection spuatrdetailentry = (DynamicObjectCollection) this.getModel().getValue("spuatrdetailentry", seq);
                    for (DynamicObject subRow : spuatrdetailentry) {
                        DynamicObject saleprodattributevalueid = subRow.getDynamicObject("saleprodattributevalueid");
                        // 判断是否为修改的规格值
                        if (atrValueId == saleprodattributevalueid.getLong("id")) {
                            // 直接修改该值的规格值
                            this.getModel().setValue("saleprodattributevalueid_id", newAtrrId, subRow.getInt("seq") - 1 , seq);
                        }
                    }
                }
            } else {
                // 删除关联的SKU行
                int[] seqs = delRow.stream().mapToInt(Integer::intValue).toArray();
                // The SKU rows linked to the cleared value are removed; the goods queued above are
                // deleted separately below.
                this.getModel().deleteEntryRows("spuskumapentry", seqs);
            }
        }
        // Goods are deleted only when the form was opened with a goodsspu parameter and has a
        // parent view.
        if (!ObjectUtils.isEmpty(goodsspu) && null != this.getView().getParentView()) {
            long id = this.getView().getParentView().getModel().getDataEntity(true).getLong("id");
            // The id is a primitive long, which cannot narrow to the int index overload, so this
            // boxes it and removes the parent form's own goods id from the delete list rather than
            // an element at a position.
            deleteGoodsIds.remove(id);
            if (deleteGoodsIds.size() > 0) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", String.valueOf(true));
                option.setVariableValue("isStrict", String.valueOf(false));
                OperationServiceHelper.executeOperate("delete", "pmm_prodmanage", deleteGoodsIds.toArray(), option);
            }
        }
        // This is set before the setValue calls below, so the flag is already in the page cache
        // when they run.
        this.getPageCache().put("ignoretextchange", "true");
        if (0 != newAtrrId) {
            // 修改规格值映射 - 单据体模型
            this.getModel().setValue("saleprodattributevalue", newAtrrId, salevalrowIndex, salerowIndex);
        } else {
            this.getModel().setValue("saleprodattributevalue", null, salevalrowIndex, salerowIndex);
        }

        // The changes are pushed to the parent view.
        this.getView().sendFormAction(this.getView().getParentView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            // There is no break here, so this case falls through to newSku and also refreshes.
            case "confirmActionId":
                // 刷新界面
            case "newSku":
                this.getView().invokeOperation("refresh");
                break;
            case "prodattributegrouptext":
                dealBaseAttrGroupCloseCallBack(closedCallBackEvent, "baserowIndex", "baseattributeentry", "prodattributegrouptext");
                break;
            case "prodattributetext":
                dealBaseAttrGroupCloseCallBack(closedCallBackEvent, "baserowIndex", "baseattributeentry", "prodattributetext");
                break;
            case "prodattributevaluetext":
                dealBaseAttrGroupCloseCallBack(closedCallBackEvent, "baserowIndex", "baseattributeentry", "prodattributevaluetext");
                break;
            case "saleprodattributetext":
                dealBaseAttrGroupCloseCallBack(closedCallBackEvent, "salerowIndex", "saleattributeentry", "saleprodattributetext");
                break;
            case "saleprodattrgrouptext":
                dealBaseAttrGroupCloseCallBack(closedCallBackEvent, "salerowIndex", "saleattributeentry", "saleprodattrgrouptext");
                break;
            case "saleprodattrvaluetext":
                dealBaseAttrGroupCloseCallBack(closedCallBackEvent, "salevalrowIndex", "saleatrvalueentry", "saleprodattrvaluetext");
                break;
            default:
                break;
        }
        Object returnData = closedCallBackEvent.getReturnData();
        // For batchimportpics, the return text chooses the mode: increase appends pictures and
        // cover replaces them.
        if (returnData != null && "increase".equals(returnData.toString()) && "batchimportpics".equals(actionId)) {
            batchImportPicsByIncrease();
        }
        if (returnData != null && "cover".equals(returnData.toString()) && "batchimportpics".equals(actionId)) {
            batchImportPicsByCover();
        }
    }

    private void dealBaseAttrGroupCloseCallBack(ClosedCallBackEvent closedCallBackEvent, String indexCache, String entryKey, String fieldname) {
        if (null != closedCallBackEvent.getReturnData()) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            String baseRowIndex = this.getPageCache().get(indexCache);
            // If no row index was cached, row 0 is used.
            if (StringUtils.isEmpty(baseRowIndex)) {
                baseRowIndex = "0";
            }
            int index = Integer.parseInt(baseRowIndex);
            // Attribute fields store the attribute name, so they need an id lookup; group and
            // value fields take the list row's own name.
            if (!fieldname.equals("prodattributetext") && !fieldname.equals("saleprodattributetext")) {
                this.updateFieldValue(rows, index, entryKey, fieldname);
            } else {
                this.updateField(rows, index, entryKey, fieldname);
            }
        }
    }

    private void updateField(ListSelectedRowCollection rows, int index, String entryKey, String fieldname) {
        // When n rows are selected at index i, n-1 rows are appended and rows i to i+n-1 are
        // filled; for example, 3 rows at index 2 fill rows 2, 3 and 4.
        if (rows.size() > 1) {
            // 追加n-1行
            this.getModel().appendEntryRow(entryKey, index, rows.size() - 1);
            // 增加数据
            Set<Long> idSet = new HashSet<>();
            Map<Object, String> id2ProdAtrNameMap = new HashMap<>(16);
            for (ListSelectedRow row : rows) {
                idSet.add((Long) row.getPrimaryKeyValue());
            }
            QFilter qFilter = new QFilter("id", "in", idSet);
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("pmm_prodattribute",
                    "id,prodattributename.name", qFilter.toArray());
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                id2ProdAtrNameMap.put(dynamicObject.get("id"), dynamicObject.getString("prodattributename.name"));
            }
            for (ListSelectedRow row : rows) {
                // Names are looked up by id, so the order of the returned query results does not
                // matter; the selection order decides which row gets which name.
                String name = id2ProdAtrNameMap.get(row.getPrimaryKeyValue());
                this.getModel().setValue(fieldname, name, index++);
            }
        } else if (rows.size() == 1) {
            QFilter qFilter = new QFilter("id", "=", rows.get(0).getPrimaryKeyValue());
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("pmm_prodattribute",
                    "prodattributename.name", qFilter.toArray());
            // A single selection expects the attribute to exist, because get(0) on an empty result
            // throws.
            String name = dynamicObjectCollection.get(0).getString("prodattributename.name");
            this.getModel().setValue(fieldname, name, index);
        }
    }

    private void updateFieldValue(ListSelectedRowCollection rows, int index, String entryKey, String fieldname) {
        if (rows.size() > 1) {
            this.getModel().appendEntryRow(entryKey, index, rows.size() - 1);
            for (ListSelectedRow row : rows) {
                String name = row.getName();
                this.getModel().setValue(fieldname, name, index++);
            }
        } else if (rows.size() == 1) {
            String name = rows.get(0).getName();
            this.getModel().setValue(fieldname, name, index);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing the form never prompts about unsaved changes.
        e.setCheckDataChange(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg0) {
        String fieldKey = arg0.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) arg0.getFormShowParameter();
        switch (fieldKey) {
            case "supplier":
                // 商城供应商过滤
                Set<Long> supIdList = this.getSupplierIds();
                QFilter filter = new QFilter("id", "in", supIdList);
                showParameter.getListFilterParameter().getQFilters().add(filter);
                break;
            case "prodattribute":
                this.getAtrFilters(showParameter, "prodattribute");
                break;
            case "prodattributevalue":
                DynamicObject prodAttribute = (DynamicObject) this.getModel().getValue("prodattribute");
                this.getAtrValFilters(showParameter, arg0, prodAttribute);
                break;
            case "saleprodattribute":
                this.getAtrFilters(showParameter, "saleprodattribute");
                break;
            case "saleprodattributevalue":
                DynamicObject prodAtribute = (DynamicObject) this.getModel().getValue("saleprodattribute");
                this.getAtrValFilters(showParameter, arg0, prodAtribute);
                break;
            case "goods":
                this.getGoodsFilters(showParameter, arg0);
                break;
            // 指定组织
            case "orgfield":
                this.showOrgFrom(arg0);
            default:
                break;
        }
    }

    private Set<Long> getSupplierIds() {
        // Only suppliers meeting all three status conditions are offered.
        QFilter qFilter =  new QFilter("mallstatus", "=", "B");
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObjectCollection malSups = QueryServiceHelper.query("bd_malsupplier", "id", qFilter.toArray());
        Set<Long> supIds = new HashSet<>(16);
        for (DynamicObject row : malSups) {
            supIds.add(row.getLong("id"));
        }
        return supIds;
    }

    private void showOrgFrom(BeforeF7SelectEvent arg0) {
        ListShowParameter showParameter = (ListShowParameter) arg0.getFormShowParameter();
        List<Long> userHasAllPurPermissionOrgs = OrgUtil.getAllPurViewPermissionOrgs("pmm_spu");
        // Any earlier filters are cleared, so only orgs with purchase view permission on pmm_spu
        // are listed.
        showParameter.getListFilterParameter().getQFilters().clear();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", userHasAllPurPermissionOrgs));
    }

    /**
     * 选择SKU过滤
     */
    private void getGoodsFilters(ListShowParameter showParameter, BeforeF7SelectEvent arg0) {
        DynamicObjectCollection spuskumapentry = this.getModel().getEntryEntity("spuskumapentry");
        List<Long> choiceSkuList = spuskumapentry.stream().filter(k -> k.getDynamicObject("goods") != null).map(k -> k.getLong("goods_id")).collect(Collectors.toList());
        Long supplierId = (Long) this.getModel().getValue("supplier_id");
        Long categoryId = (Long) this.getModel().getValue("group_id");
        // 获取基本属性值ID
        DynamicObjectCollection baseAtrEntry = this.getModel().getEntryEntity("baseattributeentry");
        List<Long> baseAtrValIdList = baseAtrEntry.stream().filter(m -> m.getDynamicObject("prodattributevalue") != null).
                map(m -> m.getDynamicObject("prodattributevalue").getLong("id")).collect(Collectors.toList());
        int selectRows = arg0.getRow();
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("spuskumapentry", selectRows);
        DynamicObjectCollection spuAtrDetailEntry = entryRowEntity.getDynamicObjectCollection("spuatrdetailentry");
        List<Long> atrValIds = spuAtrDetailEntry.stream().map(m -> m.getDynamicObject("saleprodattributevalueid").getLong("id")).collect(Collectors.toList());
        // 获取当前行所有SPU属性
        List<Long> spuAtrList = new ArrayList<>(baseAtrValIdList.size() + atrValIds.size());
        spuAtrList.addAll(baseAtrValIdList);
        spuAtrList.addAll(atrValIds);
        // Candidates come from the same supplier and category, are not already linked on another
        // SKU row, and have either no spunumber, a blank one, or this SPU's number.
        QFilter prodFilter = new QFilter("supplier", "=", supplierId).and(new QFilter("category", "=", categoryId)).and
                (new QFilter("id", "not in", choiceSkuList)).and
                (new QFilter("spunumber", "is null", " ").or("spunumber", "=", " ").or("spunumber", "=", this.getModel().getValue("number")));
        Map<Long, List<Long>> prodIdAndAttrIdsMap = new HashMap<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getPluginName(), "ent_prodmanage", "id,prodattributeentry.prodattributevalue " +
                "prodattributevalue", new QFilter[]{prodFilter}, "id")) {
            // The query returns one row per attribute value, so rows are grouped by material id
            // into its full list of values.
            dataSet.forEach(row -> {
                List<Long> attrIds = prodIdAndAttrIdsMap.computeIfAbsent(row.getLong("id"), k -> new ArrayList<>());
                attrIds.add(row.getLong("prodattributevalue"));
            });
        }
        List<Object> idList = new ArrayList<>(prodIdAndAttrIdsMap.size());
        for (Map.Entry<Long, List<Long>> entry : prodIdAndAttrIdsMap.entrySet()) {
            Long prodId = entry.getKey();
            List<Long> attrIds = entry.getValue();
            // 判断该物料是否拥有所有的属性
            if (attrIds.containsAll(spuAtrList)) {
                idList.add(prodId);
            }
        }
        // When the query returns no material, 0 is added so the in-filter still has one value.
        if (prodIdAndAttrIdsMap.isEmpty()) {
            idList.add(0);
        }
        QFilter filter = new QFilter("id", "in", idList);
        // 设置将相同物料的行合并一起
        showParameter.setCustomParam("ismergerows", Boolean.TRUE);
        // 添加过滤条件
        showParameter.getListFilterParameter().getQFilters().add(filter);
    }

    private void getAtrValFilters(ListShowParameter showParameter, BeforeF7SelectEvent arg0, DynamicObject prodAttribute) {
        // The flag set below makes the next F7 event for this field cancel silently, so the prompt
        // shows only once when a lookup or number entry runs without a spec name.
        if ("true".equals(this.getPageCache().get("hasChecked"))) {
            this.getPageCache().remove("hasChecked");
            arg0.setCancel(true);
            return;
        }
        if (null == prodAttribute) {
            if ("getLookUpList".equals(arg0.getSourceMethod()) || "setItemByNumber".equals(arg0.getSourceMethod())) {
                this.getPageCache().put("hasChecked", "true");
            }
            this.getView().showMessage(ResManager.loadKDString("请先填写“规格名称”，再填写“规格值”。", "PmmProdSpuEdit_33",
                    "scm-pmm-formplugin", new Object[0]));
            arg0.setCancel(true);
        } else {
            Long prodAttributeClassId = prodAttribute.getLong("prodattributename.id");
            // Only enabled values in the attribute's name group are offered.
            QFilter prodAttributeFilter = new QFilter("group", "=", prodAttributeClassId).and(new QFilter("enable", "=", "1"));
            DynamicObjectCollection prodAttributeDyoCol = QueryServiceHelper.query("ent_prodattributevalue", "id", new QFilter[]{prodAttributeFilter});
            List<Long> idList = prodAttributeDyoCol.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
            DynamicObjectCollection saleAtrValEntry = this.getModel().getEntryEntity("saleatrvalueentry");
            QFilter filter = new QFilter("id", "in", idList);
            if (saleAtrValEntry != null) {
                List<Object> attrValIdList = saleAtrValEntry.stream().filter(m -> m.getDynamicObject("saleprodattributevalue") != null).
                        map(m -> m.getDynamicObject("saleprodattributevalue").getPkValue()).collect(Collectors.toList());
                // Values already used in the sale value entry are excluded from the list.
                filter.and(new QFilter("id", "not in", attrValIdList));
            }
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }

    private void getAtrFilters(ListShowParameter showParameter, String attrTag) {
        DynamicObject category = (DynamicObject) this.getModel().getValue("group");
        // 获取分类ID
        Long categoryId = category != null ? category.getLong("id") : 0L;
        QFilter prodAttributeFilter = new QFilter("group", "=", categoryId);
        DynamicObjectCollection prodAttributeDyoCol = QueryServiceHelper.query("ent_prodattribute", "id", new QFilter[]{prodAttributeFilter});
        List<Long> idList = prodAttributeDyoCol.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        List<Object> attrIdList = new ArrayList<>(16);
        if ("prodattribute".equals(attrTag)) {
            DynamicObjectCollection baseAtrEntry = this.getModel().getEntryEntity("baseattributeentry");
            attrIdList = baseAtrEntry.stream().filter(m -> m.getDynamicObject("prodattribute") != null).map(m -> m.getDynamicObject("prodattribute").getPkValue()).collect(Collectors.toList());
        } else {
            DynamicObjectCollection baseAtrEntry = this.getModel().getEntryEntity("saleattributeentry");
            attrIdList = baseAtrEntry.stream().filter(m -> m.getDynamicObject("saleprodattribute") != null).map(m -> m.getDynamicObject("saleprodattribute").getPkValue()).collect(Collectors.toList());
        }
        // Attributes of the category are offered, minus those already chosen in the matching
        // entry, so no attribute appears twice.
        QFilter filter = new QFilter("id", "in", idList).and(new QFilter("id", "not in", attrIdList));
        showParameter.getListFilterParameter().getQFilters().add(filter);
    }
}
