/*
 * Runs the edit form of an SPU record. It keeps four entries in step as the user types: base
 * specs, sale specs, the sale values nested under each sale spec, and the SPU-SKU mapping rows
 * built from the cartesian product of sale values. Typed spec, group and value texts are resolved
 * to master records by name, and after a save autoBaseByText creates and binds whatever is still
 * missing. With a goodsspu custom parameter the form runs under a goods form and copies fields,
 * pictures and rich text to and from that parent view. Confirm answers arrive in confirmCallBack
 * and picker results in closedCallBack, both keyed by the asking field or operation, and
 * page-cache keys such as ignoretextchange, oldvaluetext and the cached row indexes carry state
 * between these events.
 */
package kd.scm.pmm.formplugin.edit;
import java.math.BigDecimal;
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
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import java.util.EventObject;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.PictureEdit;
import kd.bos.form.field.TextEdit;
import kd.scm.common.util.cal.CalculateUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import java.io.IOException;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.field.BasedataEdit;
import kd.scm.common.util.JacksonJsonUtil;
import kd.bos.form.MessageTypes;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pmm.business.service.IPmmSpuValidatorService;
import kd.scm.pmm.business.service.impl.PmmSpuValidatorServiceImpl;
import java.util.stream.Collectors;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.StringConversionUtil;
import kd.bos.algo.DataSet;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.scm.common.util.OrgUtil;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;

public class PmmProdSpuEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener, HyperLinkClickListener, UploadListener {

    /**
     * Shared logger; only the picture-import JSON parsing writes to it directly, and the
     * master-data helpers log save, submit and audit failures before throwing.
     */
    private static final Log log = LogFactory.getLog(PmmProdSpuEdit.class);
    /**
     * Page operation and cache key names kept as constants; the methods below mostly repeat the
     * same texts as literals, so a rename has to change both places.
     */
    private static final String NEWSKU = "newsku";
    private static final String SKUMAPINIT = "skumapinit";
    private static final String NEWENTRY_SALEATR = "newentry_saleatr";// 缓存新增销售规格
    private static final String DELETEENTRY_SALEATR = "deleteentry_saleatr";// 缓存删除销售规格
    private static final String DELETEENTRY_SALEVAL = "deleteentry_saleval";
    private static final String DELETEENTRY_MAP = "deleteentry_map";// 缓存删除赛选
    private static final String NEWENTRY = "newentry";
    /**
     * Fallback used when a row has no price or tax price, so the price calculations never get a
     * null amount.
     */
    private final BigDecimal ZERO = BigDecimal.ZERO;
    /**
     * Raised by calPriceByTaxPrice and calTaxPriceByPrice around their own write of the other
     * price field. propertyChanged sees it, lowers it and returns, so the computed value does not
     * start the reverse calculation again and the two prices cannot keep recalculating each other.
     */
    private boolean flag = false;
    /**
     * PRICE and TAXPRICE serve as switch labels in propertyChanged; that compiles because each is
     * a final field set to a constant string, which makes it a constant expression.
     */
    private final String PRICE = "price";
    private final String TAXPRICE = "taxprice";
    private final String TAXTYPE = "taxtype";
    

    /**
     * 值改变事件
     *
     * @param e 值改变事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The base handler runs first; every branch below then works on values already stored in
        // the model.
        super.propertyChanged(e);
        // A write made by one of the price calculations lands here first and is dropped. Without
        // this check, setting price from tax price would trigger calTaxPriceByPrice and change tax
        // price again through rounding.
        if (flag) {
            flag = false;
            return;
        }
        // ignoretextchange is put into the page cache just before the plugin writes a field
        // itself, for a revert, a resolved binding or a cleared value. The event raised by that
        // write removes the key and ends here, so the handlers below do not prompt or validate the
        // plugin's own corrections. A key left behind would swallow the next real user change.
        String ignoretextchange = this.getPageCache().get("ignoretextchange");
        if (!StringUtils.isEmpty(ignoretextchange)) {
            this.getPageCache().remove("ignoretextchange");
            return;
        }
        //修改的行
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String fieldName = e.getProperty().getName();
        IDataModel model = this.getModel();
        // Routes on the changed field key; fields that are not listed fall to default and nothing
        // happens.
        switch (fieldName) {
            // 单价
            case PRICE:
                // A new net price recalculates tax price from price and the row's tax rate.
                calTaxPriceByPrice(model, rowIndex);
                break;
            // 含税单价( 单位：元)
            case TAXPRICE:
            // A tax-rate change is routed with tax price, so tax price stays as entered and net
            // price is recalculated from it.
            case "taxrateid":
                calPriceByTaxPrice(model, rowIndex);
                break;
            //商品
            case "goods":
                // Linking or unlinking goods on a mapping row copies or clears the goods data in
                // that row.
                doGoodsChange(e, rowIndex);
                break;
            //商品图片
            case "thumbnail":
            // Each of the five picture slots of a mapping row is forwarded to the parent goods
            // form when the page runs under goodsspu.
            case "picture1":
            case "picture2":
            case "picture3":
            case "picture4":
                updatePictureSkuPage(fieldName, rowIndex);
                break;
            // The spec text handlers validate names and values and decide whether the mapping rows
            // must be cleared before the text is resolved to a master record.
            case "prodattributetext":
                doProdArributeTextChange(e, rowIndex);
                break;
            case "prodattributevaluetext":
                doProdAttributeValueTextChange(e, rowIndex);
                break;
            case "saleprodattributetext":
                doSaleProdattributeTextChange(e,rowIndex);
                break;
            case "saleprodattrvaluetext":
                doSaleProdAttrValueTextChange(e,rowIndex);
                break;
            case "prodattributegrouptext":
                doProdAttributeGroupTextChange(e,rowIndex);
                break;
            case "saleprodattrgrouptext":
                doSaleProdAttrGroupTextChange(e,rowIndex);
                break;
            // Changing the supplier may need the mapping rows and their goods links to be cleared.
            case "supplier":
                doSupplierChange(e);
                break;
            // Platform-featured rows are kept consistent with the SPU-featured flag of every row.
            case "displaymainprod":
                doDisPlayMainProdChange(e,rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * 处理销售规格分组切换
     *
     * @param e       变更事件
     * @param rowIndex 修改的行
     */
    private void doSaleProdAttrGroupTextChange(PropertyChangedArgs e, int rowIndex) {
        // Both the bound sale attribute and its name text are read on the edited sale-spec row, so
        // that a group edit can be compared with the attribute's own group.
        Object saleprodattribute = this.getModel().getValue("saleprodattribute",rowIndex);
        Object saleprodattributetext = this.getModel().getValue("saleprodattributetext",rowIndex);
        Object newValue = e.getChangeSet()[0].getNewValue();
        // A cleared group cell is compared as an empty string. Clearing the group of a bound
        // attribute that has a group therefore counts as a mismatch and is reverted.
        String saleprodattrgrouptext = "";
        if(!ObjectUtils.isEmpty(newValue)){
            saleprodattrgrouptext = String.valueOf(newValue);
        }
        //已存在关联的规格
        if(null != saleprodattribute){
            // The cast assumes the field holds a master record object, which a base data field
            // returns.
            DynamicObject prodattributeDyn = (DynamicObject)saleprodattribute;
            //规格名称未修改时，校验规格分组是否一致
            if(saleprodattributetext.equals(prodattributeDyn.getString("name"))){
                DynamicObject prodattributegroup = prodattributeDyn.getDynamicObject("prodattributegroup");
                // Example: the sale attribute Color belongs to group Appearance. Typing Size into
                // the group cell shows the error and writes the cell's previous value back.
                if(null != prodattributegroup &&  !saleprodattrgrouptext.equals(prodattributegroup.getString("name"))){
                    String msg = ResManager.loadKDString("规格名称“{0}”已存在关联的规格分组“{1}”。", "PmmProdSpuEdit_50", "scm-pmm-formplugin", prodattributeDyn.getString("name"),prodattributegroup.getString("name"));
                    this.getView().showErrorNotification(msg);
                    // The key is set before the restore so that the restore's own change event
                    // does not come back into this check.
                    this.getPageCache().put("ignoretextchange", "true");
                    this.getModel().setValue("saleprodattrgrouptext",e.getChangeSet()[0].getOldValue(),rowIndex);
                }
            }
        }
    }

    /**
     * 处理规格分组切换
     *
     * @param e       变更事件
     * @param rowIndex 修改的行
     */
    private void doProdAttributeGroupTextChange(PropertyChangedArgs e, int rowIndex) {
        // Base-spec counterpart of the sale group check: the bound attribute and its name text are
        // read on the edited base row.
        Object prodattribute = this.getModel().getValue("prodattribute",rowIndex);
        Object prodattributetext = this.getModel().getValue("prodattributetext",rowIndex);
        Object newValue = e.getChangeSet()[0].getNewValue();
        String prodattributegrouptext = "";
        if(!ObjectUtils.isEmpty(newValue)){
            prodattributegrouptext = String.valueOf(newValue);
        }
        //已存在关联的规格
        if(null != prodattribute){
            DynamicObject prodattributeDyn = (DynamicObject)prodattribute;
            //规格名称未修改时，校验规格分组是否一致
            if(prodattributetext.equals(prodattributeDyn.getString("name"))){
                DynamicObject prodattributegroup = prodattributeDyn.getDynamicObject("prodattributegroup");
                if(null != prodattributegroup &&  !prodattributegrouptext.equals(prodattributegroup.getString("name"))){
                    String msg = ResManager.loadKDString("规格名称“{0}”已存在关联的规格分组“{1}”。", "PmmProdSpuEdit_50", "scm-pmm-formplugin", prodattributeDyn.getString("name"),prodattributegroup.getString("name"));
                    this.getView().showErrorNotification(msg);
                    // Reverting under ignoretextchange puts the previous group text back without
                    // running this validation again.
                    this.getPageCache().put("ignoretextchange", "true");
                    this.getModel().setValue("prodattributegrouptext",e.getChangeSet()[0].getOldValue(),rowIndex);
                }
            }
        }
    }

    /**
     * 处理供应商切换事件
     *
     * @param e 变更事件
     */
    private void doSupplierChange(PropertyChangedArgs e) {
        // The mapping entry is read from the live data entity, so its size shows the rows
        // currently on the form.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
        Map<String, Object>  customParams = this.getView().getFormShowParameter().getCustomParams();
        // Under a goods form the supplier comes from the goods, and a change is accepted without
        // touching the mapping rows.
        if(null != customParams.get("goodsspu")){
            return;
        }
        //已存在商品分录，提示弹窗
        if(spuskumapentry.size() >0){
            //确定继续吗？将清空已设置的商品分录。
            String msg = ResManager.loadKDString("切换后将自动清空关联的SKU，是否继续？", "PmmProdSpuEdit_49", "scm-pmm-formplugin");
            // Existing mapping rows belong to the old supplier, so the user is asked first. The
            // answer arrives in confirmCallBack under the callback id supplier and
            // doSupplierConfirmBack either clears the rows or restores the supplier.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("supplier", this);
            Object oldValue = e.getChangeSet()[0].getOldValue();
            // The previous supplier id is cached as oldsupplier so that a No answer can put it
            // back. With no previous supplier nothing is cached, and a No then clears the
            // supplier.
            if(null != oldValue){
                DynamicObject oldSupplier = (DynamicObject)oldValue;
                this.getPageCache().put("oldsupplier",oldSupplier.getString("id"));
            }
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        }else{
            // With no mapping rows the clear still runs; it finds no goods, empties the entry and
            // saves nothing.
            deleteSpuMapBySupplierChange();
        }
    }

    /**
     * 切换是否平台主推后，更新各行的平台主推与名片主推标记
     *
     * @param e 变更事件
     * @param rowIndex 行号
     */
    private void doDisPlayMainProdChange(PropertyChangedArgs e, int rowIndex) {
        // Keeps two per-row flags consistent: displaymainprod (platform featured) and spumainprod
        // (featured on the SPU card).
        IDataModel model = this.getModel();
        // The new value is cast to a primitive boolean, so the field must hold a non-null Boolean.
        boolean newValue = (boolean) e.getChangeSet()[0].getNewValue();
        DynamicObjectCollection spuskumapentry = model.getDataEntity(true).getDynamicObjectCollection("spuskumapentry");
        //取消平台主推时，判断其余行是否均非平台主推
        if(!newValue){
            // allFalse turns false as soon as any other row is still platform-featured; the edited
            // row itself is left out because its new value is false.
            boolean allFalse = true;
            for (int i = 0; i < spuskumapentry.size(); i++) {
                if(i != rowIndex &&  (boolean)model.getValue("displaymainprod", i)){
                    allFalse = false;
                    break;
                }
            }
            // 都不是平台主推时，全部设为名片主推
            if(allFalse){
                // Example: three rows and only row 1 was platform-featured. Unticking row 1 leaves
                // allFalse true, so rows 0, 1 and 2 all get spumainprod true.
                for (int i = 0; i < spuskumapentry.size(); i++) {
                    boolean currentSpu = (boolean)model.getValue("spumainprod", i);
                    if(!currentSpu){
                        model.setValue("spumainprod",true, i);
                    }
                }
            }
        }else{
            // 其他的置为false
            for (int i = 0; i < spuskumapentry.size(); i++) {
                // Ticking one row makes it the only row with both flags set. For example, ticking
                // row 1 of three sets row 1 to true and true and clears both flags on rows 0 and
                // 2. Values are written only where they differ, which avoids needless change
                // events.
                boolean currentDisplay = (boolean)model.getValue("displaymainprod", i);
                boolean currentSpu = (boolean)model.getValue("spumainprod", i);
                if(i==rowIndex){
                    //平台主推改为true
                    if(!currentDisplay){
                        model.setValue("displaymainprod",true, i);
                    }
                    //名片主推改为true
                    if(!currentSpu){
                        model.setValue("spumainprod",true, i);
                    }
                }else{
                    //平台主推改为false
                    if(currentDisplay){
                        model.setValue("displaymainprod",false, i);
                    }
                    //名片主推改为false
                    if(currentSpu){
                        model.setValue("spumainprod",false, i);
                    }
                }
            }
        }
    }
    
    
    /**
     * 供应商切换后删除分录中的商品信息，并清除商品的多型号标记与SPU编码
     */
    private void deleteSpuMapBySupplierChange(){
        // Detaches every goods record linked to the mapping rows and then empties the entry; used
        // when the supplier changes.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
        // Goods ids are gathered before the entry is emptied, because afterwards the rows and
        // their goods links are gone. The set also drops repeated ids.
        Set<Long> goodsIds = new HashSet<>(16);
        for(DynamicObject row : spuskumapentry){
            DynamicObject goods = row.getDynamicObject("goods");
            if(null != goods){
                goodsIds.add(goods.getLong("id"));
            }
        }
        // All mapping rows go, whether or not they have goods.
        this.getModel().deleteEntryData("spuskumapentry");
        if(goodsIds.size() > 0){
            // Only mulmodel and spunumber are loaded. Both are reset so the goods no longer point
            // to this SPU and no longer count as multi-model, then saved in one batch.
            QFilter qFilter = new QFilter("id", "in", goodsIds);
            DynamicObject[] pmm_prodmanages = BusinessDataServiceHelper.load("pmm_prodmanage", "mulmodel,spunumber", qFilter.toArray());
            for (DynamicObject goods: pmm_prodmanages) {
                goods.set("mulmodel",false);
                goods.set("spunumber",null);
            }
            // An empty load saves nothing.
            if(pmm_prodmanages.length > 0){
                SaveServiceHelper.save(pmm_prodmanages);
            }
        }
    }

    /**
     * Handles a sale value text edit. Values are nested under sale specs, so the parent sale row
     * comes from the cached salerowIndex and not from the event.
     */
    private void doSaleProdAttrValueTextChange(PropertyChangedArgs e, int rowIndex) {
        Object newValue = e.getChangeSet()[0].getNewValue();
        String fieldName = e.getProperty().getName();
        int salerowIndex = this.getCacheSaleRowIndex();
        // The name text of the parent sale row decides whether a value may be typed at all.
        Object prodattributetext = this.getModel().getValue("saleprodattributetext",salerowIndex);
        //如果规格值不为空，而规格名称为空，需要进行提示
        if(!ObjectUtils.isEmpty(newValue) && StringUtils.isEmpty(String.valueOf(prodattributetext).trim()) ){
            // Example: the name cell is blank and Red is typed as a value. A message is shown and
            // the value cell is cleared on the same value row of that parent row.
            String msg = ResManager.loadKDString("请先填写“规格名称”，再填写“规格值”。", "PmmProdSpuEdit_33", "scm-pmm-formplugin");
            this.getView().showMessage(msg);
            //将规格值清空
            this.getModel().setValue("saleprodattrvaluetext",null,rowIndex,salerowIndex);
        }
        // The rest of the method depends on whether mapping rows exist, since changing a value can
        // invalidate the combinations built from it.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
        // 关联过商品
        if(spuskumapentry.size() > 0 ) {
            //已被商品分录引用，不可进行修改
            if(checkAtrVal("modify")){
                // checkAtrVal('modify') looks at the selected value rows. If one is used by a
                // mapping row that may not change, it shows a tip and the old text is put back
                // here under ignoretextchange, and the method stops.
                int saleRowIndex = this.getCacheSaleRowIndex();
                this.getPageCache().put("ignoretextchange", "true");
                this.getModel().setValue(fieldName,e.getChangeSet()[0].getOldValue(),rowIndex,saleRowIndex);
                return;
            }
            // The goodsspu parameter picks the dialog below: Yes/No when the form is used on its
            // own, Yes/No/Cancel when it runs under a goods form.
            Map<String, Object>  customParams = this.getView().getFormShowParameter().getCustomParams();
            // isExistAtrVal is true when a selected value row's value id appears in some mapping
            // row's spumapids text.
            boolean existAtrVal = isExistAtrVal();
            //销售规格被商品引用
            if(existAtrVal){
                // The old text is cached as oldvaluetext so that a No or Cancel answer can restore
                // it through revertOldValueText.
                if(ObjectUtils.isEmpty(e.getChangeSet()[0].getOldValue())){
                    this.getPageCache().put("oldvaluetext", "");
                }else{
                    this.getPageCache().put("oldvaluetext", String.valueOf(e.getChangeSet()[0].getOldValue()));
                }
                String msg = "";
                // Used on its own, the message says the linked SKU rows will be cleared. Under a
                // goods form, the user is asked whether the linked SKUs should be updated instead.
                if(null == customParams.get("goodsspu")){
                    msg = ResManager.loadKDString("修改销售规格的规格内容，将清空关联的SKU分录，确定删除吗？", "PmmProdSpuEdit_28", "scm-pmm-formplugin");
                }else{
                    //该规格内容已被SKU引用，是否更新关联的SKU信息？
                    msg = ResManager.loadKDString("该规格内容已被SKU引用，是否更新关联的SKU信息？", "PmmProdSpuEdit_32", "scm-pmm-formplugin");
                    // Updating linked SKUs in place needs an existing value record with the new
                    // name under the attribute named in the parent row. If no such record exists,
                    // the change is refused and the old text restored.
                    if(null != newValue && !StringUtils.isEmpty(String.valueOf(newValue))){
                        //判断该规格值是否已存在
                        QFilter qFilter = new QFilter("name", "=",  String.valueOf(newValue));
                        Object saleprodattributetext = this.getModel().getValue("saleprodattributetext",salerowIndex);
                        if(!ObjectUtils.isEmpty(saleprodattributetext) ){
                            qFilter.and(new QFilter("group.name", "=",  String.valueOf(saleprodattributetext)));
                        }
                        // exists only reports whether a match is present; the id itself is looked
                        // up again in updateSkuEntryBySaleAttrchanage.
                        boolean isExists = QueryServiceHelper.exists("pmm_prodattributevalue", qFilter.toArray());
                        if(!isExists){
                            msg = ResManager.loadKDString("当前规格值已被SKU引用，无法修改。", "PmmProdSpuEdit_43", "scm-pmm-formplugin");
                            this.getView().showErrorNotification(msg);
                            revertOldValueText("saleprodattrvaluetext",rowIndex);
                            return;
                        }
                    }
                }
                // Yes/No here: Yes deletes the linked mapping rows and goods and then resolves the
                // new text; No restores the old text.
                if(null == customParams.get("goodsspu")){
                    //确定继续吗？将清空已设置的商品分录。
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(fieldName, this);
                    this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                }else{
                    // Yes/No/Cancel with the Yes and No buttons relabelled: Yes updates the linked
                    // SKUs, No deletes them, and Cancel restores the old text.
                    // doSaleProdAttrvalTextConfirmBack handles all three.
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(fieldName, this);
                    Map<Integer, String> btnNameMaps = new HashMap<>(16);
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("更新关联的SKU。", "PmmProdSpuEdit_34", "scm-pmm-formplugin"));
                    btnNameMaps.put(MessageBoxResult.No.getValue(),ResManager.loadKDString("删除关联SKU。", "PmmProdSpuEdit_35", "scm-pmm-formplugin"));
                    this.getView().showConfirm(msg, "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, confirmCallBacks,btnNameMaps);
                }
            }
        }else{ // 未关联商品
            // With no mapping rows nothing depends on the old value, so the text is bound to a
            // value record at once.
            updateSaleProdAttrValDynByText(rowIndex);
        }
    }


    /**
     * 销售规格名称修改后，校验是否与其他销售规格或基本规格名称重复，存在重复则提示并还原
     *
     * @param e 变更事件
     * @param rowIndex 修改的行
     */
    private void doSaleProdattributeTextChange(PropertyChangedArgs e, int rowIndex) {
        // Validates a renamed sale spec. A name must be unique across both sale and base specs
        // before it is resolved to an attribute record.
        String fieldName = e.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Map<String, Object>  customParams = this.getView().getFormShowParameter().getCustomParams();
        // 销售规格分录
        DynamicObjectCollection saleattributeentry = dataEntity.getDynamicObjectCollection("saleattributeentry");
        // The raw new value is compared after trimming, so a name that differs only by surrounding
        // spaces counts as a duplicate.
        Object newValue = e.getChangeSet()[0].getNewValue();
        //校验销售规格存在重复的规格名称
        for(DynamicObject row : saleattributeentry){
            // seq is 1-based, so seq - 1 gives the row index used to skip the edited row itself.
            int index = row.getInt("seq") - 1;
            //自身不需要比较
            if(index == rowIndex){
                continue;
            }
            // Example: row 2 holds 'Color ' and Color is typed on row 1. Both sides are trimmed,
            // the names are equal, and the edit is reverted with an error naming row 2.
            String tarProdattributetext = row.getString("saleprodattributetext").trim();
            //规格名称不为空时，需要比较
            if(null != newValue && !StringUtils.isEmpty(tarProdattributetext) ){
                // Blank names on other rows are never compared, so several empty sale rows can
                // coexist.
                if(tarProdattributetext.equals(String.valueOf(newValue).trim())){
                    String msg = ResManager.loadKDString("销售规格第{0}行存在重复的规格名称，请修改。", "PmmProdSpuEdit_48", "scm-pmm-formplugin", row.getInt("seq"));
                    this.getView().showErrorNotification(msg);
                    // The revert is done under ignoretextchange; otherwise the restored old name
                    // would run this duplicate check again.
                    this.getPageCache().put("ignoretextchange", "true");
                    this.getModel().setValue("saleprodattributetext",e.getChangeSet()[0].getOldValue(),rowIndex);
                    return;
                }
            }
        }
        //校验销售规格，基本规格是否存在重复，存在重复则提示
        DynamicObjectCollection baseattributeentry = dataEntity.getDynamicObjectCollection("baseattributeentry");
        for(DynamicObject row : baseattributeentry){
            String prodattributetext = row.getString("prodattributetext").trim();
            //规格名称不为空时，需要进行比较
            if(null != newValue && !StringUtils.isEmpty(prodattributetext)){
                // Example: base row 1 is Material and a sale row is renamed Material. The base
                // error names row 1 and the sale name reverts.
                if(prodattributetext.equals(String.valueOf(newValue).trim())){
                    String msg = ResManager.loadKDString("“基本规格”第{0}行：存在重复的规格名称，请修改。", "PmmProdSpuEdit_47", "scm-pmm-formplugin", row.getInt("seq"));
                    this.getView().showErrorNotification(msg);
                    this.getPageCache().put("ignoretextchange", "true");
                    this.getModel().setValue("saleprodattributetext",e.getChangeSet()[0].getOldValue(),rowIndex);
                    return;
                }
            }
        }
        // 未传入goodsspu参数时
        if(null == customParams.get("goodsspu")){
            // Used on its own with mapping rows present, a rename would leave combinations
            // pointing at the old attribute, so confirmation is needed and the Yes branch clears
            // them.
            DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
            if (spuskumapentry.size() > 0) {
                //缓存修改前的值
                if(ObjectUtils.isEmpty(e.getChangeSet()[0].getOldValue())){
                    // An empty old value is cached as an empty string, which revertOldValueText
                    // turns back into null.
                    this.getPageCache().put("oldvaluetext", "");
                }else{
                    this.getPageCache().put("oldvaluetext", String.valueOf(e.getChangeSet()[0].getOldValue()));
                }
                //确定继续吗？将清空已设置的商品分录。
                String msg = ResManager.loadKDString("修改销售规格的规格内容，将清空关联的SKU分录，确定删除吗？", "PmmProdSpuEdit_28", "scm-pmm-formplugin");
                // The callback id is the field key saleprodattributetext, which confirmCallBack
                // routes to doSaleProdAttributeTextConfirmBack.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(fieldName, this);
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            }else{ // 未关联商品
                // With no mapping rows the name is bound to an attribute record at once.
                updateSaleProdAttrDynByText(rowIndex);
            }
        }else{
            // Under a goods form the rename resolves at once and the mapping rows are kept.
            updateSaleProdAttrDynByText(rowIndex);
        }
    }

    /*
     * 规格值文本变更：未填写规格名称时清空规格值；存在SKU分录时先确认再更新
     */
    private void doProdAttributeValueTextChange(PropertyChangedArgs e, int rowIndex) {

        // The name text of the same base row is read; base specs are not nested, so the event row
        // index is enough here.
        Object prodattributetext = this.getModel().getValue("prodattributetext", rowIndex);
        Object newValue = e.getChangeSet()[0].getNewValue();
        String fieldName = e.getProperty().getName();
        // 校验规格名称是否已填写
        if (!ObjectUtils.isEmpty(newValue) && ObjectUtils.isEmpty(prodattributetext)) {
            // A value without a name cannot be resolved, since value records are looked up under
            // the attribute name.
            this.getView().showMessage(ResManager.loadKDString("请先填写“规格名称”，再填写“规格值”。",
                    "PmmProdSpuEdit_33", "scm-pmm-formplugin", new Object[0]));
            // The clearing write below is made under ignoretextchange so it does not come back
            // here as a new edit.
            this.getPageCache().put("ignoretextchange", "true");
            this.getModel().setValue("prodattributevaluetext", null, rowIndex);
            return;
        }

        // 校验 是否存在 商品分录（内容）
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Used on its own, existing mapping rows must be cleared after a base value change, so the
        // user confirms first. Under a goods form the value is resolved and the rows are kept.
        if (null == customParams.get("goodsspu")) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
            if (spuskumapentry.size() > 0) {
                // 老值 放到pageCache中
                if (ObjectUtils.isEmpty(e.getChangeSet()[0].getOldValue())) {
                    // The cached old text lets doProdAttributeValueTextConfirmBack put back the
                    // previous value on No.
                    this.getPageCache().put("oldvaluetext", "");
                } else {
                    this.getPageCache().put("oldvaluetext", String.valueOf(e.getChangeSet()[0].getOldValue()));
                }
                String msg = ResManager.loadKDString("修改基本规格的规格值，将清空关联的SKU分录，确定修改吗？",
                        "PmmProdSpuEdit_27", "scm-pmm-formplugin", new Object[0]);
                // The callback id prodattributevaluetext is routed by confirmCallBack to
                // doProdAttributeValueTextConfirmBack.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(fieldName, this);
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        confirmCallBacks);
            } else {
                // No mapping rows: the text is bound to a value record straight away.
                this.updateProAttrValDynByText(rowIndex);
            }
        } else {
            this.updateProAttrValDynByText(rowIndex);
        }
    }

    // 规格名称变更：校验基本规格和销售规格中规格名称的唯一性
    private void doProdArributeTextChange(PropertyChangedArgs e, int rowIndex) {
        // Validates a renamed base spec the same way as the sale side: unique among base rows and
        // not equal to any sale spec name.
        String fieldName = e.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // The mapping entry is read up front because its size decides, after validation, whether a
        // confirm is needed.
        DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
        // 校验 是否存在 商品分录（内容）
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // 基本规格中，【规格名称】唯一，不能出现重复值
        DynamicObjectCollection baseattributeentry = dataEntity.getDynamicObjectCollection("baseattributeentry");
        DynamicObjectCollection saleattributeentry = dataEntity.getDynamicObjectCollection("saleattributeentry");
        Object newValue = e.getChangeSet()[0].getNewValue();
        // Other base rows are compared first and the edited row is skipped by its seq.
        for (DynamicObject row : baseattributeentry) {
            int index = row.getInt("seq") - 1;
            if (index == rowIndex) {
                continue;
            }
            String tarProdattributetext = row.getString("prodattributetext");
            // Blank names on other rows are ignored, so a row can be cleared without clashing with
            // empty rows.
            if (null != newValue && !StringUtils.isEmpty(tarProdattributetext)
                    && tarProdattributetext.equals(String.valueOf(newValue).trim())) {
                String msg = ResManager.loadKDString("“基本规格”第{0}行：存在重复的规格名称，请修改。", "PmmProdSpuEdit_47", "scm-pmm-formplugin",
                        row.getInt("seq"));
                this.getView().showErrorNotification(msg);
                // Each failed check restores the old name under ignoretextchange and returns, so
                // at most one error is shown per edit.
                this.getPageCache().put("ignoretextchange", "true");
                this.getModel().setValue("prodattributetext", e.getChangeSet()[0].getOldValue(), rowIndex);
                return;
            }
        }

        // 销售规格中，唯一（不能出现重复值）
        for (DynamicObject row : saleattributeentry) {
            // Every sale row is checked, so one name cannot serve as both a base and a sale spec.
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

        // Used on its own with mapping rows present, the change waits for
        // doProdAttributeTextConfirmBack; otherwise the name is resolved to an attribute record at
        // once.
        if (null == customParams.get("goodsspu")) {
            if (spuskumapentry.size() > 0) {
                // 老值 放到pageCache中
                if (ObjectUtils.isEmpty(e.getChangeSet()[0].getOldValue())) {
                    this.getPageCache().put("oldvaluetext", "");
                } else {
                    this.getPageCache().put("oldvaluetext", String.valueOf(e.getChangeSet()[0].getOldValue()));
                }
                // The confirm text says the linked SKU rows will be removed; a Yes clears the
                // whole mapping entry before resolving.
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
        // Under a goods form the parent has one set of picture fields. The edited row's picture is
        // copied into the parent's field of the same key, and sendFormAction pushes the parent
        // view's update to the client.
        if (null != customParams.get("goodsspu")) {
            IFormView parentView = this.getView().getParentView();
            // When there is no parent view nothing is copied.
            if (null != parentView) {
                IDataModel skuModel = parentView.getModel();
                skuModel.setValue(fieldName, this.getModel().getValue(fieldName, rowIndex));
                this.getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * Fills or clears a mapping row's SKU data when its goods link changes.
     */
    private void doGoodsChange(PropertyChangedArgs e, int rowIndex) {
        Object goods = this.getModel().getValue("goods", rowIndex);
        // Clearing the goods blanks name, number, tax rate, currency, tax type, pictures and
        // result, resets both prices to zero and sets confirmstatus back to C.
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

            // The goods that was unlinked is detached in the database through clearSkuSpu, so it
            // no longer carries this SPU's number.
            Object oldValue = e.getChangeSet()[0].getOldValue();
            if (null != oldValue) {
                DynamicObject oldGoods = (DynamicObject) oldValue;
                // 清空原物品关联的SPU
                this.clearSkuSpu(oldGoods);
            }

        } else {
            // The goods record is read again from the model as a DynamicObject so that its fields
            // can be copied.
            DynamicObject goodsDyn = (DynamicObject) this.getModel().getValue("goods", rowIndex);
            // 带出物品的名称、编号、价格、税率、图片等信息
            this.getModel().setValue("skuname", goodsDyn.getString("name"), rowIndex);
            // The row takes the goods' number, prices, tax rate, currency, tax type and pictures,
            // so the mapping row reflects the goods as stored.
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

            // A new goods link resets the row's result and sets confirmstatus to C, the same as
            // clearing.
            this.getModel().setValue("entryresult", null, rowIndex);
            this.getModel().setValue("confirmstatus", "C", rowIndex);
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
    }

    /**
     * Loads the goods by id with just spunumber and mulmodel, clears the SPU number and the
     * multi-model flag, and saves. When no record is found nothing is saved.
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
        // taxtype '1' selects calPrice. Any other value, including null, selects
        // calPriceIsPriceInTax; the two utilities take tax price and rate in a different argument
        // order.
        String taxType = (String) model.getValue("taxtype", rowIndex);
        // A missing tax price counts as zero, and a missing tax rate record leaves the rate at
        // zero.
        BigDecimal taxPrice =
                null == model.getValue("taxprice", rowIndex) ? ZERO : (BigDecimal) model.getValue("taxprice", rowIndex);
        BigDecimal taxRate = ZERO;
        if (null != model.getValue("taxrateid", rowIndex)) {
            DynamicObject taxrateDyn = (DynamicObject) model.getValue("taxrateid", rowIndex);
            taxRate = taxrateDyn.getBigDecimal("taxrate");
        }
        // The scale is the header currency's price precision, 6 when no currency is set; see
        // getPricePrecision.
        int scale = this.getPricePrecision(model);
        BigDecimal price = BigDecimal.ZERO;
        if ("1".equals(taxType)) {
            price = CalculateUtils.calPrice(taxPrice, taxRate, scale);
        } else {
            // 按含税单价、税率、小数精度计算
            price = CalculateUtils.calPriceIsPriceInTax(taxRate, taxPrice, scale);
        }
        // flag is up only while price is set, so its change event is skipped and no later one is.
        flag = true;
        // Writing price raises a change event that would recalculate tax price. flag makes
        // propertyChanged drop that one event.
        model.setValue("price", price, rowIndex);
        flag = false;
    }

    // 计算 含税 = 无税*1+税率
    private void calTaxPriceByPrice(IDataModel model, int rowIndex) {
        // The reverse direction: tax price from net price, rate and scale. Missing price or rate
        // count as zero.
        BigDecimal price =
                null == model.getValue("price", rowIndex) ? ZERO : (BigDecimal) model.getValue("price", rowIndex);
        BigDecimal taxRate = ZERO;
        if (null != model.getValue("taxrateid", rowIndex)) {
            DynamicObject taxrateDyn = (DynamicObject) model.getValue("taxrateid", rowIndex);
            taxRate = taxrateDyn.getBigDecimal("taxrate");
        }
        // The same currency precision as the reverse calculation, so both directions round to the
        // same scale.
        int scale = this.getPricePrecision(model);
        // 按无税单价、税率、小数精度计算
        BigDecimal taxPrice = CalculateUtils.calTaxPrice(price, taxRate, scale);
        // Same as in calPriceByTaxPrice: flag is up only while taxprice is set.
        flag = true;
        // The flag keeps the tax price write from recalculating net price.
        model.setValue("taxprice", taxPrice, rowIndex);
        flag = false;
    }

    /**
     * 获取币别单价精度
     */
    protected int getPricePrecision(IDataModel datamodel) {
        // 默认精度6位
        int pricePrecision = 6;

        // The header curr field is read without a row index. A null value or a value that is not a
        // record keeps the default. Example: a currency with priceprecision 2 gives scale 2, so
        // prices round to two decimals.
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
        // Status E locks the form: the base info group and every spec and mapping button are
        // disabled, and audit, save, submit and the row operation column are hidden.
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
        // Status A enables the base info group, the spec row buttons, submit and the two spec
        // advanced panels, and hides delete.
        if ("A".equals(status)) {
            this.getView().setEnable(Boolean.TRUE,
                    new String[]{"fs_baseinfo", "newentry", "deleteentry", "newentry_saleatr", "deleteentry_saleatr",
                            "bar_submit", "specadv1", "specadv"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_delete"});
        }
        // A、C、D 状态可保存、提交
        if ("A".equals(status) || "C".equals(status) || "D".equals(status)) {
            // For statuses A, C and D the value, mapping-init and mapping-delete buttons, submit
            // and save are enabled and save is shown.
            this.getView().setEnable(Boolean.TRUE,
                    new String[]{"newentry_atrval", "skumapinit", "deleteentry_saleval", "deleteentry_map", "bar_submit",
                            "bar_save"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save"});
        }
        // Status B goes through setBtnEnableByStatus, which disables spec editing and locks
        // mapping rows by confirm status. Every other status hides void.
        if ("B".equals(status)) {
            this.setBtnEnableByStatus();
        } else {
            // 非B状态隐藏作废按钮
            this.getView().setVisible(Boolean.FALSE, new String[]{"void"});
        }

        // 确认状态为"A"的分录，操作结果设为成功
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObjectCollection spuskumapentry = dynamicObject.getDynamicObjectCollection("spuskumapentry");
        // Rows with confirmstatus A get entryresult '1' on the loaded data, and updateView then
        // redraws the mapping grid so the change shows.
        for (DynamicObject entry : spuskumapentry) {
            if ("A".equals(entry.getString("confirmstatus"))) {
                entry.set("entryresult", "1");
            }
        }
        this.getView().updateView("spuskumapentry");

        // 根据来源设置按钮与字段
        Object origin = this.getModel().getValue("origin");
        // origin '2' hides audit and the entryresult and note columns. Any other origin hides
        // save, submit, disable, delete, void, the entry toolbars and the row operations, and
        // makes entryresult required.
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
            // Forms whose origin is not '2' must choose a result for each mapping row.
            ComboEdit entryResultEdit = this.getControl("entryresult");
            entryResultEdit.setMustInput(true);
        }

        // 由SKU页面打开时设置SKU相关字段，否则隐藏这些字段
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Under a goods form the SKU fields are shown and spec rows locked in setProsStatusBySku.
        // On its own the SKU columns stay hidden because the goods form owns them.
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
     * Sets up the form when it runs under a goods form: the SKU fields are shown, base info
     * hidden, and spec rows in use locked.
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
        // Rows already linked to goods get their skunumber cell disabled; seq - 1 is the grid row
        // index.
        for (DynamicObject row : spuskumapentry) {
            if (null != row.get("goods")) {
                isExistGoods = true;
                this.getView().setEnable(Boolean.FALSE, row.getInt("seq") - 1, new String[]{"skunumber"});
            }
        }
        // 存在关联物品时，父页面多型号字段不可编辑
        if (isExistGoods && null != this.getView().getParentView()) {
            // While this SPU links any goods, the parent goods form may not switch multi-model
            // off; sendFormAction delivers that change to the parent.
            this.getView().getParentView().setEnable(Boolean.FALSE, new String[]{"mulmodel"});
            this.getView().sendFormAction(this.getView().getParentView());
        }
        // The base and sale spec rows used by mappings are then locked, and the SKU fields made
        // required.
        this.setBaseProsBySku();
        this.setSaleProsBySku();
        this.setMustInpurBySKu();
    }

    // 基本资料输入框都设成必填
    private void setMustInpurBySKu() {
        // Marks SKU name, tax price, thumbnail and SKU number required, so a mapping row cannot be
        // saved without them under a goods form.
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
     * Locks the sale spec rows whose attribute is used by some mapping row and explicitly unlocks
     * the rest.
     */
    private void setSaleProsBySku() {
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObjectCollection spuskumapentry = dynamicObject.getDynamicObjectCollection("spuskumapentry");
        DynamicObjectCollection saleattributeentry = dynamicObject.getDynamicObjectCollection("saleattributeentry");
        // map<销售规格id, 行索引>
        Map<String, Integer> saleAtrMap = new HashMap<>(16);
        // Maps sale attribute id to its grid row index. Rows with no bound attribute are not in
        // the map and end up in the unlock list.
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
                // A sale row is locked when some mapping row's spumapids text contains its
                // attribute id as a substring. Example: spumapids [{"key":101,"value":205}]
                // contains '101', so the row bound to attribute 101 is locked.
                for (DynamicObject row : spuskumapentry) {
                    String spuMapIds = row.getString("spumapids");
                    if (spuMapIds.contains(map.getKey())) {
                        lockIndexs.add(map.getValue());
                    }
                }
            }
            // 没有锁住的行索引
            Set<Integer> nolockIndexs = new HashSet<>(16);
            // Every sale row not locked above is collected for unlocking, so earlier locks do not
            // remain on rows that are no longer used.
            for (DynamicObject row : saleattributeentry) {
                int index = row.getInt("seq") - 1;
                if (!lockIndexs.contains(index)) {
                    nolockIndexs.add(index);
                }
            }
            EntryGrid saleAtrEntryGrid = this.getControl("saleattributeentry");
            // Each setRowLock call runs only with a non-empty index array.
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

	/**
	 * 设置基本规格已经被引用的SKU分录行锁定
	 */
	private void setBaseProsBySku() {
		// Locks base spec rows once mapping rows exist, because those rows define the SKUs.
		DynamicObject dynamicObject = this.getModel().getDataEntity(true);
		// baseprosIndex holds the JSON list of base row indexes to lock. It is set here the first
		// time and refreshed by updateBaseAttrIndexCache after each successful save.
		String baseProsIndex=this.getPageCache().get("baseprosIndex");
		List<Integer> indexs=new ArrayList<Integer>(16);
		EntryGrid baseAttributeGrid = this.getControl("baseattributeentry");
		// First time: with no mapping rows nothing is locked and no cache is written; otherwise
		// every current base row is locked.
		if(StringUtils.isEmpty(baseProsIndex)) {
			
			/*首先判断SKU关联分录是否有数据，如果有数据就锁定分录行，否则不锁定*/
    		DynamicObjectCollection spuskumapentry = dynamicObject.getDynamicObjectCollection("spuskumapentry");
    		if(spuskumapentry.size()==0) {
    			return;
    		}
    		
			
			DynamicObjectCollection baseAttributeEntry = dynamicObject.getDynamicObjectCollection("baseattributeentry");
			for (DynamicObject row : baseAttributeEntry) {
				indexs.add(row.getInt("seq") - 1);
			}

			if(indexs.size()>0) {
				// Example: three base rows with mapping rows present cache [0,1,2]. With no base
				// rows nothing is cached.
				this.getPageCache().put("baseprosIndex", SerializationUtils.toJsonString(indexs));
			}

		}else {
			// Later calls reuse the cached list, so base rows added after it was stored are not in
			// it and are unlocked below.
			indexs=SerializationUtils.fromJsonString(baseProsIndex, List.class);
		}
		if(indexs.size()>0) {
			// The cached rows are locked and every other base row unlocked, so the lock follows
			// the cache rather than earlier grid state.
			int[] lockRowIndexs = indexs.stream().mapToInt(Integer::intValue).toArray();
			baseAttributeGrid.setRowLock(Boolean.TRUE, lockRowIndexs);
			DynamicObjectCollection baseAttributeEntry = dynamicObject.getDynamicObjectCollection("baseattributeentry");
			List<Integer> noLockIndex=new ArrayList<Integer>(16);
			for (DynamicObject row : baseAttributeEntry) {
				Integer seqIndex = row.getInt("seq") - 1;
				if(!indexs.contains(seqIndex)) {
					noLockIndex.add(seqIndex);
				}
			}
			if(noLockIndex.size()>0) {
				int[] noLockRowIndexs = noLockIndex.stream().mapToInt(Integer::intValue).toArray();
				baseAttributeGrid.setRowLock(Boolean.FALSE, noLockRowIndexs);
			}
			
		}
		
		
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// A new SPU opened from a goods form copies that goods' name, category, supplier and
		// create org. Otherwise initOrg picks the org.
		super.afterCreateNewData(e);
		IFormView parentView = this.getView().getParentView();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		IDataModel model = this.getModel();
		// Both a parent view and the goodsspu parameter are needed; either alone falls through to
		// initOrg.
		if(null!=parentView&&null!=customParams.get("goodsspu")) {
			IDataModel prodModel = parentView.getModel();
			model.setValue("name", prodModel.getValue("name"));
			model.setValue("group", prodModel.getValue("category"));
			model.setValue("supplier", prodModel.getValue("supplier"));
			model.setValue("orgfield", prodModel.getValue("createorg"));
		}else {
			initOrg();
		}
	}

	/**
	 * 单据初始值时，货源组织的初始赋值
	 */
	private void initOrg() {
		// Chooses the initial org (orgfield) for a new SPU from explicit candidates or from the
		// user's permissions.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// An orgs custom parameter is read as a JSON list of org ids; without it the candidates
		// come from a permission query on pmm_spu for the current user.
		Object org = customParams.get("orgs");
		List<Long> orgIds = new ArrayList<Long>();
		if (ObjectUtils.isEmpty(org)) {
			HasPermDimObjResult hasPermDimObjResult = PermissionServiceHelper.getHasPermDimObjs(
					RequestContext.get().getCurrUserId(), "/FQ504NB63AY", "pmm_spu", "47150e89000000ac");
			// A user limited to some orgs gets those orgs as candidates. Full permission, or a
			// limited user with an empty list, falls back to the current request org.
			if (!hasPermDimObjResult.hasAllDimObjPerm()) {
				if (hasPermDimObjResult.getHasPermDimObjs().size() > 0) {
					orgIds.addAll(hasPermDimObjResult.getHasPermDimObjs());
				} else {
					orgIds.add(RequestContext.get().getOrgId());
				}
			} else {
				orgIds.add(RequestContext.get().getOrgId());
			}
			
		} else {
			orgIds = SerializationUtils.fromJsonString(String.valueOf(org), List.class);
		}
		if (orgIds.size() > 0) {
			// Candidates are narrowed to orgs with fispurchase true; the first row returned
			// becomes orgfield. When none qualifies the field stays empty.
			QFilter qFilter = new QFilter("id", "in", orgIds);
			qFilter.and(new QFilter("fispurchase", "=", Boolean.valueOf(true)));
			DynamicObjectCollection orgDyns = QueryServiceHelper.query("bos_org", "id", qFilter.toArray());
			if (orgDyns.size() > 0) {
				this.getModel().setValue("orgfield", orgDyns.get(0).getLong("id"));
			}
		}
	}

	/**
	 * @see 设置主界面操作按钮的状态
	 */
	private void setBtnEnableByStatus() {
		// Used for status B: spec row buttons and the base info group are disabled. The second
		// call repeats two of the keys of the first and adds fs_baseinfo.
		this.getView().setEnable(Boolean.FALSE, new String[] { "newentry", "deleteentry", "newentry_saleatr", "deleteentry_saleatr" });
		this.getView().setEnable(Boolean.FALSE, new String[] { "fs_baseinfo", "newentry_saleatr","deleteentry_saleatr"});
		EntryGrid spuSkuMapEntry = this.getControl("spuskumapentry");
		DynamicObject[] datas = spuSkuMapEntry.getEntryData().getDataEntitys();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Used on its own, the spec grids are disabled outright; under a goods form they stay
		// editable, within the row locks set elsewhere.
		if(null==customParams.get("goodsspu")){
			this.getView().setEnable(Boolean.FALSE, new String[] { "baseattributeentry", "saleattributeentry" });
		}
		List<Integer> tagRow = new ArrayList<Integer>();
		List<Integer> tagNoLockRow = new ArrayList<Integer>();
		// On its own, a mapping row with confirmstatus B is locked. Under a goods form, a B row is
		// locked only when it links goods whose status is not A. Every other row is unlocked.
		for (DynamicObject dynamicObject : datas) {
			String confirmstatus = dynamicObject.getString("confirmstatus");
			if(null == customParams.get("goodsspu")) {
				if (("B").equals(confirmstatus)) {
					tagRow.add(dynamicObject.getInt("seq") - 1);
				} else {
					tagNoLockRow.add(dynamicObject.getInt("seq") - 1);
				}
			}else {
				if (("B").equals(confirmstatus)
					&&null!=dynamicObject.get("goods")&&!("A").equals(dynamicObject.get("goods.status"))) {
					tagRow.add(dynamicObject.getInt("seq") - 1);
				} else {
					tagNoLockRow.add(dynamicObject.getInt("seq") - 1);
				}
			}
		}
		// Both lists are turned into arrays and passed even when empty, so every mapping row ends
		// up explicitly locked or unlocked.
		int[] lockRows = tagRow.stream().mapToInt(Integer::intValue).toArray();
		int[] noLockRows = tagNoLockRow.stream().mapToInt(Integer::intValue).toArray();
		spuSkuMapEntry.setRowLock(Boolean.TRUE, lockRows);
		spuSkuMapEntry.setRowLock(Boolean.FALSE, noLockRows);
		// Status B shows void and hides delete.
		this.getView().setVisible(Boolean.TRUE, new String[] { "void" });
		this.getView().setVisible(Boolean.FALSE, new String[] { "bar_delete" });

	}
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		// Spec toolbar clicks are checked before the item runs. confirmDelete shows a tip, asks
		// first, or carries out the action itself.
		switch(itemKey) {
			case "newentry_saleatr":
			case "deleteentry_saleatr":
			case "newentry":
				// Adding a sale spec, deleting sale specs and adding a base spec all go through
				// confirmDelete.
				confirmDelete(itemKey, evt);
				break;
			case "deleteentry_saleval":
				// Deleting sale values is refused when a selected value is used by a mapping row
				// that may not change; checkAtrVal has already shown the tip, and the click is
				// cancelled.
				boolean existAtrVal = checkAtrVal("delete");
				if(existAtrVal) {
					evt.setCancel(true);
				}else {
					confirmDelete(itemKey, evt);
				}
				break;
			default:
				break;
		}
		
	}
	
	/**
	 * @param option
	 * @see 判断剩余规格值是否已被引用，如果已经被引用则提示规格已引用
	 * @return boolean
	 */
	private boolean checkAtrVal(String option) {
		// Returns true and shows a tip when a selected sale value is used by a mapping row that
		// must not change; option 'delete' or 'modify' picks the wording.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		EntryGrid saleAtrValueEntry = this.getControl("saleatrvalueentry");
		// Only selected rows of the sale value grid are checked.
		int[] selectRows = saleAtrValueEntry.getSelectRows();
		List<String> atrVal = new ArrayList<String>(selectRows.length);
		for (int i : selectRows) {
			DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("saleatrvalueentry", i);
			// A value row with no bound record has pk 0 and is skipped, since no mapping can refer
			// to it.
			long atrValueId = DynamicObjectUtil.getDynamicObjectPk(entryRowEntity, "saleprodattributevalue");
			if(atrValueId == 0) {
				continue;
			}
			// The mapping entry is read once per value, and each row's spumapids JSON text is
			// searched for the value id as a substring.
			DynamicObjectCollection mapEntry = this.getModel().getEntryEntity("spuskumapentry");
			for (DynamicObject dynamicObject : mapEntry) {
				String mapJson = dynamicObject.getString("spumapids");
				String confirmstatus = dynamicObject.getString("confirmstatus");
				if(null == customParams.get("goodsspu")) {
					// On its own, a match on a row with confirmstatus A or B blocks the value.
					// Under a goods form, a match blocks when the row links goods whose status is
					// not A.
					if (mapJson.contains(String.valueOf(atrValueId))&&Arrays.asList("A", "B").contains(confirmstatus)) {
						atrVal.add(String.valueOf(entryRowEntity.getDynamicObject("saleprodattributevalue").get("name")));
						// One blocking row is enough for a value; the search moves on to the next
						// selected value.
						break;
					}
				}else {
					if(mapJson.contains(String.valueOf(atrValueId))
						&&null!=dynamicObject.get("goods")&&!("A").equals(dynamicObject.getString("goods.status"))) {
						atrVal.add(String.valueOf(entryRowEntity.getDynamicObject("saleprodattributevalue").get("name")));
						break;
					}
				}

			}
		}
		// The blocked value names are passed as a list, so the tip shows something like [Red,
		// Blue].
		if(!CollectionUtils.isEmpty(atrVal)) {
			if(null == customParams.get("goodsspu")) {
				if("delete".equals(option)) {
					this.getView().showTipNotification(ResManager.loadKDString("规格值“{0}”已被引用，无法删除。", "PmmProdSpuEdit_7", "scm-pmm-formplugin", new Object[] { atrVal }));
				}
				else if("modify".equals(option)) {
					this.getView().showTipNotification(ResManager.loadKDString("规格值“{0}”已被引用，无法修改。", "PmmProdSpuEdit_8", "scm-pmm-formplugin", new Object[] { atrVal }));
				}
			}else {
				if("delete".equals(option)) {
					this.getView().showTipNotification(ResManager.loadKDString("规格值“{0}”：关联的SKU已提交或审核，不允许删除。", "PmmProdSpuEdit_30", "scm-pmm-formplugin", new Object[] { atrVal }));
				}
				else if("modify".equals(option)) {
					this.getView().showTipNotification(ResManager.loadKDString("规格值“{0}”：关联的SKU已提交或审核，不允许修改。", "PmmProdSpuEdit_31", "scm-pmm-formplugin", new Object[] { atrVal }));
				}
			}
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * @param operateKey
	 * @see 删除前校验是否有SKU分录数据，有数据弹出确认框，没有就直接删除
	 * @param evt 
	 */
	private void confirmDelete(String operateKey, BeforeItemClickEvent evt) {
		// msg collects the first tip or confirm text; an empty msg at the end means the action
		// runs here without asking.
		String msg = "";
		// Deleting sale specs and deleting sale values each need a selection in their own grid.
		if("deleteentry_saleatr".equals(operateKey)) {
    		EntryGrid grid = this.getView().getControl("saleattributeentry");
    		if(grid.getSelectRows().length == 0) {
    			msg = ResManager.loadKDString("请选择要执行的数据。", "PmmProdSpuEdit_9", "scm-pmm-formplugin", new Object[0]);
    		}
    	}
		if("deleteentry_saleval".equals(operateKey)) {
    		EntryGrid grid = this.getView().getControl("saleatrvalueentry");
    		if(grid.getSelectRows().length == 0) {
    			msg = ResManager.loadKDString("请选择要执行的数据。", "PmmProdSpuEdit_9", "scm-pmm-formplugin", new Object[0]);
    		}
    	}
		// Adding a base spec also requires a selected base row; with none, a tip is shown.
		if("newentry".equals(operateKey)) {
    		EntryGrid grid = this.getView().getControl("baseattributeentry");
    		if(grid.getSelectRows().length == 0) {
    			msg = ResManager.loadKDString("请选择要执行的数据。", "PmmProdSpuEdit_9", "scm-pmm-formplugin", new Object[0]);
    		}
    	}
		// A missing selection only shows a tip and returns; the click itself is not cancelled
		// here.
		if(msg.length() > 0) {
			this.getView().showTipNotification(msg);
			return;
		}
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Under a goods form, adding a sale spec runs at once and the view is refreshed; deleting
		// sale specs returns without action here.
		if("newentry_saleatr".equals(operateKey) && null != customParams.get("goodsspu")) {
			this.getView().invokeOperation("newentry_saleatr");
			this.getView().updateView();
			return;
		}else if("deleteentry_saleatr".equals(operateKey) && null != customParams.get("goodsspu")) {
			return;
		}
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
		DynamicObjectCollection saleattributeentry = dataEntity.getDynamicObjectCollection("saleattributeentry");
		// Used on its own with sale specs and mapping rows present, adding or deleting a sale spec
		// asks first, because the Yes branch in confirmCallBack clears the mapping rows.
		if("newentry_saleatr".equals(operateKey)&& saleattributeentry.size() > 0 && spuskumapentry.size() > 0&& null == customParams.get("goodsspu")) {
			msg = ResManager.loadKDString("新增销售规格将清空关联的SKU分录，确定新增吗？", "PmmProdSpuEdit_10", "scm-pmm-formplugin", new Object[0]);
		}
		if("deleteentry_saleatr".equals(operateKey)&& saleattributeentry.size() > 0 && spuskumapentry.size() > 0&& null == customParams.get("goodsspu")) {
				msg = ResManager.loadKDString("删规格值删除后，关联的SKU分录也会清空，确定删除吗？", "PmmProdSpuEdit_11", "scm-pmm-formplugin", new Object[0]);
		}
		// Adding a base spec with sale specs and mapping rows present cancels the click and asks;
		// Yes in confirmCallBack clears the mapping rows and runs newentry again.
		if("newentry".equals(operateKey)&& saleattributeentry.size() > 0 && spuskumapentry.size() > 0) {
			msg = ResManager.loadKDString("新增基本规格将清空关联的SKU分录，确定新增吗？", "PmmProdSpuEdit_12", "scm-pmm-formplugin", new Object[0]);
			evt.setCancel(true);
		}
		// Deleting sale values asks first when a mapping row refers to a selected value; Yes runs
		// deleteAtrVal and then removes the selected value rows. Both branches set the same
		// message.
		if("deleteentry_saleval".equals( operateKey)&& spuskumapentry.size() > 0&& isExistAtrVal()) {
			msg = ResManager.loadKDString("规格值删除后，关联的SKU分录也会清空，确定删除吗？", "PmmProdSpuEdit_13", "scm-pmm-formplugin", new Object[0]);
			if(null != customParams.get("goodsspu")) {
				msg = ResManager.loadKDString("规格值删除后，关联的SKU分录也会清空，确定删除吗？", "PmmProdSpuEdit_13", "scm-pmm-formplugin", new Object[0]);
			}
		}
		// The callback id is the operation key, which confirmCallBack routes back to the matching
		// branch.
		if (msg.length() > 0) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operateKey,this);
			this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
			return;
		}
		// With no mapping rows there is nothing to clear: a sale spec is added through the
		// operation here, and selected sale spec rows are deleted directly.
		if(spuskumapentry.size()==0) {
			if("newentry_saleatr".equals(operateKey)) {
				this.getModel().deleteEntryData("spuskumapentry");
				this.getView().invokeOperation("newentry_saleatr");
			}
			if("deleteentry_saleatr".equals(operateKey)) {
				EntryGrid grid = this.getView().getControl("saleattributeentry");
    			this.getModel().deleteEntryRows("saleattributeentry", grid.getSelectRows());
			}

		}
		// Sale values are deleted directly when no mapping rows exist or none refers to the
		// selected values; deleteAtrVal runs first and then the rows go.
		if(spuskumapentry.size()==0||!isExistAtrVal()) {
			if("deleteentry_saleval".equals(operateKey)) {
				this.deleteAtrVal();
    			EntryGrid grid = this.getView().getControl("saleatrvalueentry");
    			this.getModel().deleteEntryRows("saleatrvalueentry", grid.getSelectRows());
			}
		}
	}

	private void deleteAtrVal() {
		// For each selected sale value, removes the mapping rows whose spumapids contain its id,
		// and collects the goods in status A linked to those rows.
		EntryGrid saleAtrValueEntry = this.getControl("saleatrvalueentry");
		int[] selectRows = saleAtrValueEntry.getSelectRows();
		List<Integer> delRow=new ArrayList<>();
		List<Long> goodsIds = new ArrayList<>(16);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// goodsspu decides below whether collected goods are deleted or, for the parent's own
		// goods, detached.
		Object goodsspu = customParams.get("goodsspu");
		for (int i : selectRows) {
			DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("saleatrvalueentry", i);
			long atrValueId = DynamicObjectUtil.getDynamicObjectPk(entryRowEntity, "saleprodattributevalue");
			// Value rows with no record have pk 0 and are skipped.
			if(atrValueId == 0) {
				continue;
			}
			// delRow is cleared for every value, so each deleteEntryRows call removes only that
			// value's rows, and the mapping entry is read again after the previous value's
			// deletions.
			delRow.clear();
			DynamicObjectCollection mapEntry = this.getModel().getEntryEntity("spuskumapentry");
			for (DynamicObject dynamicObject : mapEntry) {
				String mapJson = dynamicObject.getString("spumapids");
				if (mapJson.contains(String.valueOf(atrValueId))) {
					delRow.add(dynamicObject.getInt("seq"));
					// Only goods in status A are collected; goods in other statuses lose their
					// mapping row but remain in the database.
					if(null!=dynamicObject.get("goods")&&("A").equals(dynamicObject.getString("goods.status"))){
						goodsIds.add(dynamicObject.getLong("goods.id"));
					}
				}
			}
			// seq is 1-based; seq values 2 and 5 become row indexes 1 and 4.
			int[] delRow2 = new int[delRow.size()];
			int j=0;
			for (Integer Row : delRow) {
                delRow2[j] = Row - 1;
                j++;
            }
	    	this.getModel().deleteEntryRows("spuskumapentry", delRow2);
		}
		// Under a goods form, a parent goods that is among the collected goods is detached rather
		// than deleted: its SPU number is cleared, multi-model turned off and its attribute entry
		// emptied, with ignoremsg cached first.
		if(!ObjectUtils.isEmpty(goodsspu)&&null!=this.getView().getParentView()) {
			long id = this.getView().getParentView().getModel().getDataEntity(true).getLong("id");
			if(goodsIds.contains(id)) {
				goodsIds.remove(Long.valueOf(id));
				this.getPageCache().put("ignoremsg", "true");
				IDataModel skuModel = this.getView().getParentView().getModel();
				skuModel.setValue("spunumber", null);
				skuModel.setValue("mulmodel", Boolean.FALSE);
				skuModel.deleteEntryData("prodattributeentry");
				this.getView().sendFormAction(this.getView().getParentView());
			}
			// The other collected goods are removed through the pmm_prodmanage delete operation,
			// with ishasright true and isStrict false.
			if(goodsIds.size() > 0) {
				// 删除sku
				OperateOption option = OperateOption.create();
				option.setVariableValue("ishasright", String.valueOf(true));
				option.setVariableValue("isStrict", String.valueOf(false));
				OperationServiceHelper.executeOperate("delete", "pmm_prodmanage", goodsIds.toArray(),option);
			}
		}
	}

	/**
	 * @see 判断SKU关联分录已存在的规格值
	 * @return
	 */
	private boolean isExistAtrVal() {
		// Returns true as soon as one selected value id is found in one mapping row's spumapids
		// text; value rows with no record are skipped.
		EntryGrid saleAtrValueEntry = this.getControl("saleatrvalueentry");
		int[] selectRows = saleAtrValueEntry.getSelectRows();
		boolean isExist=false;
		for (int i : selectRows) {
			DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("saleatrvalueentry", i);
			long atrValueId = DynamicObjectUtil.getDynamicObjectPk(entryRowEntity, "saleprodattributevalue");
			if(atrValueId == 0) {
				continue;
			}
			DynamicObjectCollection mapEntry = this.getModel().getEntryEntity("spuskumapentry");
			for (DynamicObject dynamicObject : mapEntry) {
				String mapJson = dynamicObject.getString("spumapids");
				if (mapJson.contains(String.valueOf(atrValueId))) {
					return true;
				}
			}
		}
		return isExist;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		super.registerListener(e);
		// The plugin itself handles F7 selection for supplier, spec, value, goods and org fields;
		// beforeF7Select adds the filters.
		final BasedataEdit supplierEdit = getView().getControl("supplier");
		supplierEdit.addBeforeF7SelectListener(this);
		//规格描述（规格名称，规格值）
		final BasedataEdit prodAttribute = getView().getControl("prodattribute");
		prodAttribute.addBeforeF7SelectListener(this);
		final BasedataEdit prodattributevalue = getView().getControl("prodattributevalue");
		prodattributevalue.addBeforeF7SelectListener(this);
		//销售规格描述(规格名称，规格值)
		final BasedataEdit saleProdAttribute = getView().getControl("saleprodattribute");
		saleProdAttribute.addBeforeF7SelectListener(this);
		final BasedataEdit saleprodattributevalue = getView().getControl("saleprodattributevalue");
		saleprodattributevalue.addBeforeF7SelectListener(this);
		//商品选择
		final BasedataEdit goods = getView().getControl("goods");
		goods.addBeforeF7SelectListener(this);
		// Row clicks on the mapping grid and the three spec grids feed the cached row indexes in
		// entryRowClick; hyperlink clicks open the linked records.
		EntryGrid entryGrid= this.getView().getControl("spuskumapentry");
		entryGrid.addRowClickListener(this);
		entryGrid.addHyperClickListener(this);
		//销售单品bar的新增按钮绑定事件
		addItemClickListeners("saletoolbar");
		// Item clicks on the two sale toolbars reach beforeItemClick.
		addItemClickListeners("salevartoolbar");
		BasedataEdit orgEdit = getControl("orgfield");
		orgEdit.addBeforeF7SelectListener(this);
		// The six spec text fields have a button that opens a custom list picker in click().
		TextEdit prodattributetext = getControl("prodattributetext");
		prodattributetext.addButtonClickListener(this);
		TextEdit prodattributevaluetext =getControl("prodattributevaluetext");
		prodattributevaluetext.addButtonClickListener(this);
		TextEdit prodattributegrouptext=getControl("prodattributegrouptext");
		prodattributegrouptext.addButtonClickListener(this);
		TextEdit saleprodattributetext=getControl("saleprodattributetext");
		saleprodattributetext.addButtonClickListener(this);
		TextEdit saleprodattrgrouptext=getControl("saleprodattrgrouptext");
		saleprodattrgrouptext.addButtonClickListener(this);
		TextEdit saleprodattrvaluetext=getControl("saleprodattrvaluetext");
		saleprodattrvaluetext.addButtonClickListener(this);
		EntryGrid baseattributeentry= this.getView().getControl("baseattributeentry");
		baseattributeentry.addRowClickListener(this);
		baseattributeentry.addHyperClickListener(this);
		EntryGrid saleattributeentry= this.getView().getControl("saleattributeentry");
		saleattributeentry.addRowClickListener(this);
		saleattributeentry.addHyperClickListener(this);
		EntryGrid saleatrvalueentry=this.getView().getControl("saleatrvalueentry");
		saleatrvalueentry.addRowClickListener(this);
		saleatrvalueentry.addHyperClickListener(this);
		// The mapping toolbar's upload button starts picture batch import in upload().
		Toolbar importBtn =getControl("sputoolbarap");
		importBtn.addUploadListener(this);
	}

	@Override
	public void upload(UploadEvent evt) {
		Object source = evt.getSource();
		if (source instanceof Toolbar) {
			Toolbar toolbar = (Toolbar) source;
			// Only an upload from the mapping toolbar is handled.
			if ("sputoolbarap".equals(toolbar.getKey())){
				EntryGrid entry = getControl("spuskumapentry");
				DynamicObject[] dataEntitys = entry.getEntryData().getDataEntitys();
				// Pictures go into mapping rows, so an import with no rows only shows a message.
				if (dataEntitys.length == 0){
					getView().showMessage(ResManager.loadKDString("批导图片前，请先维护SKU分录数据。", "PmmProdSpuEdit_54", "scm-pmm-formplugin", new Object[0]));
					return;
				}
				// The first selected row, or row 0 when nothing is selected, decides whether the
				// user is asked how to import.
				int[] selectRows = entry.getSelectRows();
				int firstIndex;
				if (selectRows.length == 0) {
					firstIndex = 0;
				} else {
					firstIndex = selectRows[0];
				}
				DynamicObject dynamicObject = dataEntitys[firstIndex];
				// The uploaded URLs are cached as JSON under ImportPicsUrls; the import methods
				// read them there, possibly later from closedCallBack.
				Object[] urls=evt.getUrls();
				String JsonUrls = JacksonJsonUtil.toJSON(urls);
				getPageCache().put("ImportPicsUrls",JsonUrls);
				// hiddenLabel is reset for each upload and passed to the confirm page.
				getPageCache().put("hiddenLabel", "");
				boolean isShowForm = false;
				boolean isShowIncreaseBtn = false;
				// isShowForm turns true when any of the five slots of that row holds a picture,
				// isShowIncreaseBtn when any is empty. Example: thumbnail and picture1 set and the
				// rest empty makes both true.
				if (StringUtils.isNotBlank(dynamicObject.getString("thumbnail"))){
					isShowForm = true;
				}else{
					isShowIncreaseBtn = true;
				}
				if (StringUtils.isNotBlank(dynamicObject.getString("picture1"))){
					isShowForm = true;
				}else{
					isShowIncreaseBtn = true;
				}

				if (StringUtils.isNotBlank(dynamicObject.getString("picture2"))){
					isShowForm = true;
				}else{
					isShowIncreaseBtn = true;
				}

				if (StringUtils.isNotBlank(dynamicObject.getString("picture3"))){
					isShowForm = true;
				}else{
					isShowIncreaseBtn = true;
				}

				if (StringUtils.isNotBlank(dynamicObject.getString("picture4"))){
					isShowForm = true;
				}else{
					isShowIncreaseBtn = true;
				}
				// 'increase' is passed when the row has empty slots to fill.
				if (isShowIncreaseBtn){
					getPageCache().put("hiddenLabel", "increase");
				}
				// A row that already has pictures lets the user choose increase or cover on the
				// confirm page, and closedCallBack continues under batchimportpics; a row without
				// pictures is filled at once.
				if (isShowForm){
					showConfirmPage("batchimportpics");
				}else{
					batchImportPicsByIncrease();
				}
			}
		}
	}

	private void showConfirmPage(String closeCallBackId) {
		// Opens pbd_picuploadcmf modally with the callback id and hiddenLabel; its return data
		// comes back in closedCallBack under that id.
		FormShowParameter param = new FormShowParameter();
		param.setFormId("pbd_picuploadcmf");
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParam("param", closeCallBackId);
		param.setCustomParam("hiddenLabel",getPageCache().get("hiddenLabel"));
		param.setCloseCallBack(new CloseCallBack(this, closeCallBackId));
		this.getView().showForm(param);
	}


	//图片批导-图片增加
	private void batchImportPicsByIncrease(){
		EntryGrid entry = this.getControl("spuskumapentry");
		int[] selectRows = entry.getSelectRows();
		DynamicObject[] dataEntitys = entry.getEntryData().getDataEntitys();
		// With no selection every mapping row is a target, in grid order.
		if (selectRows.length == 0){
			int entrySize = dataEntitys.length;
			int[] tempArray=new int[entrySize];
			for (int i=0; i < entrySize; i++) {
				tempArray[i]=i;
			}
			selectRows=tempArray;
		}

		// picMap keys '1' to '5' stand for thumbnail and picture1 to picture4 of the first target
		// row and start with its current pictures.
		Map<String, Object> picMap = new HashMap(5);

		picMap.put("1",dataEntitys[selectRows[0]].getString("thumbnail"));
		picMap.put("2",dataEntitys[selectRows[0]].getString("picture1"));
		picMap.put("3",dataEntitys[selectRows[0]].getString("picture2"));
		picMap.put("4",dataEntitys[selectRows[0]].getString("picture3"));
		picMap.put("5",dataEntitys[selectRows[0]].getString("picture4"));

		String ImportPicsUrls = getPageCache().get("ImportPicsUrls");
		String[] urls;
		try {
			urls = JacksonJsonUtil.fromJSON(ImportPicsUrls, String[].class);
		} catch (IOException e) {
			log.error("parse Json failed :" + e.getMessage());
			throw new KDBizException(e.getMessage());
		}

		// Empty slots of the first target row are filled in order from the URLs. Example:
		// thumbnail set, picture1 to picture4 empty and two URLs give picture1 = url 0 and
		// picture2 = url 1, while picture3 and picture4 stay empty.
		int urlIndex = 0;
		if ((StringUtils.isBlank(dataEntitys[selectRows[0]].getString("thumbnail")))) {
			getModel().setValue("thumbnail", urls[urlIndex], selectRows[0]);
			picMap.put("1", urls[urlIndex]);
			++urlIndex;
		}

		if ((StringUtils.isBlank(dataEntitys[selectRows[0]].getString("picture1")))&&(urlIndex < urls.length)) {
			getModel().setValue("picture1", urls[urlIndex], selectRows[0]);
			picMap.put("2", urls[urlIndex]);
			++urlIndex;
		}
		if ((StringUtils.isBlank(dataEntitys[selectRows[0]].getString("picture2")))&&(urlIndex < urls.length)) {
			getModel().setValue("picture2", urls[urlIndex], selectRows[0]);
			picMap.put("3", urls[urlIndex]);
			++urlIndex;
		}
		if ((StringUtils.isBlank(dataEntitys[selectRows[0]].getString("picture3")))&&(urlIndex < urls.length)) {
			getModel().setValue("picture3", urls[urlIndex], selectRows[0]);
			picMap.put("4", urls[urlIndex]);
			++urlIndex;
		}
		if ((StringUtils.isBlank(dataEntitys[selectRows[0]].getString("picture4")))&&(urlIndex < urls.length)) {
			getModel().setValue("picture4", urls[urlIndex], selectRows[0]);
			picMap.put("5", urls[urlIndex]);
		}


		// The other target rows then receive the first row's resulting picture set slot by slot;
		// only non-blank slots are copied, so a slot blank in the first row leaves theirs as it
		// was.
		for (int i = 1; i < selectRows.length; i++) {
			if (StringUtils.isNotBlank(picMap.get("1"))) {
				getModel().setValue("thumbnail", picMap.get("1"), selectRows[i]);
			}
			if (StringUtils.isNotBlank(picMap.get("2"))) {
				getModel().setValue("picture1", picMap.get("2"), selectRows[i]);
			}
			if (StringUtils.isNotBlank(picMap.get("3"))) {
				getModel().setValue("picture2", picMap.get("3"), selectRows[i]);
			}
			if (StringUtils.isNotBlank(picMap.get("4"))) {
				getModel().setValue("picture3", picMap.get("4"), selectRows[i]);
			}
			if (StringUtils.isNotBlank(picMap.get("5"))) {
				getModel().setValue("picture4", picMap.get("5"), selectRows[i]);
			}
		}
	}
	//图片批导-图片覆盖
	private void batchImportPicsByCover(){
		EntryGrid entry = this.getControl("spuskumapentry");
		int[] selectRows = entry.getSelectRows();
		DynamicObject[] dataEntitys = entry.getEntryData().getDataEntitys();
		if (selectRows.length == 0){
			int entrySize = dataEntitys.length;
			int[] tempArray=new int[entrySize];
			for (int i=0; i < entrySize; i++) {
				tempArray[i]=i;
			}
			selectRows=tempArray;
		}

		String ImportPicsUrls = getPageCache().get("ImportPicsUrls");
		String[] urls;
		try {
			urls = JacksonJsonUtil.fromJSON(ImportPicsUrls, String[].class);
		} catch (IOException e) {
			log.error("parse Json failed :" + e.getMessage());
			throw new KDBizException(e.getMessage());
		}

		// Each target row gets the URLs in slot order from the thumbnail on, starting again at URL
		// 0 for each row. With three URLs, thumbnail, picture1 and picture2 are overwritten and
		// picture3 and picture4 keep their values.
		for (int selectRow : selectRows) {
			int urlIndex = 0;

			if (urlIndex<urls.length) {
				getModel().setValue("thumbnail", urls[urlIndex], selectRow);
				++urlIndex;
			}
			if (urlIndex<urls.length) {
				getModel().setValue("picture1", urls[urlIndex], selectRow);
				++urlIndex;
			}
			if (urlIndex<urls.length) {
				getModel().setValue("picture2", urls[urlIndex], selectRow);
				++urlIndex;
			}
			if (urlIndex<urls.length) {
				getModel().setValue("picture3", urls[urlIndex], selectRow);
				++urlIndex;
			}
			if (urlIndex<urls.length) {
				getModel().setValue("picture4", urls[urlIndex], selectRow);
			}
		}

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Button clicks on the spec text fields open a list picker for the matching master data.
		// The picked rows come back in closedCallBack under the field key.
		Control c = (Control) evt.getSource();
		String key = c.getKey();
		if (key.equals("prodattributetext")) {
			String formId = "pmm_prodattribute";
			//属性过滤条件
			QFilter baseAttrQf = getBaseAttrQf();
			// Attribute picker for base specs: multi-select tree list; several picks add rows, see
			// updateField.
			showF7Form(formId, baseAttrQf, key, true, true);
		}
		if (key.equals("prodattributevaluetext")) {
			// Values need a name on the base row that was clicked last, since they are filtered
			// under that attribute.
			int baserowIndex = getCacheBaseRowIndex();
			Object prodattributetext = this.getModel().getValue("prodattributetext",baserowIndex);
			if (StringUtils.isEmpty(String.valueOf(prodattributetext).trim())){
				this.getView().showMessage(ResManager.loadKDString("请先填写“规格名称”，再填写“规格值”。","PmmProdSpuEdit_33","scm-pmm-formplugin",new Object[0]));
				return;
			}
			String formId = "pmm_prodattributevalue";
			//属性过滤条件
			QFilter baseAttrValQf = getBaseAttrValQf();
			// Base value picker: single select, tree list.
			showF7Form(formId, baseAttrValQf, key, false, true);
		}
		if (key.equals("prodattributegrouptext")) {
			String formId = "pmm_prodattributegroup";
			//属性分类过滤条件
			QFilter groupQf = getBaseAttrGroupQf();
			// Group pickers are multi-select flat lists.
			showF7Form(formId, groupQf, key, true, false);
		}
		if (key.equals("saleprodattributetext")) {
			String formId="pmm_prodattribute";
			QFilter saleAtrrQf = getSaleAtrrQf();
			// Sale attribute picker: multi-select tree list filtered to sale attributes.
			showF7Form(formId, saleAtrrQf, key, true, true);
		}
		if (key.equals("saleprodattrgrouptext")) {
			String formId="pmm_prodattributegroup";
			QFilter saleAttrGroupQf = getSaleAttrGroupQf();
			showF7Form(formId, saleAttrGroupQf, key, true, false);
		}
		// Sale values need a name on the cached sale row; their picker is multi-select, so several
		// picks add value rows.
		if (key.equals("saleprodattrvaluetext")) {
			int salerowIndex = getCacheSaleRowIndex();
			Object prodattributetext = this.getModel().getValue("saleprodattributetext",salerowIndex);
			if (StringUtils.isEmpty(String.valueOf(prodattributetext).trim())){
				this.getView().showMessage(ResManager.loadKDString("请先填写“规格名称”，再填写“规格值”。","PmmProdSpuEdit_33","scm-pmm-formplugin",new Object[0]));
				return;
			}
			String formId="pmm_prodattributevalue";
			QFilter saleAttrValQf = getSaleAttrValQf();
			showF7Form(formId, saleAttrValQf, key, true, true);
		}

	}

	private QFilter getSaleAttrValQf() {
		// Candidate sale values: status C, enabled, under the attribute named in the current sale
		// row, and not already typed in a value row.
		QFilter qFilter = new QFilter("Status", "=", "C");
		qFilter.and(new QFilter("enable", "=", "1"));
		int salerowIndex = getCacheSaleRowIndex();
		Object prodattributetext = this.getModel().getValue("saleprodattributetext",salerowIndex);
		// A blank name adds no attribute filter; click() stops before this filter is built when
		// the name is blank.
		if (null != prodattributetext && !StringUtils.isEmpty(String.valueOf(prodattributetext).trim())){
			qFilter.and(new QFilter("group.name","=",String.valueOf(prodattributetext).trim()));
		}
		DynamicObjectCollection saleatrvalueentry = getModel().getEntryEntity("saleatrvalueentry");
		Set<String> attrNames = new HashSet<>(16);
		for (DynamicObject row : saleatrvalueentry) {
			if (!StringUtils.isEmpty(row.getString("saleprodattrvaluetext"))){
				attrNames.add(row.getString("saleprodattrvaluetext"));
			}
		}
		// Value names already on the form are excluded, so a pick cannot add a repeated value.
		qFilter.and(new QFilter("name","not in",attrNames));
		return qFilter;
	}

	/**
	 * Groups are narrowed to those holding sale attributes (type '2') in the SPU category, and
	 * with the typed name when one is given. Without a category, or when no attribute matches,
	 * every approved enabled group is offered.
	 */
	private QFilter getSaleAttrGroupQf() {
		final DynamicObject dataEntity = this.getModel().getDataEntity(true);
		final DynamicObject group = dataEntity.getDynamicObject("group");
		QFilter groupQf = new QFilter("Status", "=", "C");
		groupQf.and(new QFilter("enable", "=", "1"));
		if (null!=group){
			long groupId = group.getLong("id");
			QFilter qFilter = new QFilter("group.id", "=", groupId);
			qFilter.and(new QFilter("attributetype","=","2"));
			int cacheSaleRowIndex = getCacheSaleRowIndex();
			Object prodattributetext = this.getModel().getValue("saleprodattributetext",cacheSaleRowIndex);
			if (null != prodattributetext && !StringUtils.isEmpty(String.valueOf(prodattributetext).trim())){
				qFilter.and(new QFilter("prodattributename.name","=", String.valueOf(prodattributetext).trim()));
			}
			// The query collects group ids from matching attributes; a set removes repeats.
			DynamicObjectCollection prodAttributes = QueryServiceHelper.query("pmm_prodattribute", "prodattributegroup.id", qFilter.toArray());
			Set<Long> groupIds = new HashSet<>(16);
			for (DynamicObject row : prodAttributes) {
				groupIds.add(row.getLong("prodattributegroup.id"));
			}
			if (groupIds.size()>0){
				groupQf.and(new QFilter("id", "in", groupIds));
			}
		}
		return groupQf;
	}
	/**
	 * Sale attributes (type '2') with status C and enabled, in the SPU category when set and in
	 * the typed group when set, excluding names already on sale rows.
	 */
	private QFilter getSaleAtrrQf() {
		final DynamicObject dataEntity = this.getModel().getDataEntity(true);
		final DynamicObject group = dataEntity.getDynamicObject("group");
		QFilter qFilter = new QFilter("Status", "=", "C");
		qFilter.and(new QFilter("enable", "=", "1"));
		qFilter.and(new QFilter("attributetype","=","2"));
		if (null!=group){
			long groupId = group.getLong("id");
			qFilter.and(new QFilter("group.id", "=", groupId));
		}
		int cacheSaleRowIndex = getCacheSaleRowIndex();
		Object prodattributegrouptext = this.getModel().getValue("saleprodattrgrouptext",cacheSaleRowIndex);
		if (null != prodattributegrouptext && !StringUtils.isEmpty(String.valueOf(prodattributegrouptext).trim())){
			qFilter.and(new QFilter("prodattributegroup.name","=", String.valueOf(prodattributegrouptext).trim()));
		}
		DynamicObjectCollection saleattributeentry = getModel().getEntryEntity("saleattributeentry");
		Set<String> attrNames = new HashSet<>(16);
		for (DynamicObject row : saleattributeentry) {
			attrNames.add(row.getString("saleprodattributetext"));
		}
		// Names already on the sale grid are excluded from the list.
		qFilter.and(new QFilter("prodattributename.name", "not in", attrNames));
		return qFilter;
	}
	/**
	 * Base counterpart of getSaleAttrGroupQf, using base attributes (type '1') and the cached base
	 * row's name.
	 */
	private QFilter getBaseAttrGroupQf() {
		final DynamicObject dataEntity = this.getModel().getDataEntity(true);
		final DynamicObject group = dataEntity.getDynamicObject("group");
		QFilter groupQf = new QFilter("Status", "=", "C");
		groupQf.and(new QFilter("enable", "=", "1"));
		if (null!=group){
			long groupId = group.getLong("id");
			QFilter qFilter = new QFilter("group.id", "=", groupId);
			qFilter.and(new QFilter("attributetype","=","1"));
			int cacheBaseRowIndex = getCacheBaseRowIndex();
			Object prodattributetext = this.getModel().getValue("prodattributetext",cacheBaseRowIndex);
			if (null != prodattributetext && !StringUtils.isEmpty(String.valueOf(prodattributetext).trim())){
				qFilter.and(new QFilter("prodattributename.name","=", String.valueOf(prodattributetext).trim()));
			}
			DynamicObjectCollection prodAttributes = QueryServiceHelper.query("pmm_prodattribute", "prodattributegroup.id", qFilter.toArray());
			Set<Long> groupIds = new HashSet<>(16);
			for (DynamicObject row : prodAttributes) {
				groupIds.add(row.getLong("prodattributegroup.id"));
			}
			if (groupIds.size()>0){
				groupQf.and(new QFilter("id", "in", groupIds));
			}
		}
		return groupQf;
	}
	/**
	 * Values of the bound attribute's class (prodattributename) for the clicked base row. Without
	 * a bound attribute or class, every approved enabled value is offered.
	 */
	private QFilter getBaseAttrValQf() {
		int baserowIndex = getCacheBaseRowIndex();
		QFilter qFilter = new QFilter("Status", "=", "C");
		qFilter.and(new QFilter("enable", "=", "1"));
		Object prodattribute = this.getModel().getValue("prodattribute",baserowIndex);
		if (null!=prodattribute && null != ((DynamicObject)prodattribute).get("prodattributename")) {
			DynamicObject attrDyn = ((DynamicObject) prodattribute).getDynamicObject("prodattributename");
			qFilter.and(new QFilter("group.id", "=", Long.valueOf(attrDyn.getLong("id"))));
		}
		return qFilter;
	}

    private QFilter getBaseAttrQf() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject group = dataEntity.getDynamicObject("group");
        // 基础档案为已审核、启用、属性设置为基本属性
        QFilter qFilter = new QFilter("Status", "=", "C");
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("attributetype", "=", "1"));

        if (null != group) {
            long groupId = group.getLong("id");
            // 商品分类
            qFilter.and(new QFilter("group.id", "=", groupId));
        }

        // A typed group narrows the attributes to that group by name.
        int cacheBaseRowIndex = getCacheBaseRowIndex();
        Object prodattributegrouptext = getModel().getValue("prodattributegrouptext", cacheBaseRowIndex);
        if (null != prodattributegrouptext && !StringUtils.isEmpty(String.valueOf(prodattributegrouptext).trim())) {
            qFilter.and(new QFilter("prodattributegroup.name", "=", String.valueOf(prodattributegrouptext).trim()));
        }

        // Names already used on base rows are excluded, so the picker cannot add a duplicate name.
        DynamicObjectCollection baseAtrEntry = getModel().getEntryEntity("baseattributeentry");
        Set<String> attrNames = new HashSet<>(16);
        for (DynamicObject row : baseAtrEntry) {
            attrNames.add(row.getString("prodattributetext"));
        }
        qFilter.and(new QFilter("prodattributename.name", "not in", attrNames));
        return qFilter;
    }

    /**
     * Opens a lookup list for formId with the given filter. isTree picks bos_treelistf7 over
     * bos_listf7, and isMultiSelect allows several picks.
     */
    private void showF7Form(String formId, QFilter qFilter, String key, boolean isMultiSelect, boolean isTree) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        if (isTree) {
            parameter.setFormId("bos_treelistf7");
        } else {
            parameter.setFormId("bos_listf7");
        }
        // The picker opens modally at 960 by 580 pixels without a title and shows approved data.
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        parameter.getOpenStyle().setInlineStyleCss(css);
        parameter.setShowTitle(false);
        parameter.setF7Style(2);
        parameter.setMultiSelect(isMultiSelect);
        parameter.setLookUp(true);
        parameter.setShowApproved(true);
        // The callback id is the field key, which closedCallBack uses to route the result to the
        // right row and field.
        parameter.setCloseCallBack(new CloseCallBack(this, key));
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.getQFilters().add(qFilter);
        parameter.setListFilterParameter(listFilterParameter);
        this.getView().showForm(parameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Routes operations before they run; some are cancelled so that this plugin can do the
        // work itself.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();

        switch (operateKey) {
            // Audit ('confirm') continues straight to auditResult when checkBeforeAudit passes.
            // With mixed rows the auditCfm confirm is shown and auditResult may run from
            // confirmCallBack.
            case "confirm":// 审核
                if (checkBeforeAudit()) {
                    auditResult();
                }
                break;

            case "skumapinit":
                // dataCheck validates the specs and saves; only then does skuMapInit build the
                // mapping rows. A failed check cancels the operation.
                boolean isCheck = dataCheck();
                if (isCheck) {
                    skuMapInit(args);
                } else {
                    args.setCancel(true);
                }
                break;

            case "deleteentry_map":
                // checkSkuAtr returns true when deletion must stop: a tip, an error or a pending
                // confirm.
                if (checkSkuAtr()) {
                    args.setCancel(true);
                }
                break;

            // newsku opens a new goods form for the selected mapping row.
            case "newsku":
                newSku();
                break;

            // Submit and unsubmit are carried out by the validator service, and the standard
            // operation is always cancelled afterwards.
            case "submit":
                submitOp();
                args.setCancel(true);
                break;
            case "unsubmit":
                unSubmitOp();
                args.setCancel(true);
                break;
            // 基本规格删除行校验：已关联SKU的行不能删除
            case "deleteentry_base":
                // Under a goods form, base rows that are in use may not be deleted.
                checkDeleteEntryBase(args);
                break;
            // 删除前校验
            case "deleteentry_saleno":
                // Under a goods form, sale rows referred to by mappings may not be deleted.
                checkDelelesaleAttrentry(args);
                break;
            // 新增行前校验商品分类
            case "newentry_base":
            // Adding a base row, a sale spec or a sale value requires a category, because
            // attribute lookups filter by it.
            case "newentry_saleatr":
            case "newentry_atrval":
                checkCategory(args);
                break;
            default:
                break;
        }
    }

    private void checkCategory(BeforeDoOperationEventArgs args) {
        // ObjectUtils.isEmpty treats a null category as empty, so the add is cancelled with an
        // error.
        Object group = this.getModel().getValue("group");
        if (ObjectUtils.isEmpty(group)) {
            String msg = ResManager.loadKDString("商品分类不能为空。", "PmmProdSpuEdit_45", "scm-pmm-formplugin");
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
        }
    }

    /**
     * 已关联SKU的销售规格行不允许删除，其余选中行直接删除
     */
    private void checkDelelesaleAttrentry(BeforeDoOperationEventArgs args) {
        // 未传入goodsspu参数时不进行校验
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Used on its own this check is skipped and the operation runs normally.
        if (null == customParams.get("goodsspu")) {
            return;
        }

        // Selected rows of the sale spec grid are compared with the rows in use.
        EntryGrid grid = this.getView().getControl("saleattributeentry");
        int[] selectRows = grid.getSelectRows();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        DynamicObjectCollection saleattributeentry = dataEntity.getDynamicObjectCollection("saleattributeentry");
        // Sale attribute id to row index, built the same way as in setSaleProsBySku.
        Map<String, Integer> saleAtrMap = new HashMap<>(16);
        for (DynamicObject row : saleattributeentry) {
            if (null != row.get("saleprodattribute")) {
                saleAtrMap.put(row.getString("saleprodattribute.id"), row.getInt("seq") - 1);
            }
        }

        if (saleAtrMap.size() > 0) {
            DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
            Set<Integer> lockIndexs = new HashSet<>(16);

            // A sale row is in use when some mapping row's spumapids text contains its attribute
            // id.
            for (Map.Entry<String, Integer> map : saleAtrMap.entrySet()) {
                for (DynamicObject row : spuskumapentry) {
                    String spuMapIds = row.getString("spumapids");
                    if (spuMapIds.contains(map.getKey())) {
                        lockIndexs.add(map.getValue());
                    }
                }
            }

            // Only rows both in use and selected block the delete.
            if (lockIndexs.size() > 0) {
                Set<Integer> selectLockIndex = new HashSet<>(16);
                for (int selectIndex : selectRows) {
                    if (lockIndexs.contains(selectIndex)) {
                        selectLockIndex.add(selectIndex);
                    }
                }

                if (selectLockIndex.size() > 0) {
                    // One blocked row gives one error naming it (index + 1). Several give one
                    // message whose detail lists each row on its own line.
                    if (selectLockIndex.size() == 1) {
                        Object index = selectLockIndex.toArray()[0];
                        String msg = ResManager.loadKDString("“销售规格”第{0}行：已存在关联SKU，无法删除。", "PmmProdSpuEdit_25", "scm-pmm-formplugin", Integer.parseInt(String.valueOf(index)) + 1);
                        this.getView().showErrorNotification(msg);
                    } else {
                        StringBuilder stringBuilder = new StringBuilder();
                        for (int lockIndex : selectLockIndex) {
                            stringBuilder.append(ResManager.loadKDString("“销售规格”第{0}行：已存在关联SKU，无法删除。", "PmmProdSpuEdit_25", "scm-pmm-formplugin", lockIndex + 1)).append("\n");
                        }
                        if (stringBuilder.length() > 0) {
                            String msg = ResManager.loadKDString("删除失败。", "PmmProdSpuEdit_24", "scm-pmm-formplugin", stringBuilder.toString());
                            this.getView().showMessage(msg, stringBuilder.toString(), MessageTypes.Default);
                        }
                    }
                    // A blocked delete is cancelled and nothing is removed.
                    args.setCancel(true);
                    return;
                }
            }
        }
        // When nothing blocks, the selected sale rows are deleted here directly.
        getModel().deleteEntryRows("saleattributeentry", grid.getSelectRows());
    }

    private void checkDeleteEntryBase(BeforeDoOperationEventArgs args) {
        // 未传入goodsspu参数时不进行校验
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Used on its own no base rows are protected; with no mapping rows neither.
        if (null == customParams.get("goodsspu")) {
            return;
        }

        // 删除前校验
        DynamicObjectCollection spuskumapentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("spuskumapentry");
        if (spuskumapentry.size() == 0) {
            return;
        }

        // Protected base rows come from the baseprosIndex cache; without a cache nothing is
        // blocked.
        String baseprosIndex = this.getPageCache().get("baseprosIndex");
        if (!StringUtils.isEmpty(baseprosIndex)) {
            EntryGrid grid = this.getView().getControl("baseattributeentry");
            int[] selectRows = grid.getSelectRows();

            List<Integer> indexs = SerializationUtils.fromJsonString(baseprosIndex, List.class);
            Set<Integer> lockIndexs = new HashSet<>(16);
            // Example: cache [0,1] and selection [1,2] block index 1, reported as row 2, and the
            // delete is cancelled.
            for (int index : selectRows) {
                if (indexs.contains(index)) {
                    lockIndexs.add(index);
                }
            }

            if (lockIndexs.size() > 0) {
                if (lockIndexs.size() == 1) {
                    Object index = lockIndexs.toArray()[0];
                    String msg = ResManager.loadKDString("“基本规格”第{0}行：已存在关联SKU，不允许删除。", "PmmProdSpuEdit_23", "scm-pmm-formplugin", Integer.parseInt(String.valueOf(index)) + 1);
                    this.getView().showErrorNotification(msg);
                } else {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int lockIndex : lockIndexs) {
                        stringBuilder.append(ResManager.loadKDString("“基本规格”第{0}行：已存在关联SKU，不允许删除。", "PmmProdSpuEdit_23", "scm-pmm-formplugin", lockIndex + 1)).append("\n");
                    }
                    if (stringBuilder.length() > 0) {
                        String msg = ResManager.loadKDString("删除失败。", "PmmProdSpuEdit_24", "scm-pmm-formplugin", stringBuilder.toString());
                        this.getView().showMessage(msg, stringBuilder.toString(), MessageTypes.Default);
                    }
                }
                // Any blocked row cancels the whole delete, including selected rows that were not
                // locked.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // After a successful save the typed texts are resolved and stored. Under a goods form the
        // parent then shows its own row again.
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // 保存成功后按文本自动匹配属性及属性值
        if ("save".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // autoBaseByText creates missing master data, binds it and saves the SPU again;
            // updateBaseAttrIndexCache then refreshes which base rows are locked.
            autoBaseByText();
            updateBaseAttrIndexCache();
            // 重新切换到父页面当前商品所在的映射行
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // The mapping row holding the parent's goods is found and switchGoods loads that row's
            // texts and pictures into the parent.
            if (null != customParams.get("goodsspu")) {
                DynamicObjectCollection spuskumapentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("spuskumapentry");
                DynamicObject skuInfo = getView().getParentView().getModel().getDataEntity(true);
                long currGoodsId = skuInfo.getLong("id");
                int index = 0;
                for (DynamicObject row : spuskumapentry) {
                    // index counts from 0 and only grows, so index >= 0 holds for every row.
                    if (null != row.getDynamicObject("goods") && currGoodsId == row.getLong("goods.id") && index >= 0) {
                        switchGoods(index, false, false);
                        break;
                    }
                    index++;
                }
            }
        }

        // 删除映射行后切换到当前行
        if ("deleteentry_map".equals(operateKey)) {
            // After mapping rows are removed under a goods form, the entry's current row is loaded
            // into the parent; -1 means no row is current.
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if (null != customParams.get("goodsspu")) {
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex("spuskumapentry");
                if (currentRowIndex >= 0) {
                    switchGoods(currentRowIndex, false, false);
                }
            }
        }

    }

    private void autoBaseByText() {
        // autobaseedit is put in the page cache while ids are written into the rows and removed
        // before the final save.
        this.getPageCache().put("autobaseedit", "true");

        // prodAttrGroupSet holds group names that must exist. prodAttrMap maps a typed attribute
        // name to 'type_group' ('1_' base, '2_' sale) for attributes still to find or create.
        // prodAttrValMap maps an attribute name to the value names still to find or create.
        Set<String> prodAttrGroupSet = new HashSet<>(16);
        Map<String, String> prodAttrMap = new HashMap<>(16);
        Map<String, List<String>> prodAttrValMap = new HashMap<>(16);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection baseattributeentry = dataEntity.getDynamicObjectCollection("baseattributeentry");
        for (DynamicObject row : baseattributeentry) {
            DynamicObject prodattribute = row.getDynamicObject("prodattribute");
            DynamicObject prodattributevalue = row.getDynamicObject("prodattributevalue");
            // Texts are trimmed here, so names that differ only by surrounding spaces fall
            // together.
            String prodattributetext = row.getString("prodattributetext").trim();
            String prodattributegrouptext = row.getString("prodattributegrouptext").trim();

            // An attribute is looked up again when the row has none or the text differs from its
            // class name. Example: text Size with group text Dimensions and no binding adds Size →
            // '1_Dimensions'.
            if (null == prodattribute || !prodattributetext.equals(prodattribute.getDynamicObject("prodattributename").getString("name"))) {
                // 1_基本属性
                prodAttrMap.put(prodattributetext, "1_" + prodattributegrouptext);
            }

            // A non-empty group name is collected when the bound attribute is missing, has no
            // group, or differs from the texts in group or name.
            if ((null == prodattribute || null == prodattribute.getDynamicObject("prodattributegroup")
                    || (null != prodattribute.getDynamicObject("prodattributegroup")
                    && (!prodattributegrouptext.equals(prodattribute.getDynamicObject("prodattributegroup").getString("name")) || !prodattributetext.equals(prodattribute.getDynamicObject("prodattributename").getString("name"))))) && !StringUtils.isEmpty(prodattributegrouptext)) {
                prodAttrGroupSet.add(prodattributegrouptext);
            }

            String prodattributevaluetext = row.getString("prodattributevaluetext").trim();
            // A value is left alone when its name equals the text and it belongs to the attribute
            // named in the row.
            if (null != prodattributevalue && prodattributevaluetext.equals(prodattributevalue.getString("name")) && prodattributevalue.getString("group.name").equals(prodattributetext)) {
                continue;
            }

            // Values are grouped by attribute name. Two base rows Color/Red and Color/Blue give
            // Color → [Red, Blue].
            List<String> atrrVals = new ArrayList<>(16);
            if (null != prodAttrValMap.get(prodattributetext)) {
                atrrVals = prodAttrValMap.get(prodattributetext);
            }

            atrrVals.add(prodattributevaluetext);
            prodAttrValMap.put(prodattributetext, atrrVals);
        }

        DynamicObjectCollection saleattributeentry = dataEntity.getDynamicObjectCollection("saleattributeentry");
        // Sale rows are handled the same way, with type '2' and their own text fields.
        for (DynamicObject row : saleattributeentry) {
            DynamicObject saleprodattribute = row.getDynamicObject("saleprodattribute");
            String saleprodattributetext = row.getString("saleprodattributetext").trim();
            String saleprodattrgrouptext = row.getString("saleprodattrgrouptext").trim();

            if (null == saleprodattribute || !saleprodattributetext.equals(saleprodattribute.getDynamicObject("prodattributename").getString("name"))) {
                // 2_销售属性
                prodAttrMap.put(saleprodattributetext, "2_" + saleprodattrgrouptext);
            }

            if ((null == saleprodattribute
                    || null == saleprodattribute.getDynamicObject("prodattributegroup")
                    || (null != saleprodattribute.getDynamicObject("prodattributegroup") && (!saleprodattrgrouptext.equals(saleprodattribute.getDynamicObject("prodattributegroup").getString("name")) || !saleprodattributetext.equals(saleprodattribute.getDynamicObject("prodattributename").getString("name"))))) && !StringUtils.isEmpty(saleprodattrgrouptext)) {
                prodAttrGroupSet.add(saleprodattrgrouptext);
            }

            // Each sale row's nested value rows are collected under the sale attribute name.
            DynamicObjectCollection saleatrvalueentry = row.getDynamicObjectCollection("saleatrvalueentry");
            for (DynamicObject subRow : saleatrvalueentry) {
                DynamicObject saleprodattributevalue = subRow.getDynamicObject("saleprodattributevalue");
                String saleprodattrvaluetext = subRow.getString("saleprodattrvaluetext").trim();
                if (null != saleprodattributevalue && saleprodattrvaluetext.equals(saleprodattributevalue.getString("name")) && saleprodattributevalue.getString("group.name").equals(saleprodattributetext)) {
                    continue;
                }

                List<String> atrrVals = new ArrayList<>(16);
                if (null != prodAttrValMap.get(saleprodattributetext)) {
                    atrrVals = prodAttrValMap.get(saleprodattributetext);
                }

                atrrVals.add(saleprodattrvaluetext);
                prodAttrValMap.put(saleprodattributetext, atrrVals);
            }
        }

        // Groups and attribute classes are created before attributes that need their ids, and
        // classes before values whose group is the class.
        Map<String, Long> atrrGroupMap = getAttrGroupMap(prodAttrGroupSet);
        // Class names are the union of attribute names being created and attribute names whose
        // values are created.
        Set<String> attrClassNames = new HashSet<>(prodAttrValMap.keySet());
        attrClassNames.addAll(prodAttrMap.keySet());
        Map<String, Long> atrrclassMap = getAttrClassMap(attrClassNames);
        Map<String, Long> atrrMap = getAttrMap(prodAttrMap, atrrclassMap, atrrGroupMap);
        // Value ids are keyed by attribute text and value text, so the same value text under two
        // attributes keeps one id each.
        Map<List<String>, Long> atrrValMap = getAttrValMap(prodAttrValMap, atrrclassMap);

        // Second pass: the resolved ids are written back into the rows through the model, using
        // the same tests as the first pass.
        for (DynamicObject row : baseattributeentry) {
            DynamicObject prodattribute = row.getDynamicObject("prodattribute");
            DynamicObject prodattributevalue = row.getDynamicObject("prodattributevalue");

            if (null == prodattribute || !row.getString("prodattributetext").equals(prodattribute.getDynamicObject("prodattributename").getString("name"))) {
                this.getModel().setValue("prodattribute", atrrMap.get(row.getString("prodattributetext")), row.getInt("seq") - 1);
            }

            // As above, a value is kept only when its name matches the text and its group is the
            // attribute text; a value collected because of a group mismatch is replaced.
            if (null != prodattributevalue && row.getString("prodattributevaluetext").equals(prodattributevalue.getString("name"))
                    && prodattributevalue.getString("group.name").equals(row.getString("prodattributetext").trim())) {
                continue;
            }
            // Values are looked up by the pair of trimmed attribute text and value text.
            this.getModel().setValue("prodattributevalue", atrrValMap.get(Arrays.asList(row.getString("prodattributetext").trim(),
                    row.getString("prodattributevaluetext").trim())), row.getInt("seq") - 1);
        }

        // The sale entry is read again from the data entity before its rows are updated.
        saleattributeentry = dataEntity.getDynamicObjectCollection("saleattributeentry");
        for (DynamicObject row : saleattributeentry) {
            DynamicObject saleprodattribute = row.getDynamicObject("saleprodattribute");
            int index = row.getInt("seq") - 1;
            if (null == saleprodattribute || !row.getString("saleprodattributetext").equals(saleprodattribute.getDynamicObject("prodattributename").getString("name"))) {
                this.getModel().setValue("saleprodattribute", atrrMap.get(row.getString("saleprodattributetext")), index);
            }

            DynamicObjectCollection saleatrvalueentry = row.getDynamicObjectCollection("saleatrvalueentry");
            for (DynamicObject subRow : saleatrvalueentry) {
                DynamicObject saleprodattributevalue = subRow.getDynamicObject("saleprodattributevalue");
                if (null != saleprodattributevalue && subRow.getString("saleprodattrvaluetext").equals(saleprodattributevalue.getString("name"))
                        && saleprodattributevalue.getString("group.name").equals(row.getString("saleprodattributetext").trim())) {
                    continue;
                }
                // setValue with two indexes addresses a nested value row: the value row's index
                // first, then the parent sale row's index.
                this.getModel().setValue("saleprodattributevalue", atrrValMap.get(Arrays.asList(row.getString("saleprodattributetext").trim(),
                        subRow.getString("saleprodattrvaluetext").trim())), subRow.getInt("seq") - 1, index);
            }
        }

        this.getPageCache().remove("autobaseedit");
        // The data entity is saved again so that the ids bound above are stored; the earlier save
        // wrote the row texts only.
        SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity(true)});
    }

	/*
	  * 新增属性
	  */
	private Map<List<String>, Long> getAttrValMap(Map<String, List<String>> prodAttrValMap,
		Map<String, Long> atrrclassMap) {
		// Returns the id of each wanted value keyed by [attribute name, value name], creating
		// records for the names not found.
		Map<List<String>, Long> attrValMap = new HashMap<>(16);
		if (prodAttrValMap.size() == 0) {
			return attrValMap;
		}
		// Existing values are searched by attribute (group) name. Each match whose name is wanted
		// is recorded and removed from its list, so what remains must be created.
		QFilter qFilter = new QFilter("group.name", "in", prodAttrValMap.keySet());

		DynamicObjectCollection pmmProdAttributeValues = QueryServiceHelper.query("pmm_prodattributevalue",
				"id,name,group.name", qFilter.toArray());
		for (DynamicObject row : pmmProdAttributeValues) {
			String prodAttrName = row.getString("group.name");
			String atrrValName = row.getString("name");
			if (null == prodAttrValMap.get(prodAttrName)) {
				continue;
			}
			List<String> atrrVals = prodAttrValMap.get(prodAttrName);
			if (atrrVals.contains(atrrValName)) {
				// The result is keyed by attribute (group) name and value name.
				attrValMap.put(Arrays.asList(prodAttrName, atrrValName), row.getLong("id"));
				// Removing from the list in prodAttrValMap changes the caller's map, which the
				// creation loop below depends on.
				atrrVals.remove(atrrValName);
			}
		}
		List<DynamicObject> addDyns = new ArrayList<>(16);

		for (Map.Entry<String, List<String>> map : prodAttrValMap.entrySet()) {
			List<String> attrVals = map.getValue();
			String atrrClassName = map.getKey();
			for (String attrVal : attrVals) {
				// New value record: its group is the attribute class id, origin '2', status 'A',
				// enabled, created by the current user in the current org.
				DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodattributevalue");
				newDyn.set("name", attrVal);
				newDyn.set("createorg", RequestContext.get().getOrgId());
				newDyn.set("group", atrrclassMap.get(atrrClassName));
				newDyn.set("origin", "2");
				newDyn.set("status", "A");
				newDyn.set("enable", "1");
				newDyn.set("creator", RequestContext.get().getCurrUserId());
				ORM.create().setPrimaryKey(newDyn);
				addDyns.add(newDyn);
				// The id comes from setPrimaryKey before anything is saved. If the save, submit or
				// audit below fails, a KDBizException stops here, so no unstored id is returned.
				attrValMap.put(Arrays.asList(atrrClassName, attrVal), newDyn.getLong("id"));
			}
		}
		// save, submit and audit run in turn, each on the success ids of the step before; each
		// step must succeed or the full error details are logged and thrown.
		if (addDyns.size() > 0) {
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", String.valueOf(true));
			option.setVariableValue("isStrict", String.valueOf(false));
			OperationResult operationResult = OperationServiceHelper.executeOperate("save",
					"pmm_prodattributevalue", addDyns.toArray(new DynamicObject[0]), option);
			if (!operationResult.isSuccess()) {
				log.info(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
				throw new KDBizException(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
			} else {
				List<Object> successPkIds = operationResult.getSuccessPkIds();
				OperationResult submitResult = OperationServiceHelper.executeOperate("submit",
						"pmm_prodattributevalue", successPkIds.toArray(), option);
				if (!submitResult.isSuccess()) {
					log.info(ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
					throw new KDBizException(ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
				} else {
					List<Object> submitSuccessPkIds = submitResult.getSuccessPkIds();
					OperationResult auditResult = OperationServiceHelper.executeOperate("audit",
							"pmm_prodattributevalue", submitSuccessPkIds.toArray(), option);
					if (!auditResult.isSuccess()) {
						log.info(ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
						throw new KDBizException(ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
					}
				}
			}
		}
		return attrValMap;
	}

	private Map<String, Long> getAttrMap(Map<String, String> prodAttrMap, Map<String, Long> atrrclassMap,
			Map<String, Long> atrrGroupMap) {
		// Returns attribute name → attribute id for the names in prodAttrMap, creating attributes
		// that do not match.
		Map<String, Long> attrMap = new HashMap<>(16);
		if (prodAttrMap.size() == 0) {
			return attrMap;
		}

		DynamicObject dataEntity = this.getModel().getDataEntity(true);

		// New attributes get the SPU's category as their group.
		DynamicObject group = dataEntity.getDynamicObject("group");

		// Existing attributes are matched by class name and must also have the same type and
		// group: the key 'type_group' is compared with attributetype + '_' + group name. Example:
		// wanted '2_Appearance' matches an attribute of type 2 in group Appearance, not one of
		// type 1.
		QFilter qFilter = new QFilter("prodattributename.name", "in", prodAttrMap.keySet());
		DynamicObjectCollection pmmProdAttributes = QueryServiceHelper.query("pmm_prodattribute",
				"id,name,prodattributegroup.name,attributetype", qFilter.toArray());

		for (DynamicObject row : pmmProdAttributes) {
			String prodAttrGroupName = row.getString("prodattributegroup.name");
			String attributetype = row.getString("attributetype");
			if (prodAttrMap.get(row.getString("name")) == null) {
				continue;
			}
			String key = prodAttrMap.get(row.getString("name"));
			if (key.equals(attributetype + '_' + prodAttrGroupName)) {
				attrMap.put(row.getString("name"), row.getLong("id"));
				// Matched names are removed, so prodAttrMap ends up holding only the attributes to
				// create.
				prodAttrMap.remove(row.getString("name"));
			}
		}

		List<DynamicObject> addDyns = new ArrayList<>(16);

		for (Map.Entry<String, String> map : prodAttrMap.entrySet()) {
			String atrrClassName = map.getKey();
			// The value is "attributetype_groupname". For example, "1_Color" gives type "1" and
			// group "Color"; a group name may itself contain underscores.
			String[] values = map.getValue().split("_", 2);

			DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodattribute");
			newDyn.set("prodattributename_id", atrrclassMap.get(atrrClassName));
			newDyn.set("createorg", RequestContext.get().getOrgId());
			// A group id is set only when the group part is non-empty and known; '1_' splits into
			// '1' and an empty name, which is not in the group map.
			if (values.length > 1 && null != atrrGroupMap.get(values[1])) {
				newDyn.set("prodattributegroup_id", atrrGroupMap.get(values[1]));
			}
			newDyn.set("attributetype", values[0]);
			newDyn.set("name", atrrClassName);
			newDyn.set("origin", "2");
			newDyn.set("group", group);
			newDyn.set("status", "A");
			newDyn.set("enable", "1");
			newDyn.set("creator", RequestContext.get().getCurrUserId());
			// setPrimaryKey assigns the id at once so it can be returned before the save.
			ORM.create().setPrimaryKey(newDyn);
			addDyns.add(newDyn);
			attrMap.put(atrrClassName, newDyn.getLong("id"));
		}

		if (addDyns.size() > 0) {
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", String.valueOf(true));
			option.setVariableValue("isStrict", String.valueOf(false));
			OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pmm_prodattribute",
					addDyns.toArray(new DynamicObject[0]), option);
			if (!operationResult.isSuccess()) {
				log.info(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
				// As in the value, class and group helpers, a failed save, submit or audit aborts
				// with a KDBizException.
				throw new KDBizException(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
			}
			// Submit and then audit run on the ids that the previous step reports as successful.
			List<Object> successPkIds = operationResult.getSuccessPkIds();

			OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "pmm_prodattribute",
					successPkIds.toArray(), option);
			if (!submitResult.isSuccess()) {
				log.info(ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
				throw new KDBizException(ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
			}
			List<Object> submitSuccessPkIds = submitResult.getSuccessPkIds();
			OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "pmm_prodattribute",
					submitSuccessPkIds.toArray(), option);
			if (!auditResult.isSuccess()) {
				log.info(ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
				throw new KDBizException(ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
			}
		}
		return attrMap;
	}

	/**
	 * Returns class name → class id for every name in attrSet, creating missing classes.
	 */
	private Map<String, Long> getAttrClassMap(Set<String> attrSet) {
		Map<String, Long> attrClassMap = new HashMap<>(16);
		if (attrSet.size() == 0) {
			return attrClassMap;
		}
		// Existing classes are matched by exact name.
		QFilter qFilter = new QFilter("name", "in", attrSet);
		DynamicObjectCollection pmmProdAttributeClasses = QueryServiceHelper.query("pmm_prodattributeclass",
				"id,name", qFilter.toArray());

		for (DynamicObject row : pmmProdAttributeClasses) {
			attrClassMap.put(row.getString("name"), row.getLong("id"));
		}

		if (attrSet.size() > 0) {
			List<DynamicObject> addDyns = new ArrayList<>(16);

			for (String attrClassName : attrSet) {
				if (attrClassMap.containsKey(attrClassName)) {
					continue;
				}
				// Missing classes are created with status C, enabled, origin '2', in the current
				// org.
				DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodattributeclass");
				newDyn.set("name", attrClassName);
				newDyn.set("createorg", RequestContext.get().getOrgId());
				newDyn.set("status", "C");
				newDyn.set("enable", "1");
				newDyn.set("origin", "2");
				ORM.create().setPrimaryKey(newDyn);
				addDyns.add(newDyn);
				attrClassMap.put(attrClassName, newDyn.getLong("id"));
			}
			// Classes are only saved; they are created with status C and do not go through submit
			// or audit.
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", String.valueOf(true));
			option.setVariableValue("isStrict", String.valueOf(false));
			OperationResult operationResult = OperationServiceHelper.executeOperate("save",
					"pmm_prodattributeclass", addDyns.toArray(new DynamicObject[0]), option);
			if (!operationResult.isSuccess()) {
				log.info(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
				throw new KDBizException(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
			}
		}
		return attrClassMap;
	}

	/**
	 * Returns group name → group id for every name in the set, creating missing groups with status
	 * C; found names are removed from the caller's set.
	 */
	private Map<String, Long> getAttrGroupMap(Set<String> prodAttrGroupSet) {
		Map<String, Long> atrrGroupMap = new HashMap<>(16);
		if (prodAttrGroupSet.size() == 0) {
			return atrrGroupMap;
		}
		QFilter qFilter = new QFilter("name", "in", prodAttrGroupSet);
		DynamicObjectCollection pmmProdattributeGroups = QueryServiceHelper.query("pmm_prodattributegroup",
				"id,name", qFilter.toArray());

		for (DynamicObject row : pmmProdattributeGroups) {
			atrrGroupMap.put(row.getString("name"), row.getLong("id"));
			prodAttrGroupSet.remove(row.getString("name"));
		}

		// What remains in the set after the lookup is created and saved in one batch.
		if (prodAttrGroupSet.size() > 0) {
			List<DynamicObject> addDyns = new ArrayList<>(16);

			for (String attrGroupName : prodAttrGroupSet) {
				DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodattributegroup");
				newDyn.set("name", attrGroupName);
				newDyn.set("createorg", RequestContext.get().getOrgId());
				newDyn.set("status", "C");
				newDyn.set("enable", "1");
				newDyn.set("origin", "2");
				ORM.create().setPrimaryKey(newDyn);
				addDyns.add(newDyn);
				atrrGroupMap.put(attrGroupName, newDyn.getLong("id"));
			}
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", String.valueOf(true));
			option.setVariableValue("isStrict", String.valueOf(false));
			OperationResult operationResult = OperationServiceHelper.executeOperate("save",
					"pmm_prodattributegroup", addDyns.toArray(new DynamicObject[0]), option);
			if (!operationResult.isSuccess()) {
				log.info(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
				throw new KDBizException(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
			}
		}
		return atrrGroupMap;
	}

	/**
	 * After a save, every base row counts as locked once mapping rows exist. With none, the cache
	 * is removed so that setBaseProsBySku works it out again.
	 */
	private void updateBaseAttrIndexCache() {
		List<Integer> indexs = new ArrayList<>(16);
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
		if (spuskumapentry.size() == 0) {
			// 没有skuEntry行时，清除缓存中的基本规格行号
			this.getPageCache().remove("baseprosIndex");
		} else {
			DynamicObjectCollection baseAttributeEntry = dataEntity
					.getDynamicObjectCollection("baseattributeentry");
			// The list is rebuilt from the current base rows, replacing any older cache.
			for (DynamicObject row : baseAttributeEntry) {
				indexs.add(row.getInt("seq") - 1);
			}
			if (indexs.size() > 0) {
				this.getPageCache().put("baseprosIndex", SerializationUtils.toJsonString(indexs));
			}
		}
	}

	private void unSubmitOp() {
		// The bill is reloaded before unsubmit so the validator works on stored data; it is
		// reloaded again at the end to show the result.
		this.getView().invokeOperation("refresh");
		DynamicObject[] spus = { getModel().getDataEntity(true) };
		IPmmSpuValidatorService entSpuValidatorService = new PmmSpuValidatorServiceImpl();
		// Only selected mapping rows are passed, as entry id → row index.
		Map<Long, Integer> selectEntryIdAndRowIndexs = getSelectEntryIdAndRowIndexs();
		Map<String, Object> res = entSpuValidatorService.unSubmitHandleAndValid(spus, selectEntryIdAndRowIndexs);
		// The validator shows its own messages; this method only reads the counts.
		entSpuValidatorService.unSubmitMessageShow(res, this.getView(), selectEntryIdAndRowIndexs);
		// successNum and failNum must be in the result map as Integer values.
		int successNum = (int) res.get("successNum");
		int failNum = (int) res.get("failNum");
		OperateOption option = OperateOption.create();
		option.setVariableValue("isshowmessage", String.valueOf(Boolean.FALSE));
		// With successes the bill is saved without a message when there were no failures, when
		// nothing was selected, or when some rows failed.
		if (successNum > 0) {
			if (failNum == 0 || selectEntryIdAndRowIndexs.isEmpty()) {
				this.getView().invokeOperation("save", option);
			} else if (successNum > 0 && failNum > 0) {
				this.getView().invokeOperation("save", option);
			}
		}
		this.getView().invokeOperation("refresh");
	}

	private Map<Long, Integer> getSelectEntryIdAndRowIndexs() {
		EntryGrid spuSkuMapEntry = this.getControl("spuskumapentry");
		// Maps each selected mapping row's entry id to its row index; empty when nothing is
		// selected.
		int[] select = spuSkuMapEntry.getSelectRows();
		Map<Long, Integer> selectEntryIdAndRowIndexs = new HashMap<>(select.length);
		int selectRow;
		for(int length = select.length, i = 0; i < length; ++i) {
			selectRow = select[i];
			selectEntryIdAndRowIndexs.put(this.getModel().getEntryRowEntity("spuskumapentry", selectRow).getLong("id"), selectRow);
		}
		return selectEntryIdAndRowIndexs;
	}

	private void submitOp() {
		// The validator changes the SPU in memory and shows its messages. The SPU is saved only
		// when at least one row succeeded, then the view is redrawn from the model.
		DynamicObject[] spus = { getModel().getDataEntity(true) };
		IPmmSpuValidatorService entSpuValidatorService = new PmmSpuValidatorServiceImpl();
		Map<Long, Integer> selectEntryIdAndRowIndexs = this.getSelectEntryIdAndRowIndexs();
		Map<String, Object> res = entSpuValidatorService.submitHandleAndValid(spus, selectEntryIdAndRowIndexs);
		entSpuValidatorService.submitMessageShow(res, this.getView(), selectEntryIdAndRowIndexs);
		int successNum = (int) res.get("successNum");
		if (successNum > 0) {
			SaveServiceHelper.save(spus);
		}
		this.getView().updateView();
	}

	/**
	 * 新增
	 */
	private void newSku() {
		// 带出字段
		Map<String, Object> paramMap = new HashMap<>();
		// String.valueOf turns missing ids into the text 'null' in paramMap; group_id is cast to
		// Long first.
		String supplierId = String.valueOf(this.getModel().getValue("supplier_id"));
		String orgId = String.valueOf(this.getModel().getValue("orgfield_id"));
		String categoryId = String.valueOf((Long) this.getModel().getValue("group_id"));
		String number = String.valueOf(this.getModel().getValue("number"));
		paramMap.put("categoryId", categoryId);
		paramMap.put("orgId", orgId);
		paramMap.put("supplierId", supplierId);
		paramMap.put("number", number);

		DynamicObjectCollection baseAtrEntry = this.getModel().getEntryEntity("baseattributeentry");
		// A new goods needs the base specs, so the tip comes first when there are none.
		if (baseAtrEntry.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先填写“基本规格”。", "PmmProdSpuEdit_14", "scm-pmm-formplugin"));
			return;
		}
		// atrMap maps attribute id to value id as strings. Every base row must have both, else a
		// tip names the 1-based row.
		Map<String, String> atrMap = new HashMap<>(baseAtrEntry.size());
		for (int row = 0; row < baseAtrEntry.size(); row++) {
			DynamicObject baseDyn = baseAtrEntry.get(row);
			if (baseDyn.getDynamicObject("prodattribute") == null) {
				this.getView().showTipNotification(ResManager.loadKDString("基本规格第{0}行的规格编码为空，请先填写。",
						"PmmProdSpuEdit_15", "scm-pmm-formplugin", row + 1));
				return;
			}
			if (baseDyn.getDynamicObject("prodattributevalue") == null) {
				this.getView().showTipNotification(ResManager.loadKDString("基本规格第{0}行的规格值为空，请先填写。",
						"PmmProdSpuEdit_16", "scm-pmm-formplugin", row + 1));
				return;
			}
			String attributeId = baseDyn.getDynamicObject("prodattribute").getPkValue().toString();
			String attributeValId = baseDyn.getDynamicObject("prodattributevalue").getPkValue().toString();
			atrMap.put(attributeId, attributeValId);
		}

		// 保存
		OperateOption operateOption = OperateOption.create();
		// The SPU is saved without a message before the goods form opens.
		operateOption.setVariableValue("isshowmessage", "false");
		this.getView().invokeOperation("save", operateOption);

		// 付销售属性值
		EntryGrid spuSkuMapEntry = this.getControl("spuskumapentry");
		int[] selectRows = spuSkuMapEntry.getSelectRows();
		// The first selected row is taken; a cached "row" overrides the selection and is consumed
		// once. With neither, a tip asks for a row.
		int rowIndex = selectRows.length > 0 ? selectRows[0] : -1;
		if (null != this.getPageCache().get("row")) {
			rowIndex = Integer.parseInt(this.getPageCache().get("row"));
			this.getPageCache().remove("row");
		}
		if (rowIndex < 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "PmmProdSpuEdit_9", "scm-pmm-formplugin"));
			return;
		}

		// A row already linked to goods with confirmstatus A or B cannot start another goods.
		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("spuskumapentry", rowIndex);
		if ((entryRowEntity.getDynamicObject("goods") != null)
				&& Arrays.asList(new String[]{"A", "B"})
				.contains(entryRowEntity.getString("confirmstatus"))) {
			this.getView().showTipNotification(ResManager.loadKDString("已关联SKU，无法新增。",
					"PmmProdSpuEdit_17", "scm-pmm-formplugin"));
			return;
		}

		DynamicObjectCollection spuAtrDetailCol = entryRowEntity.getDynamicObjectCollection("spuatrdetailentry");
		for (DynamicObject saleDyn : spuAtrDetailCol) {
			if (null != saleDyn.getDynamicObject("saleprodattributeid") && null != saleDyn.getDynamicObject("saleprodattributevalueid")) {
				String attributeId = saleDyn.getDynamicObject("saleprodattributeid").getPkValue().toString();
				String attributeValId = saleDyn.getDynamicObject("saleprodattributevalueid").getPkValue().toString();
				// Sale attributes are added after the base ones, so a sale value replaces a base
				// value for the same attribute id. A detail row without a value is skipped.
				atrMap.put(attributeId, attributeValId);
			}
		}
		// The goods form opens in a new tab in add mode with category, org, supplier, SPU number
		// and the JSON attribute map; closing it triggers a refresh through the newSku callback.
		paramMap.put("atrMap", SerializationUtils.toJsonString(atrMap));
		BillShowParameter billShowParameter = BillFormUtil.assembleShowBillFormParam("pmm_prodmanage",
				ShowType.MainNewTabPage, OperationStatus.ADDNEW, 0L, paramMap, new CloseCallBack(this, "newSku"));
		billShowParameter.setCaption(ResManager.loadKDString("新增商品", "GoodsManageList_46", "scm-pmm-formplugin"));
		this.getView().showForm(billShowParameter);
	}

    /**
     * Returns true when deletion of the selected SPU-SKU rows must stop here, either because a tip
     * or an error was shown or a confirm dialog is pending; false lets it go on. Without goodsspu it checks
     * each row's confirm status. With goodsspu, only goods in status "A" may be removed.
     */
    private boolean checkSkuAtr() {
        EntryGrid spuSkuMapEntry = this.getControl("spuskumapentry");
        int[] selectRows = spuSkuMapEntry.getSelectRows();

        Map<String, Object> customParams = this.getView()
                .getFormShowParameter()
                .getCustomParams();
        Object goodsspu = customParams.get("goodsspu");

        // Used on its own: the first selected row with confirmstatus A or B stops the delete, and
        // the loop ends there.
        if (ObjectUtils.isEmpty(goodsspu)) {
            List<String> atrVal = new ArrayList<>(selectRows.length);
            for (int i : selectRows) {
                DynamicObject entryRowEntity = this.getModel()
                        .getEntryRowEntity("spuskumapentry", i);
                String confirmstatus = entryRowEntity.getString("confirmstatus");
                if ("B".equals(confirmstatus)
                        || "A".equals(confirmstatus)) {
                    atrVal.add(String.valueOf(entryRowEntity.getPkValue()));

                    break;
                }
            }
            if (!CollectionUtils.isEmpty(atrVal)) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("待确认或已确认的行，不允许删除。", "PmmProdSpuEdit_18", "scm-pmm-formplugin"));
                return Boolean.TRUE;
            }
        } else {
            // Under a goods form: linked goods in status A are collected for deletion, other
            // linked goods are listed by seq for the tip, and rows without goods do not count.
            Map<Integer, String> seq_prodNoMap = new HashMap<>(16);
            List<Long> goodsIds = new ArrayList<>(16);
            for (int i : selectRows) {
                DynamicObject entryRowEntity = this.getModel()
                        .getEntryRowEntity("spuskumapentry", i);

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
            if (seq_prodNoMap.size() > 0) {
                StringBuilder stringBuilder = new StringBuilder();
                // Example: rows with seq 2 and 4 in other statuses give the row text '2,4', in the
                // map's iteration order.
                for (Map.Entry<Integer, String> map : seq_prodNoMap.entrySet()) {
                    stringBuilder.append(map.getKey())
                            .append(",");
                }
                if (stringBuilder.length() > 0) {
                    String index = stringBuilder.substring(0, stringBuilder.length() - 1);

                    String msg = ResManager.loadKDString("“关联SKU”第{0}行："
                            + "“保存”状态的商品才能删除。", "PmmProdSpuEdit_29", "scm-pmm-formplugin", index);
                    this.getView().showTipNotification(msg);

                    return Boolean.TRUE;
                }
            }
            if (null != this.getView().getParentView()) {
                // The parent's goods is handled apart: it is taken out of the list, the rest are
                // cached as deletegoodIds, and the deletecurgoods confirm decides.
                long id = this.getView().getParentView()
                        .getModel()
                        .getDataEntity(true)
                        .getLong("id");

                if (goodsIds.contains(id)) {
                    goodsIds.remove(id);
                    this.getPageCache()
                            .put("deletegoodIds", SerializationUtils.toJsonString(goodsIds));

                    ConfirmCallBackListener confirmCallBacks =
                            new ConfirmCallBackListener("deletecurgoods", this);

                    String confirmTip = ResManager.loadKDString("删除商品，将取消当前商品的SPU关系，是否继续？",
                            "PmmProdSpuEdit_46", "scm-pmm-formplugin");
                    // doDeleteCurrGoodsConfirmBack then detaches the parent goods, removes the
                    // rows and deletes the cached goods.
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);

                    return Boolean.TRUE;
                }
                // When the current goods is not among the selection, the saved-status goods are
                // deleted at once and the method returns false, so the caller continues; a failed
                // delete shows its error and returns true.
                if (goodsIds.size() > 0) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
                    option.setVariableValue("isStrict", String.valueOf(Boolean.FALSE));

                    OperationResult deleteResult = OperationServiceHelper.executeOperate("delete",
                            "pmm_prodmanage", goodsIds.toArray(), option);
                    if (!deleteResult.isSuccess()) {
                        this.getView().showErrorNotification(ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo()));
                        return Boolean.TRUE;
                    }
                }
            }
        }
        return Boolean.FALSE;
    }


    private void skuMapInit(BeforeDoOperationEventArgs args) {
        // 1.获取选择值，组装成集合
        List<List<DynamicObject>> allSaleAtrValList = new ArrayList<>(1024);
        // One list of value rows per sale spec, in grid order; the product below is built from
        // these lists.
        List<List<DynamicObject>> saleAtrValList = new ArrayList<>(1024);
        DynamicObjectCollection saleAtrEntry = this.getModel()
                .getEntryEntity("saleattributeentry");
        // 规格属性id与其规格值id列表的映射
        Map<String, List<Object>> atrMap = new HashMap<>(saleAtrEntry.size());

        // Each sale row also adds attribute id → its value ids, used later to find which attribute
        // a value belongs to.
        for (DynamicObject entry : saleAtrEntry) {
            DynamicObjectCollection saleAtrValueEntry = entry
                    .getDynamicObjectCollection("saleatrvalueentry");

            List<DynamicObject> list = new ArrayList<>(saleAtrValueEntry.size());
            list.addAll(saleAtrValueEntry);
            saleAtrValList.add(list);

            String atrId = entry.getString("saleprodattribute.id");
            // The bound value record of each value row is read; dataCheck's save comes first.
            List<Object> atrValIdList = list.stream().map(m -> m
                    .getDynamicObject("saleprodattributevalue")
                    .getPkValue()).collect(Collectors.toList());

            atrMap.put(atrId, atrValIdList);
        }

        // 2.根据规格值各个list的笛卡尔积获取映射数据
        for (List<DynamicObject> list : saleAtrValList) {
            // Cartesian product: the first list makes one-element combinations, and each later
            // list multiplies them. Example: Color [Red, Blue] and Size [S, M, L] give 2 × 3 = 6
            // combinations, Red+S, Red+M, Red+L, Blue+S, Blue+M, Blue+L.
            int size = allSaleAtrValList.size();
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
                        // Each combination is copied before the next value is added, so the
                        // combinations do not share lists.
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
        // No combination clears every mapping row.
        if (size == 0) {
            this.getModel().deleteEntryData("spuskumapentry");
        } else {
            List<List<DynamicObject>> existAtrValList = new ArrayList<>();

            DynamicObjectCollection spuSkuMapCol = this.getModel().getEntryEntity("spuskumapentry");
            // Combinations already present as mapping rows are found by comparing value-id lists
            // as text, in order. [205, 310] matches only a row whose detail rows hold 205 then
            // 310.
            for (DynamicObject entry : spuSkuMapCol) {
                DynamicObjectCollection spuAtrDetailEntry = entry
                        .getDynamicObjectCollection("spuatrdetailentry");
                List<Object> collect = spuAtrDetailEntry.stream()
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

                        if (collect2.toString()
                                .equals(collect.toString())) {
                            existAtrValList.add(list);
                        }
                    }
                }
            }
            // 过滤掉已经存在的组合
            allSaleAtrValList.removeAll(existAtrValList);
            // removeAll compares lists by equality and drops the matched combinations, leaving
            // only new ones.
            size = allSaleAtrValList.size();

            if (size > 0) {
                // One new mapping row is created per remaining combination; the returned indexes
                // address them.
                int[] spuSkuMapRowIds =
                        this.getModel().batchCreateNewEntryRow("spuskumapentry", size);
                StringBuilder mapName = new StringBuilder();
                StringBuilder mapids = new StringBuilder();

                for (int i = 0; i < spuSkuMapRowIds.length; i++) {
                    List<DynamicObject> skuMapList = allSaleAtrValList.get(i);
                    mapName.setLength(0);
                    mapids.setLength(0);
                    mapids.append("[");

                    // The new mapping row is made current so that the nested detail entry calls
                    // below act on it.
                    this.getModel().setEntryCurrentRowIndex("spuskumapentry", spuSkuMapRowIds[i]);
                    // 删除原有数据
                    this.getModel().deleteEntryData("spuatrdetailentry");
                    // 批量创建数据
                    int[] spuAtrdtlRowIds = this.getModel().batchCreateNewEntryRow(
                            "spuatrdetailentry", skuMapList.size());

                    // Each detail row stores one attribute id and value id of the combination.
                    for (int j = 0; j < spuAtrdtlRowIds.length; j++) {
                        DynamicObject detailValueRow = null;
                        Object saleAtrValueId = null;
                        Object attributId = null;

                        detailValueRow = skuMapList.get(j);
                        if (detailValueRow != null && detailValueRow.getDynamicObject(
                                "saleprodattributevalue") != null) {
                            saleAtrValueId = detailValueRow.getDynamicObject("saleprodattributevalue")
                                    .getPkValue();
                            mapName.append(detailValueRow.getDynamicObject(
                                    "saleprodattributevalue")
                                    .getString("name"))
                                    .append('+');

                            // The value's attribute is looked up in atrMap by value id; if several
                            // attributes list it, the last one met wins.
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

                    // The trailing '+' and ',' are cut. Names Red and S give 'Red+S', and the ids
                    // give [{"key":101,"value":205},{"key":102,"value":310}].
                    mapName.setLength(mapName.lastIndexOf("+"));
                    mapids.setLength(mapids.lastIndexOf(","));
                    mapids.append("]");

                    this.getModel()
                            .setValue("atrvaluename", mapName.toString(),
                                    spuSkuMapRowIds[i]);
                    this.getModel().setValue("spumapids", mapids.toString(),
                                    spuSkuMapRowIds[i]);
                    // 来源为"2"时将分录结果置为"1"
                    if ("2".equals(this.getModel().getValue("origin"))) {
                        // Written without a row index, so it goes to the entry's current row, set
                        // above to the new row.
                        this.getModel().setValue("entryresult", "1");
                    }

                    // Runs after every new row and fills SKU defaults into each row that has no
                    // goods yet.
                    this.initSpuSkuMapEntryByProd();
                }

            } else {
                // If every combination already exists, the operation is cancelled with an error.
                this.getView().showErrorNotification(ResManager
                        .loadKDString("没有可以生成的规格值组合。", "PmmProdSpuEdit_6", "scm-pmm-formplugin"));

                args.setCancel(true);
            }
        }
    }

    private void initSpuSkuMapEntryByProd() {
        IFormView parentView = this.getView().getParentView();
        Map<String, Object> customParams = this.getView()
                .getFormShowParameter()
                .getCustomParams();
        // Only under a goods form with a parent view.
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

        // curRow is the mapping row already holding the parent's goods; its pictures and texts
        // become the defaults for rows without goods.
        for (DynamicObject row : spuskumapentry) {
            DynamicObject goods = row.getDynamicObject("goods");
            if ((null != goods) && (goodsId == goods.getLong("id"))) {
                curRow = row;

                break;
            }
        }
        for (DynamicObject row : spuskumapentry) {
            int index = row.getInt("seq") - 1;

            // 判断是否已经带出了商品，如已带出则不再带出
            if (null != model.getValue("goods", index)) {
                // Rows that already have goods are left as they are.
                isExistGoods = true;
            } else {
                Object atrvaluename = this.getModel().getValue("atrvaluename", index);

                // SKU name = SPU name plus the value names with '+' replaced by spaces. Example:
                // Shirt and Red+S give 'Shirt Red S'.
                model.setValue("skuname",
                        this.getModel().getValue("name") + " "
                                + String.valueOf(atrvaluename).replace("+",
                                " "),
                        index);

                // Prices, tax rate, currency and tax type come from the parent goods.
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

                    // Without such a row, the texts come from the parent's two rich text editors
                    // and its packing list and guarantee.
                    RichTextEditor content = this.getView()
                            .getParentView()
                            .getControl("richtexteditorap");
                    RichTextEditor specification = this.getView()
                            .getParentView()
                            .getControl("richtexteditorap1");

                    Object packinglist = prodModel.getValue("packinglist");
                    Object guarantee = prodModel.getValue("guarantee");

                    // 商品描述
                    model.setValue("content", content.getText(), index);
                    model.setValue("content_tag", content.getText(), index);
                    model.setValue("specification", specification.getText(), index);
                    model.setValue("specification_tag", specification.getText(), index);

                    model.setValue("packinglist", packinglist, index);
                    model.setValue("guarantee", guarantee, index);
                }
            }
        }

        // If no row had goods, the parent goods is linked to row 0 when it is stored (id not 0),
        // and its number becomes the SKU number.
        if (!isExistGoods && (spuskumapentry.size() > 0)) {
            DynamicObject dataEntity = prodModel.getDataEntity(true);
            if (0 != prodModel.getDataEntity(true).getLong("id")) {
                model.setValue("goods", prodModel.getDataEntity(true), 0);
            }
            if (!ObjectUtils.isEmpty(prodModel.getValue("number"))) {
                model.setValue("skunumber",
                        prodModel.getValue("number"), 0);
            }

            // A parent goods whose status is not A locks row 0.
            if (!"A".equals(dataEntity.getString("status"))) {
                EntryGrid spuSkuMapEntryGrid = this.getControl("spuskumapentry");

                spuSkuMapEntryGrid.setRowLock(Boolean.TRUE, new int[] {0});
            }
        }
    }


    // 校验规格、规格值及基本信息，通过后调用保存操作
    private boolean dataCheck() {
        DynamicObjectCollection attributeCol =
                this.getModel().getEntryEntity("saleattributeentry");
        // Mapping needs at least one sale spec.
        if (attributeCol == null || attributeCol.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先添加规格。", "PmmProdSpuEdit_19", "scm-pmm-formplugin"));
            return false;
        }

        Map<String, Object> customParams =
                this.getView().getFormShowParameter().getCustomParams();
        // Under a goods form the parent must have name, supplier and create org; otherwise
        // mulmodelcache is put in the parent's cache, mulmodel switched off, and a tip shown.
        if ((null != customParams.get("goodsspu"))
                && (null != this.getView().getParentView())) {
            IDataModel skuModel = this.getView().getParentView().getModel();

            DynamicObject skuDataEntity = skuModel.getDataEntity();
            String name = skuDataEntity.getString("name");
            if (StringUtils.isEmpty(name)) {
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

        // Each sale row needs a name and at least one value row, and each value row a non-blank
        // text; the first gap stops the check with a tip.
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
        // The save is silent under a goods form or for an SPU already stored; a new SPU used on
        // its own shows the normal save message.
        if ((null != customParams.get("goodsspu"))
                || (0 != this.getModel().getDataEntity(true).getLong("id"))) {

            option.setVariableValue("isshowmessage", String.valueOf(Boolean.FALSE));
        }
        // 调用SPU保存操作
        OperationResult operationResult = this.getView().invokeOperation("save",
                option);

        // A failed save blocks skumapinit; under a goods form its errors are shown as one message.
        if (operationResult.isSuccess()) {
            return true;
        }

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

	/**
	 * 执行审批的逻辑前检查
	 */
	private boolean checkBeforeAudit() {
		// A disabled SPU (enable '0') cannot be audited.
		if ("0".equals(this.getModel().getValue("enable"))) {
			this.getView().showTipNotification(
					ResManager.loadKDString("数据已禁用，不能审核。", "PmmProdSpuEdit_1", "scm-pmm-formplugin", new Object[0]));
			return false;
		} else {
			EntryGrid spuSkuMapEntry = this.getControl("spuskumapentry");
			int[] selectRows = spuSkuMapEntry.getSelectRows();
			// Audit works on the selected mapping rows; with none, a tip is shown.
			if (selectRows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请先勾选关联SKU分录。", "PmmProdSpuEdit_2",
						"scm-pmm-formplugin", new Object[0]));
				return false;
			} else {
				List<String> entryIdList = new ArrayList<>(selectRows.length);
				StringBuilder sb = new StringBuilder();
				boolean hasMaintain = false;

				for (int i : selectRows) {
					DynamicObject entry = this.getModel().getEntryRowEntity("spuskumapentry", i);
					// Selected rows not in A are listed as errors. Rows in A are collected by
					// entry id, and hasMaintain notes whether one of them has entryresult '0'.
					if (!"A".equals(entry.getString("confirmstatus"))) {
						sb.append(ResManager.loadKDString("{0}：第{1}行分录确认状态不是待确认，不能审批。", "PmmProdSpuEdit_3",
								"scm-pmm-formplugin",
								new Object[] { this.getModel().getDataEntity().getString("number"), i + 1 }))
								.append("\n");
					} else {
						if ("0".equals(entry.getString("entryresult"))) {
							hasMaintain = true;
						}

						String entryId = String.valueOf(entry.getPkValue());
						entryIdList.add(entryId);
					}
				}

				// Both results are cached for auditResult, which may run later from the auditCfm
				// confirm.
				this.getPageCache().put("hasMaintain", String.valueOf(hasMaintain));
				this.getPageCache().put("entryIdList", String.join(",", entryIdList));
				// All selected rows invalid gives a failure message. Mixed rows show a confirm and
				// return false. All valid returns true.
				if (sb.length() > 0 && entryIdList.size() == 0) {
					this.getView().showMessage(
							ResManager.loadKDString("审核失败。", "PmmProdSpuEdit_4", "scm-pmm-formplugin", new Object[0]),
							String.valueOf(sb), MessageTypes.Default);
					return false;
				} else {
					if (sb.length() > 0) {
						this.getView().showConfirm(ResManager.loadKDString("仅待确认的分录可以审核，请确认是否继续？",
								"PmmProdSpuEdit_5", "scm-pmm-formplugin", new Object[0]), String.valueOf(sb),
								MessageBoxOptions.OKCancel, ConfirmTypes.Default,
								new ConfirmCallBackListener("auditCfm"));
						return false;
					}

					return true;
				}
			}
		}
	}

	/**
	 * 审批结果确认
	 */
	private void auditResult() {
		Map<String, Object> paramMap = new HashMap<>();
		// hasMaintain and entryIdList come from the page cache filled by checkBeforeAudit.
		String hasMaintain = this.getPageCache().get("hasMaintain");
		List<String> entryIds = StringConversionUtil.conversion(this.getPageCache().get("entryIdList"));
		String billid = String.valueOf(this.getModel().getDataEntity().getPkValue());
		paramMap.put("ids", billid);
		paramMap.put("entryIds", String.join(",", entryIds));
		// With no row marked '0', the pmm_spuauditcfm dialog opens with the SPU id and entry ids,
		// and its callback confirmActionId refreshes the form; otherwise statuses are updated here
		// directly.
		if (!Boolean.parseBoolean(hasMaintain)) {
			this.getView()
					.showForm(BillFormUtil.assembleShowDynamicFormParam("pmm_spuauditcfm", paramMap,
							new CloseCallBack(this.getPluginName(), "confirmActionId"), ShowType.Modal));
		} else {
			this.updateConfirmStatus();
		}

	}

	private void updateConfirmStatus() {
		DynamicObject dynamicObject = this.getModel().getDataEntity(true);
		EntryGrid spuSkuMapEntry = this.getControl("spuskumapentry");
		// Status changes apply to the selected rows; unselected A rows only get their result
		// reset.
		int[] select = spuSkuMapEntry.getSelectRows();
		Set<Integer> selectRows = new HashSet<>(select.length);

		for (int selectRow : select) {
			selectRows.add(selectRow);
		}

		DynamicObjectCollection spuskumapentry = dynamicObject.getDynamicObjectCollection("spuskumapentry");
		Set<Long> goodsIds = new HashSet<>(spuskumapentry.size());

		for (int index = 0; index < spuskumapentry.size(); ++index) {
			DynamicObject entry = spuskumapentry.get(index);
			// Selected rows in A: result '1' gives confirmstatus B and collects the goods; any
			// other result gives D.
			if (selectRows.contains(index) && "A".equals(entry.getString("confirmstatus"))) {
				if ("1".equals(entry.getString("entryresult"))) {
					entry.set("confirmstatus", "B");
					goodsIds.add(entry.getLong("goods_id"));
				} else {
					entry.set("confirmstatus", "D");
				}
			} else if ("A".equals(entry.getString("confirmstatus"))) {
				// Unselected A rows get entryresult set to a single space.
				entry.set("entryresult", " ");
			}
		}

		// The SPU is saved before its goods are updated.
		SaveServiceHelper.save(new DynamicObject[] { this.getModel().getDataEntity(true) });
		this.getView().updateView();
		// The confirmed goods get this SPU's number and are stored through
		// SRMStoreDataTraceHelper.
		QFilter idFilter = new QFilter("id", "in", goodsIds);
		DynamicObject[] prods = BusinessDataServiceHelper.load("pmm_prodmanage", "id,spunumber",
				new QFilter[] { idFilter });

		for (DynamicObject prod : prods) {
			prod.set("spunumber", dynamicObject.getString("number"));
		}

		SRMStoreDataTraceHelper.saveStoreData(prods);
		this.getView().showSuccessNotification(
				ResManager.loadKDString("审批成功。", "PmmProdSpuEdit_0", "scm-pmm-formplugin", new Object[0]));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Routes dialog answers by callback id: each id is the operation or field key that asked.
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("auditCfm".equals(callBackId)
				&& messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
			this.auditResult();
		}
		// Yes on deleting sale values removes the linked mapping rows and goods first, then the
		// selected value rows.
		if (StringUtils.equals("deleteentry_saleval", messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			this.deleteAtrVal();
			EntryGrid grid = getView().getControl("saleatrvalueentry");
			getModel().deleteEntryRows("saleatrvalueentry", grid.getSelectRows());
		}
		// Yes on adding a sale or base spec clears the mapping rows and then runs the add.
		if (StringUtils.equals("newentry_saleatr", messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			getModel().deleteEntryData("spuskumapentry");
			getView().invokeOperation("newentry_saleatr");
		}
		if (StringUtils.equals("newentry", messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			getModel().deleteEntryData("spuskumapentry");
			getView().invokeOperation("newentry");
		}
		// Yes on deleting sale specs removes the selected sale rows and every mapping row.
		if (StringUtils.equals("deleteentry_saleatr", messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			EntryGrid grid = getView().getControl("saleattributeentry");
			getModel().deleteEntryRows("saleattributeentry", grid.getSelectRows());
			getModel().deleteEntryData("spuskumapentry");
		}

		// Spec text callbacks receive every answer, since a No must restore the old text.
		if (StringUtils.equals("prodattributetext", messageBoxClosedEvent.getCallBackId())) {
			doProdAttributeTextConfirmBack(messageBoxClosedEvent);
		}
		if (StringUtils.equals("prodattributevaluetext", messageBoxClosedEvent.getCallBackId())) {
			doProdAttributeValueTextConfirmBack(messageBoxClosedEvent);
		}
		if (StringUtils.equals("saleprodattributetext", messageBoxClosedEvent.getCallBackId())) {
			doSaleProdAttributeTextConfirmBack(messageBoxClosedEvent);
		}
		if (StringUtils.equals("saleprodattrvaluetext", messageBoxClosedEvent.getCallBackId())) {
			doSaleProdAttrvalTextConfirmBack(messageBoxClosedEvent);
		}

		if (StringUtils.equals("deletecurgoods", messageBoxClosedEvent.getCallBackId())) {
			doDeleteCurrGoodsConfirmBack(messageBoxClosedEvent);
		}

		if (StringUtils.equals("supplier", messageBoxClosedEvent.getCallBackId())) {
			doSupplierConfirmBack(messageBoxClosedEvent);
		}

	}

	private void doSupplierConfirmBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Yes clears the mapping rows and detaches their goods.
		if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			deleteSpuMapBySupplierChange();
		} else {
			String oldsupplier = this.getPageCache().get("oldsupplier");
			// No restores the cached old supplier under ignoretextchange, so the restore does not
			// ask again.
			this.getPageCache().put("ignoretextchange", "true");
			if (!StringUtils.isEmpty(oldsupplier)) {
				getModel().setValue("supplier", Long.parseLong(oldsupplier));
			} else {
				getModel().setValue("supplier", null);
			}

		}
	}

	private void doDeleteCurrGoodsConfirmBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Only a Yes acts; any other answer leaves the rows and goods as they are.
		if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			if (null != customParams.get("goodsspu")) {
				// 获取父模型的数据实体：商品
				IDataModel skuModel = this.getView().getParentView().getModel();
				// The parent goods is detached and saved at once; ignoremsg is put in this page's
				// cache first.
				getPageCache().put("ignoremsg", "true");
				skuModel.setValue("mulmodel", false);
				skuModel.setValue("spunumber", null);

				this.getView().sendFormAction(this.getView().getParentView());
				SaveServiceHelper.save(new DynamicObject[] { skuModel.getDataEntity(true) });

				EntryGrid spuSkuMapEntry = this.getControl("spuskumapentry");
				// 需要移除的所有关联分录
				int[] selectRows = spuSkuMapEntry.getSelectRows();

				// 获取父界面数据实体：商品
				DynamicObject skuInfo = this.getView().getParentView().getModel().getDataEntity(true);
				long currGoodsId = skuInfo.getLong("id");
				// If the parent's goods is among the selected rows, switchGoods loads that row
				// with isignoreMulmode true, since mulmodel was just switched off.
				for (int i : selectRows) {
					DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("spuskumapentry", i);
					// 判断被删除的商品是否是当前商品，是则切换到其他商品
					if (null == entryRowEntity.getDynamicObject("goods")) {
						continue;
					}

					if (currGoodsId == entryRowEntity.getLong("goods.id") && i >= 0) {
						switchGoods(i, false, true);
						break;
					}
				}
				// The selected mapping rows are removed and the SPU saved.
				getModel().deleteEntryRows("spuskumapentry", selectRows);

				SaveServiceHelper.save(new DynamicObject[] { this.getModel().getDataEntity(true) });
				// 删除缓存中记录的待删除商品
				List<Long> goodsIds = SerializationUtils.fromJsonString(this.getPageCache().get("deletegoodIds"),
						List.class);
				// The other goods cached by checkSkuAtr are then deleted through the delete
				// operation.
				if (goodsIds.size() > 0) {
					OperateOption option = OperateOption.create();
					option.setVariableValue("ishasright", String.valueOf(true));
					option.setVariableValue("isStrict", String.valueOf(false));

					OperationServiceHelper.executeOperate("delete", "pmm_prodmanage", goodsIds.toArray(), option);
				}
			}
		}
	}

	private void doSaleProdAttrvalTextConfirmBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		int salevalrowIndex = getCacheSaleValRowIndex();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Under a goods form: Yes updates linked SKUs in place, No deletes linked rows and goods
		// and binds the new text, Cancel restores the old text. Used on its own: Yes deletes and
		// binds, and any other answer restores.
		if (null != customParams.get("goodsspu")) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				updateSkuEntryBySaleAttrchanage();
			} else if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
				deleteAtrVal();
				updateSaleProdAttrValDynByText(salevalrowIndex);
			} else {
				revertOldValueText("saleprodattrvaluetext", salevalrowIndex);
			}
		} else {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				deleteAtrVal();
				updateSaleProdAttrValDynByText(salevalrowIndex);
			} else {
				revertOldValueText("saleprodattrvaluetext", salevalrowIndex);
			}
		}

	}

	private void updateSaleProdAttrValDynByText(int rowIndex) {
		// Binds a sale value row to the first value record whose name is the text, under the
		// attribute named in the parent sale row.
		int salerowIndex = getCacheSaleRowIndex();
		Object newValue = getModel().getValue("saleprodattrvaluetext", rowIndex);
		// A blank text or no match leaves the binding as it was.
		if (ObjectUtils.isEmpty(newValue) || StringUtils.isEmpty(String.valueOf(newValue).trim())) {
			return;
		}
		QFilter qFilter = new QFilter("name", "=", String.valueOf(newValue));
		Object saleprodattributetext = getModel().getValue("saleprodattributetext", salerowIndex);
		if (!ObjectUtils.isEmpty(saleprodattributetext)) {
			qFilter.and(new QFilter("group.name", "=", String.valueOf(saleprodattributetext)));
		}
		DynamicObjectCollection pmmAtrrs = QueryServiceHelper.query("pmm_prodattributevalue", "id",
				qFilter.toArray());
		if (pmmAtrrs.size() > 0) {
			long atrrId = pmmAtrrs.get(0).getLong("id");
			// The binding write uses the nested (value row, sale row) indexes under
			// ignoretextchange.
			this.getPageCache().put("ignoretextchange", "true");
			getModel().setValue("saleprodattributevalue", atrrId, rowIndex, salerowIndex);
		}

	}

	private void doSaleProdAttributeTextConfirmBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		int salerowIndex = getCacheSaleRowIndex();
		// Yes clears the mapping rows and the sale value rows before binding the new name.
		if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			getModel().deleteEntryData("spuskumapentry");
			getModel().deleteEntryData("saleatrvalueentry");
			updateSaleProdAttrDynByText(salerowIndex);
		} else {
			revertOldValueText("saleprodattributetext", salerowIndex);
		}
	}

	private void updateSaleProdAttrDynByText(int rowIndex) {
		Object newValue = getModel().getValue("saleprodattributetext", rowIndex);
		if (ObjectUtils.isEmpty(newValue) || StringUtils.isEmpty(String.valueOf(newValue).trim())) {
			return;
		}
		// Finds a sale attribute (type '2') by class name in the SPU category. The first hit is
		// bound and its group name copied, or the group text emptied when it has none.
		QFilter qFilter = new QFilter("prodattributename.name", "=", String.valueOf(newValue));
		DynamicObject group = getModel().getDataEntity(true).getDynamicObject("group");
		if (null != group) {
			qFilter.and(new QFilter("group.id", "=", group.getLong("id")));
		}
		qFilter.and(new QFilter("attributetype", "=", "2"));
		DynamicObjectCollection pmmAtrrs = QueryServiceHelper.query("pmm_prodattribute",
				"id,prodattributegroup.name", qFilter.toArray());
		if (pmmAtrrs.size() > 0) {
			long atrrId = pmmAtrrs.get(0).getLong("id");
			this.getPageCache().put("ignoretextchange", "true");
			getModel().setValue("saleprodattribute", atrrId, rowIndex);
			if (!StringUtils.isEmpty(pmmAtrrs.get(0).getString("prodattributegroup.name"))) {
				getModel().setValue("saleprodattrgrouptext",
						pmmAtrrs.get(0).getString("prodattributegroup.name"), rowIndex);
			} else {
				getModel().setValue("saleprodattrgrouptext", null, rowIndex);
			}
		}

	}

	private void doProdAttributeValueTextConfirmBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		int baseIndex = getCacheBaseRowIndex();
		// The value is re-resolved before the SKU map is cleared. The attribute-name path
		// (doProdAttributeTextConfirmBack) clears first.
		if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			// The value is bound before the mapping rows are cleared.
			updateProAttrValDynByText(baseIndex);
			getModel().deleteEntryData("spuskumapentry");
		} else {
			revertOldValueText("prodattributevaluetext", baseIndex);
		}

	}

	private void updateProAttrValDynByText(int rowIndex) {
		Object newValue = getModel().getValue("prodattributevaluetext", rowIndex);
		// The value is looked up under the row's trimmed attribute name when one is typed, else by
		// name alone.
		Object prodattributetext = getModel().getValue("prodattributetext", rowIndex);
		if (ObjectUtils.isEmpty(newValue) || StringUtils.isEmpty(String.valueOf(newValue).trim())) {
			return;
		}
		QFilter qFilter = new QFilter("name", "=", String.valueOf(newValue));
		if (!ObjectUtils.isEmpty(prodattributetext)
				&& !StringUtils.isEmpty(String.valueOf(prodattributetext).trim())) {
			qFilter.and(new QFilter("group.name", "=", String.valueOf(prodattributetext).trim()));
		}

		DynamicObjectCollection pmmAtrrs = QueryServiceHelper.query("pmm_prodattributevalue", "id",
				qFilter.toArray());
		if (pmmAtrrs.size() > 0) {
			long atrrId = pmmAtrrs.get(0).getLong("id");
			this.getPageCache().put("ignoretextchange", "true");
			getModel().setValue("prodattributevalue", atrrId, rowIndex);
		}

	}

	private void doProdAttributeTextConfirmBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		int baseIndex = getCacheBaseRowIndex();
		// Yes clears the mapping rows before binding the name.
		if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			getModel().deleteEntryData("spuskumapentry");
			updateProdAttrDynByText(baseIndex);
		} else {
			revertOldValueText("prodattributetext", baseIndex);
		}

	}

	private void updateProdAttrDynByText(int rowIndex) {
		Object prodattributetext = getModel().getValue("prodattributetext", rowIndex);
		// Finds a base attribute (type '1') by class name in the SPU category, the same way as the
		// sale lookup.
		if (null == prodattributetext || StringUtils.isEmpty(String.valueOf(prodattributetext))) {
			return;
		}
		QFilter qFilter = new QFilter("prodattributename.name", "=", String.valueOf(prodattributetext));
		DynamicObject group = getModel().getDataEntity(true).getDynamicObject("group");
		if (null != group) {
			qFilter.and(new QFilter("group.id", "=", group.getLong("id")));
		}
		qFilter.and(new QFilter("attributetype", "=", "1"));
		DynamicObjectCollection pmmAtrrs = QueryServiceHelper.query("pmm_prodattribute",
				"id,prodattributegroup.name", qFilter.toArray());
		if (pmmAtrrs.size() > 0) {
			long atrrId = pmmAtrrs.get(0).getLong("id");
			this.getPageCache().put("ignoretextchange", "true");
			getModel().setValue("prodattribute", atrrId, rowIndex);
			if (!StringUtils.isEmpty(pmmAtrrs.get(0).getString("prodattributegroup.name"))) {
				getModel().setValue("prodattributegrouptext",
						pmmAtrrs.get(0).getString("prodattributegroup.name"), rowIndex);
			} else {
				getModel().setValue("prodattributegrouptext", null, rowIndex);
			}
		}

	}

	private void revertOldValueText(String fieldName, int rowIndex) {
		// Restores the text cached as oldvaluetext, or null when it is empty, under
		// ignoretextchange.
		String oldvaluetext = this.getPageCache().get("oldvaluetext");
		this.getPageCache().put("ignoretextchange", "true");
		if (StringUtils.isEmpty(oldvaluetext)) {
			getModel().setValue(fieldName, null, rowIndex);
		} else {
			getModel().setValue(fieldName, oldvaluetext, rowIndex);
		}
	}

    private void updateSkuEntryBySaleAttrchanage() {
        // Goods in status A linked to a cleared value are collected here for deletion.
        List<Long> deleteGoodsIds = new ArrayList<>(16);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object goodsspu = customParams.get("goodsspu");
        // 获取修改行的行号
        int salerowIndex = this.getCacheSaleRowIndex();
        // Both the sale row and the value row come from cached indexes.
        int salevalrowIndex = this.getCacheSaleValRowIndex();
        // 获取规格值的值
        Object newValue = this.getModel().getValue("saleprodattrvaluetext", salevalrowIndex);
        // newAtrrId stays 0 when the text is blank or no value record has that name under the
        // attribute.
        long newAtrrId = 0;
        if (!ObjectUtils.isEmpty(newValue) && !StringUtils.isEmpty(String.valueOf(newValue).trim())) {
            QFilter qFilter = new QFilter("name", "=", String.valueOf(newValue));
            Object saleprodattributetext = this.getModel().getValue("saleprodattributetext", salerowIndex);
            if (!ObjectUtils.isEmpty(saleprodattributetext)) {
                qFilter.and(new QFilter("group.name", "=", String.valueOf(saleprodattributetext)));
            }
            // 查询修改的值是否存在
            DynamicObjectCollection pmmAtrrs = QueryServiceHelper.query("pmm_prodattributevalue", "id", qFilter.toArray());
            if (pmmAtrrs.size() > 0) {
                newAtrrId = pmmAtrrs.get(0).getLong("id");
            }
        }
        // 获取销售规格值实体行
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("saleatrvalueentry", salevalrowIndex);
        // 修改前的规格值ID
        long atrValueId = DynamicObjectUtil.getDynamicObjectPk(entryRowEntity, "saleprodattributevalue");
        // The value row still holds the old record here; its id is what the mapping rows contain.
        if (atrValueId != 0) {
            List<Integer> delRow = new ArrayList<>();
            // 获取sku分录
            DynamicObjectCollection mapEntry = this.getModel().getEntryEntity("spuskumapentry");
            for (DynamicObject dynamicObject : mapEntry) {
                String mapJson = dynamicObject.getString("spumapids");
                int seq = dynamicObject.getInt("seq");
                // 判断是否为被修改的行
                if (mapJson.contains(String.valueOf(atrValueId))) {
                    // Matching mapping rows are collected by seq - 1.
                    delRow.add(seq - 1);
                    // 规格值被清空时，记录状态为A的商品待删除
                    if (null != dynamicObject.get("goods") && "A".equals(dynamicObject.getString("goods.status")) && (null == newValue || StringUtils.isEmpty(String.valueOf(newValue).trim()))) {
                        deleteGoodsIds.add(dynamicObject.getLong("goods.id"));
                    }
                }
            }
            // 判断前端是否清空了销售规格值
            if (null != newValue && !StringUtils.isEmpty(String.valueOf(newValue).trim())) {
                // A non-blank text without a record stops here; doSaleProdAttrValueTextChange
                // refuses such a change before asking.
                if (0 == newAtrrId) {
                    return;
                }
                Object attrValueName = String.valueOf(newValue).trim();
                // Each linked mapping row is rewritten: the id in spumapids and the old value name
                // in atrvaluename and skuname are replaced. Example: id 205 → 207 and Red →
                // Crimson turn 'Shirt Red S' into 'Shirt Crimson S'.
                for (Integer rowIndex : delRow) {
                    // 修改规格映射字段
                    Object spumapids = this.getModel().getValue("spumapids", rowIndex);
                    String newSpuMapIds = String.valueOf(spumapids).replace(String.valueOf(atrValueId), String.valueOf(newAtrrId));
                    // 设置新的规格映射值
                    this.getModel().setValue("spumapids", newSpuMapIds, rowIndex);
                    // 修改规格名称值的字段
                    Object atrvaluename = this.getModel().getValue("atrvaluename", rowIndex);
                    String newAttrValeName = String.valueOf(atrvaluename).replace(entryRowEntity.getString("saleprodattributevalue.name"), String.valueOf(attrValueName));
                    // 设置新的规格名称字段
                    this.getModel().setValue("atrvaluename", newAttrValeName, rowIndex);
                    // 修改SKU名称
                    Object skuName = this.getModel().getValue("skuname", rowIndex);
                    String newSkuName = String.valueOf(skuName).replace(entryRowEntity.getString("saleprodattributevalue.name"), String.valueOf(attrValueName));
                    // 设置SKU名称
                    this.getModel().setValue("skuname", newSkuName, rowIndex);
                    // The detail row holding the old value gets the new id, through the nested
                    // (detail row, mapping row) indexes.
                    DynamicObjectCollection spuatrdetailentry = (DynamicObjectCollection) this.getModel().getValue("spuatrdetailentry", rowIndex);
                    for (DynamicObject subRow : spuatrdetailentry) {
                        DynamicObject saleprodattributevalueid = subRow.getDynamicObject("saleprodattributevalueid");
                        // 判断是否为修改的规格值
                        if (atrValueId == saleprodattributevalueid.getLong("id")) {
                            // 直接修改该值的规格值
                            this.getModel().setValue("saleprodattributevalueid_id", newAtrrId, subRow.getInt("seq") - 1 , rowIndex);
                        }
                    }
                }
            } else {
                // 删除关联的SKU行
                int[] rowIndexes = delRow.stream().mapToInt(Integer::intValue).toArray();
                // A cleared value removes its linked mapping rows.
                this.getModel().deleteEntryRows("spuskumapentry", rowIndexes);
            }
        }
        if (!ObjectUtils.isEmpty(goodsspu) && null != this.getView().getParentView()) {
            long id = this.getView().getParentView().getModel().getDataEntity(true).getLong("id");
            // The parent's own goods is kept out of the deletion.
            deleteGoodsIds.remove(id);
            if (deleteGoodsIds.size() > 0) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", String.valueOf(true));
                option.setVariableValue("isStrict", String.valueOf(false));
                OperationServiceHelper.executeOperate("delete", "pmm_prodmanage", deleteGoodsIds.toArray(), option);
            }
        }
        // Finally the value row is bound to the new record, or emptied, under ignoretextchange.
        this.getPageCache().put("ignoretextchange", "true");
        if (0 != newAtrrId) {
            // 修改规格值映射 - 单据体模型
            this.getModel().setValue("saleprodattributevalue", newAtrrId, salevalrowIndex, salerowIndex);
        } else {
            this.getModel().setValue("saleprodattributevalue", null, salevalrowIndex, salerowIndex);
        }

        // sendFormAction pushes the parent view's updates to the client.
        this.getView().sendFormAction(this.getView().getParentView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            // confirmActionId falls through to newSku; both reload the SPU.
            case "confirmActionId":
                // 刷新界面
            case "newSku":
                this.getView().invokeOperation("refresh");
                break;
            // Picker results are routed with the cache key of their row and the entry and field to
            // fill.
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
        // Picture import continues with the choice returned from pbd_picuploadcmf: 'increase'
        // fills empty slots and 'cover' overwrites.
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData != null && "increase".equals(returnData.toString()) && "batchimportpics".equals(actionId)) {
            batchImportPicsByIncrease();
        }
        if (returnData != null && "cover".equals(returnData.toString()) && "batchimportpics".equals(actionId)) {
            batchImportPicsByCover();
        }
    }

    private void dealBaseAttrGroupCloseCallBack(ClosedCallBackEvent closedCallBackEvent, String indexCache, String entryKey, String fieldname) {
        // A null return means the picker closed without a pick.
        if (null != closedCallBackEvent.getReturnData()) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            String baseRowIndex = this.getPageCache().get(indexCache);
            // The target row is the cached row index, 0 when none is cached.
            if (StringUtils.isEmpty(baseRowIndex)) {
                baseRowIndex = "0";
            }
            int index = Integer.parseInt(baseRowIndex);
            // Attribute name fields need the class name looked up (updateField); other fields take
            // the picked row's display name (updateFieldValue).
            if (!fieldname.equals("prodattributetext") && !fieldname.equals("saleprodattributetext")) {
                this.updateFieldValue(rows, index, entryKey, fieldname);
            } else {
                this.updateField(rows, index, entryKey, fieldname);
            }
        }
    }

    private void updateField(ListSelectedRowCollection rows, int index, String entryKey, String fieldname) {
        // With n picks, n - 1 rows are appended at the target row and the names are written to the
        // target and following rows in pick order. Example: three picks at row 1 fill rows 1, 2
        // and 3.
        if (rows.size() > 1) {
            // 追加n-1行
            this.getModel().appendEntryRow(entryKey, index, rows.size() - 1);
            // 增加数据
            Set<Long> idSet = new HashSet<>();
            // Ids are cast to Long and the lookup map is keyed by the id the query returns, so the
            // pick's key must equal it.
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
                String name = id2ProdAtrNameMap.get(row.getPrimaryKeyValue());
                this.getModel().setValue(fieldname, name, index++);
            }
        } else if (rows.size() == 1) {
            // A single pick writes its class name into the target row.
            QFilter qFilter = new QFilter("id", "=", rows.get(0).getPrimaryKeyValue());
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("pmm_prodattribute",
                    "prodattributename.name", qFilter.toArray());
            String name = dynamicObjectCollection.get(0).getString("prodattributename.name");
            this.getModel().setValue(fieldname, name, index);
        }
    }

    private void updateFieldValue(ListSelectedRowCollection rows, int index, String entryKey, String fieldname) {
        if (rows.size() > 1) {
            // Same appending as updateField, but the name comes straight from the picked row.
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
        // Closing does not ask about unsaved changes.
        e.setCheckDataChange(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg0) {
        String fieldKey = arg0.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) arg0.getFormShowParameter();
        switch (fieldKey) {
            // The supplier picker lists mall suppliers with mallstatus B, status C and enabled.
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
                // getValue without a row index reads the attribute of the entry's current row.
                DynamicObject prodAttribute = (DynamicObject) this.getModel().getValue("prodattribute");
                this.getAtrValFilters(showParameter, arg0, prodAttribute);
                break;
            case "saleprodattribute":
                this.getAtrFilters(showParameter, "saleprodattribute");
                break;
            case "saleprodattributevalue":
                DynamicObject saleProdAttribute = (DynamicObject) this.getModel().getValue("saleprodattribute");
                this.getAtrValFilters(showParameter, arg0, saleProdAttribute);
                break;
            case "goods":
                this.getGoodsFilters(showParameter, arg0);
                break;
            // 指定组织
            case "orgfield":
                // The org picker's filters are replaced by the purchasing orgs the user may view;
                // the case then falls through to default.
                this.showOrgFrom(arg0);
            default:
                break;
        }
    }

    private Set<Long> getSupplierIds() {
        // Mall suppliers: mallstatus B, status C, enabled.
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
        // Existing filters are cleared, so only the permission filter applies.
        showParameter.getListFilterParameter().getQFilters().clear();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", userHasAllPurPermissionOrgs));
    }

    /**
     * 选择SKU过滤
     */
    private void getGoodsFilters(ListShowParameter showParameter, BeforeF7SelectEvent arg0) {
        // Goods offered for a mapping row: same supplier and category as the SPU, not linked on
        // another row, with no SPU number or this SPU's number, and carrying every base value and
        // every sale value of the row.
        DynamicObjectCollection spuskumapentry = this.getModel().getEntryEntity("spuskumapentry");
        // Goods already linked on any mapping row are excluded.
        List<Long> choiceSkuList = spuskumapentry.stream().filter(k -> k.getDynamicObject("goods") != null).map(k -> k.getLong("goods_id")).collect(Collectors.toList());
        Long supplierId = (Long) this.getModel().getValue("supplier_id");
        Long categoryId = (Long) this.getModel().getValue("group_id");
        // 获取基本属性值ID
        DynamicObjectCollection baseAtrEntry = this.getModel().getEntryEntity("baseattributeentry");
        List<Long> baseAtrValIdList = baseAtrEntry.stream().filter(m -> m.getDynamicObject("prodattributevalue") != null).
                map(m -> m.getDynamicObject("prodattributevalue").getLong("id")).collect(Collectors.toList());
        int rowIndex = arg0.getRow();
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("spuskumapentry", rowIndex);
        DynamicObjectCollection spuAtrDetailEntry = entryRowEntity.getDynamicObjectCollection("spuatrdetailentry");
        List<Long> atrValIds = spuAtrDetailEntry.stream().map(m -> m.getDynamicObject("saleprodattributevalueid").getLong("id")).collect(Collectors.toList());
        // 获取当前行所有SPU属性
        List<Long> spuAtrList = new ArrayList<>(baseAtrValIdList.size() + atrValIds.size());
        spuAtrList.addAll(baseAtrValIdList);
        spuAtrList.addAll(atrValIds);
        // spunumber ' ' counts as empty, and the 'is null' test takes a placeholder argument.
        QFilter prodFilter = new QFilter("supplier", "=", supplierId).and(new QFilter("category", "=", categoryId)).and
                (new QFilter("id", "not in", choiceSkuList)).and
                (new QFilter("spunumber", "is null", " ").or("spunumber", "=", " ").or("spunumber", "=", this.getModel().getValue("number")));
        Map<Long, List<Long>> prodIdAndAttrIdsMap = new HashMap<>();
        // The dataset has one row per goods attribute value, ordered by id; the rows are grouped
        // into goods id → value ids.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getPluginName(), "ent_prodmanage", "id,prodattributeentry.prodattributevalue " +
                "prodattributevalue", new QFilter[]{prodFilter}, "id")) {
            dataSet.forEach(row -> {
                List<Long> attrIds = prodIdAndAttrIdsMap.computeIfAbsent(row.getLong("id"), k -> new ArrayList<>());
                attrIds.add(row.getLong("prodattributevalue"));
            });
        }
        // Example: the row needs values [11, 21, 31]. Goods with [11, 21, 31, 40] qualifies and
        // goods with [11, 21] does not.
        List<Object> idList = new ArrayList<>(prodIdAndAttrIdsMap.size());
        for (Map.Entry<Long, List<Long>> entry : prodIdAndAttrIdsMap.entrySet()) {
            Long prodId = entry.getKey();
            List<Long> attrIds = entry.getValue();
            // 判断该物料是否拥有所有的属性
            if (attrIds.containsAll(spuAtrList)) {
                idList.add(prodId);
            }
        }
        // When no material qualifies, 0 is added so the in-filter still has one value.
        if (idList.isEmpty()) {
            idList.add(0);
        }
        // Matching goods with several attribute rows are listed once, because ismergerows is set.
        QFilter filter = new QFilter("id", "in", idList);
        // 设置将相同物料的行合并一起
        showParameter.setCustomParam("ismergerows", Boolean.TRUE);
        // 添加过滤条件
        showParameter.getListFilterParameter().getQFilters().add(filter);
    }

    private void getAtrValFilters(ListShowParameter showParameter, BeforeF7SelectEvent arg0, DynamicObject prodAttribute) {
        // hasChecked is set when the missing-name message came from getLookUpList or
        // setItemByNumber; the next F7 event is then cancelled silently and the flag cleared.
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
            // Allowed values: enabled values of the attribute's class, minus values already on the
            // sale value rows.
            Long prodAttributeClassId = prodAttribute.getLong("prodattributename.id");
            QFilter prodAttributeFilter = new QFilter("group", "=", prodAttributeClassId).and(new QFilter("enable", "=", "1"));
            DynamicObjectCollection prodAttributeDyoCol = QueryServiceHelper.query("ent_prodattributevalue", "id", new QFilter[]{prodAttributeFilter});
            List<Long> idList = prodAttributeDyoCol.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
            DynamicObjectCollection saleAtrValEntry = this.getModel().getEntryEntity("saleatrvalueentry");
            QFilter filter = new QFilter("id", "in", idList);
            if (saleAtrValEntry != null) {
                List<Object> attrValIdList = saleAtrValEntry.stream().filter(m -> m.getDynamicObject("saleprodattributevalue") != null).
                        map(m -> m.getDynamicObject("saleprodattributevalue").getPkValue()).collect(Collectors.toList());
                // Sale values already bound are excluded from the list.
                filter.and(new QFilter("id", "not in", attrValIdList));
            }
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }

    private void getAtrFilters(ListShowParameter showParameter, String attrTag) {
        // Attributes of the SPU category, or of category 0 when none is set.
        DynamicObject category = (DynamicObject) this.getModel().getValue("group");
        // 获取分类ID
        Long categoryId = category != null ? category.getLong("id") : 0L;
        QFilter prodAttributeFilter = new QFilter("group", "=", categoryId);
        DynamicObjectCollection prodAttributeDyoCol = QueryServiceHelper.query("ent_prodattribute", "id", new QFilter[]{prodAttributeFilter});
        List<Long> idList = prodAttributeDyoCol.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        List<Object> attrIdList = new ArrayList<>(16);
        // attrTag picks which grid's bound attributes are excluded, base or sale.
        if ("prodattribute".equals(attrTag)) {
            DynamicObjectCollection baseAtrEntry = this.getModel().getEntryEntity("baseattributeentry");
            attrIdList = baseAtrEntry.stream().filter(m -> m.getDynamicObject("prodattribute") != null).map(m -> m.getDynamicObject("prodattribute").getPkValue()).collect(Collectors.toList());
        } else {
            DynamicObjectCollection saleAtrEntry = this.getModel().getEntryEntity("saleattributeentry");
            attrIdList = saleAtrEntry.stream().filter(m -> m.getDynamicObject("saleprodattribute") != null).map(m -> m.getDynamicObject("saleprodattribute").getPkValue()).collect(Collectors.toList());
        }
        QFilter filter = new QFilter("id", "in", idList).and(new QFilter("id", "not in", attrIdList));
        showParameter.getListFilterParameter().getQFilters().add(filter);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
		int rowIndex = e.getRowIndex();
        // The skunumber link opens the linked goods read-only in a new tab with source 'spulink'.
        if ("skunumber".equals(fieldName) && null != getModel().getValue("goods", rowIndex)) {
            DynamicObject goods = (DynamicObject) getModel().getValue("goods", rowIndex);
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("pmm_prodmanage");
            showParameter.setPkId(goods.getLong("id"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("source", "spulink");
            showParameter.setCustomParams(paramMap);
            getView().showForm(showParameter);
        }
        if ("prodattributetext".equals(fieldName)) {
            // Spec text links open the bound master record; the row comes from the cached index of
            // the last row click, not from the event.
            int cacheBaseRowIndex = getCacheBaseRowIndex();
            Object prodattribute = getModel().getValue("prodattribute", cacheBaseRowIndex);
            if (null != prodattribute) {
                DynamicObject info = (DynamicObject) prodattribute;
                showBaseF7ByLink("pmm_prodattribute", info.getLong("id"));
            }
        }
        if ("prodattributevaluetext".equals(fieldName)) {
            int cacheBaseRowIndex = getCacheBaseRowIndex();
            Object prodattributevalue = getModel().getValue("prodattributevalue", cacheBaseRowIndex);
            if (null != prodattributevalue) {
                DynamicObject info = (DynamicObject) prodattributevalue;
                showBaseF7ByLink("pmm_prodattributevalue", info.getLong("id"));
            }
        }
        if ("saleprodattributetext".equals(fieldName)) {
            int cacheSaleRowIndex = getCacheSaleRowIndex();
            Object prodattribute = getModel().getValue("saleprodattribute", cacheSaleRowIndex);
            if (null != prodattribute) {
                DynamicObject info = (DynamicObject) prodattribute;
                showBaseF7ByLink("pmm_prodattribute", info.getLong("id"));
            }
        }
        if ("saleprodattrvaluetext".equals(fieldName)) {
            int cacheSaleValRowIndex = getCacheSaleValRowIndex();
            Object saleprodattributevalue = getModel().getValue("saleprodattributevalue", cacheSaleValRowIndex);
            if (null != saleprodattributevalue) {
                DynamicObject info = (DynamicObject) saleprodattributevalue;
                showBaseF7ByLink("pmm_prodattributevalue", info.getLong("id"));
            }
        }
    }

	/**
	 * Opens a master record read-only in a new tab.
	 */
	private void showBaseF7ByLink(String formId, long pk) {
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId(formId);
		showParameter.setPkId(pk);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.VIEW);
		getView().showForm(showParameter);
	}

	@Override
    public void entryRowClick(RowClickEvent evt) {
        Control source = (Control)evt.getSource();
        int rowIndex = evt.getRow();
		// -1 means the click hit no row.
		if (rowIndex == -1) {
			return;
		}
        if (StringUtils.equals("spuskumapentry", source.getKey())) {
        	// lastrowIndex keeps the previous mapping row (0 if none). switchGoods reads rowIndex
        	// before it is updated below, so it sees the previous row.
        	if (!StringUtils.isEmpty(getPageCache().get("rowIndex"))) {
        		getPageCache().put("lastrowIndex", getPageCache().get("rowIndex"));
        	}else {
        		getPageCache().put("lastrowIndex", "0");
        	}
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            if(null != customParams.get("goodsspu")){
                switchGoods(rowIndex, true, false);
            }
			getPageCache().put("rowIndex", String.valueOf(rowIndex));
        }
        // Each spec grid caches its last clicked row for the text handlers, pickers and
        // hyperlinks.
        if (StringUtils.equals("baseattributeentry", source.getKey())){
            getPageCache().put("baserowIndex", String.valueOf(rowIndex));
        }
        if (StringUtils.equals("saleattributeentry", source.getKey())){
            getPageCache().put("salerowIndex", String.valueOf(rowIndex));
        }
        if (StringUtils.equals("saleatrvalueentry", source.getKey())){
            getPageCache().put("salevalrowIndex", String.valueOf(rowIndex));
        }
    }
	
	/**
	 * The last clicked base row, 0 when none.
	 */
	private int getCacheBaseRowIndex(){
        String baserowIndex = getPageCache().get("baserowIndex");
        if (StringUtils.isEmpty(baserowIndex)) {
            baserowIndex = "0";
        }
        return Integer.parseInt(baserowIndex);
    }
	
	/**
	 * Kept within the sale rows: an index past the end becomes the last row, so cached 3 with two
	 * rows gives 1. With no rows the cached value is returned as it is.
	 */
	private int getCacheSaleRowIndex(){
        String salerowIndex = getPageCache().get("salerowIndex");
        if (StringUtils.isEmpty(salerowIndex)) {
        	salerowIndex = "0";
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection saleattributeentry = dataEntity.getDynamicObjectCollection("saleattributeentry");
        if(saleattributeentry.size()>0 && saleattributeentry.size() <= Integer.parseInt(salerowIndex)) {
        	return saleattributeentry.size()-1;
        }
        return Integer.parseInt(salerowIndex);
    }
	
	/**
	 * The last clicked sale value row, 0 when none; it is not checked against the row count.
	 */
	private int getCacheSaleValRowIndex(){
        String salevalrowIndex = getPageCache().get("salevalrowIndex");
        if (StringUtils.isEmpty(salevalrowIndex)) {
        	salevalrowIndex = "0";
        }
        return Integer.parseInt(salevalrowIndex);
    }

    /**
     * Moves the rich text, packing list, guarantee and pictures shown on the parent form between the
     * previously selected SPU-SKU row and the newly selected one.
     *
     * @param rowIndex  the newly selected row
     * @param isUpdate  whether the parent form's values are first saved back into the previous row
     * @param isignoreMulmode whether to switch even when the parent form is not in multi-model mode
     */
	private void switchGoods(int rowIndex, boolean isUpdate, boolean isignoreMulmode) {
        // rowIndex in the cache is the row the parent currently shows. The same row ends here and
        // removes entryRowClick.
        String oldIndexStr = getPageCache().get("rowIndex");
        if (!StringUtils.isEmpty(oldIndexStr)) {
            if (Integer.parseInt(oldIndexStr) == rowIndex) {
                getPageCache().remove("entryRowClick");
                return;
            } else {
                DynamicObjectCollection spuskumapentry = getModel().getDataEntity(true).getDynamicObjectCollection("spuskumapentry");
                // the previous row no longer exists
                if (Integer.parseInt(oldIndexStr)+1 > spuskumapentry.size()) {
                    // If the previous row no longer exists, it is taken to be the new one, so
                    // isUpdate writes the parent's values into the new row.
                    oldIndexStr = String.valueOf(rowIndex);
                }
            }
        } else {
            // With no previous row, 0 is assumed and cached.
            oldIndexStr = "0";
            getPageCache().put("rowIndex", oldIndexStr);
        }

        IFormView parentView = getView().getParentView();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (null != parentView && null != customParams.get("goodsspu")) {

            getView().getParentView().updateView("guarantee");
            IDataModel prodModel = getView().getParentView().getModel();
            Object mulmodel = prodModel.getValue("mulmodel");
            // Switching happens in multi-model mode, or when isignoreMulmode forces it.
            if (Boolean.parseBoolean(String.valueOf(mulmodel)) || isignoreMulmode) {
                // updateSkuField is 'false' while values are copied and removed at the end.
                getPageCache().put("updateSkuField", "false");
                IDataModel model = getModel();
                RichTextEditor content = getView().getParentView().getControl("richtexteditorap");
                RichTextEditor specification = getView().getParentView().getControl("richtexteditorap1");

                // isUpdate first stores the parent's current texts and pictures into the previous
                // row, so edits made on the parent are kept when switching.
                if(isUpdate){
                    Object packinglist = prodModel.getValue("packinglist");
                    Object guarantee = prodModel.getValue("guarantee");
                    int oldIndex = Integer.parseInt(oldIndexStr);

                    model.setValue("content", content.getText(), oldIndex);
                    model.setValue("content_tag", content.getText(), oldIndex);
                    model.setValue("specification", specification.getText(), oldIndex);
                    model.setValue("specification_tag", specification.getText(), oldIndex);
                    model.setValue("packinglist", packinglist, oldIndex);
                    model.setValue("guarantee", guarantee, oldIndex);
                    model.setValue("thumbnail", prodModel.getValue("thumbnail"), oldIndex);
                    model.setValue("picture1", prodModel.getValue("picture1"), oldIndex);
                    model.setValue("picture2", prodModel.getValue("picture2"), oldIndex);
                    model.setValue("picture3", prodModel.getValue("picture3"), oldIndex);
                    model.setValue("picture4", prodModel.getValue("picture4"), oldIndex);
                }
                // Then the new row's values are loaded into the parent.
                prodModel.setValue("content", model.getValue("content",  rowIndex));
                prodModel.setValue("content_tag", model.getValue("content_tag",  rowIndex));
                prodModel.setValue("specification", model.getValue("specification",  rowIndex));
                prodModel.setValue("specification_tag", model.getValue("specification_tag",  rowIndex));
                prodModel.setValue("packinglist", model.getValue("packinglist",  rowIndex));
                prodModel.setValue("guarantee", model.getValue("guarantee",  rowIndex));
                prodModel.setValue("thumbnail", model.getValue("thumbnail",  rowIndex));
                prodModel.setValue("picture1", model.getValue("picture1",  rowIndex));
                prodModel.setValue("picture2", model.getValue("picture2",  rowIndex));
                prodModel.setValue("picture3", model.getValue("picture3",  rowIndex));
                prodModel.setValue("picture4", model.getValue("picture4",  rowIndex));

                // A null tag empties the editor, so the previous row's text is not kept for this row.
                if (null != model.getValue("content_tag",  rowIndex)) {
                    content.setText(String.valueOf(model.getValue("content_tag",  rowIndex)));
                } else {
                    content.setText("");
                }
                if (null != model.getValue("specification_tag",  rowIndex)) {
                    specification.setText(String.valueOf(model.getValue("specification_tag",  rowIndex)));
                } else {
                    specification.setText("");
                }

                if(null != getView().getParentView()){
                    // The parent's business panels are editable only when the row's goods is in
                    // status A.
                    if (null != model.getValue("goods", rowIndex)) {
                        DynamicObject goods = (DynamicObject) model.getValue("goods", rowIndex);
                        if ("A".equals(goods.getString("status"))) {
                            getView().getParentView().setEnable(Boolean.TRUE, new String[]{"flexpanelap", "pl_bizinfo"});
                        } else {
                            getView().getParentView().setEnable(Boolean.FALSE, new String[]{"flexpanelap", "pl_bizinfo"});
                        }
                    }
                    // switchGoods does not update the rowIndex cache itself; entryRowClick does
                    // that after the call.
                    getView().sendFormAction(getView().getParentView());
                }
                getPageCache().remove("updateSkuField");
            }
        }

    }
	
	@Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // After loading, the editable texts are filled from the bound records: attribute name, its
        // group name and value name. Rows without a binding keep their stored text.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection baseattributeentry = dataEntity.getDynamicObjectCollection("baseattributeentry");
        for (DynamicObject row : baseattributeentry) {
            int index = row.getInt("seq") - 1;
            DynamicObject prodattribute = row.getDynamicObject("prodattribute");
            if (null != prodattribute) {
                this.getModel().setValue("prodattributetext", prodattribute.getString("name"), index);
                DynamicObject prodattributegroup = prodattribute.getDynamicObject("prodattributegroup");
                if (null!=prodattributegroup) {
                	this.getModel().setValue("prodattributegrouptext", prodattributegroup.getString("name"), index);
                }
            }
            DynamicObject prodattributevalue = row.getDynamicObject("prodattributevalue");
            if (null != prodattributevalue) {
                this.getModel().setValue("prodattributevaluetext", prodattributevalue.getString("name"), index);
            }
        }
        DynamicObjectCollection saleattributeentry =dataEntity.getDynamicObjectCollection("saleattributeentry");
        for (DynamicObject row : saleattributeentry) {
            int index = row.getInt("seq") - 1;
            DynamicObject saleprodattribute = row.getDynamicObject("saleprodattribute");
            if (null != saleprodattribute) {
                this.getModel().setValue("saleprodattributetext", saleprodattribute.getString("name"), index);
                DynamicObject prodattributegroup = saleprodattribute.getDynamicObject("prodattributegroup");
                if (null!=prodattributegroup) {
                    this.getModel().setValue("saleprodattrgrouptext", prodattributegroup.getString("name"), index);
                }
            }
            // Nested value rows are written with (value row, sale row) indexes.
            DynamicObjectCollection saleatrvalueentry = row.getDynamicObjectCollection("saleatrvalueentry");
            for (DynamicObject subRow : saleatrvalueentry) {
            	int subIndex = subRow.getInt("seq") - 1;
                DynamicObject saleprodattributevalue = subRow.getDynamicObject("saleprodattributevalue");
                if (null != saleprodattributevalue) {
                    this.getModel().setValue("saleprodattrvaluetext", saleprodattributevalue.getString("name"), subIndex, index);
                }
            }
        }
    }

}
