package kd.scm.pmm.formplugin.edit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.StringConversionUtil;

/**
 * Bill plugin for the SPU form: audits selected SKU map rows and handles every confirm-dialog
 * callback by its callback id.
 */
public class PmmProdSpuEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener,
		HyperLinkClickListener, UploadListener {

	/**
	 * 执行审批的逻辑前检查
	 */
	private boolean checkBeforeAudit() {
		if ("0".equals(this.getModel().getValue("enable"))) {
			this.getView().showTipNotification(
					ResManager.loadKDString("数据已禁用，不能审核。", "PmmProdSpuEdit_1", "scm-pmm-formplugin", new Object[0]));
			return false;
		} else {
			EntryGrid spuSkuMapEntry = (EntryGrid) this.getControl("spuskumapentry");
			int[] selectRows = spuSkuMapEntry.getSelectRows();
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
					if (!"A".equals(entry.getString("confirmstatus"))) {
						// Rows not in status A are only reported; the message shows i + 1, so
						// selected index 0 reads as row 1.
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

				// The confirm callback runs in a later request, so the pending-row flag and the
				// ids are kept as strings in the page cache for auditResult to read back.
				this.getPageCache().put("hasMaintain", String.valueOf(hasMaintain));
				this.getPageCache().put("entryIdList", String.join(",", entryIdList));
				// Every selected row rejected ends the audit. A mix asks first ("auditCfm"), and a
				// Yes continues in auditResult with only the pending rows.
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
		String hasMaintain = this.getPageCache().get("hasMaintain");
		List<String> entryIds = StringConversionUtil.conversion(this.getPageCache().get("entryIdList"));
		String billid = String.valueOf(this.getModel().getDataEntity().getPkValue());
		paramMap.put("ids", billid);
		paramMap.put("entryIds", String.join(",", entryIds));
		// The audit form pmm_spuauditcfm opens only when no selected pending row has result "0";
		// otherwise statuses are written straight away.
		if (!Boolean.parseBoolean(hasMaintain)) {
			this.getView()
					.showForm(BillFormUtil.assembleShowDynamicFormParam("pmm_spuauditcfm", paramMap,
							new CloseCallBack(this.getPluginName(), "confirmActionId"), ShowType.Modal));
		} else {
			this.updateConfirmStatus();
		}

	}

	/**
	 * Selected pending rows become B when their result is "1", else D. Only goods on B rows get
	 * this bill's number as their spunumber.
	 */
	private void updateConfirmStatus() {
		DynamicObject dynamicObject = this.getModel().getDataEntity(true);
		EntryGrid spuSkuMapEntry = (EntryGrid) this.getControl("spuskumapentry");
		int[] select = spuSkuMapEntry.getSelectRows();
		Set<Integer> selectRows = new HashSet<>(select.length);

		for (int selectRow : select) {
			selectRows.add(selectRow);
		}

		DynamicObjectCollection spuskumapentry = dynamicObject.getDynamicObjectCollection("spuskumapentry");
		Set<Long> goodsIds = new HashSet<>(spuskumapentry.size());

		for (int index = 0; index < spuskumapentry.size(); ++index) {
			DynamicObject entry = (DynamicObject) spuskumapentry.get(index);
			if (selectRows.contains(index) && "A".equals(entry.getString("confirmstatus"))) {
				if ("1".equals(entry.getString("entryresult"))) {
					entry.set("confirmstatus", "B");
					goodsIds.add(entry.getLong("goods_id"));
				} else {
					entry.set("confirmstatus", "D");
				}
			} else if ("A".equals(entry.getString("confirmstatus"))) {
				entry.set("entryresult", " ");
			}
		}

		// The bill is saved before the goods are loaded and updated, so the status change is
		// stored even if the goods update stops.
		SaveServiceHelper.save(new DynamicObject[] { this.getModel().getDataEntity(true) });
		this.getView().updateView();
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
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Returns Yes only, whether compared by compareTo or ==, reach the audit, delete and
		// new-entry actions.
		if ("auditCfm".equals(callBackId)
				&& messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
			this.auditResult();
		}
		if (StringUtils.equals("deleteentry_saleval", messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			// deleteAtrVal runs while the selected value rows still exist; the rows are removed
			// after it.
			this.deleteAtrVal();
			EntryGrid grid = (EntryGrid) getView().getControl("saleatrvalueentry");
			getModel().deleteEntryRows("saleatrvalueentry", grid.getSelectRows());
		}
		if (StringUtils.equals("newentry_saleatr", messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			// Adding a sale attribute first clears the whole SKU map.
			getModel().deleteEntryData("spuskumapentry");
			getView().invokeOperation("newentry_saleatr");
		}
		if (StringUtils.equals("newentry", messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			getModel().deleteEntryData("baseattributeentry");
			getView().invokeOperation("newentry");
		}
		if (StringUtils.equals("deleteentry_saleatr", messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			// Removing sale attribute rows also clears the whole SKU map.
			EntryGrid grid = (EntryGrid) getView().getControl("saleattributeentry");
			getModel().deleteEntryRows("saleattributeentry", grid.getSelectRows());
			getModel().deleteEntryData("spuskumapentry");
		}

		// The text callbacks below handle every dialog result themselves, including the revert on
		// No or cancel.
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
		if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			deleteSpuMapBySupplierChange();
		} else {
			// On refusal the supplier goes back to the cached old id, or to empty when none was
			// cached. The ignoretextchange flag is set before that write.
			String oldsupplier = this.getPageCache().get("oldsupplier");
			this.getPageCache().put("ignoretextchange", "true");
			if (!StringUtils.isEmpty(oldsupplier)) {
				getModel().setValue("supplier", Long.parseLong(oldsupplier));
			} else {
				getModel().setValue("supplier", null);
			}

		}
	}

	private void doDeleteCurrGoodsConfirmBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			// Runs only when the form was opened with a goodsspu parameter, which makes the parent
			// view's model a goods record.
			if (null != customParams.get("goodsspu")) {
				// 获取父模型的数据实体：商品
				IDataModel skuModel = this.getView().getParentView().getModel();
				getPageCache().put("ignoremsg", "true");
				// The parent goods is unlinked from this SPU, its view is refreshed and it is
				// saved before any map rows are removed.
				skuModel.setValue("mulmodel", false);
				skuModel.setValue("spunumber", null);

				this.getView().sendFormAction(this.getView().getParentView());
				SaveServiceHelper.save(new DynamicObject[] { skuModel.getDataEntity(true) });

				EntryGrid spuSkuMapEntry = (EntryGrid) this.getControl("spuskumapentry");
				// 需要移除的所有关联分录
				int[] selectRows = spuSkuMapEntry.getSelectRows();

				// 获取父界面数据实体：商品
				DynamicObject skuInfo = this.getView().getParentView().getModel().getDataEntity(true);
				long currGoodsId = skuInfo.getLong("id");
				// If a selected row holds the parent's current goods, switchGoods runs for the
				// first such row while the row still exists. Rows with no goods are skipped.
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
				getModel().deleteEntryRows("spuskumapentry", selectRows);

				SaveServiceHelper.save(new DynamicObject[] { this.getModel().getDataEntity(true) });
				// 删除缓存中记录的待删除商品
				List<Long> goodsIds = SerializationUtils.fromJsonString(this.getPageCache().get("deletegoodIds"),
						List.class);
				// Goods ids cached under deletegoodIds are deleted with ishasright true and
				// isStrict false.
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
		// With a goodsspu parent there are three outcomes: Yes updates the SKU map, No re-resolves
		// the value, and any other result reverts. Without a parent, only Yes re-resolves.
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
		int salerowIndex = getCacheSaleRowIndex();
		Object newValue = getModel().getValue("saleprodattrvaluetext", rowIndex);
		// Null, empty or whitespace-only text leaves the value unchanged.
		if (ObjectUtils.isEmpty(newValue) || StringUtils.isEmpty(String.valueOf(newValue).trim())) {
			return;
		}
		// Matches by name within the group named by the cached sale attribute row, when that row
		// has text. The first hit wins.
		QFilter qFilter = new QFilter("name", "=", String.valueOf(newValue));
		Object prodattributevaluetext = getModel().getValue("saleprodattributetext", salerowIndex);
		if (!ObjectUtils.isEmpty(prodattributevaluetext)) {
			qFilter.and(new QFilter("group.name", "=", String.valueOf(prodattributevaluetext)));
		}
		DynamicObjectCollection pmmAtrrs = QueryServiceHelper.query("pmm_prodattributevalue", "id",
				qFilter.toArray());
		if (pmmAtrrs.size() > 0) {
			long atrrId = pmmAtrrs.get(0).getLong("id");
			this.getPageCache().put("ignoretextchange", "true");
			// Writes the sub-entry value at rowIndex under sale attribute row salerowIndex.
			getModel().setValue("saleprodattributevalue", atrrId, rowIndex, salerowIndex);
		}

	}

	private void doSaleProdAttributeTextConfirmBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		int salerowIndex = getCacheSaleRowIndex();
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
		QFilter qFilter = new QFilter("prodattributename.name", "=", String.valueOf(newValue));
		DynamicObject group = getModel().getDataEntity(true).getDynamicObject("group");
		if (null != group) {
			qFilter.and(new QFilter("group.id", "=", group.getLong("id")));
		}
		// The sale path looks up type "2"; the base path below uses "1". Both narrow to the bill's
		// group when one is set.
		qFilter.and(new QFilter("attributetype", "=", "2"));
		DynamicObjectCollection pmmAtrrs = QueryServiceHelper.query("pmm_prodattribute",
				"id,prodattributegroup.name", qFilter.toArray());
		if (pmmAtrrs.size() > 0) {
			long atrrId = pmmAtrrs.get(0).getLong("id");
			this.getPageCache().put("ignoretextchange", "true");
			getModel().setValue("saleprodattribute", atrrId, rowIndex);
			// Group text is copied from the match, or cleared when the match has none, so it never
			// keeps the previous attribute's group.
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
		// The value is re-resolved before the SKU map is cleared. The attribute-name path at 401
		// clears first.
		if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			updateProAttrValDynByText(baseIndex);
			getModel().deleteEntryData("spuskumapentry");
		} else {
			revertOldValueText("prodattributevaluetext", baseIndex);
		}

	}

	private void updateProAttrValDynByText(int rowIndex) {
		Object newValue = getModel().getValue("prodattributevaluetext", rowIndex);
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
		if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			getModel().deleteEntryData("spuskumapentry");
			updateProdAttrDynByText(baseIndex);
		} else {
			revertOldValueText("prodattributetext", baseIndex);
		}

	}

	private void updateProdAttrDynByText(int rowIndex) {
		Object prodattributetext = getModel().getValue("prodattributetext", rowIndex);
		// Only null or empty text returns early here; text with only spaces still runs the query.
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
		// Restores the text cached as oldvaluetext, or empties the field when nothing was cached.
		// The ignoretextchange flag is set first.
		String oldvaluetext = this.getPageCache().get("oldvaluetext");
		this.getPageCache().put("ignoretextchange", "true");
		if (StringUtils.isEmpty(oldvaluetext)) {
			getModel().setValue(fieldName, null, rowIndex);
		} else {
			getModel().setValue(fieldName, oldvaluetext, rowIndex);
		}
	}

}
