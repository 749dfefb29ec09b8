/*
 * Drives the edit form of a component configuration: a grid of page components (entryentity), a
 * tree grid of goods categories (categoryentry), and a combo (goodsclass) that picks the mall
 * platform whose category standard limits which categories can be chosen. Categories come in two
 * ways. One is the category F7 on a row, which afterF7Select expands with its enabled
 * sub-categories. The other is the insertclass operation, whose modal list returns to
 * closedCallBack; there the selection is completed into a three-level tree and merged into the
 * grid. Changing goodsclass clears the category grid, because both ways filter by that platform's
 * standard. On save the form checks the component rows and drops empty category rows, and after a
 * successful save it gives the record a rank.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.SrmCommonUtil;

/**
 * Form plug-in that handles its own form events and, once registerListener has run, cell clicks on
 * the component grid and the before and after F7 events of the category field. All working state
 * lives in the form model; the class holds only static constants and a logger.
 */
public class PmmCompconfigEditNew extends AbstractBasePlugIn
        implements CellClickListener, AfterF7SelectListener, BeforeF7SelectListener {

    /**
     * Separator that joins a component type's object number and group name into one key in
     * checkBeforeSave, which later splits the key on it again.
     */
    public static final String PARTITION = "@";
    private static final String CATEGORYENTRY = "categoryentry";
    private static final String CATEGORY = "category";
    private static final String SORT = "sort";
    /**
     * Writes the category tree built by buildTreeMapBySelectedCategorySet to the log before it is
     * merged into the grid.
     */
    private static final Log logger = LogFactory.getLog(PmmCompconfigEditNew.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        // New records get the default organisation from the shared helper.
        SrmCommonUtil.setOrgDefaultValue(super.getModel());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Platform values of the open, enabled non-self mall admissions for the current tenant;
        // each becomes one combo item after the fixed self-built mall item.
        List<String> list = this.updateClass();
        ComboEdit combo = this.getView().getControl("goodsclass");
        List<ComboItem> data = new ArrayList<>(list.size());
        // The self-built mall item is always first and carries the value "1", whatever updateClass
        // returns.
        data.add(new ComboItem(new LocaleString(
                ResManager.loadKDString("自建商城", "PmmCompconfigEditNew_0", "scm-pmm-formplugin", new Object[0])), "1"));
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); ++i) {
                // The label comes from EcApiUtil for the platform value. The item value stays the
                // raw platform string, which beforeF7Select and insertclass later pass to
                // EcApiUtil.getStandard.
                String name = EcApiUtil.getMalName(list.get(i));
                data.add(new ComboItem(new LocaleString(name), list.get(i)));
            }
        }

        // The items are replaced on every bind, so the list reflects the admissions found when the
        // form is loaded.
        combo.setComboItems(data);

        // Runs after binding so loaded rows are locked and any zero sort is filled in.
        refreshCategoryEntry();
    }

    /**
     * Locks the category cell of every filled row and gives rows whose sort is 0 a number. Row 0
     * gets 1; any later row gets one more than the nearest earlier level-1 row with a non-zero
     * sort. Example: rows 0 and 1 are level 1 with sort 1 and 2 and row 2 has sort 0, so row 2
     * becomes 3. A later row with no such predecessor keeps 0. Called after binding and after
     * entry or row deletion.
     */
    private void refreshCategoryEntry() {
        // 排序
        int entryRowCount = getModel().getEntryRowCount(CATEGORYENTRY);
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject categoryDyn = (DynamicObject) getModel().getValue(CATEGORY, i);
            if (categoryDyn != null) {
                // Once a category is chosen its cell is read-only, so the user cannot retype it in
                // place.
                getView().setEnable(false, i, CATEGORY);

                int sort = (int) getModel().getValue(SORT, i);
                int tempI = i;
                if (sort == 0) {
                    if (tempI == 0) {
                        getModel().setValue(SORT, 1, i);
                    }
                    // Post-decrement: the body sees tempI already lowered, so it inspects rows i-1
                    // down to 0. For i = 0 the test 0 >= 1 fails and the loop is skipped.
                    while (tempI-- >= 1) {
                        DynamicObject preCategoryDyn = (DynamicObject) getModel().getValue(CATEGORY, tempI);
                        if (preCategoryDyn != null && preCategoryDyn.getInt("level") == 1) {
                            int preSort = (int) getModel().getValue(SORT, tempI);
                            if (preSort != 0) {
                                getModel().setValue(SORT, preSort + 1, i);
                                break;
                            }
                        }
                    }
                }
            }
        }
        // Keeps the sort column editable on all rows.
        getView().setEnable(true, SORT);
    }

    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        // Recomputes locks and sort numbers after the entry's data has been deleted.
        refreshCategoryEntry();
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Only deletions in the category grid matter; row deletions in the component grid are
        // ignored.
        if (CATEGORYENTRY.equals(e.getEntryProp().getName())) {
            refreshCategoryEntry();
        }
    }

    /*
     * （非 Javadoc）
     * 
     * @param e
     * 
     * @see kd.bos.form.AbstractFormPlugin#registerListener(java.util.EventObject)
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Cell clicks on the component grid drive both the component F7 filter and the edit link
        // column handled in cellClick.
        final EntryGrid grid = this.getControl("entryentity");
        grid.addCellClickListener(this);

        // addAfterF7SelectListener
        BasedataEdit categoryEdit = this.getControl(CATEGORY);
        // The category field needs both events: beforeF7Select narrows the lookup, and
        // afterF7Select expands the chosen rows with their sub-categories.
        categoryEdit.addAfterF7SelectListener(this);
        categoryEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("goodsclass".equals(e.getProperty().getName())) {
            // The category standard depends on the chosen platform, so switching goodsclass
            // removes every category row instead of keeping categories the new filter would not
            // offer.
            this.getModel().deleteEntryData(CATEGORYENTRY);
        }
    }

    /**
     * 根据选中的品类，将其下的子品类平行插入到其后面
     * 
     * @param categoryDyn 品类
     * @param index       插入索引
     */
    private void fillSubCategorys(DynamicObject categoryDyn, int index) {
        // Loads the enabled direct children of categoryDyn and inserts them at index with sort 1,
        // 2, 3 in query order. It then loads their enabled children and inserts those under each
        // new row. Nothing happens for a null category or when the tree grid control is missing.
        if (categoryDyn != null) {
            TreeEntryGrid treeEntryGrid = getControl(CATEGORYENTRY);
            if (treeEntryGrid != null) {
                QFilter filter = new QFilter("parent", "=", categoryDyn.getLong("id"))
                        .and("enable", "=", '1');
                // The bulk row inserts and setValue calls run between beginInit and endInit, so
                // the model is in its initialisation state while the rows are filled.
                getModel().beginInit();

                // Maps the row index each second-level row was inserted at to its category id.
                // LinkedHashMap keeps insertion order, which the reverse loop below relies on.
                Map<Integer, Long> inseartIndexToSecondCategoryMap = new LinkedHashMap(); // 二级品类插入的索引位置 -
                                                                                          // 二级品类
                Map<Long, List<Long>> secondToThirdCategoryMap = new LinkedHashMap(); // 二级品类-三级品类
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                        "mdr_goodsclass", "id", new QFilter[] {filter}, null);) {
                    // A one-element array lets the lambda increment the counter; rows get sort 1,
                    // 2, 3 in the order the query returns them.
                    int[] sort = new int[] {1};
                    dataSet.forEach(row -> {
                        // 先插入子品类
                        int insertIndex = getModel().insertEntryRow(CATEGORYENTRY, index);
                        getModel().setValue("category_id", row.getLong("id"), insertIndex);
                        getModel().setValue(CATEGORY, row.getLong("id"), insertIndex);
                        getModel().setValue(SORT, sort[0]++, insertIndex);

                        inseartIndexToSecondCategoryMap.put(insertIndex, row.getLong("id"));
                    });
                }

                // One query fetches the children of all new second-level rows at once; their
                // parent column ties each one back to its row.
                QFilter secondFilter = new QFilter("parent", "in", inseartIndexToSecondCategoryMap.values())
                        .and("enable", "=", '1');
                try (DataSet dataSet1 = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                        "mdr_goodsclass", "id,parent", new QFilter[] {secondFilter}, null);) {
                    dataSet1.forEach(row -> {
                        // getOrDefault followed by put creates the list on a parent's first child
                        // and reuses it for later children.
                        List<Long> thirdCategoryList =
                                secondToThirdCategoryMap.getOrDefault(row.getLong("parent"), new ArrayList<>());
                        thirdCategoryList.add(row.getLong("id"));
                        secondToThirdCategoryMap.put(row.getLong("parent"), thirdCategoryList);
                    });
                }

                List<Integer> secondInsertIndexList = new ArrayList<>(inseartIndexToSecondCategoryMap.keySet());
                // 从后往前插入
                for (int j = secondInsertIndexList.size() - 1; j >= 0; j--) {
                    int secondInsertIndex = secondInsertIndexList.get(j);
                    Long secondCategoryId = inseartIndexToSecondCategoryMap.get(secondInsertIndex);
                    // 二级品类 下的三级品类 插入
                    List<Long> thirdCategoryIds = secondToThirdCategoryMap.get(secondCategoryId);

                    // Second-level rows without enabled children get no inserts.
                    if (thirdCategoryIds != null) {
                        for (int i = 0; i < thirdCategoryIds.size(); i++) {
                            int insertIndex = getModel().insertEntryRow(CATEGORYENTRY, secondInsertIndex);
                            getModel().setValue("category_id", thirdCategoryIds.get(i), insertIndex);
                            getModel().setValue(CATEGORY, thirdCategoryIds.get(i), insertIndex);
                            // Third-level sort restarts at 1 under each second-level row.
                            getModel().setValue(SORT, i + 1, insertIndex);
                        }
                    }
                }
                getModel().endInit();
            }
        }
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // Clicking the component column narrows that column's F7 to components not yet used on any
        // row, so the lookup does not offer a component already in the grid.
        if ("component".equals(cellClickEvent.getFieldKey())) {
            // 动态设置过滤条件
            BasedataEdit bdedit = this.getControl("component");
            List<Long> bdIds = new ArrayList();
            DynamicObjectCollection componentCol = this.getModel().getEntryEntity("entryentity");
            for (DynamicObject dyn : componentCol) {
                // Rows with an empty component are skipped, so no blank id enters the "not in"
                // list.
                if (StringUtils.isNotBlank(dyn.getString("component.id"))) {
                    bdIds.add(dyn.getLong("component.id"));
                }
            }
            QFilter idFilter = new QFilter("id", "not in", bdIds);
            bdedit.setQFilter(idFilter);
        }
        // The operation column opens the chosen component's own form for editing; a row without a
        // component does nothing.
        if ("operationcolumnap".equals(cellClickEvent.getFieldKey())) {
            Object componentObj = this.getModel().getValue("component", cellClickEvent.getRow());
            // 打开组件对应的页面，然后进行编辑
            if (componentObj != null) {
                DynamicObject componentDyn = (DynamicObject) componentObj;
                // Reloads the component through the cache so the nested group.compobject.number,
                // which names the form to open, is available.
                componentDyn = BusinessDataServiceHelper.loadSingleFromCache(componentDyn.getPkValue(), "pmm_component");
                OpenFormUtil.openBasePage(this.getView(), componentDyn.getString("group.compobject.number"),
                        componentDyn.getPkValue(), BillOperationStatus.EDIT, ShowType.Modal, null, null);
            }
        }
    }

    /**
     * Required by CellClickListener; double clicks need no handling.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key picks the branch: save checks and cleans the form, and
        // delete_categoryentry removes child rows first.
        AbstractOperate op = (AbstractOperate) args.getSource();
        // 保存时必须包含企业logo组件
        if ("save".equals(op.getOperateKey())) {
            // Collects the group numbers of all component rows; the map is used only as a set of
            // keys.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            Map groupNumberMap = new HashMap(entryEntity.size());
            for (DynamicObject dyn : entryEntity) {
                String number = dyn.getString("component.group.number");
                if (null != number) {
                    groupNumberMap.put(number, number);
                }
            }
            // Without a row whose component group number is pmm_logo, the save is cancelled with
            // an error.
            if (!groupNumberMap.containsKey("pmm_logo")) {
                String msg = ResManager.loadKDString("企业logo未添加，无法保存。", "PmmCompconfigEditNew_1", "scm-pmm-formplugin", new Object[0]);
                this.getView().showErrorNotification(msg);
                args.setCancel(true);
            }
            // 校验：除推广类和楼层类外，同一类型组件只能存在一个
            if (!checkBeforeSave()) {
                args.setCancel(true);
            }
            // 去除品类分录的空行
            int count = getModel().getEntryRowCount(CATEGORYENTRY);
            // Indexes of category rows with no category, in ascending order.
            List<Integer> delIndexList = new ArrayList(4);
            for (int i = 0; i < count; i++) {
                if (ObjectUtils.isEmpty(getModel().getValue(CATEGORY, i))) {
                    delIndexList.add(i);
                }
            }
            // Copies the indexes in reverse, so the array passed to deleteEntryRows is descending;
            // for example, empty rows 1 and 4 give [4, 1]. These rows are removed whether or not a
            // check above cancelled the save.
            int[] delIndexArr = new int[delIndexList.size()];
            int index = 0;
            for (int i = delIndexList.size(); i > 0; i--) {
                delIndexArr[index++] = delIndexList.get(i - 1);
            }
            getModel().deleteEntryRows(CATEGORYENTRY, delIndexArr);
        }

        if ("delete_categoryentry".equals(op.getOperateKey())) {
            // 删除的时候需要区分选中品类是第几级品类，根据等级进行删除下一层级数据
            if (((TreeEntryGrid) getControl(CATEGORYENTRY)).getEntryState().getSelectedRows().length > 1) {
                // With more than one selected row the child cleanup is skipped and the operation
                // goes on as usual.
                return;
            }
            // Runs before the delete itself, so the current row is still at its index while the
            // children after it are found and removed.
            deleteChildEntry();
        }

    }

    /**
     * 删除下级
     */
    private void deleteChildEntry() {
        // Finds rows after the current row that belong under it, judged by long number, and
        // deletes them. The current row itself is left for the delete operation.
        int count = getModel().getEntryRowCount(CATEGORYENTRY);
        int currentRowIndex = getModel().getEntryCurrentRowIndex(CATEGORYENTRY);
        DynamicObject curCategoryEntry = getModel().getEntryRowEntity(CATEGORYENTRY, currentRowIndex);
        // No current row means there is nothing to clean up.
        if (curCategoryEntry == null) {
            return;
        }
        // Long numbers are dot-joined numbers from the top level down, as the checks below read
        // them.
        String curCategoryLongNumber = curCategoryEntry.getString("category.longnumber");
        int curLevel = curCategoryEntry.getInt("category.level");
        List<Integer> delIndexList = new ArrayList(count);
        // Only rows after the current row are scanned, so children are expected to follow their
        // parent in the grid.
        for (int i = currentRowIndex + 1; i < count; i++) {
            DynamicObject categoryEntry = getModel().getEntryRowEntity(CATEGORYENTRY, i);
            if (categoryEntry == null) {
                // Rows without an entity after the current row are deleted too.
                delIndexList.add(i);
                continue;
            }
            String longNumber = categoryEntry.getString("category.longnumber");
            // Level 1: any later row whose long number starts with this row's number is removed,
            // grandchildren included. Example: current number 01 and a row with long number
            // 01.02.03.
            if (curLevel == 1 && StringUtils.isNotBlank(longNumber)
                    && curCategoryEntry.getString("category.number").equals(longNumber.split("\\.")[0])) {
                delIndexList.add(i);
            }
            // Level 2: only rows whose long number is this long number plus their own number are
            // removed, e.g. current 01.02 and a row numbered 05 with long number 01.02.05. A
            // level-3 row deletes no children.
            if (curLevel == 2 && StringUtils.equals(
                    curCategoryLongNumber + "." + categoryEntry.getString("category.number"), (longNumber))) {
                delIndexList.add(i);
            }
        }
        // 按照从小到大排列
        Collections.sort(delIndexList);
        if (!delIndexList.isEmpty()) {
            int[] rows = new int[delIndexList.size()];
            for (int i = 0; i < delIndexList.size(); i++) {
                rows[i] = delIndexList.get(i);
            }
            getModel().deleteEntryRows(CATEGORYENTRY, rows);
        }
    }

    /**
     * 保存前的校验
     * 
     * @return 是否通过
     */
    public boolean checkBeforeSave() {
        // 先获取所有行的组件
        DynamicObjectCollection compDynCol = this.getModel().getEntryEntity("entryentity");
        // Counts component rows per type key "object number@group name", with one pmm_compgroup
        // query per row. It fails with a tip listing every key counted more than once, except the
        // promotion and floor types. Example: two rows whose group resolves to object number N and
        // name G give "N@G" = 2, so [G] is listed unless N is pmm_promotion or pmm_floor.
        Map<String, Integer> countMap = new HashMap<>();
        for (DynamicObject dyn : compDynCol) {
            long compGroupId = dyn.getLong("component.group.id");
            // 组件组
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_compgroup",
                    "compobject.number", new QFilter[] {new QFilter("id", "=", compGroupId)}, null, 1);) {
                ds.forEach(row -> {
                    // 获取组件类型组件编号
                    String compTypeObjNumber = row.getString("compobject.number");
                    String compTypeName = dyn.getString("component.group.name");
                    if (countMap.containsKey(compTypeObjNumber + PARTITION + compTypeName)) {
                        countMap.put(compTypeObjNumber + PARTITION + compTypeName,
                                countMap.get(compTypeObjNumber + PARTITION + compTypeName) + 1);
                    } else {
                        countMap.put(compTypeObjNumber + PARTITION + compTypeName, 1);
                    }
                });
            }
        }
        // 获取计数大于1的组件类型
        StringBuffer sb = new StringBuffer();
        countMap.forEach((key, value) -> {
            // Splitting on the separator gives the object number in part 0 and the group name in
            // part 1.
            String compTypeObjNumber = key.split(PARTITION)[0];
            String compTypeName = key.split(PARTITION)[1];
            // pmm_promotion 推广类和pmm_floor楼层类的可以存在多个
            if (value > 1 && !"pmm_promotion".equals(compTypeObjNumber) && !"pmm_floor".equals(compTypeObjNumber)) {
                sb.append('[').append(compTypeName).append(']');
            }
        });

        if (sb.length() > 0) {
            // All offending names share one message, e.g. [G1][G2] followed by the localized text.
            sb.append(ResManager.loadKDString("类型组件只能存在一个。\r\n", "PmmCompconfigEditNew_6", "scm-pmm-formplugin", new Object[0]));
            getView().showTipNotification(sb.toString());
            return false;
        }
        return true;
    }

    /**
     * 操作执行之后操作
     * 
     * @param args
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        // A failed or missing result leaves everything unchanged.
        if (null == result || !result.isSuccess()) {
            return;
        }
        String key = args.getOperateKey();
        // After a successful save, a record still at rank 0 gets as its rank the count of
        // pmm_compconfig records flagged isnew. For example, with 5 such records it gets rank 5.
        // Records that already have a rank keep it.
        if ("save".equals(key)) {
            // 更新序号
            DynamicObjectCollection query =
                    QueryServiceHelper.query("pmm_compconfig", "id,rank", new QFilter[] {new QFilter("isnew", "=", true)},
                            "rank desc");

            // The saved record is loaded again by the number shown on the form.
            Object number = this.getModel().getValue("number");
            DynamicObject[] load = BusinessDataServiceHelper.load("pmm_compconfig", "id,number,name,rank",
                    new QFilter[] {new QFilter("number", "=", number)});
            for (DynamicObject dynamicObject : load) {
                if (dynamicObject.getInt("rank") == 0) {
                    dynamicObject.set("rank", query.size());
                }
            }
            // Saved again through the service so the new rank is stored.
            SaveServiceHelper.save(load);
        }
        // 插入品类
        if ("insertclass".equals(key)) {
            // Collects ids of categories already in the grid, so the list can hide them.
            int entryRowCount = getModel().getEntryRowCount(CATEGORYENTRY);
            List<Long> categoryList = new ArrayList<>(entryRowCount);
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject categoryDyn = (DynamicObject) getModel().getValue(CATEGORY, i);
                if (categoryDyn != null) {
                    categoryList.add(categoryDyn.getLong("id"));
                }
            }
            QFilter qFilter = new QFilter("id", "not in", categoryList);
            qFilter.and("enable", "=", "1");
            String platform = (String) getModel().getValue("goodsclass");
            // 打开商品品类列表
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("mdr_goodsclass");
            parameter.setFormId("bd_item_classtreelistf7");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setMultiSelect(true);
            parameter.setLookUp(true);
            // With a platform chosen, the list shows only categories of that platform's standard,
            // and the standard id is also passed to the list form as cmbstandardlst.
            if (StringUtils.isNotBlank(platform)) {
                String standardId = EcApiUtil.getStandard(platform);
                qFilter.and("standard", "=", Long.valueOf(standardId));
                // 关联的平台标准
                parameter.setCustomParam("cmbstandardlst", standardId);
            }
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            listFilterParameter.getQFilters().add(qFilter);
            parameter.setListFilterParameter(listFilterParameter);

            StyleCss css = new StyleCss();
            css.setWidth("1200px");
            css.setHeight("600px");
            parameter.getOpenStyle().setInlineStyleCss(css);

            // The list's selection comes back through closedCallBack under the action id
            // insertcategory.
            parameter.setCloseCallBack(new CloseCallBack(this, "insertcategory"));
            getView().showForm(parameter);
        }
    }

    // pmm_ecadmit 正式 上下架 平台不是本商城
    private List<String> updateClass() {
        // Selects enabled pmm_ecadmit records of the current tenant with openstatus 2 and a
        // platform other than the self platform. The loop filters out the self platform again, so
        // only other platform values are returned, one per record, in query order.
        QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE).and(
                new QFilter("openstatus", "=", "2").and(new QFilter("tenantid", "=", RequestContext.getOrCreate().getTenantId())))
                .and(new QFilter("platform", "!=", EcPlatformEnum.ECPLATFORM_SELF.getVal()));
        DynamicObjectCollection ecadmitQuery =
                QueryServiceHelper.query("pmm_ecadmit", "id,number,name,platform", new QFilter[] {qFilter});
        List<String> list = new ArrayList<>(ecadmitQuery.size());
        if (ecadmitQuery.size() > 0) {
            for (DynamicObject dynamic : ecadmitQuery) {
                String source = dynamic.getString("platform");
                if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
                    list.add(source);
                }
            }
        }
        return list;
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        // Only the category field is handled.
        BasedataEdit source = (BasedataEdit) evt.getSource();
        // 品类选择品类
        String key = source.getProperty().getName();
        if (CATEGORY.equals(key)) {
            ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
            // A multi-select fills the current row and the rows after it, one per selected
            // category. They are expanded from last to first, so inserting children below a later
            // row does not shift the earlier rows still to be expanded. Example: current row 2 and
            // three selections expand rows 4, 3, 2.
            if (!listSelectedRowCollection.isEmpty()) {
                int currentRowIndex = evt.getCurrentRowIndex();
                for (int i = currentRowIndex + listSelectedRowCollection.size() - 1; i >= currentRowIndex; i--) {
                    DynamicObject categoryDyn = (DynamicObject) getModel().getValue(CATEGORY, i);
                    fillSubCategorys(categoryDyn, i);
                }
            } else {
                // Without a selection collection, the focused row of the grid is expanded.
                EntryGrid categoryEntry = getControl(CATEGORYENTRY);
                int currentRowIndex = categoryEntry.getEntryState().getFocusRow();
                DynamicObject categoryDyn = (DynamicObject) getModel().getValue(CATEGORY, currentRowIndex);
                fillSubCategorys(categoryDyn, currentRowIndex);
            }
            // Refreshes the whole view so the inserted tree rows show up.
            getView().updateView();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Runs only for the insertcategory list, and only when it returned data.
        if (StringUtils.equals(actionId, "insertcategory") && closedCallBackEvent.getReturnData() != null) {
            // 插入品类
            Set<Long> selectedCategoryIdSet = new HashSet();
            ListSelectedRowCollection returnDatas = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            for (ListSelectedRow returnData : returnDatas) {
                // Each selected row's primary key is read as a Long category id; the set drops
                // duplicates.
                selectedCategoryIdSet.add((Long) returnData.getPrimaryKeyValue());
            }

            Map<Long, Map<Long, List<Long>>> treeMap = buildTreeMapBySelectedCategorySet(selectedCategoryIdSet);
            rebuildTreeEntry(treeMap);
        }
    }

    /**
     * 根据选择的品类，构建一个树结构
     * 
     * @param selectedCategoryIdSet
     * @return
     */
    private Map<Long, Map<Long, List<Long>>> buildTreeMapBySelectedCategorySet(Set<Long> selectedCategoryIdSet) {

        // 品类构建树的母版
        DynamicObjectCollection categoryCol = QueryServiceHelper.query("mdr_goodsclass", "id,parent,level",
                new QFilter("id", "in", selectedCategoryIdSet).toArray());
        // Completes the selection into a three-level tree. First-level picks bring in their
        // enabled children and grandchildren, second-level picks bring in their enabled children
        // and their parent, and third-level picks bring in their parent and grandparent. Example:
        // picking only a third-level C under B under A gives {A: {B: [C]}}. The maps are HashMaps,
        // so their iteration order is not the selection order.
        Set<Long> finalCategory = new HashSet();
        Set<Long> firstCategoryIdSet = new HashSet();
        Set<Long> secondCategoryIdSet = new HashSet();

        Set<Long> thirdCategoryIdSet = new HashSet();
        // Parent of each selected second- or third-level id; later also of the second-level ids
        // added from third-level picks.
        Map<Long, Long> idToParent = new HashMap();

        for (DynamicObject selectedCategory : categoryCol) {
            int level = selectedCategory.getInt("level");
            long currentId = selectedCategory.getLong("id");
            if (level == 1) {
                firstCategoryIdSet.add(currentId);
            } else if (level == 2) {
                secondCategoryIdSet.add(currentId);
                idToParent.put(currentId, selectedCategory.getLong("parent"));
            } else {
                thirdCategoryIdSet.add(currentId);
                idToParent.put(currentId, selectedCategory.getLong("parent"));
            }
        }

        // 先补充一级品类的二级品类
        if (!firstCategoryIdSet.isEmpty()) {
            QFilter filter = new QFilter("parent", "in", firstCategoryIdSet).and("enable", "=", '1');
            DynamicObjectCollection secondCategoryCol = QueryServiceHelper.query("mdr_goodsclass",
                    "id,parent,level", filter.toArray());
            for (DynamicObject secondCategory : secondCategoryCol) {
                secondCategoryIdSet.add(secondCategory.getLong("id"));
            }
        }
        // 补充二级品类的三级品类
        if (!secondCategoryIdSet.isEmpty()) {
            QFilter filter = new QFilter("parent", "in", secondCategoryIdSet).and("enable", "=", '1');
            DynamicObjectCollection thirdCategoryCol = QueryServiceHelper.query("mdr_goodsclass",
                    "id,parent,level", filter.toArray());
            for (DynamicObject thirdCategory : thirdCategoryCol) {
                thirdCategoryIdSet.add(thirdCategory.getLong("id"));
            }

            // 二级品类补齐他的一级品类
            for (Long id : secondCategoryIdSet) {
                if (idToParent.get(id) != null) {
                    firstCategoryIdSet.add(idToParent.get(id));
                }
            }
        }
        // 补充三级品类的二级品类
        if (!thirdCategoryIdSet.isEmpty()) {
            Set<Long> secondIds = new HashSet(16);
            for (Long id : thirdCategoryIdSet) {
                if (idToParent.get(id) != null) {
                    secondIds.add(idToParent.get(id));
                }
            }
            // Parents are kept only if enabled, and each one's own parent becomes a first-level
            // id. Second-level ids found here are not expanded with further children, because that
            // step has already run.
            QFilter filter = new QFilter("id", "in", secondIds).and("enable", "=", '1');
            DynamicObjectCollection secondCategorys = QueryServiceHelper.query("mdr_goodsclass", "id,parent,level", filter.toArray());

            for (DynamicObject secondCategory : secondCategorys) {
                secondCategoryIdSet.add(secondCategory.getLong("id"));
                idToParent.put(secondCategory.getLong("id"), secondCategory.getLong("parent"));
                // 补充一级品类
                firstCategoryIdSet.add(secondCategory.getLong("parent"));
            }
        }
        finalCategory.addAll(firstCategoryIdSet);
        finalCategory.addAll(secondCategoryIdSet);
        finalCategory.addAll(thirdCategoryIdSet);
        // Final lookup of every collected id. Disabled ones are left out of idToCategory and so
        // out of the tree below, except first-level keys, which come straight from the set.
        DynamicObjectCollection finalCategoryCol = QueryServiceHelper.query("mdr_goodsclass", "id,parent,level,name",
                new QFilter("id", "in", finalCategory).and("enable", "=", '1').toArray());
        Map<Long, DynamicObject> idToCategory = new HashMap(16);
        for (DynamicObject category : finalCategoryCol) {
            idToCategory.put(category.getLong("id"), category);
        }

        // 构建树结构：一级品类 -> 二级品类 -> 三级品类
        Map<Long, Map<Long, List<Long>>> treeMap = new HashMap(16);
        // Nested scans attach each second-level id to the first-level id equal to its parent, and
        // each third-level id to its parent second-level id. Ids whose parent is not in the sets
        // are not attached anywhere.
        for (Long firstId : firstCategoryIdSet) {
            Map<Long, List<Long>> secondCategoryMap = new HashMap(16);
            for (Long secondId : secondCategoryIdSet) {
                DynamicObject secondCategory = idToCategory.get(secondId);
                if (secondCategory == null) {
                    continue;
                }
                Long parentId = secondCategory.getLong("parent");
                if (parentId.equals(firstId)) {
                    List<Long> thirdCategoryList = new ArrayList();
                    for (Long thirdId : thirdCategoryIdSet) {
                        DynamicObject thirdCategory = idToCategory.get(thirdId);
                        if (thirdCategory == null) {
                            continue;
                        }
                        Long thirdParentId = thirdCategory.getLong("parent");
                        if (thirdParentId.equals(secondId)) {
                            thirdCategoryList.add(thirdId);
                        }
                    }
                    secondCategoryMap.put(secondId, thirdCategoryList);
                }
            }
            treeMap.put(firstId, secondCategoryMap);
        }

        logger.info(treeMap.toString());
        return treeMap;
    }

    /**
     * 重新构建品类分录
     * 
     * @param treeMap 重新构建品类分录
     */
    private void rebuildTreeEntry(Map<Long, Map<Long, List<Long>>> treeMap) {
        // Merges the tree into the grid one first-level branch at a time, inserting only ids not
        // already present. The grid is rescanned before each insert, because every insert moves
        // rows and changes the counts used for sort.
        for (Map.Entry<Long, Map<Long, List<Long>>> firstEntry : treeMap.entrySet()) {
            Long firstId = firstEntry.getKey();
            Map<Long, List<Long>> secondMap = firstEntry.getValue();

            // 构建品类id
            Set<Long> categoryIds = new HashSet(16);
            int firstCategorySize = 0;
            DynamicObjectCollection categoryEntryEntity = getModel().getEntryEntity(CATEGORYENTRY);

            for (DynamicObject categoryEntry : categoryEntryEntity) {
                DynamicObject category = categoryEntry.getDynamicObject(CATEGORY);
                if (category == null || category.getLong("id") == 0L) {
                    continue;
                }
                categoryIds.add(category.getLong("id"));
                // Counts top-level rows so a new first-level row gets the next sort; two existing
                // rows give 3.
                if (category.getInt("level") == 1) {
                    firstCategorySize++;
                }
            }

            // 先添加一级品类
            if (categoryIds.add(firstId)) {
                // A new first-level row is appended at the end of the grid.
                int index = getModel().createNewEntryRow(CATEGORYENTRY);
                getModel().setValue("category_id", firstId, index);
                getModel().setValue(CATEGORY, firstId, index);
                getModel().setValue(SORT, firstCategorySize + 1, index);
            }

            for (Map.Entry<Long, List<Long>> secondEntry : secondMap.entrySet()) {
                Long secondId = secondEntry.getKey();
                List<Long> thirdList = secondEntry.getValue();

                // Category id to 0-based row index, from seq minus 1. It is rebuilt for each
                // branch because inserted rows shift positions.
                Map<Long, Integer> idToSeqMap = new HashMap();
                categoryEntryEntity = getModel().getEntryEntity(CATEGORYENTRY);

                int secondCategorySize = 0;
                for (DynamicObject categoryEntry : categoryEntryEntity) {
                    DynamicObject category = categoryEntry.getDynamicObject(CATEGORY);
                    if (category == null || category.getLong("id") == 0L) {
                        continue;
                    }
                    idToSeqMap.put(category.getLong("id"), categoryEntry.getInt("seq") - 1);
                    // firstId is unboxed, so ids are compared by value. The count of existing
                    // children of the first-level row gives the new second-level row its sort.
                    if (category.getLong("parent.id") == (firstId)) {
                        secondCategorySize++;
                    }
                }

                if (categoryIds.add(secondId)) {
                    // The first-level row's index, whether the row was found or just appended, is
                    // passed to insertEntryRow for the new second-level row.
                    Integer parentIndex = idToSeqMap.get(firstId);
                    int insertIndex = getModel().insertEntryRow(CATEGORYENTRY, parentIndex);
                    getModel().setValue("category_id", secondId, insertIndex);
                    getModel().setValue(CATEGORY, secondId, insertIndex);
                    getModel().setValue(SORT, secondCategorySize + 1, insertIndex);
                }

                for (Long thirdId : thirdList) {
                    // Rescanned for each third-level id, since the previous insert shifted rows
                    // and may have added a child of secondId.
                    categoryEntryEntity = getModel().getEntryEntity(CATEGORYENTRY);
                    int thirdCategorySize = 0;
                    for (DynamicObject categoryEntry : categoryEntryEntity) {
                        DynamicObject category = categoryEntry.getDynamicObject(CATEGORY);
                        if (category == null || category.getLong("id") == 0L) {
                            continue;
                        }
                        idToSeqMap.put(category.getLong("id"), categoryEntry.getInt("seq") - 1);
                        if (category.getLong("parent.id") == (secondId)) {
                            thirdCategorySize++;
                        }
                    }
                    // Inserted under the second-level row's current index, with sort one past its
                    // existing children.
                    if (categoryIds.add(thirdId)) {
                        Integer parentIndex = idToSeqMap.get(secondId);
                        int insertIndex = getModel().insertEntryRow(CATEGORYENTRY, parentIndex);
                        getModel().setValue("category_id", thirdId, insertIndex);
                        getModel().setValue(CATEGORY, thirdId, insertIndex);
                        getModel().setValue(SORT, thirdCategorySize + 1, insertIndex);
                    }
                }
            }

        }
        // One view refresh after all inserts.
        getView().updateView();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // 品类过滤
        if (CATEGORY.equals(evt.getProperty().getName())) {
            // Hides categories already in the grid from the F7, the same rule the insertclass list
            // uses.
            int entryRowCount = getModel().getEntryRowCount(CATEGORYENTRY);
            List<Long> categoryList = new ArrayList(entryRowCount);
            // 构建品类id
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject categoryDyn = (DynamicObject) getModel().getValue(CATEGORY, i);
                if (categoryDyn != null) {
                    categoryList.add(categoryDyn.getLong("id"));
                }
            }

            evt.addCustomQFilter(new QFilter("id", "not in", categoryList));
            String platform = (String) getModel().getValue("goodsclass");

            FormShowParameter formShowParameter = evt.getFormShowParameter();
            // The lookup form opens under the pmm app.
            formShowParameter.setAppId("pmm");
            // With a platform chosen, only categories of its standard are offered, and the
            // standard id is passed to the lookup as cmbstandardlst.
            if (StringUtils.isNotBlank(platform)) {
                String standardId = EcApiUtil.getStandard(platform);
                evt.addCustomQFilter(new QFilter("standard", "=", Long.valueOf(standardId)));
                // 关联的平台标准
                formShowParameter.setCustomParam("cmbstandardlst", standardId);
            }
        }
    }
}
