package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.PictureEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.cal.CalculateUtils;

/**
 * SPU 商品编辑表单插件
 */
public class PmmProdSpuEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener, HyperLinkClickListener, UploadListener {

    private final BigDecimal ZERO = BigDecimal.ZERO;
    private boolean flag = false;

    /*
     * 规格值文本变更：未填写规格名称时清空规格值；存在SKU分录时先确认再更新
     */
    private void doProdAttributeValueTextChange(PropertyChangedArgs e, int rowIndex) {

        Object prodattributetext = this.getModel().getValue("prodattributetext", rowIndex);
        Object newValue = e.getChangeSet()[0].getNewValue();
        String fieldName = e.getProperty().getName();
        // 校验规格名称是否已填写
        if (!ObjectUtils.isEmpty(newValue) && ObjectUtils.isEmpty(prodattributetext)) {
            // An empty new value never triggers this message, so clearing a value is always
            // allowed even when no specification name is filled in.
            this.getView().showMessage(ResManager.loadKDString("请先填写“规格名称”，再填写“规格值”。",
                    "PmmProdSpuEdit_33", "scm-pmm-formplugin", new Object[0]));
            this.getModel().setValue("prodattributevaluetext", null, rowIndex);
            return;
        }

        // 校验 是否存在 商品分录（内容）
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The confirm path applies only when the form was opened without the goodsspu parameter.
        // When that parameter is present, the value is always applied directly, even if mapping
        // rows exist.
        if (null == customParams.get("goodsspu")) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
            if (spuskumapentry.size() > 0) {
                // 老值 放到pageCache中
                if (ObjectUtils.isEmpty(e.getChangeSet()[0].getOldValue())) {
                    // The old value is saved before the confirm is shown because the answer comes
                    // back later through the callback, after this change event is over. A null or
                    // empty old value is stored as an empty string.
                    this.getPageCache().put("oldvaluetext", "");
                } else {
                    this.getPageCache().put("oldvaluetext", String.valueOf(e.getChangeSet()[0].getOldValue()));
                }
                String msg = ResManager.loadKDString("修改基本规格的规格值，将清空关联的SKU分录，确定修改吗？",
                        "PmmProdSpuEdit_27", "scm-pmm-formplugin", new Object[0]);
                // The callback id is the changed field's name, so the confirm result is routed by
                // which field triggered it.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(fieldName, this);
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        confirmCallBacks);
            } else {
                this.updateProAttrValDynByText(rowIndex);
            }
        } else {
            this.updateProAttrValDynByText(rowIndex);
        }
    }

    // 规格名称变更：校验基本规格和销售规格中规格名称的唯一性
    private void doProdArributeTextChange(PropertyChangedArgs e, int rowIndex) {
        String fieldName = e.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
        // 校验 是否存在 商品分录（内容）
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // 基本规格中，【规格名称】唯一，不能出现重复值
        DynamicObjectCollection baseattributeentry = dataEntity.getDynamicObjectCollection("baseattributeentry");
        DynamicObjectCollection saleattributeentry = dataEntity.getDynamicObjectCollection("saleattributeentry");
        Object newValue = e.getChangeSet()[0].getNewValue();
        for (DynamicObject row : baseattributeentry) {
            // seq is 1-based and the row index is 0-based; seq 3 is index 2. The edited row is
            // skipped so it never clashes with itself.
            int index = row.getInt("seq") - 1;
            if (index == rowIndex) {
                continue;
            }
            String tarProdattributetext = row.getString("prodattributetext");
            // The new value is trimmed before comparing, and the stored base names are compared as
            // held. A null new value never counts as a duplicate.
            if (null != newValue && !StringUtils.isEmpty(tarProdattributetext)
                    && tarProdattributetext.equals(String.valueOf(newValue).trim())) {
                String msg = ResManager.loadKDString("“基本规格”第{0}行：存在重复的规格名称，请修改。", "PmmProdSpuEdit_47", "scm-pmm-formplugin",
                        row.getInt("seq"));
                this.getView().showErrorNotification(msg);
                // The key is written before the old name is restored, so it is already in the
                // cache when the restore raises its own change event.
                this.getPageCache().put("ignoretextchange", "true");
                this.getModel().setValue("prodattributetext", e.getChangeSet()[0].getOldValue(), rowIndex);
                return;
            }
        }

        // 销售规格中，唯一（不能出现重复值）
        for (DynamicObject row : saleattributeentry) {
            String saleprodattributetext = row.getString("saleprodattributetext").trim();
            if (null != newValue && !StringUtils.isEmpty(saleprodattributetext)
                    && saleprodattributetext.equals(String.valueOf(newValue).trim())) {
                String msg = ResManager.loadKDString("销售规格第{0}行存在重复的规格名称，请修改。", "PmmProdSpuEdit_48", "scm-pmm-formplugin",
                        row.getInt("seq"));
                this.getView().showErrorNotification(msg);
                this.getPageCache().put("ignoretextchange", "true");
                this.getModel().setValue("prodattributetext", e.getChangeSet()[0].getOldValue(), rowIndex);
                return;
            }
        }

        // Confirmation is needed only when mapping rows exist and the form was not opened with
        // goodsspu. Otherwise the name is applied at once.
        if (null == customParams.get("goodsspu")) {
            if (spuskumapentry.size() > 0) {
                // 老值 放到pageCache中
                if (ObjectUtils.isEmpty(e.getChangeSet()[0].getOldValue())) {
                    this.getPageCache().put("oldvaluetext", "");
                } else {
                    this.getPageCache().put("oldvaluetext", String.valueOf(e.getChangeSet()[0].getOldValue()));
                }
                String msg = ResManager.loadKDString("修改基本规格的规格内容，将清空关联的SKU分录，确定删除吗？",
                        "PmmProdSpuEdit_26", "scm-pmm-formplugin", new Object[0]);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(fieldName, this);
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        confirmCallBacks);

            } else {
                this.updateProdAttrDynByText(rowIndex);
            }
        } else {
            this.updateProdAttrDynByText(rowIndex);
        }
    }

    // 同步图片信息到动态SKU表单页
    private void updatePictureSkuPage(String fieldName, int rowIndex) {
        // 同步到动态SKU分录上
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (null != customParams.get("goodsspu")) {
            IFormView parentView = this.getView().getParentView();
            if (null != parentView) {
                IDataModel skuModel = parentView.getModel();
                // The parent field is set without a row index, from this form's row rowIndex.
                skuModel.setValue(fieldName, this.getModel().getValue(fieldName, rowIndex));
                // The parent is a separate view, so its change is only pushed to the client by
                // sending the form action.
                this.getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * Clearing the goods resets every SKU field on the row, sets prices to zero and detaches the
     * previous goods from its SPU. Choosing goods copies its fields in. Both paths blank
     * entryresult and set confirmstatus to "C".
     */
    private void doGoodsChange(PropertyChangedArgs e, int rowIndex) {
        Object goods = this.getModel().getValue("goods", rowIndex);
        if (null == goods) {
            this.getModel().setValue("skuname", null, rowIndex);
            this.getModel().setValue("skunumber", null, rowIndex);
            this.getModel().setValue("taxprice", BigDecimal.ZERO, rowIndex);
            this.getModel().setValue("taxrateid", null, rowIndex);
            this.getModel().setValue("price", BigDecimal.ZERO, rowIndex);
            this.getModel().setValue("thumbnail", null, rowIndex);
            this.getModel().setValue("picture1", null, rowIndex);
            this.getModel().setValue("picture2", null, rowIndex);
            this.getModel().setValue("picture3", null, rowIndex);
            this.getModel().setValue("picture4", null, rowIndex);
            this.getModel().setValue("curr", null, rowIndex);
            this.getModel().setValue("taxtype", null, rowIndex);
            this.getModel().setValue("entryresult", null, rowIndex);
            this.getModel().setValue("confirmstatus", "C", rowIndex);

            Object oldValue = e.getChangeSet()[0].getOldValue();
            // There is an old goods to detach only when the row previously held one.
            if (null != oldValue) {
                DynamicObject oldGoods = (DynamicObject) oldValue;
                // 清空原物品关联的SPU
                this.clearSkuSpu(oldGoods);
            }

        } else {
            DynamicObject goodsDyn = (DynamicObject) this.getModel().getValue("goods", rowIndex);
            // 带出物品的名称、编号、价格、税率、图片等信息
            this.getModel().setValue("skuname", goodsDyn.getString("name"), rowIndex);
            this.getModel().setValue("skunumber", goodsDyn.getString("number"), rowIndex);
            this.getModel().setValue("taxprice", goodsDyn.getBigDecimal("taxprice"), rowIndex);
            this.getModel().setValue("taxrateid", goodsDyn.getDynamicObject("taxrateid"), rowIndex);
            this.getModel().setValue("price", goodsDyn.getBigDecimal("price"), rowIndex);
            this.getModel().setValue("thumbnail", goodsDyn.getString("thumbnail"), rowIndex);
            this.getModel().setValue("picture1", goodsDyn.getString("picture1"), rowIndex);
            this.getModel().setValue("picture2", goodsDyn.getString("picture2"), rowIndex);
            this.getModel().setValue("picture3", goodsDyn.getString("picture3"), rowIndex);
            this.getModel().setValue("picture4", goodsDyn.getString("picture4"), rowIndex);
            this.getModel().setValue("curr", goodsDyn.getDynamicObject("curr"), rowIndex);
            this.getModel().setValue("taxtype", goodsDyn.getString("taxtype"), rowIndex);

            this.getModel().setValue("entryresult", null, rowIndex);
            this.getModel().setValue("confirmstatus", "C", rowIndex);
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
    }

    /**
     * Loads pmm_prodmanage records by the old goods id, clears spunumber and turns mulmodel off.
     * It saves them at once, apart from this form's own save. Nothing is saved when no record
     * matches.
     */
    private void clearSkuSpu(DynamicObject oldGoods) {
        QFilter qFilter = new QFilter("id", "=", oldGoods.getLong("id"));
        String seletors = "spunumber,mulmodel";
        DynamicObject[] skus = BusinessDataServiceHelper.load("pmm_prodmanage", seletors, qFilter.toArray());
        for (DynamicObject sku : skus) {
            sku.set("spunumber", null);
            sku.set("mulmodel", false);
        }
        if (skus.length > 0) {
            SaveServiceHelper.save(skus);
        }
    }

    // 计算 无税 = 含/1+税率
    public void calPriceByTaxPrice(IDataModel model, int rowIndex) {
        // A null price or tax rate counts as zero. taxtype "1" uses calPrice, and any other value,
        // including null, uses calPriceIsPriceInTax. By the formula above, a tax-inclusive 113 at
        // a 13% rate gives 100.
        String taxType = (String) model.getValue("taxtype", rowIndex);
        BigDecimal taxPrice =
                null == model.getValue("taxprice", rowIndex) ? ZERO : (BigDecimal) model.getValue("taxprice", rowIndex);
        BigDecimal taxRate = ZERO;
        if (null != model.getValue("taxrateid", rowIndex)) {
            DynamicObject taxrateDyn = (DynamicObject) model.getValue("taxrateid", rowIndex);
            taxRate = taxrateDyn.getBigDecimal("taxrate");
        }
        // Rounding scale comes from the header currency, not the row.
        int scale = this.getPricePrecision(model);
        BigDecimal price = BigDecimal.ZERO;
        if ("1".equals(taxType)) {
            price = CalculateUtils.calPrice(taxPrice, taxRate, scale);
        } else {
            // 按含税单价、税率、小数精度计算
            price = CalculateUtils.calPriceIsPriceInTax(taxRate, taxPrice, scale);
        }
        // flag is raised before setValue, so it is already true while the change event for price
        // runs.
        flag = true;
        model.setValue("price", price, rowIndex);
    }

    // 计算 含税 = 无税*1+税率
    private void calTaxPriceByPrice(IDataModel model, int rowIndex) {
        BigDecimal price =
                null == model.getValue("price", rowIndex) ? ZERO : (BigDecimal) model.getValue("price", rowIndex);
        BigDecimal taxRate = ZERO;
        if (null != model.getValue("taxrateid", rowIndex)) {
            DynamicObject taxrateDyn = (DynamicObject) model.getValue("taxrateid", rowIndex);
            taxRate = taxrateDyn.getBigDecimal("taxrate");
        }
        int scale = this.getPricePrecision(model);
        // 按无税单价、税率、小数精度计算
        BigDecimal taxPrice = CalculateUtils.calTaxPrice(price, taxRate, scale);
        // Same ordering as in calPriceByTaxPrice: flag must be set before taxprice changes.
        flag = true;
        model.setValue("taxprice", taxPrice, rowIndex);
    }

    /**
     * 获取币别单价精度
     */
    protected int getPricePrecision(IDataModel datamodel) {
        // 默认精度6位
        int pricePrecision = 6;

        // curr is read at header level. With no currency, or a value that is not a DynamicObject,
        // the scale stays at 6.
        Object currency = datamodel.getValue("curr");
        if (null != currency && currency instanceof DynamicObject) {
            DynamicObject curr = (DynamicObject) currency;
            pricePrecision = curr.getInt("priceprecision");
        }
        return pricePrecision;
    }

    /**
     * 根据单据状态、来源和打开方式设置按钮与字段的可见性及可用性
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 根据SPU状态设置按钮
        String status = String.valueOf(this.getModel().getValue("status"));
        if ("E".equals(status)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_audit"});
            this.getView().setEnable(Boolean.FALSE,
                    new String[]{"fs_baseinfo", "newentry_atrval", "skumapinit", "deleteentry_saleval", "deleteentry_map",
                            "newentry", "deleteentry", "newentry_saleatr", "deleteentry_saleatr",});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit"});
            // 屏蔽单据行按钮
            this.getView().setVisible(Boolean.FALSE, new String[]{"operationcolumnap"});
        }
        if ("A".equals(status)) {
            this.getView().setEnable(Boolean.TRUE,
                    new String[]{"fs_baseinfo", "newentry", "deleteentry", "newentry_saleatr", "deleteentry_saleatr",
                            "bar_submit", "specadv1", "specadv"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_delete"});
        }
        // A、C、D 状态可保存、提交
        if ("A".equals(status) || "C".equals(status) || "D".equals(status)) {
            this.getView().setEnable(Boolean.TRUE,
                    new String[]{"newentry_atrval", "skumapinit", "deleteentry_saleval", "deleteentry_map", "bar_submit",
                            "bar_save"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save"});
        }
        if ("B".equals(status)) {
            this.setBtnEnableByStatus();
        } else {
            // 非B状态隐藏作废按钮
            this.getView().setVisible(Boolean.FALSE, new String[]{"void"});
        }

        // 确认状态为"A"的分录，操作结果设为成功
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObjectCollection spuskumapentry = dynamicObject.getDynamicObjectCollection("spuskumapentry");
        for (DynamicObject entry : spuskumapentry) {
            // Rows already confirmed as "A" show result "1" each time the data is bound.
            if ("A".equals(entry.getString("confirmstatus"))) {
                entry.set("entryresult", "1");
            }
        }
        // The entries were changed on the data entity, not through the model, so the grid is
        // refreshed explicitly.
        this.getView().updateView("spuskumapentry");

        // 根据来源设置按钮与字段
        Object origin = this.getModel().getValue("origin");
        if ("2".equals(origin)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_audit"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"entryresult", "note"});
        } else {
            // 隐藏保存提交按钮
            this.getView().setVisible(Boolean.FALSE,
                    new String[]{"bar_save", "bar_submit", "bar_disable", "bar_delete", "void"});
            // 隐藏分录工具栏
            this.getView().setVisible(Boolean.FALSE,
                    new String[]{"basetoolbarap", "saletoolbar", "salevartoolbar", "sputoolbarap"});
            // 隐藏单据行按钮
            this.getView().setVisible(Boolean.FALSE, new String[]{"operationcolumnap"});
            // The result field is required only when origin is not "2", which is also the only
            // case where it stays visible.
            ComboEdit entryResultEdit = this.getControl("entryresult");
            entryResultEdit.setMustInput(true);
        }

        // 由SKU页面打开时设置SKU相关字段，否则隐藏这些字段
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The SKU layout applies only when the form was opened with goodsspu. Otherwise the SKU
        // fields stay hidden.
        if (null != customParams.get("goodsspu")) {
            setProsStatusBySku();
        } else {
            this.getView().setVisible(Boolean.FALSE,
                    new String[]{"skunumber", "skuname", "taxprice", "taxrateid", "taxrate", "price", "thumbnail", "picture1",
                            "picture2", "picture3", "picture4"});
        }
        // 隐藏 介绍、规格、装箱清单、品质保证输入框
        this.getView().setVisible(Boolean.FALSE, new String[]{"content", "specification", "packinglist", "guarantee"});

    }

    /**
     * Switches the form to the SKU page layout. It hides header and confirmation fields and
     * enables the specification row buttons. It locks skunumber on rows that have goods, then
     * applies the row locks and required fields.
     */
    private void setProsStatusBySku() {
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObjectCollection spuskumapentry = dynamicObject.getDynamicObjectCollection("spuskumapentry");
        // 显示SKU基本资料
        this.getView().setVisible(Boolean.TRUE, new String[]{"skunumber", "skuname", "taxprice", "taxrateid", "taxrate", "price",
                "thumbnail", "picture1", "picture2", "picture3", "picture4"});
        // 隐藏 基本资料分组及面板、商品分录中的确认与结果字段
        this.getView().setVisible(Boolean.FALSE,
                new String[]{"fs_baseinfo", "fieldsetpanelap", "titleapanel", });
        this.getView()
                .setVisible(Boolean.FALSE, new String[]{"goodsname", "confirmstatus", "entryresult", "note", "goods"});
        // 屏蔽单据行按钮
        this.getView().setVisible(Boolean.FALSE, new String[]{"operationcolumnap"});
        // 启用规格分录按钮
        this.getView().setEnable(Boolean.TRUE,
                new String[]{"newentry", "deleteentry", "newentry_saleatr", "deleteentry_saleatr",});

        boolean isExistGoods = false;
        for (DynamicObject row : spuskumapentry) {
            if (null != row.get("goods")) {
                isExistGoods = true;
                // seq minus 1 gives the row index to lock.
                this.getView().setEnable(Boolean.FALSE, row.getInt("seq") - 1, new String[]{"skunumber"});
            }
        }
        // 存在关联物品时，父页面多型号字段不可编辑
        if (isExistGoods && null != this.getView().getParentView()) {
            this.getView().getParentView().setEnable(Boolean.FALSE, new String[]{"mulmodel"});
            this.getView().sendFormAction(this.getView().getParentView());
        }
        this.setBaseProsBySku();
        this.setSaleProsBySku();
        this.setMustInpurBySKu();
    }

    // 基本资料输入框都设成必填
    private void setMustInpurBySKu() {
        TextEdit skunameEdit = this.getControl("skuname");
        skunameEdit.setMustInput(true);
        AmountEdit taxpriceEdit = this.getControl("taxprice");
        taxpriceEdit.setMustInput(true);
        PictureEdit thumbnailEdit = this.getControl("thumbnail");
        thumbnailEdit.setMustInput(true);
        TextEdit skunumber = this.getControl("skunumber");
        skunumber.setMustInput(true);

    }

    /**
     * Locks each sale specification row whose id appears in some mapping row's spumapids and
     * unlocks every other sale row. Rows with no saleprodattribute are always in the unlocked set.
     * When no sale row has an attribute, no lock state is changed at all.
     */
    private void setSaleProsBySku() {
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObjectCollection spuskumapentry = dynamicObject.getDynamicObjectCollection("spuskumapentry");
        DynamicObjectCollection saleattributeentry = dynamicObject.getDynamicObjectCollection("saleattributeentry");
        // map<销售规格id, 行索引>
        Map<String, Integer> saleAtrMap = new HashMap<>(16);
        for (DynamicObject row : saleattributeentry) {
            if (null != row.get("saleprodattribute")) {
                saleAtrMap.put(row.getString("saleprodattribute.id"), row.getInt("seq") - 1);
            }
        }

        if (saleAtrMap.size() > 0) {
            // 锁住的行索引
            Set<Integer> lockIndexs = new HashSet<>(16);
            // 遍历销售属性id
            for (Map.Entry<String, Integer> map : saleAtrMap.entrySet()) {
                for (DynamicObject row : spuskumapentry) {
                    String spuMapIds = row.getString("spumapids");
                    // This is a substring check on the joined id text, not a split-and-compare.
                    if (spuMapIds.contains(map.getKey())) {
                        lockIndexs.add(map.getValue());
                    }
                }
            }
            // 没有锁住的行索引
            Set<Integer> nolockIndexs = new HashSet<>(16);
            for (DynamicObject row : saleattributeentry) {
                int index = row.getInt("seq") - 1;
                if (!lockIndexs.contains(index)) {
                    nolockIndexs.add(index);
                }
            }
            EntryGrid saleAtrEntryGrid = this.getControl("saleattributeentry");
            // Locking and unlocking are separate calls because setRowLock takes a single state for
            // all the rows it is given.
            if (lockIndexs.size() > 0) {
                int[] lockRowIndexs = lockIndexs.stream().mapToInt(Integer::intValue).toArray();
                saleAtrEntryGrid.setRowLock(Boolean.TRUE, lockRowIndexs);
            }
            if (nolockIndexs.size() > 0) {
                int[] lockRowIndexs = nolockIndexs.stream().mapToInt(Integer::intValue).toArray();
                saleAtrEntryGrid.setRowLock(Boolean.FALSE, lockRowIndexs);
            }
        }
    }

}
