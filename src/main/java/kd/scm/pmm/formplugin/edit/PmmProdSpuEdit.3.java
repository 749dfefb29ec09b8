package kd.scm.pmm.formplugin.edit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;

public class PmmProdSpuEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener, HyperLinkClickListener, UploadListener {

	/**
	 * 设置基本规格已经被引用的SKU分录行锁定
	 */
	private void setBaseProsBySku() {
		DynamicObject dynamicObject = this.getModel().getDataEntity(true);
		// The page cache keeps the locked base-attribute row indexes as JSON. Once it is stored,
		// later calls reuse it, so base rows added afterward stay unlocked.
		String baseProsIndex=this.getPageCache().get("baseprosIndex");
		List<Integer> indexs=new ArrayList<Integer>(16);
		EntryGrid baseAttribueEntry = this.getControl("baseattributeentry");
		if(StringUtils.isEmpty(baseProsIndex)) {
			
			/*首先判断SKU关联分录是否有数据，如果有数据就锁定分录行，否则不锁定*/
    		DynamicObjectCollection spuskumapentry = dynamicObject.getDynamicObjectCollection("spuskumapentry");
    		// With no SKU mapping rows, nothing is locked and nothing is cached, so the check runs
    		// again on the next call.
    		if(spuskumapentry.size()==0) {
    			return;
    		}
    		
			
			DynamicObjectCollection baseAttributeEntry = dynamicObject.getDynamicObjectCollection("baseattributeentry");
			for (DynamicObject row : baseAttributeEntry) {
				// Seq is 1-based and grid rows are 0-based, so seq 3 becomes row index 2.
				indexs.add(row.getInt("seq") - 1);
			}

			// An empty list is not cached, so an empty base entry is recomputed next time.
			if(indexs.size()>0) {
				this.getPageCache().put("baseprosIndex", SerializationUtils.toJsonString(indexs));
			}

		}else {
			indexs=SerializationUtils.fromJsonString(baseProsIndex, List.class);
		}
		if(indexs.size()>0) {
			int[] lockRowIndexs = indexs.stream().mapToInt(Integer::intValue).toArray();
			// Cached rows are locked and every other row is unlocked. For example, cached [0,1]
			// with three rows unlocks row 2.
			baseAttribueEntry.setRowLock(Boolean.TRUE, lockRowIndexs);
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
				baseAttribueEntry.setRowLock(Boolean.FALSE, noLockRowIndexs);
			}
			
		}
		
		
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IFormView parentView = this.getView().getParentView();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		IDataModel model = this.getModel();
		// When opened from a parent view with the goodsspu parameter, values come from the parent
		// model: category fills group and createorg fills orgfield. Otherwise the org is resolved
		// by permission.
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
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object org = customParams.get("orgs");
		List<Long> orgIds = new ArrayList<Long>();
		if (ObjectUtils.isEmpty(org)) {
			HasPermDimObjResult hasPermDimObjResult = PermissionServiceHelper.getHasPermDimObjs(
					RequestContext.get().getCurrUserId(), "/FQ504NB63AY", "pmm_spu", "47150e89000000ac");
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
			QFilter qFilter = new QFilter("id", "in", orgIds);
			// Only orgs flagged as purchasing qualify. The first returned row wins, and if none
			// qualify, orgfield is left unchanged.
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
		this.getView().setEnable(Boolean.FALSE, new String[] { "newentry", "deleteentry", "newentry_saleatr", "deleteentry_saleatr" });
		this.getView().setEnable(Boolean.FALSE, new String[] { "fs_baseinfo", "newentry_saleatr","deleteentry_saleatr"});
		EntryGrid spuSkuMapEntry = this.getControl("spuskumapentry");
		DynamicObject[] datas = spuSkuMapEntry.getEntryData().getDataEntitys();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Row lock rule. Without goodsspu, a mapping row is locked when its confirmstatus is B.
		// With goodsspu, it is locked only when the status is B, goods is set and the goods status
		// is not A.
		if(null==customParams.get("goodsspu")){
			this.getView().setEnable(Boolean.FALSE, new String[] { "baseattributeentry", "saleattributeentry" });
		}
		List<Integer> tagRow = new ArrayList<Integer>();
		List<Integer> tagNoLockRow = new ArrayList<Integer>();
		// Each row goes into exactly one list, so every row is explicitly locked or unlocked.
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
		int[] lockRows = tagRow.stream().mapToInt(Integer::intValue).toArray();
		int[] noLockRows = tagNoLockRow.stream().mapToInt(Integer::intValue).toArray();
		spuSkuMapEntry.setRowLock(Boolean.TRUE, lockRows);
		spuSkuMapEntry.setRowLock(Boolean.FALSE, noLockRows);
		this.getView().setVisible(Boolean.TRUE, new String[] { "void" });
		this.getView().setVisible(Boolean.FALSE, new String[] { "bar_delete" });

	}
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		switch(itemKey) {
			case "newentry_saleatr":
			case "deleteentry_saleatr":
			case "newentry":
				confirmDelete(itemKey, evt);
				break;
			// A sale-value delete is cancelled outright when any selected value is referenced;
			// otherwise it goes through the confirmation flow.
			case "deleteentry_saleval":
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
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		EntryGrid saleAtrValueEntry = this.getControl("saleatrvalueentry");
		int[] selectRows = saleAtrValueEntry.getSelectRows();
		List<String> atrVal = new ArrayList<String>(selectRows.length);
		for (int i : selectRows) {
			DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("saleatrvalueentry", i);
			long atrValueId = DynamicObjectUtil.getDynamicObjectPk(entryRowEntity, "saleprodattributevalue");
			if(atrValueId == 0) {
				continue;
			}
			DynamicObjectCollection mapEntry = this.getModel().getEntryEntity("spuskumapentry");
			for (DynamicObject dynamicObject : mapEntry) {
				String mapJson = dynamicObject.getString("spumapids");
				String confirmstatus = dynamicObject.getString("confirmstatus");
				if(null == customParams.get("goodsspu")) {
					if (mapJson.contains(String.valueOf(atrValueId))&&Arrays.asList("A", "B").contains(confirmstatus)) {
						atrVal.add(String.valueOf(entryRowEntity.getDynamicObject("saleprodattributevalue").get("name")));
						// Stops at the first matching mapping row, so each value name is listed
						// once.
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
		String msg = "";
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
		if("newentry".equals(operateKey)) {
    		EntryGrid grid = this.getView().getControl("baseattributeentry");
    		if(grid.getSelectRows().length == 0) {
    			msg = ResManager.loadKDString("请选择要执行的数据。", "PmmProdSpuEdit_9", "scm-pmm-formplugin", new Object[0]);
    		}
    	}
		if(msg.length() > 0) {
			this.getView().showTipNotification(msg);
			return;
		}
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Under goodsspu, adding a sale attribute runs at once without confirmation, and deleting
		// one does nothing here.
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
		if("newentry_saleatr".equals(operateKey)&& saleattributeentry.size() > 0 && spuskumapentry.size() > 0&& null == customParams.get("goodsspu")) {
			msg = ResManager.loadKDString("新增销售规格将清空关联的SKU分录，确定新增吗？", "PmmProdSpuEdit_10", "scm-pmm-formplugin", new Object[0]);
		}
		if("deleteentry_saleatr".equals(operateKey)&& saleattributeentry.size() > 0 && spuskumapentry.size() > 0&& null == customParams.get("goodsspu")) {
				msg = ResManager.loadKDString("删规格值删除后，关联的SKU分录也会清空，确定删除吗？", "PmmProdSpuEdit_11", "scm-pmm-formplugin", new Object[0]);
		}
		if("newentry".equals(operateKey)&& saleattributeentry.size() > 0 && spuskumapentry.size() > 0) {
			msg = ResManager.loadKDString("新增基本规格将清空关联的SKU分录，确定新增吗？", "PmmProdSpuEdit_12", "scm-pmm-formplugin", new Object[0]);
			// The original click is cancelled, so adding a base attribute can only continue
			// through the confirm callback.
			evt.setCancel(true);
		}
		if("deleteentry_saleval".equals( operateKey)&& spuskumapentry.size() > 0&& isExistAtrVal()) {
			msg = ResManager.loadKDString("规格值删除后，关联的SKU分录也会清空，确定删除吗？", "PmmProdSpuEdit_13", "scm-pmm-formplugin", new Object[0]);
			if(null != customParams.get("goodsspu")) {
				msg = ResManager.loadKDString("规格值删除后，关联的SKU分录也会清空，确定删除吗？", "PmmProdSpuEdit_13", "scm-pmm-formplugin", new Object[0]);
			}
		}
		if (msg.length() > 0) {
			// The callback id is the operateKey, so the confirm handler must recognise these item
			// keys.
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operateKey,this);
			this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
			return;
		}
		// With no SKU mapping rows, adding a sale attribute clears the mapping entry first and
		// then invokes the operation.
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
		if(spuskumapentry.size()==0||!isExistAtrVal()) {
			if("deleteentry_saleval".equals(operateKey)) {
				// Mapping rows go first because deleteAtrVal reads the selected value rows, which
				// are removed on the next line.
				this.deleteAtrVal();
    			EntryGrid grid = this.getView().getControl("saleatrvalueentry");
    			this.getModel().deleteEntryRows("saleatrvalueentry", grid.getSelectRows());
			}
		}
	}

	/**
	 * For each selected value, deletes the mapping rows whose spumapids contains its id. Goods on
	 * those rows with status A are collected for deletion.
	 */
	private void deleteAtrVal() {
		EntryGrid saleAtrValueEntry = this.getControl("saleatrvalueentry");
		int[] selectRows = saleAtrValueEntry.getSelectRows();
		List<Integer> delRow=new ArrayList<>();
		List<Long> goodsIds = new ArrayList<>(16);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object goodsspu = customParams.get("goodsspu");
		for (int i : selectRows) {
			DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("saleatrvalueentry", i);
			long atrValueId = DynamicObjectUtil.getDynamicObjectPk(entryRowEntity, "saleprodattributevalue");
			if(atrValueId == 0) {
				continue;
			}
			// Rows are deleted per value before the next value is scanned, so seq is re-read
			// against the shrunk entry and the list is cleared each time.
			delRow.clear();
			DynamicObjectCollection mapEntry = this.getModel().getEntryEntity("spuskumapentry");
			for (DynamicObject dynamicObject : mapEntry) {
				String mapJson = dynamicObject.getString("spumapids");
				if (mapJson.contains(String.valueOf(atrValueId))) {
					delRow.add(dynamicObject.getInt("seq"));
					if(null!=dynamicObject.get("goods")&&("A").equals(dynamicObject.getString("goods.status"))){
						goodsIds.add(dynamicObject.getLong("goods.id"));
					}
				}
			}
			int[] delRow2 = new int[delRow.size()];
			int j=0;
			for (Integer Row : delRow) {
                // Seq is converted to a 0-based row index for deleteEntryRows.
                delRow2[j] = Row - 1;
                j++;
            }
	    	this.getModel().deleteEntryRows("spuskumapentry", delRow2);
		}
		// This applies only with goodsspu and a parent view. If the parent's own goods is
		// collected, it is not deleted. Instead its model is reset: spunumber is cleared, mulmodel
		// turned off and the attribute entry emptied. The "ignoremsg" cache flag is also set.
		if(!ObjectUtils.isEmpty(goodsspu)&&null!=this.getView().getParentView()) {
			long id = this.getView().getParentView().getModel().getDataEntity(true).getLong("id");
			if(goodsIds.contains(id)) {
				goodsIds.remove(Long.valueOf(id));
				this.getPageCache().put("ignoremsg", "true");
				IDataModel skuModel = this.getView().getParentView().getModel();
				skuModel.setValue("spunumber", null);
				skuModel.setValue("mulmodel", Boolean.FALSE);
				skuModel.deleteEntryData("prodattributeentry");
				// Pushes the parent model changes to the parent's client view.
				this.getView().sendFormAction(this.getView().getParentView());
			}
			if(goodsIds.size() > 0) {
				// 删除sku
				OperateOption option = OperateOption.create();
				// The delete on pmm_prodmanage receives these option variables as strings.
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
	
	
}
