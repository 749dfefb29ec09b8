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

/**
 * Edit plugin for the SPU bill. It keeps prices, pictures, spec names and values and the SKU map
 * entry in step, and asks for confirmation before edits that would clear linked SKU rows.
 */
public class PmmProdSpuEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener, HyperLinkClickListener, UploadListener {

    private static final Log log = LogFactory.getLog(PmmProdSpuEdit.class);
    private static final String NEWSKU = "newsku";
    private static final String SKUMAPINIT = "skumapinit";
    private static final String NEWENTRY_SALEATR = "newentry_saleatr";// 缓存新增销售规格
    private static final String DELETEENTRY_SALEATR = "deleteentry_saleatr";// 缓存删除销售规格
    private static final String DELETEENTRY_SALEVAL = "deleteentry_saleval";
    private static final String DELETEENTRY_MAP = "deleteentry_map";// 缓存删除赛选
    private static final String NEWENTRY = "newentry";
    private final BigDecimal ZERO = BigDecimal.ZERO;
    private boolean flag = false;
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
        super.propertyChanged(e);
        if (flag) {
            flag = true;
            return;
        }
        // A programmatic revert sets this marker first, so the change event it fires again is
        // swallowed once here instead of being validated a second time; the marker is removed on
        // first use.
        String ignoretextchange = (String) this.getPageCache().get("ignoretextchange");
        if (!StringUtils.isEmpty(ignoretextchange)) {
            this.getPageCache().remove("ignoretextchange");
            return;
        }
        //修改的行
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String fieldName = e.getProperty().getName();
        IDataModel model = this.getModel();
        switch (fieldName) {
            // 单价
            case PRICE:
                calTaxPriceByPrice(model, rowIndex);
                break;
            // 含税单价( 单位：元)
            case TAXPRICE:
            // A tax rate change takes the same path as a tax-inclusive price change.
            case "taxrateid":
                calPriceByTaxPrice(model, rowIndex);
                break;
            //商品
            case "goods":
                doGoodsChange(e, rowIndex);
                break;
            //商品图片
            case "thumbnail":
            case "picture1":
            case "picture2":
            case "picture3":
            case "picture4":
                updatePictureSkuPage(fieldName, rowIndex);
                break;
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
            case "supplier":
                doSupplierChange(e);
                break;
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
        Object saleprodattribute = (Object) this.getModel().getValue("saleprodattribute",rowIndex);
        Object saleprodattributetext = (Object) this.getModel().getValue("saleprodattributetext",rowIndex);
        Object newValue = e.getChangeSet()[0].getNewValue();
        String saleprodattrgrouptext = "";
        if(!ObjectUtils.isEmpty(newValue)){
            saleprodattrgrouptext = String.valueOf(newValue);
        }
        //已存在关联的规格
        if(null != saleprodattribute){
            DynamicObject prodattributeDyn = (DynamicObject)saleprodattribute;
            //规格名称未修改时，校验规格分组是否一致
            if(saleprodattributetext.equals(prodattributeDyn.getString("name"))){
                DynamicObject prodattributegroup = prodattributeDyn.getDynamicObject("prodattributegroup");
                if(null != prodattributegroup &&  !saleprodattrgrouptext.equals(prodattributegroup.getString("name"))){
                    String msg = ResManager.loadKDString("规格名称“{0}”已存在关联的规格分组“{1}”。", "PmmProdSpuEdit_50", "scm-pmm-formplugin", prodattributeDyn.getString("name"),prodattributegroup.getString("name"));
                    this.getView().showErrorNotification(msg);
                    this.getPageCache().put("ignoretextchange", "true");
                    // Put the group text back to its previous value; the marker set just above
                    // stops this from being handled again.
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
        Object prodattribute = (Object) this.getModel().getValue("prodattribute",rowIndex);
        Object prodattributetext = (Object) this.getModel().getValue("prodattributetext",rowIndex);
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
        // Loads the bill's SKU map entry so the handler can decide whether to ask before clearing
        // it.
        DynamicObject dataEntity = (DynamicObject) this.getModel().getDataEntity(true);
        DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
        Map<String, Object>  customParams = this.getView().getFormShowParameter().getCustomParams();
        // When opened with a goodsspu parameter, a supplier change leaves the SKU map entry as it
        // is.
        if(null != customParams.get("goodsspu")){
            return;
        }
        //已存在商品分录，提示弹窗
        if(spuskumapentry.size() >0){
            //确定继续吗？将清空已设置的商品分录。
            String msg = ResManager.loadKDString("切换后将自动清空关联的SKU，是否继续？", "PmmProdSpuEdit_49", "scm-pmm-formplugin");
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("supplier", this);
            Object oldValue = e.getChangeSet()[0].getOldValue();
            if(null != oldValue){
                DynamicObject oldSUpplier = (DynamicObject)oldValue;
                // The old supplier id is cached only when there was one, for the "supplier"
                // confirm callback.
                this.getPageCache().put("oldsupplier",oldSUpplier.getString("id"));
            }
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        }else{
            // No map rows, so the reset runs at once without asking.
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
        IDataModel model = this.getModel();
        boolean newValue = (boolean) e.getChangeSet()[0].getNewValue();
        DynamicObjectCollection spuskumapentry = model.getDataEntity(true).getDynamicObjectCollection("spuskumapentry");
        //取消平台主推时，判断其余行是否均非平台主推
        if(!newValue){
            boolean allFalse = true;
            for (int i = 0; i < spuskumapentry.size(); i++) {
                if(i != rowIndex &&  (boolean)model.getValue("displaymainprod", i)){
                    allFalse = false;
                    break;
                }
            }
            // 都不是平台主推时，全部设为名片主推
            if(allFalse){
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
        DynamicObject dataEntity = (DynamicObject) this.getModel().getDataEntity(true);
        DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
        Set<Long> goodsIds = new HashSet<>(16);
        for(DynamicObject row : spuskumapentry){
            DynamicObject goods = row.getDynamicObject("goods");
            if(null != goods){
                goodsIds.add(goods.getLong("id"));
            }
        }
        // Goods ids are collected before this call because deleting the entry removes the rows
        // they are read from; the set also drops goods that appear on several rows.
        this.getModel().deleteEntryData("spuskumapentry");
        if(goodsIds.size() > 0){
            QFilter qFilter = new QFilter("id", "in", goodsIds);
            // Only goods that still load are reset and saved; an empty id set never reaches the
            // query.
            DynamicObject[] pmm_prodmanages = BusinessDataServiceHelper.load("pmm_prodmanage", "mulmodel,spunumber", qFilter.toArray());
            for (DynamicObject goods: pmm_prodmanages) {
                goods.set("mulmodel",false);
                goods.set("spunumber",null);
            }
            if(pmm_prodmanages.length > 0){
                SaveServiceHelper.save(pmm_prodmanages);
            }
        }
    }

    /**
     * Handles an edit of a sale spec value. Without linked goods, the value is applied directly;
     * with them, the edit is refused, confirmed or reverted.
     */
    private void doSaleProdAttrValueTextChange(PropertyChangedArgs e, int rowIndex) {
        Object newValue = e.getChangeSet()[0].getNewValue();
        String fieldName = e.getProperty().getName();
        int salerowIndex = this.getCacheSaleRowIndex();
        Object prodattributetext = (Object) this.getModel().getValue("saleprodattributetext",salerowIndex);
        //如果规格值不为空，而规格名称为空，需要进行提示
        if(!ObjectUtils.isEmpty(newValue) && StringUtils.isEmpty(String.valueOf(prodattributetext).trim()) ){
            String msg = ResManager.loadKDString("请先填写“规格名称”，再填写“规格值”。", "PmmProdSpuEdit_33", "scm-pmm-formplugin");
            this.getView().showMessage(msg);
            //将规格值清空
            this.getModel().setValue("saleprodattrvaluetext",null,rowIndex,salerowIndex);
        }
        DynamicObject dataEntity = (DynamicObject) this.getModel().getDataEntity(true);
        DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
        // 关联过商品
        if(spuskumapentry.size() > 0 ) {
            //已被商品分录引用，不可进行修改
            if(checkAtrVal("modify")){
                int saleRowIndex = this.getCacheSaleRowIndex();
                this.getPageCache().put("ignoretextchange", "true");
                this.getModel().setValue(fieldName,e.getChangeSet()[0].getOldValue(),rowIndex,saleRowIndex);
                return;
            }
            Map<String, Object>  customParams = this.getView().getFormShowParameter().getCustomParams();
            boolean existAtrVal = isExistAtrVal();
            //销售规格被商品引用
            if(existAtrVal){
                if(ObjectUtils.isEmpty(e.getChangeSet()[0].getOldValue())){
                    // The pre-edit value is cached as text, empty when there was none, for the
                    // confirm callback keyed by the field name.
                    this.getPageCache().put("oldvaluetext", "");
                }else{
                    this.getPageCache().put("oldvaluetext", String.valueOf(e.getChangeSet()[0].getOldValue()));
                }
                String msg = "";
                if(null == customParams.get("goodsspu")){
                    msg = ResManager.loadKDString("修改销售规格的规格内容，将清空关联的SKU分录，确定删除吗？", "PmmProdSpuEdit_28", "scm-pmm-formplugin");
                }else{
                    //该规格内容已被SKU引用，是否更新关联的SKU信息？
                    msg = ResManager.loadKDString("该规格内容已被SKU引用，是否更新关联的SKU信息？", "PmmProdSpuEdit_32", "scm-pmm-formplugin");
                    if(null != newValue && !StringUtils.isEmpty(String.valueOf(newValue))){
                        //判断该规格值是否已存在
                        QFilter qFilter = new QFilter("name", "=",  String.valueOf(newValue));
                        Object prodattributevaluetext = (Object) this.getModel().getValue("saleprodattributetext",salerowIndex);
                        if(!ObjectUtils.isEmpty(prodattributevaluetext) ){
                            qFilter.and(new QFilter("group.name", "=",  String.valueOf(prodattributevaluetext)));
                        }
                        boolean isExists = QueryServiceHelper.exists("pmm_prodattributevalue", qFilter.toArray());
                        if(!isExists){
                            msg = ResManager.loadKDString("当前规格值已被SKU引用，无法修改。", "PmmProdSpuEdit_43", "scm-pmm-formplugin");
                            this.getView().showErrorNotification(msg);
                            revertOldValueText("saleprodattrvaluetext",rowIndex);
                            return;
                        }
                    }
                }
                if(null == customParams.get("goodsspu")){
                    //确定继续吗？将清空已设置的商品分录。
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(fieldName, this);
                    this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                }else{
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(fieldName, this);
                    Map<Integer, String> btnNameMaps = new HashMap<>(16);
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("更新关联的SKU。", "PmmProdSpuEdit_34", "scm-pmm-formplugin"));
                    btnNameMaps.put(MessageBoxResult.No.getValue(),ResManager.loadKDString("删除关联SKU。", "PmmProdSpuEdit_35", "scm-pmm-formplugin"));
                    // Yes updates the linked SKUs, No deletes them, and Cancel is a third choice
                    // that only exists in this goodsspu mode.
                    this.getView().showConfirm(msg, "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, confirmCallBacks,btnNameMaps);
                }
            }
        }else{ // 未关联商品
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
        String fieldName = e.getProperty().getName();
        DynamicObject dataEntity = (DynamicObject) this.getModel().getDataEntity(true);
        Map<String, Object>  customParams = this.getView().getFormShowParameter().getCustomParams();
        // 销售规格分录
        DynamicObjectCollection saleattributeentry = dataEntity.getDynamicObjectCollection("saleattributeentry");
        Object newValue = e.getChangeSet()[0].getNewValue();
        //校验销售规格存在重复的规格名称
        for(DynamicObject row : saleattributeentry){
            // seq is 1-based while rowIndex is 0-based, e.g. seq 3 is compared as index 2, so the
            // edited row is skipped and not reported as its own duplicate.
            int index = row.getInt("seq") - 1;
            //自身不需要比较
            if(index == rowIndex){
                continue;
            }
            String tarProdattributetext = row.getString("saleprodattributetext").trim();
            //规格名称不为空时，需要比较
            if(null != newValue && !StringUtils.isEmpty(tarProdattributetext) ){
                if(tarProdattributetext.equals(String.valueOf(newValue).trim())){
                    String msg = ResManager.loadKDString("销售规格第{0}行存在重复的规格名称，请修改。", "PmmProdSpuEdit_48", "scm-pmm-formplugin", row.getInt("seq"));
                    this.getView().showErrorNotification(msg);
                    this.getPageCache().put("ignoretextchange", "true");
                    this.getModel().setValue("saleprodattributetext",e.getChangeSet()[0].getOldValue(),rowIndex);
                    return;
                }
            }
        }
        //校验销售规格，基本规格是否存在重复，存在重复则提示
        DynamicObjectCollection baseattributeentry = dataEntity.getDynamicObjectCollection("baseattributeentry");
        // Sale spec names must also differ from every base spec name, with no row excluded.
        for(DynamicObject row : baseattributeentry){
            String prodattributetext = row.getString("prodattributetext").trim();
            //规格名称不为空时，需要进行比较
            if(null != newValue && !StringUtils.isEmpty(prodattributetext)){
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
            DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
            if (spuskumapentry.size() > 0) {
                //缓存修改前的值
                if(ObjectUtils.isEmpty(e.getChangeSet()[0].getOldValue())){
                    this.getPageCache().put("oldvaluetext", "");
                }else{
                    this.getPageCache().put("oldvaluetext", String.valueOf(e.getChangeSet()[0].getOldValue()));
                }
                //确定继续吗？将清空已设置的商品分录。
                String msg = ResManager.loadKDString("修改销售规格的规格内容，将清空关联的SKU分录，确定删除吗？", "PmmProdSpuEdit_28", "scm-pmm-formplugin");
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(fieldName, this);
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            }else{ // 未关联商品
                updateSaleProdAttrDynByText(rowIndex);
            }
        }else{
            updateSaleProdAttrDynByText(rowIndex);
        }
    }

}
