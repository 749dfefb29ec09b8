/*
 * Runs the edit form of a same-goods rule bill. It narrows F7 lookup lists, checks price ranges
 * and threshold inputs in entry rows, and keeps dependent fields and column visibility in step
 * with checkboxes. It also maintains the dimension entry through a modal rule-setting dialog.
 * Field changes arrive through propertyChanged, which routes by field key to small handlers that
 * read and rewrite the model. The dialog opens either from the setmonitor operation or from a
 * click on a dimension cell; only the click stores that dimension's id in the page cache under
 * "dimId", which the close callback's helpers read and then remove.
 */
package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;

/**
 * 
 * description:	同货规则设置-编辑单据插件
 *
 */
public class PmmSameGoodsRuleEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener{
/**
 * Logs the returned dialog data, the cached dimension id and the row and entry keys at info level
 * while dimension rows are merged.
 */
private static final Log log=LogFactory.getLog(PmmSameGoodsRuleEdit.class);
	
	/**
	 * Id of the pbd_esconfig record whose entry rows supply the esmapping ids offered by the
	 * samerule lookup.
	 */
	private static final long ESPAGEID=1560871593289408512L;

	/**
	 * Registers this plugin as the F7 listener of the samerule, pricerule and monitorpricerule
	 * fields and as the hyperlink listener of the dimension entry grid; beforeF7Select and
	 * hyperLinkClick are only called because of this registration.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		MulBasedataEdit samerule = this.getView().getControl("samerule");
		samerule.addBeforeF7SelectListener(this);
		
		BasedataEdit pricerule = this.getView().getControl("pricerule");
		pricerule.addBeforeF7SelectListener(this);
		
		BasedataEdit monitorpricerule = this.getView().getControl("monitorpricerule");
		monitorpricerule.addBeforeF7SelectListener(this);
		
		EntryGrid dimensionentry= this.getControl("dimensionentry");
		dimensionentry.addHyperClickListener(this);
	}
	
	

	/**
	 * Routes by the key of the field whose lookup is opening to one of three filters; any other
	 * key adds no filter.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String fieldKey = beforeF7SelectEvent.getProperty().getName();
		
		if("samerule".equals(fieldKey)){
			//相同货物规则
			doSameRuleBeforeF7Select(beforeF7SelectEvent);
		}
		
		if("pricerule".equals(fieldKey)){
			//条件下不符合的规则--价格相同
			doPriceRuleBeforeF7Select(beforeF7SelectEvent);
		}
		if("monitorpricerule".equals(fieldKey)){
			//条件下不符合的规则--价格关注
			doMonitorPriceRuleBeforeF7Select(beforeF7SelectEvent);
		}
		
		
	}

/**
 * 价格关注控制基础资料F7
 * 离散区间
 * @param beforeF7SelectEvent
 */
	private void doMonitorPriceRuleBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// Hides monitor price rules from the F7 list. With ispricesameprice on, only rules of
		// other rows whose price range overlaps this row's range are hidden. With it off, every
		// rule already chosen in any row, the current one included, is hidden.
		ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
		Object ispricesameprice = this.getModel().getValue("ispricesameprice");
		Set<Long> ruleIds=new HashSet<Long>(16);
		// An end price of zero stands for an open upper limit, and a missing start or end is read
		// as zero.
		if(Boolean.parseBoolean(String.valueOf(ispricesameprice))){
			DynamicObjectCollection priceMonitorEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("pricemonitorentry");
			int rowIndex=beforeF7SelectEvent.getRow();
			Object startpriceObj=this.getModel().getValue("monitorstartprice", rowIndex);
			Object endpriceObj=this.getModel().getValue("monitorendprice", rowIndex);
			
			BigDecimal startprice=BigDecimal.ZERO;
			BigDecimal endprice=BigDecimal.ZERO;
			
			if(null !=startpriceObj ){
				startprice=new BigDecimal(String.valueOf(startpriceObj));
			}
			if(null !=endpriceObj ){
				endprice=new BigDecimal(String.valueOf(endpriceObj));
			}
			
			// A row is matched to rowIndex by seq minus one, so seq is taken as the 1-based row
			// position.
			for (DynamicObject row:priceMonitorEntry) {
				if(row.getInt("seq")-1==rowIndex){
					//自己等于自己不做处理
					continue;
				}
				
				// Worked cases for the test below. For an open-ended current row 100–0, another
				// row 50–200 is hidden because 100 is below 200, while 50–80 stays selectable. For
				// a bounded row 10–50, a row 40–0 is hidden because 50 exceeds 40, and a row
				// 60–100 stays selectable because 50 does not exceed 60.
				BigDecimal tarStartPrice = CommonUtil.getBigDecimalPro(row.get("monitorstartprice"));
				BigDecimal tarEndPrice = CommonUtil.getBigDecimalPro(row.get("monitorendprice"));
				
				//首先有没有跟“相同货物价格范围重叠”，如果重叠直接不反回。
				//1、如果上限等于0，那就是表示无穷大，那不可选的范围就是两个下限范围之间
				//2、如果上限不等于0，那不可选就是三种情况 第一种全在范围里面，第二种上线大于下限，上限小于最后一个上限 ，第三种 最后上限为0，并且其他上限都不为0 上限大于其他下限
				//2.1、如果新下限等于0，那新下限对应的可选货物规则肯定规则都是不可选
				if(endprice.compareTo(BigDecimal.ZERO)==0 
						&& (startprice.compareTo(tarStartPrice)<=0 ||
								(startprice.compareTo(tarStartPrice)>0 && 
										(tarEndPrice.compareTo(BigDecimal.ZERO)==0 || startprice.compareTo(tarEndPrice)<0)))){
					ruleIds.add(row.getLong("monitorpricerule.id"));
				}else if(endprice.compareTo(BigDecimal.ZERO)!=0 && 
						((tarEndPrice.compareTo(BigDecimal.ZERO)==0 && endprice.compareTo(tarStartPrice)>0) || 
								(endprice.compareTo(tarStartPrice)>0 && startprice.compareTo(tarEndPrice)<0))){
					ruleIds.add(row.getLong("monitorpricerule.id"));
				}
			}
		
		}else{
			DynamicObjectCollection priceMonitorEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("pricemonitorentry");
			for (DynamicObject row:priceMonitorEntry) {
				if(null !=row.get("monitorpricerule") ){
					ruleIds.add(row.getLong("monitorpricerule.id"));
				}
			}
		}
		
		// The not-in filter is added only when some rule is hidden, so an empty set leaves the
		// list unfiltered.
		if(ruleIds.size()>0){
			QFilter qFilter=new QFilter("id","not in",ruleIds);
			showParameter.getListFilterParameter().getQFilters().add(qFilter);
		}
	}
/**
 * 相同货物规则字段控制
 * @param beforeF7SelectEvent
 */
	private void doSameRuleBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// Limits the samerule lookup to index mappings listed in the ESPAGEID config record. When
		// the header field "fields" holds comma-separated numbers, it also limits the lookup to
		// mappings with those numbers. Empty pieces, as from doubled commas, are skipped.
		ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
		Object fields = this.getModel().getValue("fields");
		Set<String> esFields=new HashSet<String>(16);
		if(null != fields){
			String[] fieldsStrs=fields.toString().split(",");
			for (String field : fieldsStrs) {
				if(StringUtils.isEmpty(field)){
					continue;
				}
				esFields.add(field);
			}
		}
		//PBD_ESCONFIG 品目ES设置
		QFilter qFilter=new QFilter("id","=",ESPAGEID);
		// Gives one result row per config entry row, each carrying its esmapping id.
		DynamicObjectCollection pbd_esconfigs = QueryServiceHelper.query("pbd_esconfig", "entryentity.esmapping", qFilter.toArray());
		Set<Long> esMapingIds=new HashSet<Long>(16);
		for (DynamicObject row:pbd_esconfigs) {
			esMapingIds.add(row.getLong("entryentity.esmapping"));
		}
		
		//PBD_ESMAPPING 品目es索引映射
		QFilter esQFilter=new QFilter("id","in",esMapingIds);
		if(esFields.size()>0){
			esQFilter.and(new QFilter("number","in",esFields));
		}
		
		showParameter.getListFilterParameter().getQFilters().add(esQFilter);
	}

/**
 * 条件下不符合的规则（价格相同）
 * 离散区间
 * @param beforeF7SelectEvent
 */
	private void doPriceRuleBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// Applies the same overlap test as doMonitorPriceRuleBeforeF7Select, here to the
		// samecompareentry rows, startprice and endprice, and pricerule, switched by
		// iscomparesameprice.
		ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
		Object iscomparesameprice = this.getModel().getValue("iscomparesameprice");
		Set<Long> ruleIds=new HashSet<Long>(16);
		if(Boolean.parseBoolean(String.valueOf(iscomparesameprice))){
			DynamicObjectCollection sameCompareEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("samecompareentry");
			int rowIndex=beforeF7SelectEvent.getRow();
			Object startpriceObj=this.getModel().getValue("startprice", rowIndex);
			Object endpriceObj=this.getModel().getValue("endprice", rowIndex);
			
			BigDecimal startprice=BigDecimal.ZERO;
			BigDecimal endprice=BigDecimal.ZERO;
			
			if(null !=startpriceObj ){
				startprice=new BigDecimal(String.valueOf(startpriceObj));
			}
			if(null !=endpriceObj ){
				endprice=new BigDecimal(String.valueOf(endpriceObj));
			}
			
			// Worked case: a current row 0–100 and another row 100–200 do not overlap, because the
			// start 0 is below 100 but the end 100 is not above 100, so that row's rule stays
			// selectable.
			for (DynamicObject row:sameCompareEntry) {
				if(row.getInt("seq")-1==rowIndex){
					//自己等于自己不做处理
					continue;
				}
				//获取其他（除自己外的）末梢上限和下限
				BigDecimal tarEndPrice = CommonUtil.getBigDecimalPro(row.get("endprice"));
				BigDecimal tarStartPrice = CommonUtil.getBigDecimalPro(row.get("startprice"));
				//首先有没有跟“相同货物价格范围重叠”，如果重叠直接不反回。
				//1、如果上限等于0，那就是表示无穷大，那不可选的范围就是两个下限范围之间
				//2、如果上限不等于0，那不可选就是三种情况 第一种全在范围里面，第二种上线大于下限，上限小于最后一个上限 ，第三种 最后上限为0，并且其他上限都不为0 上限大于其他下限
				//2.1、如果新下限等于0，那新下限对应的可选货物规则肯定规则都是不可选
				if(endprice.compareTo(BigDecimal.ZERO)==0 
						&& (startprice.compareTo(tarStartPrice)<=0 ||
								(startprice.compareTo(tarStartPrice)>0 && 
										(tarEndPrice.compareTo(BigDecimal.ZERO)==0 || startprice.compareTo(tarEndPrice)<0)))){
					ruleIds.add(row.getLong("pricerule.id"));
				}else if(endprice.compareTo(BigDecimal.ZERO)!=0 && 
						((tarEndPrice.compareTo(BigDecimal.ZERO)==0 && endprice.compareTo(tarStartPrice)>0) || 
								(endprice.compareTo(tarStartPrice)>0 && startprice.compareTo(tarEndPrice)<0))){
					ruleIds.add(row.getLong("pricerule.id"));
				}
			}
		
		}else{
			DynamicObjectCollection sameCompareEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("samecompareentry");
			for (DynamicObject row:sameCompareEntry) {
				if(null !=row.get("pricerule") ){
					ruleIds.add(row.getLong("pricerule.id"));
				}
			}
		}
		
		if(ruleIds.size()>0){
			QFilter qFilter=new QFilter("id","not in",ruleIds);
			showParameter.getListFilterParameter().getQFilters().add(qFilter);
		}
	}



	/**
	 * After binding, relabels the conditions, applies the visibility of both price column pairs
	 * from their checkboxes, and sets whether isautocompare is editable, so a loaded bill shows
	 * the same state the change handlers produce.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setEntryCondition();
		//设置价格的是否显示
		setEntryPriceVisible("iscomparesameprice");
		//设置价格关注相关字段
		setEntryPriceVisible("ispricesameprice");

		doIsSameKindChange();
		
	}

	/**
	 * Deleting a row renumbers seq, so all condition labels are rebuilt.
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		setEntryCondition();
	}

	/**
	 * Adding a row also rebuilds the labels, so the new row gets its own seq.
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		setEntryCondition();
	}
	
	/**
	 * Only the first entry of the change set is read. Its row index and old value go to the
	 * handlers, which write that old value back when input is rejected.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name=e.getProperty().getName();
		int rowIndex=e.getChangeSet()[0].getRowIndex();

		switch (name) {
			case "samerule":
				//字段变化相同货物规则（备注信息）
				doSameruleChange(rowIndex);
				break;
			// Both checkboxes share one handler; the field name becomes the confirm callback id.
			case "iscomparesameprice":
			case "ispricesameprice":
				//是否需要确认价格对比条件不符合则继续选取相同货物
				doIsCompareSamePriceChange(name);
				break;
			case "controltype":
			case "monitorcontroltype":
				doControlChange(name,rowIndex);
				break;
			case "startprice":
			case "monitorstartprice":
				doStartPriceChange(name,rowIndex,e.getChangeSet()[0].getOldValue());
				break;
			case "endprice":
			case "monitorendprice":
				doEndPriceChange(name,rowIndex,e.getChangeSet()[0].getOldValue());
				break;
			case "issamekind":
				doIsSameKindChange();
				break;
			case "samethreshold":
				doSameThresoldChange(name,rowIndex,e.getChangeSet()[0].getOldValue());
				break;
			case "pricerule":
				doPriceRuleChange(rowIndex);
				break;
			case "monitorsamethreshold":
				doMonitorSameThresoldChange(name,rowIndex,e.getChangeSet()[0].getOldValue());
				break;
			case "monitorpricerule":
				doMonitorPriceRuleChange(rowIndex);
				break;
			case "isgoodsmonitor":
				doIsGoodsmonitorChange();
				break;
			default:
				break;
		}
		
	}
	//关注维度
	private void doIsGoodsmonitorChange() {
		// Switching isgoodsmonitor off also clears isdim. Switching it on leaves isdim as it is,
		// and a null value changes nothing.
		Object isgoodsmonitor = this.getModel().getValue("isgoodsmonitor");
		if(null==isgoodsmonitor)
			return;  
		if(!Boolean.parseBoolean(String.valueOf(isgoodsmonitor))){
			this.getModel().setValue("isdim", false);
		}
		
	}

	//价格关联相同离散区间规则
	private void doMonitorSameThresoldChange(String name, int rowIndex, Object oldValue) {
		// Reads the row's monitor price rule so setThresoldVal can decide whether the number gets
		// a percent sign.
		Object pricerule = this.getModel().getValue("monitorpricerule",rowIndex);
		Object val=this.getModel().getValue(name,rowIndex);
		//设置离散区间的值
		setThresoldVal(val, pricerule, name, oldValue, rowIndex);
	}

	
	/**
	 * Any change of the monitor price rule, not only clearing it, empties monitorsamethreshold in
	 * the same row, because the threshold's form depends on the rule's threshold type.
	 */
	private void doMonitorPriceRuleChange(int rowIndex) {
		//如果离散区间规则清空的话，那离散区间条件下的清空
		this.getModel().setValue("monitorsamethreshold", null, rowIndex);
		
	}

	//价格关联相同阈值
	private void doPriceRuleChange(int rowIndex) {
		//如果阈值规则清空的话，那阈值条件下的清空
		this.getModel().setValue("samethreshold", null, rowIndex);
	}

	//价格关联相同阈值
	private void doSameThresoldChange(String name, int rowIndex, Object oldValue) {
		// Reads the same row's pricerule so the threshold check below knows the threshold type.
		Object pricerule = this.getModel().getValue("pricerule",rowIndex);
		Object val=this.getModel().getValue(name,rowIndex);
		//设置阈值的值
		setThresoldVal(val, pricerule, name, oldValue, rowIndex);
	
	}

	/**
	 * Leaves empty input alone. Text that already holds "%" returns at once, so a value rewritten
	 * below with the sign is not processed again if that rewrite raises another change. Text
	 * matching an optional minus, digits and an optional decimal part is checked for sign, and
	 * anything else reverts with an error. Examples: "5" under a rule of thresholdtype "2" becomes
	 * "5%"; "-3", "abc" and ".5" revert to the old value.
	 */
	private void setThresoldVal(Object val, Object pricerule, String name, Object oldValue, int rowIndex) {
		//如果选的相同货物规则就设置相同货物规则阈值的值
		
		if(null != val && !StringUtils.isEmpty(String.valueOf(val))){
			DynamicObject priceruleDyn=(DynamicObject)pricerule;
			if(String.valueOf(val).contains("%")){
				return;
			}
			if(String.valueOf(val).matches("-?\\d+(\\.\\d+)?")){
				BigDecimal valBigDecimal=new BigDecimal(String.valueOf(val));
				
				//如果输入的值小于0，那不给赋值
				if(valBigDecimal.compareTo(BigDecimal.ZERO)<0){
					this.getModel().setValue(name, oldValue, rowIndex);
					String msg = ResManager.loadKDString("只能输入正数。","PmmSameGoodsRuleEdit_8", "scm-pmm-formplugin", new Object[0]);
					this.getView().showErrorNotification(msg);
					return;
				}
				
				// With no rule chosen the threshold type is null, so the number is kept without a
				// sign.
				String thresholdtype = null == priceruleDyn ? null : priceruleDyn.getString("thresholdtype");
				if("2".equals(thresholdtype)){
					//如果是百分比就加上百分比符号
					this.getModel().setValue(name, val+"%", rowIndex);
				}
			}else{
				this.getModel().setValue(name, oldValue, rowIndex);
				String msg = ResManager.loadKDString("只能输入数字","PmmSameGoodsRuleEdit_9", "scm-pmm-formplugin", new Object[0]);
				this.getView().showErrorNotification(msg);
			}
		}
	}
	
	
	/**
	 * Only the setmonitor operation is handled here; it opens the dimension rule dialog.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey=afterDoOperationEventArgs.getOperateKey();
		if("setmonitor".equals(operateKey)){
			//设置按钮
			showMonitrRuleForm();
		}
	}
	
	//打开关注规则设置页面
	private void showMonitrRuleForm() {
		// Sends the dimension ids of all rows as dimIds, duplicates included, and sets no dimId in
		// the page cache. The callback then treats the result as rows to merge into the returned
		// dimension rather than as an edit of a clicked one.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection dimensionentry = dataEntity.getDynamicObjectCollection("dimensionentry");
		Map<String,Object> paramMap=new HashMap<String,Object>(16);
		List<Long> dimIds=new ArrayList<Long>(16);
		for (DynamicObject row:dimensionentry) {
			dimIds.add(row.getLong("dimension.id"));
		}
		
		paramMap.put("dimIds", dimIds);
		
		this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("pmm_monitorrulesetting", paramMap, new CloseCallBack(this, "addmonitorrule"),ShowType.Modal));
		
	}

	/**
	 * Merges the result only when it is a Map. dimId is removed afterwards in every case, after
	 * the helpers have read it, so the next dialog starts without it.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if("addmonitorrule".equals(actionId)){
			Object returnData = closedCallBackEvent.getReturnData();
			if(returnData instanceof Map){
				@SuppressWarnings("unchecked")
				Map<String,Object> returnDataMap=(Map<String,Object>)returnData;
				loadMonitorDimEntry(returnDataMap);
			}
			getPageCache().remove("dimId");
		}
		
		
	}

	/**
	 * Returns without change unless both monitordim and entry are present. The update, delete and
	 * add sets are all worked out from the unchanged entry before any row is touched, because they
	 * refer to rows by position.
	 */
	private void loadMonitorDimEntry(Map<String, Object> returnDataMap) {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection dimensionentry = dataEntity.getDynamicObjectCollection("dimensionentry");
		Object monitordim = returnDataMap.get("monitordim");
		if(null==monitordim){
			return;
		}
		Object entry = returnDataMap.get("entry");
		if(null ==entry){
			return;
		}
		log.info("returnDataMap="+SerializationUtils.toJsonString(returnDataMap));
		Map<Integer,Map<String,Object>> updateEntryMap = getUpdateEntryMap(returnDataMap, dimensionentry);
		List<Integer> deleteEntrySeqList = getDeleteEntrySeqList(returnDataMap, dimensionentry);
		List<Map<String, Object>> addEntryList = getAddEntryList(returnDataMap, dimensionentry);
		
		//处理
		doDealDimEntry(deleteEntrySeqList,updateEntryMap,addEntryList,returnDataMap);
		
	}

	/**
	 * Applies changes in a fixed order: updates by position first, then deletes, then adds. This
	 * keeps update positions matching the rows they were computed from. Deleting shifts positions,
	 * which is why the add step searches the entry again. monitordim must parse as a long or
	 * parseLong throws.
	 */
	private void doDealDimEntry(List<Integer> deleteEntrySeqList, Map<Integer, Map<String, Object>> updateEntryMap,
			List<Map<String, Object>> addEntryList,Map<String, Object> returnDataMap) {
		
		Object monitordim = returnDataMap.get("monitordim");
		long monitorDimId=Long.parseLong(String.valueOf(monitordim));
		
		Object pricerange = returnDataMap.get("pricerange");
		
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		//处理修改
		IDataModel model=this.getModel();
		
		for (Map.Entry<Integer,Map<String,Object>> entry: updateEntryMap.entrySet()) {
			// Update keys are 1-based seq values, turned here into 0-based row indexes.
			int index=entry.getKey()-1;
			Map<String,Object> dataMap=entry.getValue();
			
			model.setValue("dimension", monitorDimId, index);
			model.setValue("dimpricerange", pricerange, index);
			model.setValue("muldimstartprice", dataMap.get("dimstartprice"), index);
			model.setValue("muldimendprice", dataMap.get("dimendprice"), index);
			model.setValue("muldimrule", dataMap.get("dimrule"), index);
			model.setValue("muldimcontroltype", dataMap.get("dimcontroltype"), index);
			model.setValue("muldimautodown", dataMap.get("dimautodown"), index);
			model.setValue("muldimthreshold", dataMap.get("dimthreshold"), index);
			
		}
		
		//处理删除
		if(deleteEntrySeqList.size()>0){
			// Delete positions are already 0-based and are removed in one call.
			Integer[] seqInts=deleteEntrySeqList.toArray(new Integer[0]);
			int[] seqs = Arrays.stream(seqInts).mapToInt(Integer::valueOf).toArray();
			model.deleteEntryRows("dimensionentry", seqs);
		}
		
		//处理新增
		DynamicObjectCollection dimensionentry = dataEntity.getDynamicObjectCollection("dimensionentry");
		TableValueSetter vs = new TableValueSetter();
		int index=0;
		if(addEntryList.size()>0){
			
			// index ends as the seq of the last row that carries the returned dimension, or 0 when
			// there is none.
			for (DynamicObject row:dimensionentry) {
				if(row.getLong("dimension.id")==monitorDimId){
					index=row.getInt("seq");
					
				}
			}
			//已有该维度的分录时在其后追加行
			if(index !=0 && dimensionentry.size()!=0 && !StringUtils.isEmpty(this.getPageCache().get("dimId"))){
				// Taken only when the dialog was opened from a dimension cell and rows of the
				// returned dimension remain. New rows go right after that dimension's last row: if
				// that row has seq 3, index is 3 and two new entries fill rows 3 and 4 (0-based).
				// This path returns before the batch step.
				this.getModel().appendEntryRow("dimensionentry", index-1,addEntryList.size());
				for (Map<String,Object> addMap:addEntryList) {
					this.getModel().setValue("dimension", monitorDimId, index);
					this.getModel().setValue("dimpricerange", pricerange, index);
					this.getModel().setValue("muldimstartprice",addMap.get("dimstartprice"), index);
					this.getModel().setValue("muldimendprice", addMap.get("dimendprice"), index);
					if(null !=addMap.get("dimrule")){
						this.getModel().setValue("muldimrule", Long.parseLong(String.valueOf(addMap.get("dimrule"))), index);
					}
					this.getModel().setValue("muldimthreshold", addMap.get("dimthreshold"), index);
					this.getModel().setValue("muldimcontroltype", addMap.get("dimcontroltype"), index);
					this.getModel().setValue("muldimautodown", addMap.get("dimautodown"), index);
					
					index++;
				}

				return;
			}else{
				index=0;
			}
			//批量添加
			AbstractFormDataModel abModel=(AbstractFormDataModel)this.getModel();
			// Otherwise rows are built in a TableValueSetter from position 0, with basedata fields
			// set through their _id keys, and appended in one batch.
			for (Map<String,Object> addMap:addEntryList) {
				vs.set("dimension_id", monitorDimId, index);
				vs.set("dimpricerange", pricerange, index);
				vs.set("muldimstartprice",addMap.get("dimstartprice"), index);
				vs.set("muldimendprice", addMap.get("dimendprice"), index);
				if(null !=addMap.get("dimrule")){
					// dimrule is set only when present; a non-numeric value would make parseLong
					// throw.
					vs.set("muldimrule_id", Long.parseLong(String.valueOf(addMap.get("dimrule"))), index);
				}
				vs.set("muldimthreshold", addMap.get("dimthreshold"), index);
				vs.set("muldimcontroltype", addMap.get("dimcontroltype"), index);
				vs.set("muldimautodown", addMap.get("dimautodown"), index);
				index++;
			}
			// Batch creation runs between beginInit and endInit, and the grid is refreshed with
			// updateView afterwards so the new rows show.
			this.getModel().beginInit();
			abModel.batchCreateNewEntryRow("dimensionentry", vs);
			this.getModel().endInit();
			this.getView().updateView("dimensionentry");
		}
		
	}



	/**
	 * A click on a dimension cell reopens the dialog for that dimension. The rows of that
	 * dimension are sent as data.entry with their prices, rule, threshold, control type and
	 * auto-down flag, together with the other dimensions' ids as dimIds and the form status. In
	 * data, pricerange comes from the last matching row.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent heperLinkEvent) {
		String fieldName=heperLinkEvent.getFieldName();
		int rowIndex=heperLinkEvent.getRowIndex();
		if("dimension".equals(fieldName)){
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			Object dimension = this.getModel().getValue("dimension",rowIndex);
			if(null != dimension){
				DynamicObject dyn=(DynamicObject)dimension;
				Map<String,Object> paramMap=new HashMap<String,Object>(16);
				DynamicObjectCollection dimensionentry = dataEntity.getDynamicObjectCollection("dimensionentry");
				if(dimensionentry.size()>0){
					Map<String,Object> dataMap=new HashMap<String,Object>(16);
					List<Map<String,Object>> entryList=new ArrayList<Map<String,Object>>(16);
					List<Long> dimIds=new ArrayList<Long>(16);
					for (DynamicObject row:dimensionentry) {

						if(row.getLong("dimension.id")==dyn.getLong("id")){
							Map<String,Object> entryMap=new HashMap<String,Object>(16);
							entryMap.put("dimstartprice", row.getBigDecimal("muldimstartprice"));
							entryMap.put("dimendprice", row.getBigDecimal("muldimendprice"));
							entryMap.put("dimrule", row.getLong("muldimrule.id"));
							entryMap.put("dimthreshold", row.getString("muldimthreshold"));
							entryMap.put("dimcontroltype", row.getString("muldimcontroltype"));
							entryMap.put("dimautodown", row.getBoolean("muldimautodown"));
							dataMap.put("monitordim", dyn.getLong("id"));
							dataMap.put("pricerange", row.getBoolean("dimpricerange"));
							entryList.add(entryMap);
						}
						// Every row's dimension id is collected, including the clicked one, which
						// is taken out below.
						dimIds.add(row.getLong("dimension.id"));
					}
					dataMap.put("entry", entryList);
					// Every row of the edited dimension is left out, not only the first.
					dimIds.removeAll(Collections.singleton(dyn.getLong("id")));
					paramMap.put("dimIds", dimIds);
					
					paramMap.put("data", dataMap);
					paramMap.put("status",this.getView().getFormShowParameter().getStatus());
					
				}
				// Caches the clicked dimension id so the close callback can tell an edit of this
				// dimension from a switch to another one.
				this.getPageCache().put("dimId", dyn.getString("id"));
				this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("pmm_monitorrulesetting", paramMap, new CloseCallBack(this, "addmonitorrule"),ShowType.Modal));
			}
			
		}
		
	}



	/**
	 * Collects returned entries that have no row yet. Each existing row of the returned dimension
	 * gives a key of dimension id, price-range flag, start, end and rule id joined by underscores.
	 * Returned entries whose key is not among these are added.
	 */
	private List<Map<String, Object>> getAddEntryList(Map<String, Object> returnDataMap,
			DynamicObjectCollection dimensionentry) {
		List<Map<String, Object>> addEntryList=new ArrayList<Map<String,Object>>(16);
		Object monitordim = returnDataMap.get("monitordim");
		Set<String> keys=new HashSet<String>(16);
		long monitorDimId=Long.parseLong(String.valueOf(monitordim));
		for (DynamicObject row: dimensionentry) {
			DynamicObject dimension = row.getDynamicObject("dimension");
			if(null==dimension || dimension.getLong("id")!=monitorDimId){
				continue;
			}
			String tarKey=dimension.getLong("id")+"_"+row.getString("dimpricerange")+"_"+row.getString("muldimstartprice")+"_"+row.getString("muldimendprice")+"_"+row.getString("muldimrule.id");
			keys.add(tarKey);
		}
		
		Object entry = returnDataMap.get("entry");
		@SuppressWarnings("unchecked")
		List<Map<String,Object>> entryList=(List<Map<String,Object>>)entry;
		
		for (Map<String,Object> entryMap: entryList) {
			// Example of a returned key: monitordim 7, pricerange true, start 10, no end and rule
			// 3 give "7_true_10_0_3". Null and zero prices both become "0" through
			// getBigDecimalStr, so a row's text must match exactly to count as existing.
			String key=monitordim+"_"+returnDataMap.get("pricerange")+"_"+getBigDecimalStr(entryMap.get("dimstartprice"))+"_"+getBigDecimalStr(entryMap.get("dimendprice"))+"_"+entryMap.get("dimrule");
			if(!keys.contains(key)){
				addEntryList.add(entryMap);
			}
		}
		
		return addEntryList;
	}

	/**
	 * Returns 0-based positions to delete. These are rows of the returned dimension whose key no
	 * longer appears among the returned entries. When a cached dimId differs from the returned
	 * dimension, every row of the cached dimension is also deleted, so switching an edit to
	 * another dimension drops the old rows.
	 */
	private List<Integer> getDeleteEntrySeqList(Map<String, Object> returnDataMap,
			DynamicObjectCollection dimensionentry) {
		Object monitordim = returnDataMap.get("monitordim");
		long monitorDimId=Long.parseLong(String.valueOf(monitordim));
		
		Object entry = returnDataMap.get("entry");
		@SuppressWarnings("unchecked")
		List<Map<String,Object>> entryList=(List<Map<String,Object>>)entry;
		
		List<Integer> deleteSeqList=new ArrayList<Integer>(16);
		
		Map<String,Map<String,Object>> keyMap=new HashMap<String,Map<String,Object>>(16);
		for (Map<String,Object> entryMap: entryList) {
			String key=monitordim+"_"+returnDataMap.get("pricerange")+"_"+getBigDecimalStr(entryMap.get("dimstartprice"))+"_"+getBigDecimalStr(entryMap.get("dimendprice"))+"_"+entryMap.get("dimrule");
			keyMap.put(key, entryMap);	
		}
		
		// seq counts every row, not only matching ones, so it equals the row's 1-based position.
		int seq=1;
		String dimId = this.getPageCache().get("dimId");
		log.info("dimId="+dimId);
		for (DynamicObject row: dimensionentry) {
			DynamicObject dimension = row.getDynamicObject("dimension");
			if(null!=dimension && dimension.getLong("id")==monitorDimId){
				String tarKey=dimension.getLong("id")+"_"+row.getString("dimpricerange")+"_"+row.getString("muldimstartprice")+"_"+row.getString("muldimendprice")+"_"+row.getString("muldimrule.id");
				if (null == keyMap.get(tarKey)) {
					deleteSeqList.add(seq-1);
				}
			}
			
			//被选中进行修改值场景：如果原来的不为空，并且里面的维度被点击了，就全部删了
			if(!StringUtils.isEmpty(dimId) && null!=dimension && dimId.equals(dimension.getString("id")) && !dimId.equals(String.valueOf(monitorDimId))){
				deleteSeqList.add(seq-1);
			}
			seq++;
			
		}
	
		return deleteSeqList;
	}
	

	/**
	 * Maps the 1-based positions of existing rows of the returned dimension to the returned entry
	 * with the same key. It returns an empty map when a cached dimId differs from the returned
	 * dimension, because those rows are deleted instead.
	 */
	private Map<Integer, Map<String, Object>> getUpdateEntryMap(Map<String, Object> returnDataMap,
			DynamicObjectCollection dimensionentry) {
		Map<Integer,Map<String,Object>> updateEntryMap=new HashMap<Integer,Map<String,Object>>();
		Object monitordim = returnDataMap.get("monitordim");
		
		//如果页面缓存的有值，那肯定是跟视图里面选的不一样，那就直接清空
		String dimIdStr=this.getPageCache().get("dimId");
		if(!StringUtils.isEmpty(dimIdStr) && !dimIdStr.equals(String.valueOf(monitordim))){
			return updateEntryMap;
		}
		
		long monitorDimId=Long.parseLong(String.valueOf(monitordim));
		Object entry = returnDataMap.get("entry");
		@SuppressWarnings("unchecked")
		List<Map<String,Object>> entryList=(List<Map<String,Object>>)entry;
	
		int seq=1;
		for (DynamicObject row: dimensionentry) {
			DynamicObject dimension = row.getDynamicObject("dimension");
			if(null!=dimension ){
				long dimId=dimension.getLong("id");
				if(dimId==monitorDimId){	
					String key=dimId+"_"+row.getString("dimpricerange")+"_"+row.getString("muldimstartprice")+"_"+row.getString("muldimendprice")+"_"+row.getString("muldimrule.id");
					log.info("key="+key);
					// If several returned entries share a key, the last one is kept for that
					// position.
					for (Map<String,Object> entryMap: entryList) {
						String tarKey=monitordim+"_"+returnDataMap.get("pricerange")+"_"+getBigDecimalStr(entryMap.get("dimstartprice"))+"_"+getBigDecimalStr(entryMap.get("dimendprice"))+"_"+entryMap.get("dimrule");
						log.info("tarKey="+tarKey);
						if(key.equals(tarKey)){
							updateEntryMap.put(seq, entryMap);
						}
					}
				}
			}
			seq++;
		}
	
		return updateEntryMap;
	}
	
	/**
	 * Normalizes a price for key building. Null or any zero, such as 0.00, gives "0". Other values
	 * keep their scale, so 10.50 gives "10.50". Text that is not a number throws
	 * NumberFormatException.
	 */
	private String getBigDecimalStr(Object price){
		String str="0";
		if(null==price){
			return str;
		}
		BigDecimal priceBig=new BigDecimal(String.valueOf(price));
		if(priceBig.compareTo(BigDecimal.ZERO)==0){
			return str;
		}
		str=String.valueOf(priceBig);
		
		return str;
	}

	//类型变化
	private void doIsSameKindChange() {
		// isautocompare is editable only while issamekind is on; switching issamekind off also
		// resets isautocompare to false. A null value counts as off.
		Object issamekind = this.getModel().getValue("issamekind");
		if(Boolean.parseBoolean(String.valueOf(issamekind))){
			//是的话启用自动对比
			this.getView().setEnable(Boolean.TRUE, "isautocompare");
		}else{
			this.getModel().setValue("isautocompare", Boolean.FALSE);
			this.getView().setEnable(Boolean.FALSE, "isautocompare");
		}
	}




	//处理价格上限
	private void doEndPriceChange(String name,int rowIndex,Object oldValue) {
		
		// A cleared end price is not checked.
		Object value=this.getModel().getValue(name,rowIndex);
		if(null==value){
			return;
		}
		
		if("endprice".equals(name)){
			Object startpriceValue=this.getModel().getValue("startprice",rowIndex);
			vaildateEndPrice(name,rowIndex,oldValue,startpriceValue);
		}
		
		if("monitorendprice".equals(name)){
			Object startpriceValue=this.getModel().getValue("monitorstartprice",rowIndex); 
			vaildateEndPrice(name,rowIndex,oldValue,startpriceValue);
		}
		
	}

	/**
	 * An end of zero means no upper limit and passes. Otherwise the end must exceed the start,
	 * with a missing start read as zero. Example: start 100 with end 80 or 100 reverts to the old
	 * value and shows an error, while end 0 passes.
	 */
	private void vaildateEndPrice(String name,int rowIndex,Object oldValue,Object startpriceValue) {
		Object value=this.getModel().getValue(name,rowIndex);
		BigDecimal endprice=new BigDecimal(String.valueOf(value));
		BigDecimal startprice=BigDecimal.ZERO;
		if(null !=startpriceValue){
			startprice=new BigDecimal(String.valueOf(startpriceValue));
		}
		String msg = ResManager.loadKDString("价格上限不能小于等于价格下限。","PmmSameGoodsRuleEdit_7", "scm-pmm-formplugin", new Object[0]);
		if(endprice.compareTo(startprice)<=0 && endprice.compareTo(BigDecimal.ZERO)!=0){
			this.getModel().setValue(name,oldValue,rowIndex);
			this.getView().showErrorNotification(msg);
			return;
		}
	}




	/**
	 * The start price is checked only when both it and the row's end price are set.
	 */
	private void doStartPriceChange(String name,int rowIndex,Object oldValue) {
		
		Object value=this.getModel().getValue(name,rowIndex);
		if(null==value){
			return;
		}
		
		if("startprice".equals(name)){
			Object endpriceValue=this.getModel().getValue("endprice",rowIndex);
			if(null==endpriceValue){
				return;
			}
			vaildateStartprice(name,rowIndex,oldValue,endpriceValue);
		}
		
		if("monitorstartprice".equals(name)){
			Object endpriceValue=this.getModel().getValue("monitorendprice",rowIndex);
			if(null==endpriceValue){
				return;
			}
			vaildateStartprice(name, rowIndex, oldValue, endpriceValue);
		}
		
		
	}

	/**
	 * Rejects a start at or above a nonzero end: start 50 with end 40 reverts, while start 50 with
	 * end 0 passes.
	 */
	private void vaildateStartprice(String name,int rowIndex,Object oldValue,Object endpriceValue) {
		Object value=this.getModel().getValue(name,rowIndex);
		BigDecimal startprice=new BigDecimal(String.valueOf(value));
		BigDecimal endprice=new BigDecimal(String.valueOf(endpriceValue));
		
		String msg = ResManager.loadKDString("价格下限不能大于等于价格上限。","PmmSameGoodsRuleEdit_6", "scm-pmm-formplugin", new Object[0]);
		if(startprice.compareTo(endprice)>=0 && endprice.compareTo(BigDecimal.ZERO)!=0){
			this.getModel().setValue(name,oldValue,rowIndex);
			this.getView().showErrorNotification(msg);
			return;
		}
		
	}




	/**
	 * Any control type other than "2" resets the row's matching auto-down flag to false; type "2"
	 * leaves the flag as the user set it.
	 */
	private void doControlChange(String name, int rowIndex) {
		Object value=this.getModel().getValue(name,rowIndex);
		if("controltype".equals(name) && !"2".equals(value)){
			this.getModel().setValue("issameautodown", Boolean.FALSE,rowIndex);
		}
		
		if("monitorcontroltype".equals(name) && !"2".equals(value)){
			this.getModel().setValue("monitorissameautodown", Boolean.FALSE,rowIndex);
		}
	}


/*
 * 是否比较相同价格
 */
	//切换参数时提示确认，确认后清空对应分录
	private void doIsCompareSamePriceChange(String name) {
		// The flag is set in confirmCallBack's No branch before that branch reverts the checkbox.
		// If the revert raises this handler again, the flag is used up here and no second confirm
		// appears.
		if(null !=this.getPageCache().get("priceentrychange")){
			this.getPageCache().remove("priceentrychange");
			return; 
		}
		ConfirmCallBackListener confirmCallBacks=new ConfirmCallBackListener(name, this);
		String confirmTip = ResManager.loadKDString("切换参数状态，同时会清除表格已有数据，是否继续？", "PmmSameGoodsRuleEdit_5", "scm-pmm-formplugin",new Object[0]);
		this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
		
	}
		
		
		
	/**
	 * Callback ids are the checkbox field names. Yes clears the matching entry and updates its
	 * price columns. No restores the previous checkbox value by flipping the current one.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId=messageBoxClosedEvent.getCallBackId();
		
		if (callBackId.equals("iscomparesameprice")){
			if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
				this.getModel().deleteEntryData("samecompareentry");
				// 设置参数状态
				setEntryPriceVisible("iscomparesameprice");
			}else{
				this.getPageCache().put("priceentrychange","true");
				//不走代码监听,取反
				Object isCompareSamePrice = this.getModel().getValue("iscomparesameprice");
				if(null !=isCompareSamePrice && Boolean.parseBoolean(String.valueOf(isCompareSamePrice))){
					this.getModel().setValue("iscomparesameprice", false);
				}else{
					this.getModel().setValue("iscomparesameprice", true);
				}
				
				setEntryPriceVisible("iscomparesameprice");
			}
		}
		
		if (callBackId.equals("ispricesameprice")){
			if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
				//如果是是的话把分录清空，并设置开始价格和结束价格的显示
				this.getModel().deleteEntryData("pricemonitorentry");
				setEntryPriceVisible("ispricesameprice");
				
			}else{
				this.getPageCache().put("priceentrychange","true");
				//如果是否的话，取反字段值
				Object isPriceSamePrice = this.getModel().getValue("ispricesameprice");
				if(null !=isPriceSamePrice && Boolean.parseBoolean(String.valueOf(isPriceSamePrice))){
					this.getModel().setValue("ispricesameprice", false);
				}else{
					this.getModel().setValue("ispricesameprice", true);
				}
				
				setEntryPriceVisible("ispricesameprice");
			}
		}
		
	}
	


	/**
	 * Shows an entry's price range columns only while its checkbox is on; null counts as off.
	 */
	private void setEntryPriceVisible(String name) {
		//相同货物价格
		if("iscomparesameprice".equals(name)){
			Object value = this.getModel().getValue(name);
			if(null !=value && Boolean.parseBoolean(String.valueOf(value))){
				this.getView().setVisible(Boolean.TRUE, "startprice","endprice");
			}else{
				this.getView().setVisible(Boolean.FALSE, "startprice","endprice");
			}
		}
		//价格关注
		if("ispricesameprice".equals(name)){
			Object value = this.getModel().getValue(name);
			if(null !=value && Boolean.parseBoolean(String.valueOf(value))){
				this.getView().setVisible(Boolean.TRUE, "monitorstartprice","monitorendprice");
			}else{
				this.getView().setVisible(Boolean.FALSE, "monitorstartprice","monitorendprice");
			}
		}
		
	}


	//如果是相同货物规则变换了
	private void doSameruleChange(int rowIndex) {
		
		 String msg=ResManager.loadKDString("这些规则都满足的情况下。", "PmmSameGoodsRuleEdit_0", "scm-pmm-formplugin",new Object[0]);
		 String sameMsg = ResManager.loadKDString("相同", "PmmSameGoodsRuleEdit_1", "scm-pmm-formplugin",new Object[0]);
		 String oneMsg = ResManager.loadKDString("相同的情况下", "PmmSameGoodsRuleEdit_2", "scm-pmm-formplugin",new Object[0]);
		 String endMsg = ResManager.loadKDString("系统自动识别为同款。", "PmmSameGoodsRuleEdit_3", "scm-pmm-formplugin",new Object[0]);

		 // Builds the note from the names of the chosen same-goods rules. A single rule uses the
		 // one-rule phrase. Several rules each get the shared phrase, followed by the summary
		 // text. Every piece starts with "、", so the first one is cut off by substring(1). An
		 // empty selection writes an empty note, and a null value leaves the note untouched.
		 Object samerule = this.getModel().getValue("samerule", rowIndex);
		if(null == samerule){
			return;
		}
		StringBuilder stringBuilder=new StringBuilder();  
		
		DynamicObjectCollection col=(DynamicObjectCollection)this.getModel().getValue("samerule", rowIndex);
		if(col.size()==1){
			stringBuilder.append("、").append(col.get(0).getDynamicObject("fbasedataid").getString("name")).append(oneMsg);
		}else{
			for (DynamicObject row: col) {
				stringBuilder.append("、").append(row.getDynamicObject("fbasedataid").getString("name")).append(sameMsg);
			}
		}
		
		if(stringBuilder.length()>0){
			if(col.size()==1){
				stringBuilder.append("，").append(endMsg);
			}else{
				stringBuilder.append("，").append(msg).append("，").append(endMsg);
			}
			
			String substring = stringBuilder.substring(1, stringBuilder.length());
			this.getModel().setValue("note", substring);
		}else{
			this.getModel().setValue("note", "");
		}
		
		
	}

	/**
	 * Gives each entryentity row a condition label with its seq filled into the loaded pattern, so
	 * the row with seq 2 shows the pattern with 2.
	 */
	private void setEntryCondition() {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
		for (int i=0;i<entryentity.size();i++) {
			int seq = entryentity.get(i).getInt("seq");
			this.getModel().setValue("condition", ResManager.loadKDString("条件{0}", "PmmSameGoodsRuleEdit_4", "scm-pmm-formplugin",new Object[]{seq}) , i);
		}
	}
	
}
