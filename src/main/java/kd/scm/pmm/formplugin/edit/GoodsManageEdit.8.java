package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.InputFocusListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.plugin.AbstractMalFormPlugin;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.pmm.business.service.ProdPoolCommandService;
import kd.scm.pmm.business.service.impl.ProdPoolCommandServiceImpl;

/**
 * 物品信息编辑页面表单插件
 */
public class GoodsManageEdit extends AbstractMalFormPlugin
	implements BeforeF7SelectListener,RowClickEventListener,InputFocusListener,HyperLinkClickListener,UploadListener {

	private static final Log log = LogFactory.getLog(GoodsManageEdit.class);

	/**
	 * Copies this goods item's protocol rows onto every goods item mapped to the same spu, this
	 * one included. It drops their old product pools, then builds, audits and saves new ones. If
	 * no spu maps this goods item, nothing happens.
	 */
	private void setMainGoodsEntryToOrderSku(){
        // 将当前物品的协议信息同步到同一spu下的订单sku，重新生成并审核商品池
        DynamicObject spu = QueryServiceHelper.queryOne("pmm_spu", "id",
                new QFilter[] { new QFilter("spuskumapentry.goods", "=", getModel().getValue("id")) });
        if(spu != null){
            // A new transaction, separate from any outer one, so the pool delete, the audit and
            // the sku save commit or roll back together.
            try(TXHandle h = TX.requiresNew()){
                try{
                    // 得到spu下sku信息
                    Set<Long> orderSkuIds = new HashSet<>();
                    QFilter qFilter = new QFilter("id", "=", spu.getLong("id"));
                    try(DataSet query = QueryServiceHelper.queryDataSet(this.getPluginName(), "pmm_spu", "spuskumapentry.goods", qFilter.toArray(), null)){
                        for(Row row : query){
                            orderSkuIds.add(row.getLong("spuskumapentry.goods"));
                        }
                    }
                    // 获取对应SKU的协议信息
                    Set<Long> deleteProdPoolIds  = new HashSet<>(orderSkuIds.size());
                    DynamicObject[] orderSkuDyns = BusinessDataServiceHelper.load("pmm_prodmanage", "id,price,taxprice,taxrateid,taxrate,protocolentry.prodpool", new QFilter[] { new QFilter("id", "in", orderSkuIds) });
                    for (DynamicObject orderSkuDyn : orderSkuDyns) {
                        DynamicObjectCollection protocolentry = orderSkuDyn.getDynamicObjectCollection("protocolentry");
                        protocolentry.forEach(entry -> deleteProdPoolIds.add(entry.getLong("prodpool_id")));
                    }
                    //删除原有的商品池
                    DeleteServiceHelper.delete("pmm_prodpool", new QFilter[]{new QFilter("id", "in", deleteProdPoolIds)});
                    //根据平台物品的entry_生成协议信息
                    DynamicObject prodDyn = getModel().getDataEntity(true);
                    // 首先获取协议分录中entry_开头的属性
                    StringBuilder propertiesSb = new StringBuilder("unit,createorg,auditorg,");
                    // Needs at least one protocol row, since the field list is read from the first
                    // row's type. An empty entry collection throws here.
                    DataEntityPropertyCollection properties = prodDyn.getDynamicObjectCollection("protocolentry").get(0).getDynamicObjectType().getProperties();
                    List<String> propertyNameList = new ArrayList<>(properties.size());
                    for(IDataEntityProperty property : properties){
                        // Only "entry_" fields are carried over, minus the prefix. For example,
                        // "entry_pricetype" sets "pricetype" on the pool.
                        if(property.getName().startsWith("entry_")){
                            String name = property.getName().replace("entry_", "");
                            propertiesSb.append(name).append(",");
                            propertyNameList.add(name);
                        }
                    }
                    // 生成协议信息并回写
                    DynamicObjectCollection currentEntrys = prodDyn.getDynamicObjectCollection("protocolentry");
                    // Only a capacity hint. The list ends with rows × skus pools, e.g. 3 rows × 4
                    // skus = 12, reserved as 24.
                    List<DynamicObject> newProdPoolList = new ArrayList<>(currentEntrys.size() * orderSkuDyns.length * 2);
                    for (DynamicObject orderSkuDyn : orderSkuDyns) {
                        DynamicObjectCollection protocolentry = orderSkuDyn.getDynamicObjectCollection("protocolentry");
                        // Each sku's old rows are dropped, so it ends up with exactly one new row
                        // per row of this goods item, each pointing at a fresh pool.
                        protocolentry.clear();
                        for (int i = 0; i < currentEntrys.size(); i++) {
                            DynamicObject currentEntry = currentEntrys.get(i);
                            // 生成协议分录及商品池信息
                            DynamicObject newEntry = protocolentry.addNew();
                            DynamicObject newProdPoolDyn = CommonUtil.createDefaultDyn("pmm_prodpool");
                            // The id is assigned before the code rule is applied and before the
                            // entry references the pool, so the pool is usable before it is saved.
                            long prodPoolId = DBServiceHelper.genGlobalLongId();
                            newProdPoolDyn.set("id",prodPoolId);
                            newProdPoolDyn.set("number",CodeRuleServiceHelper.getNumber("pmm_prodpool",newProdPoolDyn,""));
                            newProdPoolDyn.set("name",orderSkuDyn.getString("name"));
                            newEntry.set("prodpool", newProdPoolDyn);
                            // 填写prodpool基本信息
                            newProdPoolDyn.set("unit",prodDyn.getLong("unit_id"));
                            newProdPoolDyn.set("createorg",prodDyn.getLong("createorg_id"));
                            newProdPoolDyn.set("auditorg",prodDyn.getLong("createorg_id"));
                            // 填写其他字段
                            for (String propertyName : propertyNameList) {
                                newProdPoolDyn.set(propertyName,currentEntry.get("entry_"+propertyName));
                            }
                            // 第一行数据，价格信息取订单sku的价格
                            if(i == 0){
                                newProdPoolDyn.set("price",orderSkuDyn.get("price"));
                                newProdPoolDyn.set("taxprice",orderSkuDyn.get("taxprice"));
                                newProdPoolDyn.set("taxrateid",orderSkuDyn.get("taxrateid"));
                                newProdPoolDyn.set("taxrate",orderSkuDyn.get("taxrate"));
                            }
                            // 协议适用组织，协议适用地址，协议阶梯价格 跟着走
                            String entryorgnamelist = currentEntry.getString("entrybigorgnamelist_tag");
                            if (StringUtils.isNotBlank(entryorgnamelist)) {
                                // The ids are converted through their string form, so any numeric
                                // JSON type works. A non-numeric element throws and rolls
                                // everything back.
                                List orgIds = SerializationUtils.fromJsonString(entryorgnamelist, List.class);
                                DynamicObjectCollection entryentity = newProdPoolDyn.getDynamicObjectCollection("entryentity");
                                // Clearing first means the pool holds only the listed orgs, not
                                // any default rows.
                                entryentity.clear();
                                for (Object orgId : orgIds) {
                                    DynamicObject prodPoolEntry = entryentity.addNew();
                                    prodPoolEntry.set("orgname", Long.valueOf(String.valueOf(orgId)));
                                }
                            }
                            String entryaddresslist = currentEntry.getString("entrybigaddresslist_tag");
                            if (StringUtils.isNotBlank(entryaddresslist)){
                                List addressIds = SerializationUtils.fromJsonString(entryaddresslist, List.class);
                                DynamicObjectCollection entryentity = newProdPoolDyn.getDynamicObjectCollection("addressentry");
                                entryentity.clear();
                                for (Object addressId : addressIds) {
                                    DynamicObject prodPoolEntry = entryentity.addNew();
                                    prodPoolEntry.set("address", Long.valueOf(String.valueOf(addressId)));
                                }
                            }
                            String entrypricelist = currentEntry.getString("entrypricelist");
                            // Ladder rows are built only for price type "B". For other types,
                            // priceentry is left as created.
                            if (StringUtils.isNotBlank(entrypricelist) && "B".equals(currentEntry.getString("entry_pricetype"))) {
                                List<LadderPriceInfo> ladderPrices = SerializationUtils.fromJsonStringToList(entrypricelist, LadderPriceInfo.class);
                                DynamicObjectCollection entryentity = newProdPoolDyn.getDynamicObjectCollection("priceentry");
                                entryentity.clear();
                                for(int j = 0; j < ladderPrices.size(); j++){
                                    LadderPriceInfo ladderPrice = ladderPrices.get(j);
                                    DynamicObject prodPoolEntry = entryentity.addNew();
                                    prodPoolEntry.set("qtyfrom", ladderPrice.getQtyfrom());
                                    prodPoolEntry.set("qtyto", ladderPrice.getQtyto());
                                    BigDecimal ladPrice = ladderPrice.getLadprice();
                                    // 第一行协议的第一条阶梯价格取订单sku的含税价
                                    if(i == 0 && j == 0){
                                        ladPrice = orderSkuDyn.getBigDecimal("taxprice");
                                    }
                                    prodPoolEntry.set("ladprice", ladPrice);
                                }
                            }
                            // 添加生成的协议信息
                            newProdPoolList.add(newProdPoolDyn);
                        }
                    }
                    // The new pools are audited before the skus that reference them are saved.
                    ProdPoolCommandService prodPoolCommandService = new ProdPoolCommandServiceImpl();
                    prodPoolCommandService.auditProdPool(newProdPoolList);
                    SaveServiceHelper.save(orderSkuDyns);
                }catch (Exception ex){
                    // Rollback also undoes the pool delete. The rethrow lets the caller see the
                    // failure.
                    h.markRollback();
                    throw ex;
                }
            }
        }
    }

    private void afterDeleteGoodsEntry() {
        // 物品明细删除后，用第一条明细的含税价更新含税价
        DynamicObjectCollection protocolentry = getModel().getEntryEntity("protocolentry");
        // With no rows left, taxprice keeps its current value.
        if (!CollectionUtils.isEmpty(protocolentry)) {
            getModel().setValue("taxprice", protocolentry.get(0).get("entry_taxprice"));
        }
    }

    /**
     * Resolves the typed attribute, group and value texts on each attribute row into base data,
     * creating what is missing. It then fills the row fields and saves the goods item.
     */
    private void autoBaseByText(){
        Set<String> prodAttrGroupSet = new HashSet<>(16);
        Map<String,String> prodAttrMap = new HashMap<>(16);
        Map<String,List<String>> prodAttrValMap = new HashMap<>(16);
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection prodattributeentry = dataEntity.getDynamicObjectCollection("prodattributeentry");
        for (DynamicObject row:prodattributeentry){
            DynamicObject prodattribute = row.getDynamicObject("prodattribute");
            DynamicObject prodattributevalue = row.getDynamicObject("prodattributevalue");
            String prodattributetext = row.getString("prodattributetext").trim();
            String attributetypetext = row.getString("attributetypetext").trim();
            String prodattributegrouptext = row.getString("prodattributegrouptext").trim();
            //新增属性名
            if (null == prodattribute || !prodattributetext.equals(prodattribute.getDynamicObject("prodattributename").getString("name"))){
                prodAttrMap.put(prodattributetext,attributetypetext + "_" +prodattributegrouptext);
            }
            //新增属性组名
            if ((
                    null == prodattribute || null != prodattribute.getDynamicObject("prodattributegroup") && !prodattributegrouptext.equals(prodattribute.getDynamicObject("prodattributegroup").getString("name"))
                    ) && !StringUtils.isEmpty(prodattributegrouptext)){
                prodAttrGroupSet.add(prodattributegrouptext);
            }
            //新增属性值
            String prodattributevaluetext = row.getString("prodattributevaluetext").trim();
            if (null != prodattributevalue && prodattributevaluetext.equals(prodattributevalue.getString("name"))){
                continue;
            }
            // Value texts are grouped per attribute text. A repeated text is added twice.
            List<String> atrrVals = new ArrayList<>(16);
            if (null != prodAttrValMap.get(prodattributetext)){
                atrrVals = prodAttrValMap.get(prodattributetext);
            }
            atrrVals.add(prodattributevaluetext);
            prodAttrValMap.put(prodattributetext,atrrVals);
        }

        // Groups and classes are resolved first: creating attributes needs class and group ids,
        // and creating values needs class ids.
        Map<String, Long> atrrGroupMap = getAttrGroupMap(prodAttrGroupSet);
        Map<String, Long> atrrclassMap = getAttrClassMap(prodAttrValMap.keySet());
        Map<String, Long> atrrMap = getAttrMap(prodAttrMap,atrrclassMap,atrrGroupMap);
        Map<String, Long> atrrValMap = getAttrValMap(prodAttrValMap, atrrclassMap);
        //构建数据
        for (DynamicObject row:prodattributeentry){
            DynamicObject prodattribute = row.getDynamicObject("prodattribute");
            DynamicObject prodattributevalue = row.getDynamicObject("prodattributevalue");

            if (null == prodattribute || !(row.getString("prodattributetext").equals(prodattribute.getDynamicObject("prodattributename").getString("name")))){
                // seq is 1-based and the setValue row index is 0-based.
                getModel().setValue("prodattribute",atrrMap.get(row.getString("prodattributetext")),row.getInt("seq") - 1);
            }
            if (null != prodattributevalue && row.getString("prodattributevaluetext").equals(prodattributevalue.getString("name"))){
                continue;
            }
            // The lookup is by value text alone, across all attributes.
            getModel().setValue("prodattributevalue", atrrValMap.get(row.getString("prodattributevaluetext")), row.getInt("seq") - 1);
        }
        getPageCache().remove("autobaseedit");
        SaveServiceHelper.save(new DynamicObject[] { getModel().getDataEntity(true) });
    }

    /**
     * prodAttrValMap here maps attribute text to "type_group". The caller's map is changed:
     * matched names are removed, and the rest are created.
     */
    private Map<String,Long> getAttrMap(Map<String, String> prodAttrValMap, Map<String, Long> atrrclassMap, Map<String, Long> atrrGroupMap) {
        Map<String,Long> attrMap = new HashMap<>(16);
        if (prodAttrValMap.size() == 0){
            return attrMap;
        }
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject group = dataEntity.getDynamicObject("category");
        QFilter qFilter = new QFilter("prodattributename.name","in",prodAttrValMap.keySet());
        DynamicObjectCollection pmmProdattributeGroups = QueryServiceHelper.query("pmm_prodattribute", "id,name,prodattributegroup.name,attributetype", qFilter.toArray());
        for (DynamicObject row:pmmProdattributeGroups){
            String prodAttrName = row.getString("prodattributegroup.name");
            String attributetype = row.getString("attributetype");
            if (null != prodAttrValMap.get(row.getString("name"))){
                String key = prodAttrValMap.get(row.getString("name"));
                // An existing attribute is reused only when both type and group name match. A
                // missing group reads as "null", e.g. type t gives "t_null".
                if (key.equals(attributetype + "_" +prodAttrName)){
                    attrMap.put(row.getString("name"),row.getLong("id"));
                    prodAttrValMap.remove(row.getString("name"));
                }
            }
        }

        List<DynamicObject> addDyns = new ArrayList<>(16);
        for (Map.Entry<String, String> map : prodAttrValMap.entrySet()){
            String atrrClassName = map.getKey();
            String[] values = map.getValue().split("_");
            DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodattribute");
            newDyn.set("prodattributename_id", atrrclassMap.get(atrrClassName));
            newDyn.set("createorg", RequestContext.get().getOrgId());
            // An empty group text leaves "t_", which split turns into one element, so no group is
            // set.
            if (values.length > 1 && null != atrrGroupMap.get(values[1])){
                newDyn.set("prodattributegroup_id", atrrGroupMap.get(values[1]));
            }
            newDyn.set("attributetype", values[0]);
            newDyn.set("name", atrrClassName);
            newDyn.set("origin", "2");
            newDyn.set("group", group);
            newDyn.set("status", "A");
            newDyn.set("enable", "1");
            newDyn.set("creator", RequestContext.get().getCurrUserId());
            // The id is assigned now so attrMap can return it before the save runs.
            ORM.create().setPrimaryKey(newDyn);
            addDyns.add(newDyn);
            attrMap.put(atrrClassName,newDyn.getLong("id"));
        }

        if (addDyns.size() > 0){
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            OperationResult operationResult =
                    OperationServiceHelper.executeOperate("save", "pmm_prodattribute", addDyns.toArray(new DynamicObject[0]), option);
            // Failures are only logged. The ids already put into attrMap are returned whether or
            // not the save succeeded.
            if (!operationResult.isSuccess()) {
                log.info(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
            }else{
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                // Only ids that saved are submitted, and only ids that submitted are audited.
                OperationResult submitResult =
                        OperationServiceHelper.executeOperate("submit", "pmm_prodattribute", successPkIds.toArray(), option);
                if (!submitResult.isSuccess()) {
                    log.info(ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
                }else{
                    List<Object> submitSuccessPkIds = submitResult.getSuccessPkIds();
                    OperationResult auditResult =
                            OperationServiceHelper.executeOperate("audit", "pmm_prodattribute", submitSuccessPkIds.toArray(), option);
                    if (!auditResult.isSuccess()) {
                        log.info(ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
                    }
                }
            }
        }
        return attrMap;
    }

    /**
     * prodAttrValMap maps attribute text to its value texts. The caller's lists are changed:
     * matched values are removed, and what remains is created.
     */
    private Map<String,Long> getAttrValMap(Map<String, List<String>> prodAttrValMap, Map<String, Long> atrrclassMap) {
        Map<String,Long> attrValMap = new HashMap<>(16);
        if (prodAttrValMap.size() == 0){
            return attrValMap;
        }
        QFilter qFilter = new QFilter("group.name","in",prodAttrValMap.keySet());
        DynamicObjectCollection pmmProdattributeGroups = QueryServiceHelper.query("pmm_prodattributevalue", "id,name,group.name", qFilter.toArray());
        for (DynamicObject row:pmmProdattributeGroups){
            String prodAttrName = row.getString("group.name");
            String attrValName = row.getString("name");
            if (null != prodAttrValMap.get(prodAttrName)){
                List<String> atrrVals = prodAttrValMap.get(prodAttrName);
                if (atrrVals.contains(attrValName)){
                    attrValMap.put(attrValName,row.getLong("id"));
                    // remove drops one occurrence, so a value text listed twice keeps one copy and
                    // is created anyway.
                    atrrVals.remove(attrValName);
                }
            }
        }
        List<DynamicObject> addDyns = new ArrayList<>(16);
        for (Map.Entry<String, List<String>> map : prodAttrValMap.entrySet()){
            List<String> attrVals = map.getValue();
            String atrrClassName = map.getKey();
            for (String atrtVal : attrVals){
                DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodattributevalue");
                newDyn.set("name", atrtVal);
                newDyn.set("createorg", RequestContext.get().getOrgId());
                // The group comes from the class map, keyed by attribute text. It is null when
                // that text has no class.
                newDyn.set("group", atrrclassMap.get(atrrClassName));
                newDyn.set("origin", "2");
                newDyn.set("status", "A");
                newDyn.set("enable", "1");
                newDyn.set("creator", RequestContext.get().getCurrUserId());
                ORM.create().setPrimaryKey(newDyn);
                addDyns.add(newDyn);
                attrValMap.put(atrtVal,newDyn.getLong("id"));
            }
        }
        if (addDyns.size() > 0){
            OperateOption option = OperateOption.create();
            // The same options are used for save, submit and audit.
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            OperationResult operationResult =
                    OperationServiceHelper.executeOperate("save", "pmm_prodattributevalue", addDyns.toArray(new DynamicObject[0]), option);
            if (!operationResult.isSuccess()) {
                log.info(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
            }else{
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                OperationResult submitResult =
                        OperationServiceHelper.executeOperate("submit", "pmm_prodattributevalue", successPkIds.toArray(), option);
                if (!submitResult.isSuccess()) {
                    log.info(ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
                }else{
                    List<Object> submitSuccessPkIds = submitResult.getSuccessPkIds();
                    OperationResult auditResult =
                            OperationServiceHelper.executeOperate("audit", "pmm_prodattributevalue", submitSuccessPkIds.toArray(), option);
                    if (!auditResult.isSuccess()) {
                        log.info(ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
                    }
                }
            }
        }
        return attrValMap;
    }

}
