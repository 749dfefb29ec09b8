package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.InputFocusListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.plugin.AbstractMalFormPlugin;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.malcore.domain.LadderPriceInfo;

public class GoodsManageEdit extends AbstractMalFormPlugin implements BeforeF7SelectListener, RowClickEventListener, InputFocusListener,
        HyperLinkClickListener, UploadListener {
    /**
     * Default used when an amount field is null.
     */
    private BigDecimal ZERO = BigDecimal.ZERO;
    private String TAXTYPE = "taxtype";
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Answering Yes saves all fields, but only when checkFieldChange reports a change. The
        // cached "operate" decides between submit and save, and anything other than "submit" means
        // save.
        if ("batchsavesku".equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            boolean isChange = checkFieldChange();
            if (isChange) {
                getPageCache().put("updatefield", "all");
                getPageCache().put("batchsavesku", "true");
                if ("submit".equals(getPageCache().get("operate"))) {
                    this.getView().invokeOperation("submit");
                } else {
                    this.getView().invokeOperation("save");
                }
                getPageCache().remove("operate");
            }
        }
        if ("fieldcompare".equals(callBackId)) {
            // Yes updates only the differing fields. No overwrites all fields. Any other answer
            // invokes nothing, but "operate" is still cleared.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) { // 只更新差异字段
                getPageCache().put("batchsavesku", "true");
                getPageCache().put("updatefield", "part");
                if ("submit".equals(getPageCache().get("operate"))) {
                    this.getView().invokeOperation("submit");
                } else {
                    this.getView().invokeOperation("save");
                }
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) { // 强制覆盖全部字段
                getPageCache().put("batchsavesku", "true");
                getPageCache().put("updatefield", "all");
                if ("submit".equals(getPageCache().get("operate"))) {
                    this.getView().invokeOperation("submit");
                } else {
                    this.getView().invokeOperation("save");
                }
            }
            getPageCache().remove("operate");
        }
        if ("mulmodel".equals(callBackId)) { // 是否批量维护sku属性
            Object mulmodel = getModel().getValue("mulmodel");
            // A true mulmodel means the user has just turned it on. Yes builds the SPU and clears
            // the product attribute entry. No switches it back off and restores the single-model
            // layout.
            if (Boolean.parseBoolean(String.valueOf(mulmodel))) {
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    initGoodsSpu();
                    getModel().deleteEntryData("prodattributeentry");
                } else {
                    // The cache flag is written before mulmodel is reset, so handlers run by the
                    // reset already see it.
                    getPageCache().put("mulmodelcache", "false");
                    getModel().setValue("mulmodel", false);
                    this.getView().setVisible(Boolean.FALSE, new String[] { "spucontent" });
                    this.getView().setVisible(Boolean.TRUE, new String[] { "advconap" });
                }
            } else {
                // mulmodel has just been turned off. Any answer other than Yes turns it back on.
                // Yes applies the field enabling for single-model mode.
                if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
                    getPageCache().put("mulmodelcache", "true");
                    getModel().setValue("mulmodel", true);
                } else {
                    doFieldEnableByMulModel();
                }
            }
        }
        if ("category".equals(callBackId)) {// 是否更新类目
            String skuPageId = getPageCache().get("skuPageId");
            if (!StringUtils.isEmpty(skuPageId)) {
                IDataModel prodModel = this.getView().getView(skuPageId).getModel();
                // Yes clears the SKU page's base and sale attributes and moves it to the new
                // category. No restores the category from the SKU page's group, with a revert flag
                // set first. Without a cached SKU page id nothing happens.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    prodModel.deleteEntryData("baseattributeentry");
                    prodModel.deleteEntryData("saleattributeentry");
                    prodModel.setValue("group", getModel().getValue("category"));
                    this.getView().sendFormAction(this.getView().getView(skuPageId));// 切换类目 刷新商品基础属性和销售属性的动态列属性
                } else {
                    getPageCache().put("revertcategoryold", "true");
                    getModel().setValue("category", prodModel.getValue("group"));
                }
            }
        }
        if ("attributetypetext".equals(callBackId)) {// 确认是否修改商品属性类型
            // Yes clears the attribute group, attribute and value in this row. No restores the
            // cached old type, with a revert flag set first.
            int prodAttrRowIndex = getProdAttrRowIndex();
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) { // 属性类型变更
                getModel().setValue("prodattributegrouptext", null, prodAttrRowIndex);
                getModel().setValue("prodattributetext", null, prodAttrRowIndex);
                getModel().setValue("prodattributevaluetext", null, prodAttrRowIndex);
                getModel().setValue("prodattribute", null, prodAttrRowIndex);
                getModel().setValue("prodattributevalue", null, prodAttrRowIndex);
            } else { // 属性类型保持不变
                getPageCache().put("revertattrtypeold", "true");
                String oldattributetypetext = getPageCache().get("oldattributetypetext");
                getModel().setValue("attributetypetext", oldattributetypetext, prodAttrRowIndex);
            }
        }  
        if("deletegoodsentry".equals(callBackId)  && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
            deleteGoodsEntryConfirmCallBack();
        }
    }
    
    /**
     * 确认删除商品品池后的回调
     */
    private void deleteGoodsEntryConfirmCallBack() {
        EntryGrid grid = (EntryGrid) this.getView().getControl("protocolentry");
        // Removes the rows currently selected in the grid, then runs the follow-up for deleted
        // pool rows.
        int[] selectRows = grid.getSelectRows();
        getModel().deleteEntryRows("protocolentry", selectRows);
        afterDeleteGoodsEntry();
    }
    
    private void withSave(IDataModel model, BeforeDoOperationEventArgs args) {
        RichTextEditor richTextEditor = (RichTextEditor)this.getControl("richtexteditorap");
        String text = richTextEditor.getText();
        // Rich text is copied from the editors into the tag fields before saving.
        model.setValue("content_tag", text);
        RichTextEditor richTextEditor1 = (RichTextEditor)this.getControl("richtexteditorap1");
        String text1 = richTextEditor1.getText();
        model.setValue("specification_tag", text1);
        BigDecimal shopprice = (BigDecimal)model.getValue("taxprice");
        // The shop price always follows the tax-inclusive price at save time.
        model.setValue("shopprice", shopprice); 
      //添加单据上前台类目信息
        DynamicObject category = (DynamicObject) model.getValue("category");
        if(null != category){
            model.setValue("catlongnumber", category.get("longnumber"));
        }
    }
    
    private void addSaveOpVariableValue(BeforeDoOperationEventArgs args) {
        if (MalOrderUtil.getDefaultMalVersion()) {
            StringBuilder deleteProdPoolIds = new StringBuilder();
            DynamicObject dynamicObject = this.getModel().getDataEntity(true);
            DynamicObjectCollection newPoolEntry = this.getModel().getEntryEntity("protocolentry");
            // Rows with prodpool_id 0 have no pool selected and are left out of the comparison.
            Set<Long> newProdPoolIds = newPoolEntry.stream().filter(newEntry -> newEntry.getLong("prodpool_id") != 0)
                    .map(newEntry -> newEntry.getLong("prodpool_id")).collect(Collectors.toSet());
            // A bill with id 0 has never been saved, so there are no stored pools to compare and
            // the delete list stays empty.
            if (dynamicObject.getLong("id") != 0) {
                DynamicObjectCollection oldProdPoolEntry = QueryServiceHelper.query("pmm_prodmanage",
                        "protocolentry.prodpool,protocolentry.protocol",
                        new QFilter[] { new QFilter("id", "=", dynamicObject.getLong("id")) });
                for (DynamicObject oldEntry : oldProdPoolEntry) {
                    // Only stored rows that have no protocol and whose pool is no longer in the
                    // edited entry are marked for deletion. For example, stored pools 101 (no
                    // protocol) and 102 (with protocol), with an empty edited entry, give "101".
                    if (oldEntry.getLong("protocolentry.protocol") == 0
                            && !newProdPoolIds.contains(oldEntry.getLong("protocolentry.prodpool"))) {
                        deleteProdPoolIds.append(oldEntry.getLong("protocolentry.prodpool")).append(",");
                    }
                }
            }
            if (deleteProdPoolIds.length() > 0) {
                // Drops the trailing comma, so "101,103," becomes "101,103". An empty list stays
                // "".
                deleteProdPoolIds.deleteCharAt(deleteProdPoolIds.length() - 1);
            }
            // The operation receives both variables only under the default mall version. Otherwise
            // neither variable is set.
            OperateOption option = ((AbstractOperate) args.getSource()).getOption();
            option.setVariableValue("isSaveFromEdit", "true");
            option.setVariableValue("deleteProdPoolIds", deleteProdPoolIds.toString());
        }
    }

    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the set is read, so the row index comes from the first changed
        // row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String propertyName = e.getProperty().getName();
        IDataModel model = getModel();
        switch (propertyName) {
            case "price":
                calTaxPriceByPrice(model);
                break;
            case "taxprice":
                calPriceByTaxPrice(model);
                updateSpuMapEntryField(propertyName);
                break;
            case "prodattribute":
                model.setValue("prodattributevalue", null);
                doCheckAttribute(model, rowIndex);
                break;
            case "taxrate":
                calPriceByTaxPrice(model);
                updateSpuMapEntryField(propertyName);
                break;
            case "category":
                doCategoryChange(MalOrderUtil.getDefaultMalVersion());
                break;
            case "supplier":
                doSupplierChange(MalOrderUtil.getDefaultMalVersion());
                break;
            case "mulmodel":
                doMulModelChange();
                break;
            case "packinglist":
            case "guarantee":
                updateChildSpuPage(propertyName);
                break;
            case "thumbnail":
            case "picture1":
            case "picture2":
            case "picture3":
            case "picture4":
                updatePictureChildSpuPage(propertyName);
                break;
            case "prodattributetext":
                doProAttributetextChange(e, rowIndex);
                break;
            case "prodattributevaluetext":
                doProdAttributevalueText(e, rowIndex);
                break;
            case "attributetypetext":
                doAttributetypetTextChange(e, rowIndex);
                break;
            case "name":
                updateSpuMapEntryField(propertyName);
                updateTabName();
                break;
            case "prodattributegrouptext":
                doProdAttributeGroupTextChange(e, rowIndex);
                break;
            case "createorg":// 云翻单 - 商品信息
                doCreateorgChange(MalOrderUtil.getDefaultMalVersion());
                break;
            case "entry_taxprice":// 云翻单 - 商品品池
                doEntryTaxPriceChange(e);
                break;
            case "entry_taxrate":// 云翻单 - 商品品池
                doEntryTaxRateChange(e);
                break;
            case "entry_price":// 云翻单 - 商品品池
                doEntryPriceChange(e);
                break;
            case "entry_pricetype":
                doEntryPriceTypeChange(e);
                break;
            case "entry_priceeffectdate":// 价格有效期从
                doEntryPriceEffectDateChange(e);
                break;
            case "entry_priceinvaliddate":// 价格有效期至
                doEntryPriceInValidDateChange(e);
                break;
        }

    }

    /**
     * 商品品池 - 价格有效期从数据校验
     */
    private void doEntryPriceEffectDateChange(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Date protocolEffectDate = this.getProtocolEffectDate(rowIndex);
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        // The check uses a strict comparison, so a date equal to the protocol date is accepted. If
        // either date is null, the check is skipped.
        if (newValue != null && protocolEffectDate != null && protocolEffectDate.after((Date) newValue)) {
            getView().showErrorNotification(ResManager.loadKDString("“价格有效期从”不能早于协议生效日期。", "GoodsManageEdit_48", "scm-pmm-formplugin", new Object[0]));
            // The old value is restored in init mode so the restore does not run this handler
            // again. updateViewProtocolEntry then repaints the row. The return makes sure only one
            // error is shown for each edit.
            this.getModel().beginInit();
            this.getModel().setValue("entry_priceeffectdate", oldValue, rowIndex);
            this.getModel().endInit();
            this.updateViewProtocolEntry();
            return;
        }
        Object priceInvalidDate = this.getModel().getValue("entry_priceinvaliddate", rowIndex);
        if (newValue != null && priceInvalidDate != null && ((Date) newValue).after((Date) priceInvalidDate)) {
            getView().showErrorNotification(ResManager.loadKDString("“价格有效期从”不能晚于“价格有效期至”。", "GoodsManageEdit_49", "scm-pmm-formplugin", new Object[0]));
            this.getModel().beginInit();
            this.getModel().setValue("entry_priceeffectdate", oldValue, rowIndex);
            this.getModel().endInit();
            this.updateViewProtocolEntry();
        }

    }

    /**
     * 商品品池 - 价格有效期至数据校验
     */
    private void doEntryPriceInValidDateChange(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Date protocolInvalidDate = this.getProtocolInvalidDate(rowIndex);
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        if (newValue != null && protocolInvalidDate != null && protocolInvalidDate.before((Date) newValue)) {
            getView()
                    .showErrorNotification(ResManager.loadKDString("“价格有效期至”不能晚于协议失效日期。", "GoodsManageEdit_50", "scm-pmm-formplugin", new Object[0]));
            this.getModel().beginInit();
            this.getModel().setValue("entry_priceinvaliddate", oldValue, rowIndex);
            this.getModel().endInit();
            this.updateViewProtocolEntry();
            return;
        }
        Object priceEffectDate = this.getModel().getValue("entry_priceeffectdate", rowIndex);
        if (newValue != null && priceEffectDate != null && ((Date) newValue).before((Date) priceEffectDate)) {
            getView().showErrorNotification(ResManager.loadKDString("“价格有效期至”不能早于“价格有效期从”。", "GoodsManageEdit_51", "scm-pmm-formplugin", new Object[0]));
            this.getModel().beginInit();
            this.getModel().setValue("entry_priceinvaliddate", oldValue, rowIndex);
            this.getModel().endInit();
            this.updateViewProtocolEntry();
        }
    }

    /**
     * 获取协议生效日期
     */
    private Date getProtocolEffectDate(int rowIndex) {
        DynamicObject prodpoolDyn = (DynamicObject) this.getModel().getValue("prodpool", rowIndex);
        if (prodpoolDyn != null) {
            long protocolEntryId = prodpoolDyn.getLong("protocolentry.entryid");
            DynamicObject protocolEntryDyn = QueryServiceHelper.queryOne("pmm_protocolentry_bd", "priceeffectdate",
                    new QFilter[] { new QFilter("id", "=", protocolEntryId) });
            Date priceeffectdate = protocolEntryDyn == null ? null : protocolEntryDyn.getDate("priceeffectdate");
            if (priceeffectdate != null) {
                return priceeffectdate;
            }
        }
        DynamicObject protocolDyn = (DynamicObject) this.getModel().getValue("protocol", rowIndex);
        if (protocolDyn != null) {
            return protocolDyn.getDate("effectdate");
        }
        return null;
    }

    /**
     * 获取协议失效日期
     */
    private Date getProtocolInvalidDate(int rowIndex) {
        DynamicObject prodpoolDyn = (DynamicObject) this.getModel().getValue("prodpool", rowIndex);
        if (prodpoolDyn != null) {
            long protocolEntryId = prodpoolDyn.getLong("protocolentry.entryid");
            DynamicObject protocolEntryDyn = QueryServiceHelper.queryOne("pmm_protocolentry_bd", "priceinvaliddate",
                    new QFilter[] { new QFilter("id", "=", protocolEntryId) });
            Date priceinvaliddate = protocolEntryDyn == null ? null : protocolEntryDyn.getDate("priceinvaliddate");
            if (priceinvaliddate != null) {
                return priceinvaliddate;
            }
        }
        DynamicObject protocolDyn = (DynamicObject) this.getModel().getValue("protocol", rowIndex);
        if (protocolDyn != null) {
            return protocolDyn.getDate("invaliddate");
        }
        return null;
    }

    /**
     * 商品品池 - 价格类型更改，价格联动更改
     */
    private void doEntryPriceTypeChange(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // With price type "B" and a stored ladder price list, the first ladder tier's price
        // becomes the unit price. Other price types leave the price unchanged.
        if ("B".equals(this.getModel().getValue("entry_pricetype", rowIndex))
                && StringUtils.isNotBlank((Object) this.getModel().getValue("entrypricelist", rowIndex))) {
            String entrypricelist = (String) this.getModel().getValue("entrypricelist", rowIndex);
            List<LadderPriceInfo> ladderPrices = SerializationUtils.fromJsonStringToList(entrypricelist,
                    LadderPriceInfo.class);
            this.getModel().setValue("entry_price", ladderPrices.get(0).getLadprice());
        }
    }

    /**
     * 商品品池商品 单价更改，默认确认页签的单价
     */
    private void doEntryPriceChange(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // Only the first pool row feeds the header price. Edits to later rows change only their
        // own row.
        if (rowIndex == 0) {
            this.getModel().setValue("price", this.getModel().getValue("entry_price", rowIndex));
        }
        recalculateEntryPrice(rowIndex);

    }

    private void recalculateEntryPrice(int rowIndex) {
        IDataModel model = this.getModel();
        // 变更后的单价和税率
        BigDecimal price = null == model.getValue("entry_price", rowIndex) ? ZERO : (BigDecimal) model.getValue("entry_price", rowIndex);
        BigDecimal taxRate = null == this.getModel().getValue("entry_taxrate", rowIndex) ? ZERO : (BigDecimal) this.getModel().getValue("entry_taxrate", rowIndex);
        // 根据精度计算含税单价
        int scale = getPricePrecision(model);
        BigDecimal taxPrice = CalculateUtils.calTaxPrice(price, taxRate, scale);
        // Init mode keeps this write from firing the entry_taxprice handler. That handler would
        // recalculate entry_price, which would fire this method again, so price and tax price
        // would keep rewriting each other. Writes made in init mode do not refresh the client, so
        // updateView pushes the new cell value.
        this.getModel().beginInit();// 开启初始化，不自动执行属性值设置
        model.setValue("entry_taxprice", taxPrice, rowIndex);
        this.getModel().endInit();
        this.getView().updateView("entry_taxprice", rowIndex);
    }

    /**
     * 商品品池 - 税率变更，价格联动更改，默认税率赋值
     */
    private void doEntryTaxRateChange(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // The header takes the tax rate id from row 0's entry_taxrateid, not from entry_taxrate.
        if (rowIndex == 0) {
            this.getModel().setValue("taxrateid", this.getModel().getValue("entry_taxrateid", rowIndex));
        }
        recalculatePriceByTaxPrice(rowIndex);

    }

    /**
     * 商品品池 - 含税单价变更，价格联动更改，默认含税单价赋值
     */
    private void doEntryTaxPriceChange(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (rowIndex == 0) {
            this.getModel().setValue("taxprice", this.getModel().getValue("entry_taxprice", rowIndex));
        }
        recalculatePriceByTaxPrice(rowIndex);
    }

    private void recalculatePriceByTaxPrice(int rowIndex) {
        String taxType = (String)this.getModel().getValue(TAXTYPE);// 税额计算方式
        BigDecimal taxPrice = null == this.getModel().getValue("entry_taxprice", rowIndex) ? ZERO : (BigDecimal) this.getModel().getValue("entry_taxprice", rowIndex);
        BigDecimal taxRate = null == this.getModel().getValue("entry_taxrate", rowIndex) ? ZERO : (BigDecimal) this.getModel().getValue("entry_taxrate", rowIndex);
        int scale = this.getPricePrecision(this.getModel());
        BigDecimal price = null;
        // Tax type "1" uses calPrice. Any other value, including null, uses calPriceIsPriceInTax.
        // The two helpers take tax price and tax rate in opposite argument order.
        if ("1".equals(taxType)) {
            price = CalculateUtils.calPrice(taxPrice, taxRate, scale);
        }else{
            price = CalculateUtils.calPriceIsPriceInTax(taxRate, taxPrice, scale);
        }
        // Init mode keeps this write from firing the entry_price handler, which would recalculate
        // entry_taxprice and start the same loop from the other side. updateView then shows the
        // value.
        this.getModel().beginInit();// 开启初始化，不自动执行属性值设置
        this.getModel().setValue("entry_price", price, rowIndex);
        this.getModel().endInit();
        this.getView().updateView("entry_price", rowIndex);
    }
    
    /**
     * 更新商品页签的名称与商品一致
     */
    private void updateTabName() {
        IFormView parentView = this.getView().getParentView();
        if(parentView != null){
            IFormView grandParentView = parentView.getParentView();
            if(grandParentView != null){
                // The main tab is looked for on the grandparent view, then one level higher. If
                // neither level has it, the title is left unchanged.
                Tab subMainTab = (Tab)grandParentView.getControl("_submaintab_");
                if(subMainTab == null){
                    grandParentView = grandParentView.getParentView();
                    if(grandParentView != null){
                        subMainTab = (Tab)grandParentView.getControl("_submaintab_");
                    }
                }
                if(subMainTab != null){
                    String currentTab = subMainTab.getCurrentTab();
                    // The tab title shows at most the first 15 characters of the name.
                    subMainTab.updateTabName(currentTab, StringUtils.substring(String.valueOf(getModel().getValue("name")),0,15));
                    // The tab belongs to another view, so that view has to be sent to the client
                    // for the new title to appear.
                    this.getView().sendFormAction(grandParentView);
                }
            }
        }
    }
    

    /**
     * 云翻单 - 商品信息建档组织变更事件
     */
    private void doCreateorgChange(boolean isMalNewVersion) {
        // 变更单不进行拦截
        if ("pmm_prodinfochange".equals(getModel().getDataEntityType().getName())) {
            return;
        }
        // 云翻单单据:创建组织字段建档组织
        if (isMalNewVersion) {
            // 获取单据上所有字段
            List<String> properties = DynamicObjectUtil.getDynamicAllProperties(this.getModel().getDataEntity(true));
            // Only entities that have a mulmodel field, and only when it is on, pass the
            // organisation to the SKU page.
            if (properties.contains("mulmodel")) {
                Object mulmodel = getModel().getValue("mulmodel");
                if (Boolean.parseBoolean(String.valueOf(mulmodel))) {
                    String skuPageId = getPageCache().get("skuPageId");
                    if (!StringUtils.isEmpty(skuPageId)) {
                        // The SKU page is a separate view found by its cached page id, so it has
                        // to be sent to the client after its model changes.
                        this.getView().getView(skuPageId).getModel().setValue("orgfield", this.getModel().getValue("createorg"));
                        this.getView().sendFormAction(this.getView().getView(skuPageId));// 刷新SKU页面
                    }
                }
            }

        }
    }

}
