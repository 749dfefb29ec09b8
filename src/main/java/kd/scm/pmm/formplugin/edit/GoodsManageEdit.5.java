package kd.scm.pmm.formplugin.edit;

import java.util.List;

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
import kd.bos.form.control.events.InputFocusListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.plugin.AbstractMalFormPlugin;
import kd.scm.common.util.DynamicObjectUtil;

public class GoodsManageEdit extends AbstractMalFormPlugin
        implements BeforeF7SelectListener, RowClickEventListener, InputFocusListener, HyperLinkClickListener, UploadListener {

	/**
	 * 规格名称已关联规格分组时，不允许录入其他分组，回填旧值。
	 * @param e 数据更新对象
	 * @param rowIndex 更新行
	 */
	private void doProdAttributeGroupTextChange(PropertyChangedArgs e, int rowIndex) {

		// The "ignoretextchange" flag is put in the page cache just before a programmatic setValue
		// on a spec field. The change event that setValue raises reaches here, removes the flag
		// and stops, so a written-back value is not validated or matched a second time.
		String ignoretextchange = (String) this.getPageCache().get("ignoretextchange");
		if (!StringUtils.isEmpty(ignoretextchange)) {
			getPageCache().remove("ignoretextchange");
			return;
		} else {
			Object prodattribute = this.getModel().getValue("prodattribute", rowIndex);
			Object prodattributetext = this.getModel().getValue("prodattributetext", rowIndex);
			Object newValue = e.getChangeSet()[0].getNewValue();
			String prodattributegrouptext = "";
			if (!ObjectUtils.isEmpty(newValue)) {
				prodattributegrouptext = String.valueOf(newValue);
			}
			if (null != prodattribute) {
				DynamicObject prodattributeDyn = (DynamicObject) prodattribute;
				if (prodattributetext.equals(prodattributeDyn.getString("name"))) {
					DynamicObject prodattributegroup = prodattributeDyn.getDynamicObject("prodattributegroup");
					if (null != prodattributegroup
							&& !prodattributegrouptext.equals(prodattributegroup.getString("name"))) {
						String msg = ResManager.loadKDString(
								"规格名称“{0}”已存在关联的规格分组“{1}”。", "GoodsManageEdit_36",
								"scm-pmm-formplugin",
								new Object[] { prodattributeDyn.getString("name"), prodattributegroup.getString("name") });
						this.getView().showErrorNotification(msg);
						// The flag is set before the old group text is restored, so the restore is
						// not checked again and the error is shown only once.
						this.getPageCache().put("ignoretextchange", "true");
						this.getModel().setValue("prodattributegrouptext",
								e.getChangeSet()[0].getOldValue(), rowIndex);
					}
				}
			}
		}
	}

	private void doProAttributetextChange(PropertyChangedArgs e, int rowIndex) {
		// 判断重复行
		DynamicObjectCollection prodattributeentry = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("prodattributeentry");
		Object newValue = e.getChangeSet()[0].getNewValue();
		for (DynamicObject row : prodattributeentry) {
			// "seq" is 1-based while rowIndex is 0-based, so seq 3 is row index 2. The edited row
			// itself is skipped so it cannot clash with its own value.
			int index = row.getInt("seq") - 1;
			if (index == rowIndex) {
				continue;
			}
			String tarProdattributetext = row.getString("prodattributetext");
			if (null != newValue) {
				// The new text is trimmed but the other rows' stored text is not. Empty names on
				// other rows never count as duplicates.
				if (!StringUtils.isEmpty(tarProdattributetext)
						&& tarProdattributetext.equals(String.valueOf(newValue).trim())) {
					String msg = ResManager.loadKDString("“商品规格”第{0}行：存在重复的规格名称，请修改。",
							"GoodsManageEdit_32", "scm-pmm-formplugin", new Object[] { row.getInt("seq") });
					this.getView().showErrorNotification(msg);

					// 回填值
					this.getPageCache().put("ignoretextchange", "true");
					// Only the first entry of the change set is used. The old name is written back
					// with the skip flag set, and the method returns before any matching.
					this.getModel().setValue("prodattributetext", e.getChangeSet()[0].getOldValue(), rowIndex);
					return;
				}
			}
		}
		// A cleared name also clears the linked attribute, so a blank row keeps no stale
		// reference.
		if (ObjectUtils.isEmpty(newValue) || StringUtils.isEmpty(String.valueOf(newValue))) {
			this.getPageCache().put("ignoretextchange", "true");
			this.getModel().setValue("prodattribute", null, rowIndex);
		} else {
			// 文本匹配
			updateProdAttrDynByText(rowIndex);
		}
	}

	/**
	 * 多规格时，将字段值同步至SPU页面的关联SKU分录。
	 * @param propertyName 属性名称
	 */
	private void updateSpuMapEntryField(String propertyName) {
		if ("pmm_prodinfochange".equals(getModel().getDataEntityType().getName())) {
			return;
		}
		List<String> properties = DynamicObjectUtil.getDynamicAllProperties(this.getModel().getDataEntity(true));
		if (properties.contains("mulmodel")) {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			long skuId = dataEntity.getLong("id");
			Object mulmodel = this.getModel().getValue("mulmodel");
			// A null "mulmodel" becomes the string "null", which parses as false, so a missing
			// value is treated as single-spec.
			if (Boolean.parseBoolean(String.valueOf(mulmodel))) {// 多规格
				String skuPageId = (String) this.getPageCache().get("skuPageId");
				if (!StringUtils.isEmpty(skuPageId)) {
					IDataModel spumodel = this.getView().getView(skuPageId).getModel();
					// A skuId of 0 means the goods has not been saved yet. No SKU row can refer to
					// it, so only the SPU name is synced below.
					if (0 != skuId) {
						DynamicObjectCollection spuskumapentry = spumodel.getDataEntity(true)
								.getDynamicObjectCollection("spuskumapentry");
						int index = 0;
						if (spuskumapentry.size() == 0) {// 无关联SKU时，同步商品名称至SPU
							spumodel.setValue("name", this.getModel().getValue("name"));
						}
						for (DynamicObject row : spuskumapentry) {
							DynamicObject goods = row.getDynamicObject("goods");
							if (null != goods && skuId == goods.getLong("id")) {
								// On the SPU's SKU rows the goods name is stored as "skuname" and
								// the tax rate as "taxrateid"; every other property keeps its own
								// name. index counts rows only up to the match, because each
								// branch breaks.
								if ("name".equals(propertyName)) {// name与skuname特殊处理
									spumodel.setValue("skuname", this.getModel().getValue("name"), index);
									break;
								} else if ("taxrate".equals(propertyName)) {
									spumodel.setValue("taxrateid", this.getModel().getValue("taxrateid"), index);
									break;
								}
								spumodel.setValue(propertyName, this.getModel().getValue(propertyName), index);
								break;
							}
							index++;
						}
					}
					if (0 == skuId) {// 新增商品时，同步商品名称至SPU
						if ("name".equals(propertyName)) {
							spumodel.setValue("name", this.getModel().getValue("name"));
						}
					}
					// Sends the changes made on the SPU view's model to that view.
					this.getView().sendFormAction(this.getView().getView(skuPageId));
				}
			}
		}
	}

	private void doAttributetypetTextChange(PropertyChangedArgs e, int rowIndex) {
		// 判断是否需要回填旧值
		String revertattrtypeold = (String) this.getPageCache().get("revertattrtypeold");
		if (!StringUtils.isEmpty(revertattrtypeold)) {
			getPageCache().remove("revertattrtypeold");
			return;
		}
		String ignoretextchange = (String) this.getPageCache().get("ignoretextchange");
		if (!StringUtils.isEmpty(ignoretextchange)) {
			getPageCache().remove("ignoretextchange");
			return;
		}
		String batchselectattr = (String) this.getPageCache().get("batchselectattr");
		if (!StringUtils.isEmpty(batchselectattr)) {
			return;
		}
		Object prodattributegrouptext = this.getModel().getValue("prodattributegrouptext", rowIndex);
		Object prodattributetext = this.getModel().getValue("prodattributetext", rowIndex);
		Object prodattributevaluetext = this.getModel().getValue("prodattributevaluetext", rowIndex);
		Object oldValue = e.getChangeSet()[0].getOldValue();
		if ((null != prodattributegrouptext && !StringUtils.isEmpty(String.valueOf(prodattributegrouptext).trim()))
				|| (null != prodattributetext && !StringUtils.isEmpty(String.valueOf(prodattributetext).trim()))
				|| (null != prodattributevaluetext
						&& !StringUtils.isEmpty(String.valueOf(prodattributevaluetext).trim()))) {
			// The old type text is cached so the confirm callback for "attributetypetext" can use
			// it if the user cancels.
			this.getPageCache().put("oldattributetypetext", String.valueOf(oldValue));
			String msg = ResManager.loadKDString(
					"修改“规格类型”，将清空“规格分组”、“规格名称”、“规则值”，确定修改吗？", "GoodsManageEdit_29",
					"scm-pmm-formplugin", new Object[0]);
			this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
					new ConfirmCallBackListener("attributetypetext"));
		} else {
			// When group, name and value are all blank there is nothing to lose, so the row's text
			// and linked fields are cleared without asking.
			this.getModel().setValue("prodattributegrouptext", null, rowIndex);
			this.getModel().setValue("prodattributetext", null, rowIndex);
			this.getModel().setValue("prodattributevaluetext", null, rowIndex);
			this.getModel().setValue("prodattribute", null, rowIndex);
			this.getModel().setValue("prodattributevalue", null, rowIndex);
		}
	}

	private void doProdAttributevalueText(PropertyChangedArgs e, int rowIndex) {
		Object prodattributetext = this.getModel().getValue("prodattributetext", rowIndex);
		Object newValue = e.getChangeSet()[0].getNewValue();
		// A value needs a name first. The value text is reset to empty, so if that reset comes
		// back through this handler it takes the clearing branch below.
		if (!ObjectUtils.isEmpty(newValue) && ObjectUtils.isEmpty(prodattributetext)) {
			// 规格名称为空
			this.getView()
					.showMessage(ResManager.loadKDString("请先录入“规格名称”，再录入“规格值”。",
							"GoodsManageEdit_37", "scm-pmm-formplugin", new Object[0]));
			this.getModel().setValue("prodattributevaluetext", null, rowIndex);
			return;
		}
		if (ObjectUtils.isEmpty(newValue) || StringUtils.isEmpty(String.valueOf(newValue))) {
			this.getPageCache().put("ignoretextchange", "true");
			this.getModel().setValue("prodattributevalue", null, rowIndex);
		} else {
			// 文本匹配
			updateProAttrValDynByText(rowIndex);
		}
	}

	/**
	 * 根据规格值文本录入内容，匹配规格值。
	 * @param rowIndex 属性录入行
	 */
	private void updateProAttrValDynByText(int rowIndex) {
		String ignoretextchange = (String) this.getPageCache().get("ignoretextchange");
		if (!StringUtils.isEmpty(ignoretextchange)) {
			getPageCache().remove("ignoretextchange");
			return;
		}
		Object newValue = this.getModel().getValue("prodattributevaluetext", rowIndex);
		Object prodattributetext = this.getModel().getValue("prodattributetext", rowIndex);
		if (!(ObjectUtils.isEmpty(newValue) || StringUtils.isEmpty(String.valueOf(newValue).trim()))) {
			// 文本匹配
			QFilter qFilter = new QFilter("name", "=", String.valueOf(newValue));
			if (!(ObjectUtils.isEmpty(prodattributetext)
					|| StringUtils.isEmpty(String.valueOf(prodattributetext).trim()))) {
				// When the row has a spec name, the lookup is narrowed to values whose group has
				// that name. Otherwise any value with the same name can match.
				qFilter.and(new QFilter("group.name", "=", String.valueOf(prodattributetext).trim()));
			}
			DynamicObjectCollection pmmAtrrs = QueryServiceHelper.query("pmm_prodattributevalue", "id",
					qFilter.toArray());
			if (pmmAtrrs.size() > 0) {
				// Only the first match is used, so with several matching values the choice depends
				// on query order.
				long atrrId = ((DynamicObject) pmmAtrrs.get(0)).getLong("id");
				this.getPageCache().put("ignoretextchange", "true");
				this.getModel().setValue("prodattributevalue", atrrId, rowIndex);
			}
		}
	}

	/**
	 * 根据规格名称文本，匹配规格名称。
	 * @param rowIndex 属性录入行
	 */
	private void updateProdAttrDynByText(int rowIndex) {
		String ignoretextchange = (String) this.getPageCache().get("ignoretextchange");
		if (!StringUtils.isEmpty(ignoretextchange)) {
			getPageCache().remove("ignoretextchange");
			return;
		}
		Object prodattributetext = this.getModel().getValue("prodattributetext", rowIndex);
		if (!(null == prodattributetext || StringUtils.isEmpty(String.valueOf(prodattributetext)))) {
			// 多选属性时，不需要限定规格类型
			String batchselectattr = (String) this.getPageCache().get("batchselectattr");
			// 文本匹配
			QFilter qFilter = new QFilter("prodattributename.name", "=", String.valueOf(prodattributetext));
			DynamicObject group = this.getModel().getDataEntity(true).getDynamicObject("category");
			if (null != group) {
				// When the goods has a category, matches are limited to attributes of that
				// category.
				qFilter.and(new QFilter("group.id", "=", group.getLong("id")));
			}
			// During batch selection the spec type is not used as a filter. Instead it is copied
			// from the matched attribute further down.
			if (StringUtils.isEmpty(batchselectattr)) {
				Object attributetypetext = this.getModel().getValue("attributetypetext", rowIndex);
				if (null != attributetypetext && !StringUtils.isEmpty(String.valueOf(attributetypetext).trim())) {
					qFilter.and(new QFilter("attributetype", "=", String.valueOf(attributetypetext).trim()));
				}
			}
			DynamicObjectCollection pmmAtrrs = QueryServiceHelper.query("pmm_prodattribute",
					"id,prodattributegroup.name,attributetype", qFilter.toArray());
			if (pmmAtrrs.size() > 0) {
				// 取第一条
				long atrrId = ((DynamicObject) pmmAtrrs.get(0)).getLong("id");
				this.getPageCache().put("ignoretextchange", "true");
				this.getModel().setValue("prodattribute", atrrId, rowIndex);
				if (!StringUtils.isEmpty(((DynamicObject) pmmAtrrs.get(0)).getString("prodattributegroup.name"))) {
					this.getModel().setValue("prodattributegrouptext",
							((DynamicObject) pmmAtrrs.get(0)).getString("prodattributegroup.name"), rowIndex);
				} else {
					this.getModel().setValue("prodattributegrouptext", null, rowIndex);
				}
				if (!StringUtils.isEmpty(batchselectattr)) {
					this.getModel().setValue("attributetypetext",
							((DynamicObject) pmmAtrrs.get(0)).getString("attributetype"), rowIndex);
				}
			}
		}
	}

	private void doCategoryChange(boolean defaultMalVersion) {
		// 填充长编码
		IDataModel model = this.getModel();
		DynamicObject category = (DynamicObject) model.getValue("category");
		if (null != category) {
			// The long number is refreshed before the revert check, so a reverted category also
			// gets its own long number back.
			model.setValue("catlongnumber", category.get("longnumber"));
		}
		String revertcategoryold = (String) this.getPageCache().get("revertcategoryold");
		// This flag is checked for null rather than empty, unlike the other flags; any stored
		// value triggers the one-time skip.
		if (null != revertcategoryold) {
			getPageCache().remove("revertcategoryold");
			return;
		}
		if (defaultMalVersion) {
			// 商品更改相关信息，不需要同步
			if ("pmm_prodinfochange".equals(getModel().getDataEntityType().getName())) {
				getModel().deleteEntryData("prodattributeentry");
				return;
			}
			List<String> properties = DynamicObjectUtil.getDynamicAllProperties(this.getModel().getDataEntity(true));
			if (properties.contains("mulmodel")) {
				Object mulmodel = model.getValue("mulmodel");
				if (!ObjectUtils.isEmpty(mulmodel) && Boolean.parseBoolean(String.valueOf(mulmodel))) {
					// 处理关联页面的，属性、属性值
					String skuPageId = (String) this.getPageCache().get("skuPageId");
					if (!StringUtils.isEmpty(skuPageId)) {
						IDataModel prodModel = getView().getView(skuPageId).getModel();
						DynamicObject spuDataEntity = prodModel.getDataEntity(true);
						DynamicObjectCollection spuskumapentry = spuDataEntity
								.getDynamicObjectCollection("spuskumapentry");
						// A category change is refused once the SPU has SKU rows. The category is
						// set back to the SPU's group with the revert flag set, so this handler
						// skips its checks for that write.
						if (spuskumapentry.size() > 0) {
							// 关联sku，不能调整商品分类
							String msg = ResManager.loadKDString("“商品分类”已存在关联SKU，无法修改。",
									"GoodsManageEdit_28", "scm-pmm-formplugin", new Object[0]);
							this.getView().showTipNotification(msg);
							getPageCache().put("revertcategoryold", "true");
							model.setValue("category", prodModel.getValue("group"));
							return;
						} else {
							DynamicObjectCollection baseattributeentry = spuDataEntity
									.getDynamicObjectCollection("baseattributeentry");
							DynamicObjectCollection saleattributeentry = spuDataEntity
									.getDynamicObjectCollection("saleattributeentry");
							// When the SPU still holds base or sale attributes, the user is asked
							// first. The spec entry is still cleared at the end of this method in
							// every path that does not return.
							if (baseattributeentry.size() > 0 || saleattributeentry.size() > 0) {
								String msg = ResManager.loadKDString("修改“商品分类”将清空SPU相关信息，确定修改吗？",
										"GoodsManageEdit_27", "scm-pmm-formplugin", new Object[0]);
								this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
										new ConfirmCallBackListener("category"));
							} else {
								prodModel.deleteEntryData("baseattributeentry");
								prodModel.deleteEntryData("saleattributeentry");
								prodModel.setValue("group", this.getModel().getValue("category"));
								getView().sendFormAction(this.getView().getView(skuPageId));
							}
						}
					}
				}
			}
		}
		// 清空商品属性
		getModel().deleteEntryData("prodattributeentry");
	}

    private void updatePictureChildSpuPage(String propertyName) {
        if ("pmm_prodinfochange".equals(getModel().getDataEntityType().getName())) {
            return;
        }
        // 正在同步SKU字段时不处理
        if (!StringUtils.isEmpty(this.getPageCache().get("updateSkuField"))) {
            return;
        }
        List<String> properties = DynamicObjectUtil.getDynamicAllProperties(this.getModel().getDataEntity(true));
        if (properties.contains("mulmodel")) {
            Object mulmodel1 = this.getModel().getValue("mulmodel");
            if (Boolean.parseBoolean(String.valueOf(mulmodel1))) {
                String skuPageId = (String) this.getPageCache().get("skuPageId");
                if (!StringUtils.isEmpty(skuPageId)) {
                    if (null == this.getView().getView(skuPageId) || !StringUtils
                            .isEmpty((String) this.getView().getView(skuPageId).getPageCache().get("updateSkuField"))) {
                        return;
                    }
                    // 取SPU页面当前选中的SKU行
                    String rowIndex = (String) this.getView().getView(skuPageId).getPageCache().get("rowIndex");
                    if (StringUtils.isEmpty(rowIndex)) {
                        rowIndex = "0";
                    }
                    int index = Integer.parseInt(rowIndex);
                    IDataModel spuModel = this.getView().getView(skuPageId).getModel();
                    DynamicObjectCollection spuskumapentry = spuModel.getDataEntity(true)
                            .getDynamicObjectCollection("spuskumapentry");
                    if (spuskumapentry.size() == 0) {
                        return;
                    } else {
                        if (spuskumapentry.size() <= index) {
                            index = spuskumapentry.size() - 1;
                        }
                        // 更新指定sku下的字段
                        spuModel.setValue(propertyName, this.getModel().getValue(propertyName), index);
                        this.getView().sendFormAction(this.getView().getView(skuPageId));
                    }
                }
            }
        }
    }

	private void doMulModelChange() {
		// 商品更改相关信息，不需要同步
		if ("pmm_prodinfochange".equals(getModel().getDataEntityType().getName())) {
			return;
		}
		// Set when this handler itself resets "mulmodel" to false, so that reset is not processed
		// as a user change.
		String mulmodelcache = (String) this.getPageCache().get("mulmodelcache");
		if (!StringUtils.isEmpty(mulmodelcache)) {
			getPageCache().remove("mulmodelcache");
			return;
		}
		String skuPageId = (String) this.getPageCache().get("skuPageId");
		if (!StringUtils.isEmpty(skuPageId)) {
			String ignoremsg = (String) this.getView().getView(skuPageId).getPageCache().get("ignoremsg");
			String ignoremsgt = (String) this.getPageCache().get("ignoremsg");
			// "ignoremsg" on either page means the change must not prompt. Both flags are cleared
			// and the single-goods layout is shown again.
			if (!StringUtils.isEmpty(ignoremsg) || !StringUtils.isEmpty(ignoremsgt)) {
				getView().getView(skuPageId).getPageCache().remove("ignoremsg");
				getPageCache().remove("ignoremsg");
				getView().setVisible(true, "mulmodel");
				getView().setEnable(true, "mulmodel");
				getView().setVisible(false, "spucontent");
				getView().setVisible(true, "advconap");
				getView().setVisible(false, "batchsave");
				return;
			}
		}
		Object mulmodel = this.getModel().getValue("mulmodel");
		DynamicObjectCollection prodAttributeEntry = getModel().getDataEntity(true)
				.getDynamicObjectCollection("prodattributeentry");
		if (Boolean.parseBoolean(String.valueOf(mulmodel))) {
			// 录入商品分类
			Object category = this.getModel().getDataEntity().getString("category");
			// Without a category, multi-spec cannot be turned on. The switch is set back to false
			// under the skip flag, and an error is shown.
			if (ObjectUtils.isEmpty(category)) {
				this.getPageCache().put("mulmodelcache", "true");
				this.getModel().setValue("mulmodel", false);
				String msg = ResManager.loadKDString("请录入基本信息：商品分类。",
						"GoodsManageEdit_25", "scm-pmm-formplugin", new Object[0]);
				this.getView().showErrorNotification(msg);
			} else {
				// Turning multi-spec on asks for confirmation only when there are spec rows to
				// lose. Otherwise the SPU is set up directly.
				if (prodAttributeEntry.size() > 0) {
					this.getView().showConfirm(
							ResManager.loadKDString("开启后，将清空“商品规格”，确定开启？", "GoodsManageEdit_15",
									"scm-pmm-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel, ConfirmTypes.Default,
							new ConfirmCallBackListener("mulmodel"));
				} else {
					this.initGoodsSpu();
					this.getModel().deleteEntryData("prodattributeentry");
				}
			}
		} else {
			// Turning multi-spec off always asks for confirmation, because linked SKUs are cleared
			// as well as spec rows.
			this.getView().showConfirm(
					ResManager.loadKDString("关闭后，将清空“商品规格”、“关联SKU”，确定关闭？",
							"GoodsManageEdit_16", "scm-pmm-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("mulmodel"));
		}
	}

}
