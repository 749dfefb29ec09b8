package kd.scm.pmm.formplugin.edit;

import java.util.ArrayList;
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
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PmmProdSpuEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener, HyperLinkClickListener, UploadListener {

    /**
     * Filter for picking base attributes. Only audited, enabled base-type attributes are offered,
     * limited to the bill's category if one is set. They are also limited to the group text of the
     * cached base row when it is not blank, and exclude names already used in the base entry.
     */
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

        int cacheBaseRowIndex = getCacheBaseRowIndex();
        Object prodattributegrouptext = getModel().getValue("prodattributegrouptext", cacheBaseRowIndex);
        if (null != prodattributegrouptext && !StringUtils.isEmpty(String.valueOf(prodattributegrouptext).trim())) {
            qFilter.and(new QFilter("prodattributegroup.name", "=", String.valueOf(prodattributegrouptext).trim()));
        }

        DynamicObjectCollection baseAtrEntry = getModel().getEntryEntity("baseattributeentry");
        Set<String> attrNames = new HashSet<>(16);
        for (DynamicObject row : baseAtrEntry) {
            attrNames.add(row.getString("prodattributetext"));
        }
        // Every row's text is excluded, including the row being edited.
        qFilter.and(new QFilter("prodattributename.name", "not in", attrNames));
        return qFilter;
    }

    private void showF7Form(String formId, QFilter qFilter, String key, boolean ismMulSelct, boolean isTree) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        if (isTree) {
            parameter.setFormId("bos_treelistf7");
        } else {
            parameter.setFormId("bos_listf7");
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        parameter.getOpenStyle().setInlineStyleCss(css);
        parameter.setShowTitle(false);
        parameter.setF7Style(2);
        parameter.setMultiSelect(ismMulSelct);
        parameter.setLookUp(true);
        parameter.setShowApproved(true);
        // The key travels with the callback so the close handler can tell which picker returned.
        parameter.setCloseCallBack(new CloseCallBack(this, key));
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.getQFilters().add(qFilter);
        parameter.setListFilterParameter(listFilterParameter);
        this.getView().showForm(parameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();

        switch (operateKey) {
            // Audit is never cancelled here, whatever the check returns.
            case "confirm":// 审核
                if (checkBeforeAudit()) {
                    auditResult();
                }
                break;

            case "skumapinit":
                boolean isCheck = dataCheck();
                if (isCheck) {
                    skuMapInit(args);
                } else {
                    args.setCancel(true);
                }
                break;

            case "deleteentry_map":
                if (checkSkuAtr()) {
                    args.setCancel(true);
                }
                break;

            case "newsku":
                newSku();
                break;

            // Submit and unsubmit are always cancelled after the handler runs, so the standard
            // operation never executes and the handler does all the work.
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
                checkDeleteEntryBase(args);
                break;
            // 删除前校验
            case "deleteentry_saleno":
                checkDelelesaleAttrentry(args);
                break;
            // 新增行前校验商品分类
            case "newentry_base":
            // Base, sale and value rows cannot be added until a category is chosen.
            case "newentry_saleatr":
            case "newentry_atrval":
                checkCategory(args);
                break;
            default:
                break;
        }
    }

    private void checkCategory(BeforeDoOperationEventArgs args) {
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
        if (null == customParams.get("goodsspu")) {
            return;
        }

        EntryGrid grid = (EntryGrid) this.getView().getControl("saleattributeentry");
        int[] selectRows = grid.getSelectRows();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        DynamicObjectCollection saleattributeentry = dataEntity.getDynamicObjectCollection("saleattributeentry");
        Map<String, Integer> saleAtrMap = new HashMap<>(16);
        for (DynamicObject row : saleattributeentry) {
            if (null != row.get("saleprodattribute")) {
                // Keyed by attribute id, with the value being the zero-based row index: seq 3
                // becomes index 2, shown to the user as row 3. Rows with no attribute bound can
                // never be locked.
                saleAtrMap.put(row.getString("saleprodattribute.id"), row.getInt("seq") - 1);
            }
        }

        if (saleAtrMap.size() > 0) {
            DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
            Set<Integer> lockIndexs = new HashSet<>(16);

            for (Map.Entry<String, Integer> map : saleAtrMap.entrySet()) {
                for (DynamicObject row : spuskumapentry) {
                    String spuMapIds = row.getString("spumapids");
                    // A row is locked when its id text occurs anywhere in a map row's spumapids
                    // string.
                    if (spuMapIds.contains(map.getKey())) {
                        lockIndexs.add(map.getValue());
                    }
                }
            }

            if (lockIndexs.size() > 0) {
                Set<Integer> selectLockIndex = new HashSet<>(16);
                for (int selectIndex : selectRows) {
                    if (lockIndexs.contains(selectIndex)) {
                        selectLockIndex.add(selectIndex);
                    }
                }

                if (selectLockIndex.size() > 0) {
                    // A single locked row gets a notification. Several get one dialog with a line
                    // per row, in set order, not row order.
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
                    args.setCancel(true);
                    return;
                }
            }
        }
        // When nothing selected is locked, the rows are deleted here directly and the operation is
        // not cancelled.
        getModel().deleteEntryRows("saleattributeentry", grid.getSelectRows());
    }

    private void checkDeleteEntryBase(BeforeDoOperationEventArgs args) {
        // 未传入goodsspu参数时不进行校验
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (null == customParams.get("goodsspu")) {
            return;
        }

        // 删除前校验
        DynamicObjectCollection spuskumapentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("spuskumapentry");
        if (spuskumapentry.size() == 0) {
            return;
        }

        // The locked row indexes come from a JSON list in the page cache, which is refreshed after
        // each successful save. With no cached list, or no map rows, every selected row may be
        // deleted.
        String baseprosIndex = this.getPageCache().get("baseprosIndex");
        if (!StringUtils.isEmpty(baseprosIndex)) {
            EntryGrid grid = (EntryGrid) this.getView().getControl("baseattributeentry");
            int[] selectRows = grid.getSelectRows();

            List<Integer> indexs = SerializationUtils.fromJsonString(baseprosIndex, List.class);
            Set<Integer> lockIndexs = new HashSet<>(16);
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
                // Only the operation is cancelled. Unlike the sale check, this method never
                // deletes rows itself.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // 保存成功后按文本自动匹配属性及属性值
        if ("save".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            autoBaseByText();
            updateBaseAttrIndexCache();
            // 重新切换到父页面当前商品所在的映射行
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // goodsspu marks that the form was opened from a parent goods form. The map row whose
            // goods equals the parent's current record is reselected.
            if (null != customParams.get("goodsspu")) {
                DynamicObjectCollection spuskumapentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("spuskumapentry");
                DynamicObject skuInfo = getView().getParentView().getModel().getDataEntity(true);
                long currGoodsId = skuInfo.getLong("id");
                int index = 0;
                for (DynamicObject row : spuskumapentry) {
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
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if (null != customParams.get("goodsspu")) {
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex("spuskumapentry");
                // The index is -1 when no map rows remain, and then nothing is switched.
                if (currentRowIndex >= 0) {
                    switchGoods(currentRowIndex, false, false);
                }
            }
        }

    }

    /**
     * Resolves typed attribute, group and value texts into references after a save. Rows whose
     * bound reference already matches their text are skipped. Unresolved texts are gathered first,
     * looked up in one pass, then written back row by row.
     */
    private void autoBaseByText() {
        // This flag is held in the page cache only while the values below are written. It is
        // removed before the save.
        this.getPageCache().put("autobaseedit", "true");

        Set<String> prodAttrGroupSet = new HashSet<>(16);
        Map<String, String> prodAttrMap = new HashMap<>(16);
        Map<String, List<String>> prodAttrValMap = new HashMap<>(16);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection baseattributeentry = dataEntity.getDynamicObjectCollection("baseattributeentry");
        for (DynamicObject row : baseattributeentry) {
            DynamicObject prodattribute = row.getDynamicObject("prodattribute");
            DynamicObject prodattributevalue = row.getDynamicObject("prodattributevalue");
            String prodattributetext = row.getString("prodattributetext").trim();
            String prodattributegrouptext = row.getString("prodattributegrouptext").trim();

            if (null == prodattribute || !prodattributetext.equals(prodattribute.getDynamicObject("prodattributename").getString("name"))) {
                // 1_基本属性
                prodAttrMap.put(prodattributetext, "1_" + prodattributegrouptext);
            }

            // Blank group texts are never collected. Otherwise a group is collected when the bound
            // attribute has no group, its group name differs, or its attribute name differs from
            // the text.
            if ((null == prodattribute || null == prodattribute.getDynamicObject("prodattributegroup")
                    || (null != prodattribute.getDynamicObject("prodattributegroup")
                    && (!prodattributegrouptext.equals(prodattribute.getDynamicObject("prodattributegroup").getString("name")) || !prodattributetext.equals(prodattribute.getDynamicObject("prodattributename").getString("name"))))) && !StringUtils.isEmpty(prodattributegrouptext)) {
                prodAttrGroupSet.add(prodattributegrouptext);
            }

            String prodattributevaluetext = row.getString("prodattributevaluetext").trim();
            // A value counts as resolved only when its name matches the text and its own group
            // name equals the attribute text.
            if (null != prodattributevalue && prodattributevaluetext.equals(prodattributevalue.getString("name")) && prodattributevalue.getString("group.name").equals(prodattributetext)) {
                continue;
            }

            List<String> atrrVals = new ArrayList<>(16);
            if (null != prodAttrValMap.get(prodattributetext)) {
                atrrVals = prodAttrValMap.get(prodattributetext);
            }

            atrrVals.add(prodattributevaluetext);
            prodAttrValMap.put(prodattributetext, atrrVals);
        }

        DynamicObjectCollection saleattributeentry = dataEntity.getDynamicObjectCollection("saleattributeentry");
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

        Map<String, Long> atrrGroupMap = getAttrGroupMap(prodAttrGroupSet);
        Map<String, Long> atrrclassMap = getAttrClassMap(prodAttrValMap.keySet());
        Map<String, Long> atrrMap = getAttrMap(prodAttrMap, atrrclassMap, atrrGroupMap);
        // Value ids are keyed by value text alone, so the same value text under two attributes
        // gets one id.
        Map<String, Long> atrrValMap = getAttrValMap(prodAttrValMap, atrrclassMap);

        for (DynamicObject row : baseattributeentry) {
            DynamicObject prodattribute = row.getDynamicObject("prodattribute");
            DynamicObject prodattributevalue = row.getDynamicObject("prodattributevalue");

            if (null == prodattribute || !row.getString("prodattributetext").equals(prodattribute.getDynamicObject("prodattributename").getString("name"))) {
                this.getModel().setValue("prodattribute", atrrMap.get(row.getString("prodattributetext")), row.getInt("seq") - 1);
            }

            // Here only the value name is compared, not its group, so a value collected above
            // because of a group mismatch is left unchanged.
            if (null != prodattributevalue && row.getString("prodattributevaluetext").equals(prodattributevalue.getString("name"))) {
                continue;
            }
            // The row index is seq minus one (seq 4 is row 3). A text with no match in the map
            // writes null.
            this.getModel().setValue("prodattributevalue", atrrValMap.get(row.getString("prodattributevaluetext")), row.getInt("seq") - 1);
        }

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
                if (null != saleprodattributevalue && subRow.getString("saleprodattrvaluetext").equals(saleprodattributevalue.getString("name"))) {
                    continue;
                }
                // Sub-entry rows are addressed by their own seq minus one within the parent sale
                // row at index.
                this.getModel().setValue("saleprodattributevalue", atrrValMap.get(subRow.getString("saleprodattrvaluetext")), subRow.getInt("seq") - 1, index);
            }
        }

        this.getPageCache().remove("autobaseedit");
        // This writes the bill through the save service rather than the form's save operation, so
        // the save branch of afterDoOperation does not run a second time for it.
        SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity(true)});
    }

}
