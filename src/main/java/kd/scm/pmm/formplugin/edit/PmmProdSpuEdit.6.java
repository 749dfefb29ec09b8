package kd.scm.pmm.formplugin.edit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pmm.business.service.IPmmSpuValidatorService;
import kd.scm.pmm.business.service.impl.PmmSpuValidatorServiceImpl;

public class PmmProdSpuEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener,
		HyperLinkClickListener, UploadListener {
	private static final Log log = LogFactory.getLog(PmmProdSpuEdit.class);

	/*
	  * 新增属性
	  */
	private Map<String, Long> getAttrValMap(Map<String, List<String>> prodAttrValMap,
		Map<String, Long> atrrclassMap) {
		Map<String, Long> attrValMap = new HashMap<>(16);
		if (prodAttrValMap.size() == 0) {
			return attrValMap;
		}
		QFilter qFilter = new QFilter("group.name", "in", prodAttrValMap.keySet());

		DynamicObjectCollection pmmProdattributeGroups = QueryServiceHelper.query("pmm_prodattributevalue",
				"id,name,group.name", qFilter.toArray());
		for (DynamicObject row : pmmProdattributeGroups) {
			String prodAttrName = row.getString("group.name");
			String atrrValName = row.getString("name");
			if (null == prodAttrValMap.get(prodAttrName)) {
				continue;
			}
			List<String> atrrVals = prodAttrValMap.get(prodAttrName);
			if (atrrVals.contains(atrrValName)) {
				// The result is keyed by value name alone. If two groups share a value name, the
				// later put wins.
				attrValMap.put(atrrValName, row.getLong("id"));
				// This mutates the caller's lists. Whatever is left after this loop is created
				// below. Only the first matching occurrence is removed, so a name listed twice
				// leaves one copy to be created.
				atrrVals.remove(atrrValName);
			}
		}
		List<DynamicObject> addDyns = new ArrayList<>(16);

		for (Map.Entry<String, List<String>> map : prodAttrValMap.entrySet()) {
			List<String> attrVals = map.getValue();
			String atrrClassName = map.getKey();
			for (String atrtVal : attrVals) {
				DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodattributevalue");
				newDyn.set("name", atrtVal);
				newDyn.set("createorg", RequestContext.get().getOrgId());
				newDyn.set("group", atrrclassMap.get(atrrClassName));
				newDyn.set("origin", "2");
				newDyn.set("status", "A");
				newDyn.set("enable", "1");
				newDyn.set("creator", RequestContext.get().getCurrUserId());
				ORM.create().setPrimaryKey(newDyn);
				addDyns.add(newDyn);
				// The id comes from setPrimaryKey before anything is saved. If the save, submit or
				// audit below fails, the failure is only logged, so the returned map can hold ids
				// of values that were never stored.
				attrValMap.put(atrtVal, newDyn.getLong("id"));
			}
		}
		if (addDyns.size() > 0) {
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", String.valueOf(true));
			option.setVariableValue("isStrict", String.valueOf(false));
			OperationResult operationResult = OperationServiceHelper.executeOperate("save",
					"pmm_prodattributevalue", addDyns.toArray(new DynamicObject[0]), option);
			if (!operationResult.isSuccess()) {
				log.info(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
			} else {
				List<Object> successPkIds = operationResult.getSuccessPkIds();
				OperationResult submitResult = OperationServiceHelper.executeOperate("submit",
						"pmm_prodattributevalue", successPkIds.toArray(), option);
				if (!submitResult.isSuccess()) {
					log.info(ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
				} else {
					List<Object> submitSuccessPkIds = submitResult.getSuccessPkIds();
					OperationResult auditResult = OperationServiceHelper.executeOperate("audit",
							"pmm_prodattributevalue", submitSuccessPkIds.toArray(), option);
					if (!auditResult.isSuccess()) {
						log.info(ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
					}
				}
			}
		}
		return attrValMap;
	}

	private Map<String, Long> getAttrMap(Map<String, String> prodAttrValMap, Map<String, Long> atrrclassMap,
			Map<String, Long> atrrGroupMap) {
		Map<String, Long> attrMap = new HashMap<>(16);
		if (prodAttrValMap.size() == 0) {
			return attrMap;
		}

		DynamicObject dataEntity = this.getModel().getDataEntity(true);

		DynamicObject group = dataEntity.getDynamicObject("group");

		QFilter qFilter = new QFilter("prodattributename.name", "in", prodAttrValMap.keySet());
		DynamicObjectCollection pmmProdattributeGroups = QueryServiceHelper.query("pmm_prodattribute",
				"id,name,prodattributegroup.name,attributetype", qFilter.toArray());

		for (DynamicObject row : pmmProdattributeGroups) {
			String prodAttrName = row.getString("prodattributegroup.name");
			String attributetype = row.getString("attributetype");
			if (prodAttrValMap.get(row.getString("name")) == null) {
				continue;
			}
			String key = prodAttrValMap.get(row.getString("name"));
			// An existing attribute is reused only when both its type and its group name match the
			// stored "type_group" string. Otherwise a new attribute with that name is created.
			if (key.equals(attributetype + '_' + prodAttrName)) {
				attrMap.put(row.getString("name"), row.getLong("id"));
				// This mutates the caller's map. The remaining entries are the attributes to
				// create.
				prodAttrValMap.remove(row.getString("name"));
			}
		}

		List<DynamicObject> addDyns = new ArrayList<>(16);

		for (Map.Entry<String, String> map : prodAttrValMap.entrySet()) {
			String atrrClassName = map.getKey();
			// The value is "attributetype_groupname". For example, "1_Color" gives type "1" and
			// group "Color". Only the part before the second underscore is used as the group name.
			String[] values = map.getValue().split("_");

			DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodattribute");
			newDyn.set("prodattributename_id", atrrclassMap.get(atrrClassName));
			newDyn.set("createorg", RequestContext.get().getOrgId());
			// The group is set only when the value has a group part and that group resolved to an
			// id. Otherwise the attribute is saved without a group.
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
				// Unlike the value and group helpers, a failed save, submit or audit here aborts
				// with a KDBizException.
				throw new KDBizException(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
			}
			List<Object> successPkIds = operationResult.getSuccessPkIds();

			// Each step acts only on the keys that succeeded in the previous step, so rows that
			// fail to save are never submitted or audited.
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

	private Map<String, Long> getAttrClassMap(Set<String> attrSet) {
		Map<String, Long> atrrMap = new HashMap<>(16);
		if (attrSet.size() == 0) {
			return atrrMap;
		}
		QFilter qFilter = new QFilter("name", "in", attrSet);
		DynamicObjectCollection pmmProdattributeGroups = QueryServiceHelper.query("pmm_prodattributeclass",
				"id,name", qFilter.toArray());

		for (DynamicObject row : pmmProdattributeGroups) {
			atrrMap.put(row.getString("name"), row.getLong("id"));
		}

		// This is always true here, so save runs even when every name already existed and nothing
		// was added. Unlike getAttrGroupMap, the caller's set is left unchanged.
		if (attrSet.size() > 0) {
			List<DynamicObject> addDyns = new ArrayList<>(16);

			for (String attrGroupName : attrSet) {
				if (atrrMap.containsKey(attrGroupName)) {
					continue;
				}
				DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodattributeclass");
				newDyn.set("name", attrGroupName);
				newDyn.set("createorg", RequestContext.get().getOrgId());
				newDyn.set("status", "C");
				newDyn.set("enable", "1");
				newDyn.set("origin", "2");
				ORM.create().setPrimaryKey(newDyn);
				addDyns.add(newDyn);
				atrrMap.put(attrGroupName, newDyn.getLong("id"));
			}
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", String.valueOf(true));
			option.setVariableValue("isStrict", String.valueOf(false));
			OperationResult operationResult = OperationServiceHelper.executeOperate("save",
					"pmm_prodattributeclass", addDyns.toArray(new DynamicObject[0]), option);
			if (!operationResult.isSuccess()) {
				log.info(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
			}
		}
		return atrrMap;
	}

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
			// This mutates the caller's set. The names left over are the groups to create.
			prodAttrGroupSet.remove(row.getString("name"));
		}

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
			}
		}
		return atrrGroupMap;
	}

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
			for (DynamicObject row : baseAttributeEntry) {
				// seq is 1-based and the cache stores 0-based row indexes, so seq 1, 2 and 3
				// become [0, 1, 2]. When SKU rows exist but the base entry is empty, the previous
				// cached value is kept.
				indexs.add(row.getInt("seq") - 1);
			}
			if (indexs.size() > 0) {
				this.getPageCache().put("baseprosIndex", SerializationUtils.toJsonString(indexs));
			}
		}
	}

	private void unSubmitOp() {
		// The form is reloaded before validation so the service sees the stored state, and
		// reloaded again at the end to show what was saved.
		this.getView().invokeOperation("refresh");
		DynamicObject[] spus = { getModel().getDataEntity(true) };
		IPmmSpuValidatorService entSpuValidatorService = new PmmSpuValidatorServiceImpl();
		Map<Long, Integer> selectEntryIdAndRowIndexs = getSelectEntryIdAndRowIndexs();
		Map<String, Object> res = entSpuValidatorService.unSubmitHandleAndValid(spus, selectEntryIdAndRowIndexs);
		entSpuValidatorService.unSubmitMessageShow(res, this.getView(), selectEntryIdAndRowIndexs);
		int successNum = (int) res.get("successNum");
		int failNum = (int) res.get("failNum");
		OperateOption option = OperateOption.create();
		// The standard save message is suppressed because unSubmitMessageShow already reported the
		// outcome.
		option.setVariableValue("isshowmessage", String.valueOf(Boolean.FALSE));
		if (successNum > 0) {
			// Together these branches save whenever at least one row succeeded and the fail count
			// is not negative.
			if (failNum == 0 || selectEntryIdAndRowIndexs.isEmpty()) {
				this.getView().invokeOperation("save", option);
			} else if (successNum > 0 && failNum > 0) {
				this.getView().invokeOperation("save", option);
			}
		}
		this.getView().invokeOperation("refresh");
	}

	private Map<Long, Integer> getSelectEntryIdAndRowIndexs() {
		EntryGrid spuSkuMapEntry = (EntryGrid)this.getControl("spuskumapentry");
		int[] select = spuSkuMapEntry.getSelectRows();
		// Maps entry id to grid row index. With no selection, the map is empty.
		Map<Long, Integer> selectEntryIdAndRowIndexs = new HashMap<>(select.length);
		int selectRow;
		for(int length = select.length, i = 0; i < length; ++i) {
			selectRow = select[i];
			selectEntryIdAndRowIndexs.put(this.getModel().getEntryRowEntity("spuskumapentry", selectRow).getLong("id"), selectRow);
		}
		return selectEntryIdAndRowIndexs;
	}

	private void submitOp() {
		DynamicObject[] spus = { getModel().getDataEntity(true) };
		IPmmSpuValidatorService entSpuValidatorService = new PmmSpuValidatorServiceImpl();
		Map<Long, Integer> selectEntryIdAndRowIndexs = this.getSelectEntryIdAndRowIndexs();
		Map<String, Object> res = entSpuValidatorService.submitHandleAndValid(spus, selectEntryIdAndRowIndexs);
		entSpuValidatorService.submitMessageShow(res, this.getView(), selectEntryIdAndRowIndexs);
		int successNum = (int) res.get("successNum");
		// The SPU is persisted only if at least one row passed. Nothing is written when every row
		// fails.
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
		String supplierId = String.valueOf(this.getModel().getValue("supplier_id"));
		String orgId = String.valueOf(this.getModel().getValue("orgfield_id"));
		// String.valueOf turns a null value into the text "null", and that text is what gets
		// passed on.
		String categoryId = String.valueOf((Long) this.getModel().getValue("group_id"));
		String number = String.valueOf(this.getModel().getValue("number"));
		paramMap.put("categoryId", categoryId);
		paramMap.put("orgId", orgId);
		paramMap.put("supplierId", supplierId);
		paramMap.put("number", number);

		DynamicObjectCollection baseAtrEntry = this.getModel().getEntryEntity("baseattributeentry");
		// Every base attribute row must have both an attribute and a value before a SKU can be
		// created. The messages show row + 1 so the row count starts at 1.
		if (baseAtrEntry.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先填写“基本规格”。", "PmmProdSpuEdit_14", "scm-pmm-formplugin"));
			return;
		}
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
		operateOption.setVariableValue("isshowmessage", "false");
		// The form is saved before the linked-SKU check below, so it stays saved even when
		// creation is then refused.
		this.getView().invokeOperation("save", operateOption);

		// 付销售属性值
		EntryGrid saleAtrValueEntry = (EntryGrid)this.getControl("spuskumapentry");
		int[] selectRows = saleAtrValueEntry.getSelectRows();
		// At least one row must be selected, because selectRows[0] is read before the cached row
		// is checked. A cached "row" overrides the selection and is consumed once.
		int rowIndex = selectRows[0];
		if (null != this.getPageCache().get("row")) {
			rowIndex = Integer.parseInt(this.getPageCache().get("row"));
			this.getPageCache().remove("row");
		}

		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("spuskumapentry", rowIndex);
		// A row that already has goods with confirmation status A or B cannot get another SKU.
		if ((entryRowEntity.getDynamicObject("goods") != null)
				&& Arrays.asList(new String[]{"A", "B"})
				.contains(entryRowEntity.getString("confirmstatus"))) {
			this.getView().showTipNotification(ResManager.loadKDString("已关联SKU，无法新增。",
					"PmmProdSpuEdit_17", "scm-pmm-formplugin"));
			return;
		}

		DynamicObjectCollection spuAtrDetailCol = entryRowEntity.getDynamicObjectCollection("spuatrdetailentry");
		for (DynamicObject saleDyn : spuAtrDetailCol) {
			if (null != saleDyn.getDynamicObject("saleprodattributeid")) {
				String attributeId = saleDyn.getDynamicObject("saleprodattributeid").getPkValue().toString();
				String attributeValId = saleDyn.getDynamicObject("saleprodattributevalueid").getPkValue().toString();
				// Sale attributes are added after the base ones, so a sale value replaces a base
				// value for the same attribute id. A row with an attribute is expected to also
				// have a value.
				atrMap.put(attributeId, attributeValId);
			}
		}
		paramMap.put("atrMap", SerializationUtils.toJsonString(atrMap));
		BillShowParameter billShowParameter = BillFormUtil.assembleShowBillFormParam("pmm_prodmanage",
				ShowType.MainNewTabPage, OperationStatus.ADDNEW, 0L, paramMap, new CloseCallBack(this, "newSku"));
		billShowParameter.setCaption(ResManager.loadKDString("新增商品", "GoodsManageList_46", "scm-pmm-formplugin"));
		this.getView().showForm(billShowParameter);
	}
}
