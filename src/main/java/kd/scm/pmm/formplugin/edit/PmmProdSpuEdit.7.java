package kd.scm.pmm.formplugin.edit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;

public class PmmProdSpuEdit extends AbstractBillPlugIn
        implements BeforeF7SelectListener, RowClickEventListener, HyperLinkClickListener, UploadListener {

    /**
     * Returns true when deletion of the selected SPU-SKU rows must stop here, either because a tip
     * was shown or a confirm dialog is pending; false lets it go on. Without goodsspu it checks
     * each row's confirm status. With goodsspu, only goods in status "A" may be removed.
     */
    private boolean checkSkuAtr() {
        EntryGrid spuSkuMapEntry = this.getControl("spuskumapentry");
        int[] selectRows = spuSkuMapEntry.getSelectRows();

        Map<String, Object> customParams = this.getView()
                .getFormShowParameter()
                .getCustomParams();
        Object goodsspu = customParams.get("goodsspu");

        if (ObjectUtils.isEmpty(goodsspu)) {
            List<String> atrVal = new ArrayList<>(selectRows.length);
            for (int i : selectRows) {
                DynamicObject entryRowEntity = this.getModel()
                        .getEntryRowEntity("spuskumapentry", i);
                String confirmstatus = entryRowEntity.getString("confirmstatus");
                if ("B".equals(confirmstatus)
                        || "A".equals(confirmstatus)) {
                    atrVal.add(String.valueOf(entryRowEntity.getPkValue()));

                    // One matching row is enough to block, so the loop stops at the first.
                    break;
                }
            }
            if (!CollectionUtils.isEmpty(atrVal)) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("待确认或已确认的行，不允许删除。", "PmmProdSpuEdit_18", "scm-pmm-formplugin"));
                return Boolean.TRUE;
            }
        } else {
            Map<Integer, String> seq_prodNoMap = new HashMap<>(16);
            List<Long> goodsIds = new ArrayList<>(16);
            for (int i : selectRows) {
                DynamicObject entryRowEntity = this.getModel()
                        .getEntryRowEntity("spuskumapentry", i);

                // Rows without goods are neither checked nor deleted.
                if (null != entryRowEntity.get("goods")) {
                    String status = entryRowEntity.getString("goods.status");

                    if ("A".equals(status)) {
                        goodsIds.add(entryRowEntity.getLong("goods.id"));
                    } else {
                        seq_prodNoMap.put(entryRowEntity.getInt("seq"),
                                entryRowEntity.getString("goods.number"));
                    }
                }
            }
            // Any selected goods not in status "A" blocks the whole deletion, including the goods
            // that could have been deleted.
            if (seq_prodNoMap.size() > 0) {
                StringBuilder stringBuilder = new StringBuilder();
                for (Map.Entry<Integer, String> map : seq_prodNoMap.entrySet()) {
                    stringBuilder.append(map.getKey())
                            .append(",");
                }
                if (stringBuilder.length() > 0) {
                    // This removes the trailing comma, so rows with seq 2 and 5 yield "2,5".
                    String index = stringBuilder.substring(0, stringBuilder.length() - 1);

                    String msg = ResManager.loadKDString("“关联SKU”第{0}行："
                            + "“保存”状态的商品才能删除。", "PmmProdSpuEdit_29", "scm-pmm-formplugin", index);
                    this.getView().showTipNotification(msg);

                    return Boolean.TRUE;
                }
            }
            // Without a parent view, no goods are deleted and the method returns false.
            if (null != this.getView().getParentView()) {
                long id = this.getView().getParentView()
                        .getModel()
                        .getDataEntity(true)
                        .getLong("id");

                if (goodsIds.contains(id)) {
                    // The current goods is taken out of the list, and the rest is kept in the page
                    // cache under deletegoodIds for the "deletecurgoods" confirm callback. Nothing
                    // is deleted on this path, and the method returns true.
                    goodsIds.remove(id);
                    this.getPageCache()
                            .put("deletegoodIds", SerializationUtils.toJsonString(goodsIds));

                    ConfirmCallBackListener confirmCallBacks =
                            new ConfirmCallBackListener("deletecurgoods", this);

                    String confirmTip = ResManager.loadKDString("删除商品，将取消当前商品的SPU关系，是否继续？",
                            "PmmProdSpuEdit_46", "scm-pmm-formplugin");
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);

                    return Boolean.TRUE;
                }
                // When the current goods is not among the selection, the saved-status goods are
                // deleted at once and the method returns false, so the caller continues.
                if (goodsIds.size() > 0) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
                    option.setVariableValue("isStrict", String.valueOf(Boolean.FALSE));

                    OperationServiceHelper.executeOperate("delete",
                            "pmm_prodmanage", goodsIds.toArray(), option);
                }
            }
        }
        return Boolean.FALSE;
    }


    /**
     * Regenerates the SPU-SKU mapping rows from the chosen spec values. Only combinations not yet
     * present get new rows, and the operation is cancelled when nothing new is left. If no
     * combination can be built at all, the mapping entry is cleared.
     */
    private void skuMapInit(BeforeDoOperationEventArgs args) {
        // 1.获取选择值，组装成集合
        List<List<DynamicObject>> allSaleAtrValList = new ArrayList<>(1024);
        List<List<DynamicObject>> saleAtrValList = new ArrayList<>(1024);
        DynamicObjectCollection saleAtrEntry = this.getModel()
                .getEntryEntity("saleattributeentry");
        // 规格属性id与其规格值id列表的映射
        Map<String, List<Object>> atrMap = new HashMap<>(saleAtrEntry.size());

        for (DynamicObject entry : saleAtrEntry) {
            DynamicObjectCollection saleAtrValueEntry = entry
                    .getDynamicObjectCollection("saleatrvalueentry");

            List<DynamicObject> list = new ArrayList<>(saleAtrValueEntry.size());
            list.addAll(saleAtrValueEntry);
            saleAtrValList.add(list);

            String atrId = entry.getString("saleprodattribute.id");
            List<Object> atrValIdList = list.stream().map(m -> m
                    .getDynamicObject("saleprodattributevalue")
                    .getPkValue()).collect(Collectors.toList());

            atrMap.put(atrId, atrValIdList);
        }

        // 2.根据规格值各个list的笛卡尔积获取映射数据
        for (List<DynamicObject> list : saleAtrValList) {
            int size = allSaleAtrValList.size();
            // The first attribute that has values seeds one single-value list per value. Each
            // later attribute extends every existing list.
            if (size == 0) {
                for (DynamicObject specDy : list) {
                    List<DynamicObject> specDyList = new ArrayList<>(list.size());
                    specDyList.add(specDy);
                    allSaleAtrValList.add(specDyList);
                }
            } else {
                List<List<DynamicObject>> newAllSaleAtrValList = new ArrayList<>(1024);
                for (int i = 0; i < size; i++) {
                    for (DynamicObject specDy : list) {
                        List<DynamicObject> specList = new ArrayList<>(allSaleAtrValList.get(i));
                        specList.add(specDy);
                        newAllSaleAtrValList.add(specList);
                    }
                }
                allSaleAtrValList = newAllSaleAtrValList;
            }
        }

        // 如果映射数据为空时（规格属性或值为空），清空规格映射，
        // 否则，按照映射数据生成规格映射明细，并补充名称和映射标示
        int size = allSaleAtrValList.size();
        if (size == 0) {
            // No spec values at all means no combinations, so every mapping row is removed.
            this.getModel().deleteEntryData("spuskumapentry");
        } else {
            List<List<DynamicObject>> existAtrValList = new ArrayList<>();

            DynamicObjectCollection spuSkuMapCol = this.getModel().getEntryEntity("spuskumapentry");
            for (DynamicObject entry : spuSkuMapCol) {
                DynamicObjectCollection spuAtrDetailEntry = entry
                        .getDynamicObjectCollection("spuatrdetailentry");
                List<Object> collect = (List<Object>) spuAtrDetailEntry.stream()
                        .map(m -> m.getDynamicObject(
                                "saleprodattributevalueid")
                                .getPkValue())
                        .collect(Collectors.toList());
                for (List<DynamicObject> list : allSaleAtrValList) {
                    if (!CollectionUtils.isEmpty(list)) {
                        List<Object> collect2 =
                                list.stream()
                                        .map(m -> m.getDynamicObject(
                                                "saleprodattributevalue")
                                                .getPkValue())
                                        .collect(Collectors.toList());

                        // Existing rows are matched by comparing the string form of the value id
                        // lists, so order counts: a row holding [101, 202] matches the combination
                        // [101, 202] but not [202, 101]. Rows whose combination is no longer
                        // generated stay in place.
                        if (collect2.toString()
                                .equals(collect.toString())) {
                            existAtrValList.add(list);
                        }
                    }
                }
            }
            // 过滤掉已经存在的组合
            allSaleAtrValList.removeAll(existAtrValList);
            size = allSaleAtrValList.size();

            if (size > 0) {
                int[] spuSkuMapRowIds =
                        this.getModel().batchCreateNewEntryRow("spuskumapentry", size);
                StringBuilder mapName = new StringBuilder();
                StringBuilder mapids = new StringBuilder();

                for (int i = 0; i < spuSkuMapRowIds.length; i++) {
                    List<DynamicObject> skuMapList = allSaleAtrValList.get(i);
                    mapName.setLength(0);
                    mapids.setLength(0);
                    mapids.append("[");

                    // The attribute detail subentry belongs to whichever mapping row is current.
                    // The row must be made current before its details are deleted and recreated,
                    // or the details would land on another row.
                    this.getModel().setEntryCurrentRowIndex("spuskumapentry", spuSkuMapRowIds[i]);
                    // 删除原有数据
                    this.getModel().deleteEntryData("spuatrdetailentry");
                    // 批量创建数据
                    int[] spuAtrdtlRowIds = this.getModel().batchCreateNewEntryRow(
                            "spuatrdetailentry", skuMapList.size());

                    for (int j = 0; j < spuAtrdtlRowIds.length; j++) {
                        DynamicObject detailValueRow = null;
                        Object saleAtrValueId = null;
                        Object attributId = null;

                        detailValueRow = skuMapList.get(j);
                        // A detail whose value is missing still gets a row, with a null value id
                        // and no attribute id, and it adds nothing to the name or id text.
                        if (detailValueRow != null && detailValueRow.getDynamicObject(
                                "saleprodattributevalue") != null) {
                            saleAtrValueId = detailValueRow.getDynamicObject("saleprodattributevalue")
                                    .getPkValue();
                            mapName.append(detailValueRow.getDynamicObject(
                                    "saleprodattributevalue")
                                    .getString("name"))
                                    .append('+');

                            // This looks up which attribute owns the value id. If the same id is
                            // listed under several attributes, the last one met in HashMap order
                            // wins.
                            for (Map.Entry<String, List<Object>> entry : atrMap.entrySet()) {
                                String atrId = entry.getKey();
                                List<Object> atrValList = entry.getValue();
                                if (atrValList.contains(detailValueRow.getDynamicObject(
                                        "saleprodattributevalue")
                                        .getPkValue())) {
                                    attributId = atrId;
                                }
                            }
                            this.getModel().setValue(
                                    "saleprodattributeid",
                                    attributId, spuAtrdtlRowIds[j]);

                            // 格式：[{"key":属性id,"value":属性值id},]
                            mapids.append("{\"key\":").append(attributId).append(",")
                                    .append("\"value\":").append(saleAtrValueId).append("}")
                                    .append(",");
                        }

                        this.getModel()
                                .setValue("saleprodattributevalueid",
                                        saleAtrValueId, spuAtrdtlRowIds[j]);
                    }

                    // This drops the trailing '+', so Red and L give "Red+L". The same text with
                    // spaces in place of '+' becomes the SKU name suffix.
                    mapName.setLength(mapName.lastIndexOf("+"));
                    // This drops the trailing comma before closing, giving e.g.
                    // [{"key":11,"value":101},{"key":12,"value":202}]. The attribute id is a
                    // string appended without quotes.
                    mapids.setLength(mapids.lastIndexOf(","));
                    mapids.append("]");

                    this.getModel()
                            .setValue("atrvaluename", mapName.toString(),
                                    spuSkuMapRowIds[i]);
                    this.getModel().setValue("spumapids", mapids.toString(),
                                    spuSkuMapRowIds[i]);
                    // 来源为"2"时将分录结果置为"1"
                    if ("2".equals(this.getModel().getValue("origin"))) {
                        this.getModel().setValue("entryresult", "1");
                    }

                    // This runs once per new row and refills every row that has no goods yet. A
                    // row created later in the loop gets its final SKU name only on its own pass,
                    // after its atrvaluename is set.
                    this.initSpuSkuMapEntryByProd();
                }

            } else {
                this.getView().showErrorNotification(ResManager
                        .loadKDString("没有可以生成的规格值组合。", "PmmProdSpuEdit_6", "scm-pmm-formplugin"));

                // Cancelling stops the running operation after the error is shown.
                args.setCancel(true);
            }
        }
    }

    /**
     * Fills the mapping rows from the goods form that opened this one. It runs only when the form
     * was opened with goodsspu and has a parent view. Rows that already carry goods are left
     * untouched.
     */
    private void initSpuSkuMapEntryByProd() {
        IFormView parentView = this.getView().getParentView();
        Map<String, Object> customParams = this.getView()
                .getFormShowParameter()
                .getCustomParams();
        if ((null == parentView) || (null == customParams.get("goodsspu"))) {
            return;
        }
        IDataModel prodModel = parentView.getModel();
        // spu映射数据
        DynamicObjectCollection spuskumapentry =
                this.getModel().getDataEntity(true).getDynamicObjectCollection(
                        "spuskumapentry");

        IDataModel model = this.getModel();
        boolean isExistGoods = false;
        long goodsId = prodModel.getDataEntity(true).getLong("id");
        DynamicObject curRow = null;

        // The row already bound to the parent goods, if any, is the source of pictures and
        // descriptions for the other rows. Otherwise these come from the parent form and its rich
        // text editors.
        for (DynamicObject row : spuskumapentry) {
            DynamicObject goods = row.getDynamicObject("goods");
            if ((null != goods) && (goodsId == goods.getLong("id"))) {
                curRow = row;

                break;
            }
        }
        for (DynamicObject row : spuskumapentry) {
            // The row index is taken from seq minus one, which assumes seq runs 1..n without gaps.
            int index = row.getInt("seq") - 1;

            // 判断是否已经带出了商品，如已带出则不再带出
            if (null != model.getValue("goods", index)) {
                isExistGoods = true;
            } else {
                Object atrvaluename = this.getModel().getValue("atrvaluename", index);

                model.setValue("skuname",
                        this.getModel().getValue("name") + " "
                                + String.valueOf(atrvaluename).replace("+",
                                " "),
                        index);

                model.setValue("taxprice",
                        prodModel.getValue("taxprice"), index);
                model.setValue("taxrateid",
                        prodModel.getValue("taxrateid"), index);

                model.setValue("price", prodModel.getValue("price"),
                        index);

                model.setValue("curr", prodModel.getValue("curr"),
                        index);

                model.setValue("taxtype",
                        prodModel.getValue("taxtype"), index);

                if (null != curRow) {
                    // 商品图片
                    model.setValue("thumbnail",
                            curRow.getString("thumbnail"), index);
                    model.setValue("picture1",
                            curRow.getString("picture1"), index);
                    model.setValue("picture2",
                            curRow.getString("picture2"), index);
                    model.setValue("picture3",
                            curRow.getString("picture3"), index);
                    model.setValue("picture4",
                            curRow.getString("picture4"), index);

                    // 商品描述
                    model.setValue("content",
                            curRow.getString("content"), index);
                    model.setValue("content_tag",
                            curRow.getString("content_tag"), index);
                    model.setValue("specification",
                            curRow.getString("specification"), index);
                    model.setValue("specification_tag",
                            curRow.getString("specification_tag"), index);

                    model.setValue("packinglist",
                            curRow.getString("packinglist"), index);
                    model.setValue("guarantee",
                            curRow.getString("guarantee"), index);
                } else {
                    // 商品图片
                    model.setValue("thumbnail",
                            prodModel.getValue("thumbnail"), index);
                    model.setValue("picture1",
                            prodModel.getValue("picture1"), index);
                    model.setValue("picture2",
                            prodModel.getValue("picture2"), index);
                    model.setValue("picture3",
                            prodModel.getValue("picture3"), index);
                    model.setValue("picture4",
                            prodModel.getValue("picture4"), index);

                    RichTextEditor content = (RichTextEditor) this.getView()
                            .getParentView()
                            .getControl("richtexteditorap");
                    RichTextEditor specification = (RichTextEditor) this.getView()
                            .getParentView()
                            .getControl("richtexteditorap1");

                    Object packinglist = prodModel.getValue("packinglist");
                    Object guarantee = prodModel.getValue("guarantee");

                    // 商品描述
                    model.setValue("content", content.getText(), index);
                    // The tag fields receive the same editor text as the plain fields.
                    model.setValue("content_tag", content.getText(), index);
                    model.setValue("specification", specification.getText(), index);
                    model.setValue("specification_tag", specification.getText(), index);

                    model.setValue("packinglist", packinglist, index);
                    model.setValue("guarantee", guarantee, index);
                }
            }
        }

        // When no row carries goods yet, the first row is bound to the parent goods, but only once
        // the goods has been saved (id not 0). It also takes the goods number as its SKU number.
        if (!isExistGoods && (spuskumapentry.size() > 0)) {
            DynamicObject dataEntity = prodModel.getDataEntity(true);
            if (0 != prodModel.getDataEntity(true).getLong("id")) {
                model.setValue("goods", prodModel.getDataEntity(true), 0);
            }
            if (!ObjectUtils.isEmpty(prodModel.getValue("number"))) {
                model.setValue("skunumber",
                        prodModel.getValue("number"), 0);
            }

            // The first row is locked whenever the parent goods status is not "A", even if it was
            // not bound above.
            if (!"A".equals(dataEntity.getString("status"))) {
                EntryGrid saleAtrEntryGrid = this.getControl("spuskumapentry");

                saleAtrEntryGrid.setRowLock(Boolean.TRUE, new int[] {0});
            }
        }
    }


    // 校验规格、规格值及基本信息，通过后调用保存操作
    private boolean dataCheck() {
        DynamicObjectCollection attributeCol =
                this.getModel().getEntryEntity("saleattributeentry");
        // Nothing is saved without at least one spec.
        if (attributeCol == null || attributeCol.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先添加规格。", "PmmProdSpuEdit_19", "scm-pmm-formplugin"));
            return false;
        }

        Map<String, Object> customParams =
                this.getView().getFormShowParameter().getCustomParams();
        if ((null != customParams.get("goodsspu"))
                && (null != this.getView().getParentView())) {
            IDataModel skuModel = this.getView().getParentView().getModel();

            DynamicObject skuDataEntity = skuModel.getDataEntity();
            String name = skuDataEntity.getString("name");
            if (StringUtils.isEmpty(name)) {
                // The flag goes into the parent's page cache before mulmodel is set back to false,
                // so it is already there when that value change is processed. The same pair of
                // steps is repeated for each missing basic field.
                this.getView().getParentView().getPageCache().put("mulmodelcache", "true");
                skuModel.setValue("mulmodel", Boolean.FALSE);
                String msg = ResManager.loadKDString("请录入基本信息：商品名称。",
                        "PmmProdSpuEdit_51", "scm-pmm-formplugin");

                this.getView().showTipNotification(msg);

                return false;
            }

            DynamicObject supplier = skuDataEntity.getDynamicObject("supplier");
            if (null == supplier) {
                this.getView().getParentView().getPageCache().put("mulmodelcache", "true");
                skuModel.setValue("mulmodel", Boolean.FALSE);
                String msg = ResManager.loadKDString("请录入基本信息：所属商家。",
                        "PmmProdSpuEdit_52", "scm-pmm-formplugin");

                this.getView().showTipNotification(msg);

                return false;
            }

            DynamicObject createorg =
                    skuDataEntity.getDynamicObject("createorg");
            if (null == createorg) {
                this.getView().getParentView().getPageCache().put("mulmodelcache", "true");
                skuModel.setValue("mulmodel", Boolean.FALSE);
                String msg = ResManager.loadKDString("请录入基本信息：创建组织。",
                        "PmmProdSpuEdit_53", "scm-pmm-formplugin");

                this.getView().showTipNotification(msg);

                return false;
            }
        }

        for (int i = 0; i < attributeCol.size(); i++) {
            String saleprodattributetext = attributeCol.get(i).getString("saleprodattributetext").trim();
            if (StringUtils.isEmpty(saleprodattributetext.trim())) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("第{0}行：“规格名称”为空。", "PmmProdSpuEdit_41", "scm-pmm-formplugin", (i + 1)));
                return false;
            }
            DynamicObjectCollection subRowObjs = attributeCol.get(i)
                    .getDynamicObjectCollection("saleatrvalueentry");
            if (subRowObjs == null || subRowObjs.size() == 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s：请先添加规格值。", "PmmProdSpuEdit_21",
                        "scm-pmm-formplugin"), saleprodattributetext));
                return false;
            }

            for (int j = 0; j < subRowObjs.size(); j++) {
                String saleprodattrvaluetext = subRowObjs.get(j).getString("saleprodattrvaluetext").trim();
                if (StringUtils.isEmpty(saleprodattrvaluetext.trim())) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("第{0}行规格值为空。", "PmmProdSpuEdit_22", "scm-pmm-formplugin", j + 1));
                    return false;
                }
            }
        }
        OperateOption option = OperateOption.create();
        // The save message is suppressed when the form is embedded in a goods form or when the SPU
        // already has an id.
        if ((null != customParams.get("goodsspu"))
                || (0 != this.getModel().getDataEntity(true).getLong("id"))) {

            option.setVariableValue("isshowmessage", String.valueOf(Boolean.FALSE));
        }
        // 调用SPU保存操作
        OperationResult operationResult = this.getView().invokeOperation("save",
                option);

        if (operationResult.isSuccess()) {
            return true;
        }

        // Save errors are shown here only in the embedded case. The method returns false in both
        // cases.
        if (null != customParams.get("goodsspu")) {
            String errorInfoDetails =
                    ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo());
            if (errorInfoDetails.length() > 0) {
                String msg = ResManager.loadKDString("自动生成失败。",
                        "PmmProdSpuEdit_44", "scm-pmm-formplugin");
                this.getView().showMessage(msg, errorInfoDetails, MessageTypes.Default);
            }
        }
        return false;
    }


}
