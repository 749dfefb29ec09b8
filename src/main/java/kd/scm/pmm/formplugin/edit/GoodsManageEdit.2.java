package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.PriceProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.InputFocusListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.fulltext.utils.PbdMalElasticSearchUtils;
import kd.scm.common.plugin.AbstractMalFormPlugin;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.malcore.enums.MallStatusEnum;

public class GoodsManageEdit extends AbstractMalFormPlugin implements BeforeF7SelectListener, RowClickEventListener, InputFocusListener, HyperLinkClickListener, UploadListener {


    /**
     * 字段启用控制，根据多sku与否控制是否启用字段
     */
    private void doFieldEnableByMulModel(){
        // The pmm_prodinfochange form keeps its layout; nothing below runs for it.
        if ("pmm_prodinfochange".equals(this.getModel().getDataEntityType().getName())){
            return;
        }
        List<String> properties = DynamicObjectUtil.getDynamicAllProperties(this.getModel().getDataEntity(true));
        // Only entities that carry a mulmodel property are adjusted.
        if(properties.contains("mulmodel")){
            Object mulModel = this.getModel().getValue("mulmodel");
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String status = this.getModel().getDataEntity(true).getString("status");
            // In setmulsku mode on a record that is not new, multi-SKU is forced on and locked.
            // The exception is the refresh right after an operation ran with mulmodel off, which
            // set ignoremsg.
            if ("setmulsku".equals(customParams.get("operate")) && StringUtils.isEmpty(this.getPageCache().get("new")) && StringUtils.isEmpty(this.getPageCache().get("ignoremsg"))){
                this.getModel().setValue("mulmodel",true);
                this.getView().setEnable(false,"mulmodel");
                this.getView().setVisible(true,"spucontent");
                this.getView().setVisible(false,"advconap");
                if ("A".equals(status)){
                    this.getView().setVisible(false,"batchsave");
                }else{
                    this.getView().setVisible(true,"batchsave");
                }

            }else{
                String isNew = this.getPageCache().get("new");
                Object atrMap = customParams.get("atrMap");
                // A form opened with atrMap is an SKU built from SPU attributes. Returning here
                // also skips the ignoremsg clearing and the field locking below.
                if (null != atrMap){
                    this.getView().setEnable(false,"mulmodel");
                    this.getView().setVisible(false, "spucontent");
                    this.getView().setVisible(false, "viewskus");
                    this.getView().setVisible(true, "advconap");
                    this.getView().setVisible(false, "batchsave");
                    this.getView().setVisible(false, "batchsave");
                    return;
                }
                // A saved multi-SKU record (not new, non-zero id) keeps the switch locked and
                // shows the single-item attribute panel instead of the SPU content.
                if (StringUtils.isEmpty(isNew) && Boolean.parseBoolean(String.valueOf(mulModel)) && 0 != this.getModel().getDataEntity().getLong("id")){
                    this.getView().setVisible(true, "mulmodel");
                    this.getView().setEnable(false,"mulmodel");
                    this.getView().setVisible(false, "spucontent");
                    this.getView().setVisible(true, "advconap");
                    this.getView().setVisible(false, "batchsave");
                }else{
                    this.getView().setVisible(true, "mulmodel");
                    this.getView().setEnable(true,"mulmodel");
                    if (Boolean.parseBoolean(String.valueOf(mulModel))){
                        this.getView().setVisible(true, "spucontent");
                        this.getView().setVisible(false, "advconap");
                        this.getView().setVisible(true, "batchsave");
                    }else{
                        this.getView().setVisible(false, "spucontent");
                        this.getView().setVisible(true, "advconap");
                        this.getView().setVisible(false, "batchsave");
                    }
                }
            }
            // ignoremsg is one-shot. Clearing it here means only the next refresh skips the forced
            // setmulsku layout.
            if(!StringUtils.isEmpty(this.getPageCache().get("ignoremsg"))){
                this.getPageCache().remove("ignoremsg");
            }
            // While multi-SKU is on, supplier, org, category, currency and the attribute grid
            // buttons stay locked; they are re-enabled when it is off. The SPU field cache is
            // written only for a record that already has an id.
            if(Boolean.parseBoolean(String.valueOf(mulModel))){
                this.getView().setEnable(false,"supplier","createorg","category","curr");
                this.getView().setEnable(false,"prodattributeentry","btnaddrow","btndelrow","advconbaritemap","advconbaritemap1");
                long id = this.getModel().getDataEntity().getLong("id");
                if (0 != id){
                    saveSpuFieldCache();
                }

            } else{
                this.getView().setEnable(true,"prodattributeentry","btnaddrow","btndelrow","advconbaritemap","advconbaritemap1");
                this.getView().setEnable(true,"supplier","createorg","category","curr");
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Category comes from the tree node passed in; otherwise it is explicitly cleared.
        if(null != customParams.get("node")){
            this.getModel().setValue("category", customParams.get("node"));
        }else{
            this.getModel().setValue("category", null);
        }
        if (StringUtils.isNotBlank(MalOrderUtil.getDefaultCurrency())){
            this.getModel().setValue("curr", MalOrderUtil.getDefaultCurrency());
        }
        this.getModel().setValue("standard", "944841720602823680");
        this.getModel().setValue("prodmatmappingstatus", "0");
        setCreateOrgValue(customParams);
        doSupplierChange(MalOrderUtil.getDefaultMalVersion());
        this.getModel().setValue("prodtype", 1576866653114004480L);
        // 根据SPU生成SKU信息
        this.createDataBySpu();
        Object operate = customParams.get("operate");
        if(!ObjectUtils.isEmpty(operate) && "setmulsku".equals(operate)){
            this.getModel().setValue("mulmodel", Boolean.TRUE);
        }
        //  新增时默认为true
        this.getPageCache().put("new", "true");
        // 价格行默认值
        DynamicObjectCollection protocolentry = this.getModel().getEntryEntity("protocolentry");
        // Applies the price-row defaults to every row present after the data is created.
        for (int index = 0; index < protocolentry.size(); index++) {
            this.setProtocolEntryDefaultValue(index);
        }
    }

    private void createDataBySpu() {
        IDataModel model = this.getModel();
        if (null != this.getView().getFormShowParameter().getCustomParam("atrMap")){
            String category = (String) this.getView().getFormShowParameter().getCustomParam("categoryId");
            String createorg = (String) this.getView().getFormShowParameter().getCustomParam("orgId");
            String supplier = (String) this.getView().getFormShowParameter().getCustomParam("supplierId");
            String atrMap = (String) this.getView().getFormShowParameter().getCustomParam("atrMap");
            String number = (String) this.getView().getFormShowParameter().getCustomParam("number");
            model.setValue("category", category);
            model.setValue("supplier", supplier);
            model.setValue("createorg", createorg);
            model.setValue("spunumber", number);
            model.setValue("mulmodel", Boolean.TRUE);
            DynamicObjectCollection attrCol = (DynamicObjectCollection) model.getValue("prodattributeentry");
            // atrMap is JSON mapping attribute id to value id, both as strings, e.g. {"101":"202"}
            // becomes {101L:202L} for the IN filters. A non-numeric id throws
            // NumberFormatException.
            Map<String, String> attributeMap = (Map<String, String>) SerializationUtils.fromJsonString(atrMap, Map.class);
            Map<Long, Long> newAtrMap = new HashMap<>(attributeMap.size());
            for (Map.Entry<String, String> entry : attributeMap.entrySet()){
                newAtrMap.put(Long.valueOf(entry.getKey()), Long.valueOf(entry.getValue()));
            }
            QFilter atrFilter = new QFilter("id", "in", newAtrMap.keySet());
            DynamicObject[] atrDyoCol = BusinessDataServiceHelper.load("ent_prodattribute", "id,name,prodattributename,prodattributegroup,attributetype", new QFilter[]{atrFilter});
            QFilter filter = new QFilter("id", "in", newAtrMap.values());
            DynamicObject[] atrValDyoCol = BusinessDataServiceHelper.load("ent_prodattributevalue", "id,name", new QFilter[]{filter});
            // One attribute row is added per map entry. Ids are matched as strings, so an id with
            // no loaded record leaves that part of the row empty.
            for (Map.Entry<String, String> entry : attributeMap.entrySet()){
                DynamicObject entryDyo = attrCol.addNew();
                for (DynamicObject atrDyn : atrDyoCol) {
                    if (atrDyn.getString("id").equals(entry.getKey())){
                        entryDyo.set("prodattribute", atrDyn);
                        entryDyo.set("attributetypetext", atrDyn.getString("attributetype"));
                        // The group text is filled only when the attribute has a group.
                        if (null != atrDyn.getDynamicObject("prodattributegroup")){
                            entryDyo.set("prodattributegrouptext", atrDyn.getString("prodattributegroup.name"));
                        }
                        entryDyo.set("prodattributetext", atrDyn.getString("name"));
                    }
                }
                for (DynamicObject atrDyn : atrValDyoCol) {
                    if (atrDyn.getString("id").equals(entry.getValue())){
                        entryDyo.set("prodattributevalue", atrDyn);
                        entryDyo.set("prodattributevaluetext", atrDyn.getString("name"));
                    }
                }
            }
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        setCreateOrgValue(customParams);
        doSupplierChange(MalOrderUtil.getDefaultMalVersion());
        //  复制时默认为true
        this.getPageCache().put("new", "true");
        // A copy starts with no price rows, so a save will ask for at least one.
        this.getModel().deleteEntryData("protocolentry");
    }

    @SuppressWarnings("all")
    private void setCreateOrgValue(Map<String, Object> customParams) {
        // Orgs for which the user has purchase view permission on pmm_prodmanage.
        List<Long> purOrgIds = OrgUtil.getAllPurViewPermissionOrgs("pmm_prodmanage");
        Object createOrgFilterValueListJson = customParams.get("createOrgFilterValueList");
        if (null != createOrgFilterValueListJson){
            List<String> createOrgFilterValueList = (List<String>) createOrgFilterValueListJson;
            // Every permitted id in the list is set in turn, so the last permitted one wins.
            for (String orgId : createOrgFilterValueList){
                if (StringUtils.isNotBlank(orgId)){
                    if (purOrgIds.contains(Long.valueOf(orgId))){
                        this.getModel().setValue("createorg", Long.valueOf(orgId));
                    }
                }

            }
        }
        // If no listed org was permitted but the list starts with a non-blank id, createorg stays
        // empty instead of falling back. The current org is used only if it is permitted and
        // flagged as a purchase org.
        if (this.getModel().getValue("createorg") == null ){
            if (null != createOrgFilterValueListJson && StringUtils.isNotBlank(((List<String>) createOrgFilterValueListJson).get(0))){
                return;
            }
            if (purOrgIds.contains(RequestContext.get().getOrgId())){
                DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "id,fispurchase", new QFilter[]{new QFilter("id","=",RequestContext.get().getOrgId())});
                if (orgDyn.getBoolean("fispurchase")){
                    this.getModel().setValue("createorg", RequestContext.get().getOrgId());
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        String key = ((AbstractOperate)args.getSource()).getOperateKey();
        IDataModel model = this.getModel();
        FormOperate source = (FormOperate)args.getSource();
        OperateOption option = source.getOption();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Only pmm_prodmanage receives the batchspulinkgoods variable and the cache flags.
        if ("pmm_prodmanage".equals(this.getModel().getDataEntityType().getName())) {
            Object mulModel = this.getModel().getValue("mulmodel");
            // In setmulsku mode on an existing record, the link variable is set only while
            // mulmodel is on.
            if ("setmulsku".equals(customParams.get("operate")) && StringUtils.isEmpty(this.getPageCache().get("new"))){
                if(Boolean.parseBoolean(String.valueOf(mulModel))){
                    option.setVariableValue("batchspulinkgoods", "true");
                    source.setOption(option);
                }
            }else{
                Object atrMap = customParams.get("atrMap");
                String isNew = this.getPageCache().get("new");
                // Sets batchspulinkgoods unless the form came from an SPU attribute map or holds a
                // saved multi-SKU record. This is the negation of the layout branch in
                // doFieldEnableByMulModel, so the two conditions must change together.
                if (null == atrMap && !(StringUtils.isEmpty(isNew) && Boolean.parseBoolean(String.valueOf(mulModel)) && 0 != this.getModel().getDataEntity().getLong("id"))){
                    option.setVariableValue("batchspulinkgoods", "true");
                    source.setOption(option);
                }
            }
            // With mulmodel off, the next layout refresh is told to skip the forced setmulsku
            // branch, and the cached skuPageId is dropped.
            if(!Boolean.parseBoolean(String.valueOf(mulModel))){
                this.getPageCache().put("ignoremsg", "true");
                this.getPageCache().remove("skuPageId");
            }


        }

        switch(key) {

            // 保存
            case "save":
            case "submit":
                this.addMustInputProperties();
                // The mandatory flag is set before this check, so it shows even when the save is
                // cancelled. SPU check, save handling and operation variables run only when the
                // price check passes.
                if (this.checkHasOneEntry(args)) {
                    this.checkSpu(args);
                    this.withSave(model, args);
                    this.addSaveOpVariableValue(args);
                }
    			break;
    		case "batchsave":
                this.checkSpu(args);
    		    break;
    		case "delete":
                DynamicObject dataEntity = this.getModel().getDataEntity();
                if (null != dataEntity){
                    // Sync is triggered for this goods id before the delete itself runs.
                    PbdMalElasticSearchUtils.MalGoodsIncrSyn("pmm_prodmanage",dataEntity.getLong("id"));
                }
                break;
    		case "viewskus":
    		    this.checkViewSpus(args);
    		    break;
            case "deletegoodsentry":
                this.deleteGoodsEntryValid(args);
                break;
            case "editentrysave":
                // Gets the mandatory flag and save variables but skips the price-row check.
                this.addMustInputProperties();
                this.addSaveOpVariableValue(args);
                break;
    		default:
    			break;
        }
    }

    /**
     * 保存校验
     * @return boolean return true的时候才继续后续的保存校验
     **/
    private boolean checkHasOneEntry(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection protocolentry = this.getModel().getEntryEntity("protocolentry");
        // Only the first row's tax price is checked. A zero there cancels the save even if later
        // rows carry prices.
        if (CollectionUtils.isEmpty(protocolentry) || BigDecimal.ZERO.compareTo(protocolentry.get(0).getBigDecimal("entry_taxprice")) == 0){
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请至少维护一行价格及可采购范围。","GoodsManageEdit_45","scm-pmm-formplugin",new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 添加必填引导
     */
    private void addMustInputProperties(){
        // 添加引导必填
        AmountEdit entry_taxprice = (AmountEdit) this.getControl("entry_taxprice");
        // Flags both the control and its property, so the mandatory mark shows on the field.
        entry_taxprice.setMustInput(true);
        PriceProp testproperty = (PriceProp) entry_taxprice.getProperty();
        testproperty.setMustInput(true);
    }

    /**
     * Rows without a pool entry pass both checks. Any selected row that is past TEMPSTATUS blocks
     * the whole delete. If a selected row is still in TEMPSTATUS, the operation is cancelled and a
     * confirm is shown under the callback id deletegoodsentry. True is returned only when no
     * selected row has a pool entry.
     */
    private boolean deleteGoodsEntryValid(BeforeDoOperationEventArgs args) {
        EntryGrid grid = (EntryGrid) this.getView().getControl("protocolentry");
        int[] selectRows = grid.getSelectRows();
        for (int selectRow : selectRows) {
            DynamicObject prodpool = (DynamicObject) this.getModel().getValue("prodpool", selectRow);
            if (null != prodpool) {
                String mallstatus = prodpool.getString("mallstatus");
                if (!MallStatusEnum.TEMPSTATUS.getVal().equals(mallstatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("进行过上架的商品行不支持删除。","GoodsManageEdit_44","scm-pmm-formplugin",new Object[0]));
                    args.setCancel(true);
                    return false;
                }
            }
        }
        // Reached only after every selected row passed the status check above.
        for (int selectRow : selectRows) {
            DynamicObject prodpool = (DynamicObject) this.getModel().getValue("prodpool", selectRow);
            if (null != prodpool) {
                String mallstatus = prodpool.getString("mallstatus");
                if (MallStatusEnum.TEMPSTATUS.getVal().equals(mallstatus)) {
                    this.getView().showConfirm(ResManager.loadKDString("行删除后无法恢复，确定要删除吗？","GoodsManageEdit_43","scm-pmm-formplugin",new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletegoodsentry"));
                    args.setCancel(true);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * viewskus proceeds only for a multi-SKU record whose SPU number maps at least one other
     * goods. Otherwise the operation is cancelled with an error.
     */
    private void checkViewSpus(BeforeDoOperationEventArgs args) {
        Object mulmodel = this.getModel().getValue("mulmodel");
        if (Boolean.parseBoolean(String.valueOf(mulmodel))){
            Object spuNumber = this.getModel().getValue("spunumber");
            if (!ObjectUtils.isEmpty(spuNumber)){
                long id = this.getModel().getDataEntity(true).getLong("id");
                QFilter qFilter = new QFilter("number", "=", String.valueOf(spuNumber));
                QFilter goodsQFilter = new QFilter("spuskumapentry.goods.id", "!=", id);
                // Excludes map entries whose goods reference is empty.
                goodsQFilter.and(new QFilter("spuskumapentry.goods.id", "!=", 0L));
                qFilter.and(goodsQFilter);
                boolean isExists = QueryServiceHelper.exists("pmm_spu", qFilter.toArray());
                if (isExists){
                    return;
                }
            }
        }
        args.setCancel(true);
        String msg = ResManager.loadKDString("没有其他SKU数据。", "GoodsManageEdit_8", "scm-pmm-formplugin", new Object[0]);
        this.getView().showErrorNotification(msg);
    }

}
