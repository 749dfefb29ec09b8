/*
 * Maintains the mapping between goods classes (mdr_goodsclass) and material classes, stored as
 * pmm_categorymatmapping rows. The combo cmbstandardlst picks a classification standard. The tree
 * then loads that standard's goods classes lazily, one level at a time, under a fixed root node.
 * The list shows mappings for the chosen standard, narrowed to the focused class and its
 * descendants, which are found by longnumber prefix. Before new and batchmaintain run, the focused
 * class is checked for level, enable state and existing mappings. A successful batchmaintain opens
 * the pmm_batchcategorymapping dialog, and the list reloads when that dialog closes.
 */
package kd.scm.pmm.formplugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.parent.TreeListBuildTreePlugin;

/**
 * @desc: 商品分类与物料分类对应维护
 */
public class PmmCategoryMatMappingList extends TreeListBuildTreePlugin {

    /**
     * Field key of the standard combo. Its value is a standard id string that the tree query, the
     * list filter and the batch check parse as a long.
     */
    private static final String CMBSTANDARDLST = "cmbstandardlst";
    /**
     * 商城商品分类标准id，固定
     */
    private static final String MALL_STANDARD_ID = "944841720602823680";
    /**
     * 商品分类
     */
    private static final String MDRGOODSCLASS = "mdr_goodsclass";
    /**
     * 根节点默认id，固定
     */
    private static final String ROOTNODEID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    @Override
    public void afterCreateNewData(EventObject e) {
        // 默认值为商城商品分类标准
        getModel().setValue(CMBSTANDARDLST, MALL_STANDARD_ID);
        // The first item is always the fixed mall standard. After it come standards of enabled,
        // non-self-platform admissions with openstatus "2" in the current tenant, ordered by
        // platform descending. Each admission row adds one item, so the same standard can appear
        // more than once.
        setComboEdit();

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 隐藏按钮
        getView().setVisible(Boolean.FALSE, "tblnew");
        getView().setVisible(Boolean.FALSE, "baritemap1");
        getView().setVisible(Boolean.FALSE, "tblquery");
    }

    private void setComboEdit() {
        ComboEdit combo = this.getView().getControl(CMBSTANDARDLST);
        // Five is only the starting capacity. The list holds the fixed mall item plus one item per
        // admission row.
        List<ComboItem> data = new ArrayList(5);
        DynamicObjectCollection standardDyos = this.getStandardDyos();
        data.add(new ComboItem(
                new LocaleString(
                        ResManager.loadKDString("商城商品分类标准(00000801)", "PmmCategoryMatMappingList_1", "scm-pmm-formplugin")),
                MALL_STANDARD_ID));
        if (!CollectionUtils.isEmpty(standardDyos)) {
            for (DynamicObject dyo : standardDyos) {
                // Each item is labelled "name(number)" of the admission's standard and carries the
                // standard id as its value.
                data.add(new ComboItem(this.getStandardName(dyo), dyo.getString("standard.id")));
            }
        }
        combo.setComboItems(data);
    }

    private DynamicObjectCollection getStandardDyos() {
        // The tenant condition is nested inside the openstatus filter, but every part is joined
        // with "and", so all four conditions must hold.
        QFilter qFilter = new QFilter("enable", QCP.equals, Boolean.TRUE)
                .and(new QFilter("openstatus", QCP.equals, "2")
                        .and(new QFilter("tenantid", QCP.equals, RequestContext.getOrCreate().getTenantId())))
                .and(new QFilter("platform", QCP.not_equals, EcPlatformEnum.ECPLATFORM_SELF.getVal()));
        return QueryServiceHelper.query("pmm_ecadmit",
                "id,number,name,platform,standard.id,standard.number,standard.name", new QFilter[]{qFilter},
                "platform desc");
    }

    private LocaleString getStandardName(DynamicObject dyo) {
        return new LocaleString(dyo.getString("standard.name") + "(" + dyo.getString("standard.number") + ")");
    }

    @Override
    public void initializeTree(EventObject e) {
        // 创建默认树的 全部节点
        TreeNode node = getCloudData(MALL_STANDARD_ID);
        node.setText(
                ResManager.loadKDString("全部", "PmmCategoryMatMappingList_0", "scm-pmm-formplugin"));
        // 获取一个树模型ITreeModel；
        ITreeModel treeModel = this.getTreeModel();
        // 获取树视图
        TreeView treeView = this.getView().getControl("treeview");
        // 树模型根节点为空或根节点文本为“全部”时，设置树根节点
        if (null == treeModel.getRoot() || treeModel.getRoot()
                .getText()
                .equals(ResManager.loadKDString("全部", "PmmCategoryMatMappingList_0",
                        "scm-pmm-formplugin"))) {
            treeModel.setRoot(node);
            treeView.addNode(node);
        }
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        String nodeId = e.getNodeId().toString();
        // Expanding a node fetches only its direct children, so deeper levels load when the user
        // opens them.
        List<TreeNode> treeNodes = this.getTreeChildren(nodeId);
        e.setChildNodes(treeNodes);
    }

    private List<TreeNode> getTreeChildren(String nodeId) {
        // 获取商品分类数据
        List<TreeNode> treeNodes = new ArrayList();
        Object standardId = this.getModel().getValue(CMBSTANDARDLST);
        // The combo's standard scopes the query, so switching the standard changes which classes
        // the tree shows.
        QFilter qFilter = new QFilter("standard", QCP.equals, Long.parseLong(String.valueOf(standardId)));
        // The synthetic root has no row, so it maps to parent "0", where the top-level classes
        // sit. For example, expanding "全部" queries classes with parent 0.
        if (ROOTNODEID.equals(nodeId)) {
            nodeId = "0";
        }
        QFilter qFilter2 = new QFilter("parent", QCP.equals, Long.parseLong(nodeId));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(MDRGOODSCLASS,
                "id,number,name,parent,level,longnumber,isleaf", new QFilter[]{qFilter, qFilter2});
        for (DynamicObject row : dynamicObjects) {
            String parentid = row.getString("parent");
            int level = row.getInt("level");
            // A parent "0" row whose level is not 1 is skipped. Level-1 rows are re-parented to
            // the synthetic root so they appear under "全部".
            if ("0".equals(parentid)) {
                if (level != 1) {
                    continue;
                }

                parentid = ROOTNODEID;
            }

            // Non-leaf rows become expandable nodes whose children load through refreshNode. The
            // query row is attached as the node data.
            TreeNode node = new TreeNode(parentid, row.getString("id"), row.getString("name"), !row.getBoolean("isleaf"),
                    row);
            treeNodes.add(node);
        }
        return treeNodes;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String property = e.getProperty().getName();
        // Switching the standard rebuilds the tree from a new root and clicks the root to load its
        // children. It then refreshes the list so setFilter runs again with the new standard.
        if (StringUtils.equalsIgnoreCase(property, CMBSTANDARDLST)) {
            TreeView treeView = this.getTreeListView().getTreeView();
            TreeNode root = this.getTreeModel().createRootNode();
            // If the tree model gives no root, the whole tree view is refreshed instead of being
            // rebuilt by hand.
            if (root == null) {
                this.treeListView.refreshTreeView();
            } else {
                treeListView.getTreeView().deleteAllNodes();
                treeView.addNode(root);
                treeView.treeNodeClick("", root.getId());
            }
            // 强制刷新列表数据
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        String nodeId = getTreeListView().getTreeView().getTreeState().getFocusNodeId();
        // 过滤掉树形列表的树形过滤条件，等后续过滤条件中加入树形过滤逻辑
        if (!ROOTNODEID.equals(nodeId)) {
            Iterator<QFilter> iterator = qFilters.iterator();
            while (iterator.hasNext()) {
                QFilter qFilter = iterator.next();
                String property = qFilter.getProperty();
                if ("goodscategory".equals(property)) {
                    iterator.remove();
                }
            }
        }
        QFilter filter = getRefreshFilter();
        qFilters.add(filter);
    }

    private QFilter getRefreshFilter() {
        // 获取选中节点数据
        String nodeId = this.getTreeListView().getTreeView().getTreeState().getFocusNodeId();
        QFilter qFilter = null;
        Object classStandardObj = this.getModel().getValue(CMBSTANDARDLST);
        String classStandardId = (String) classStandardObj;
        // The base condition restricts rows to the chosen standard. It is returned alone when the
        // root is focused or no node has focus.
        qFilter = new QFilter("goodscategory.standard.id", QCP.equals, Long.parseLong(classStandardId));
        // 未选中商品分类
        if (ROOTNODEID.equals(nodeId) || nodeId == null) {
            return qFilter;
        }
        // 选中目录
        long itemClassId = Long.parseLong(nodeId);
        List<Long> childClassIds = new ArrayList<>();
        QFilter qFilter2 = new QFilter("id", QCP.equals, itemClassId);
        // Reads the focused class to learn whether it is a leaf and what its longnumber prefix is.
        DynamicObject goodsClass = QueryServiceHelper.queryOne(MDRGOODSCLASS, "longnumber,isleaf",
                new QFilter[]{qFilter2});
        if (goodsClass != null) {
            if (!goodsClass.getBoolean("isleaf")) {
                //匹配同一场景下的商品分类
                String longnumber = goodsClass.getString("longnumber");
                // The prefix plus "." matches only true descendants. For example, "01.02" matches
                // "01.02.03" but neither "01.020" nor itself.
                QFilter f1 = new QFilter("longnumber", QCP.like, longnumber + ".%");
                QFilter f2 = new QFilter("standard.id", QCP.equals, Long.parseLong(classStandardId));
                QFilter[] qFilters = {f1, f2};
                DataSet dataSet = QueryServiceHelper.queryDataSet(getPluginName(), MDRGOODSCLASS, "id", qFilters, "id");
                try {
                    // The DataSet is closed in finally, even if reading a row throws.
                    dataSet.forEach(row -> childClassIds.add(row.getLong("id")));
                } finally {
                    if (dataSet != null) {
                        dataSet.close();
                    }
                }

            }
            // The focused class itself is always included, whether it is a leaf or not, so a leaf
            // filters to exactly its own mappings.
            childClassIds.add(itemClassId);
        }
        // The list shows mappings whose goods class is the focused class or one of its
        // descendants, within the chosen standard.
        qFilter.and("goodscategory.id", QCP.in, childClassIds);
        return qFilter;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        // "new" matches in any case, while "batchmaintain" must match exactly. Each check may
        // cancel its operation.
        if (key.equalsIgnoreCase("new")) {
            newValid(args);
        }

        if ("batchmaintain".equals(key)) {
            batchMaintainValid(args);
        }

    }

    private void newValid(BeforeDoOperationEventArgs args) {
        TreeView treeView = this.getView().getControl("treeview");
        String nodeId = treeView.getTreeState().getFocusNodeId();
        // With no focused node, new proceeds without any of these checks.
        if (null != nodeId) {
            // 根节点不允许维护
            if (nodeId.equals(ROOTNODEID)) {
                getView().showTipNotification(ResManager.loadKDString("请选择3级商品分类后再新增。",
                        "PmmCategoryMatMappingList_2", "scm-pmm-formplugin"));
                args.setCancel(true);
                return;
            }
            QFilter filters = new QFilter("id", QCP.equals, Long.parseLong(nodeId));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("mdr_goodsclass", "id,level,enable",
                    filters.toArray());
            // 非三级分类不允许维护
            if (dynamicObject.getInt("level") != 3) {
                getView().showTipNotification(ResManager.loadKDString("请选择3级商品分类后再新增。",
                        "PmmCategoryMatMappingList_2", "scm-pmm-formplugin"));
                args.setCancel(true);
                return;
            }

            // 已关联物料分类的商品分类不允许维护
            boolean hasCreated = QueryServiceHelper.exists("pmm_categorymatmapping",
                    new QFilter("goodscategory.id", QCP.equals, Long.parseLong(nodeId)).toArray());
            if (hasCreated) {
                getView().showTipNotification(ResManager.loadKDString("商品分类已关联物料分类，不可新增。",
                        "PmmCategoryMatMappingList_3", "scm-pmm-formplugin"));
                args.setCancel(true);
                return;
            }

            // The enable check comes last, so a disabled class that is already mapped shows the
            // "already mapped" message instead.
            if ("0".equals(dynamicObject.getString("enable"))) {
                getView().showTipNotification(ResManager.loadKDString("商品分类已禁用，不能维护对应关系。",
                        "PmmCategoryMatMappingList_5", "scm-pmm-formplugin"));
                args.setCancel(true);
            }
        }
    }

    private void batchMaintainValid(BeforeDoOperationEventArgs args) {

        // 获取选中的树节点
        TreeView treeView = this.getView().getControl("treeview");
        String nodeId = treeView.getTreeState().getFocusNodeId();
        //根节点（或未选中节点）不需要批量维护操作
        if (null == nodeId || nodeId.equals(ROOTNODEID)) {
            getView().showTipNotification(ResManager.loadKDString("请选择一、二级商品分类后再批量维护。",
                    "PmmCategoryMatMappingList_4", "scm-pmm-formplugin"));
            args.setCancel(true);
            return;
        }
        QFilter filters = new QFilter("id", QCP.equals, Long.parseLong(nodeId));
        DynamicObject goodsClass = QueryServiceHelper.queryOne(MDRGOODSCLASS, "longnumber,number,level,enable",
                filters.toArray());
        //非一二级分类不需要进行批量维护
        if (goodsClass.getInt("level") == 3) {
            getView().showTipNotification(ResManager.loadKDString("请选择一、二级商品分类后再批量维护。",
                    "PmmCategoryMatMappingList_4", "scm-pmm-formplugin"));
            args.setCancel(true);
            return;
        }

        // Any enable value other than "1" counts as disabled here.
        if (!"1".equals(goodsClass.getString("enable"))) {
            getView().showTipNotification(ResManager.loadKDString("商品分类已禁用，请先启用后再批量维护。",
                    "PmmCategoryMatMappingList_7", "scm-pmm-formplugin"));
            args.setCancel(true);
            return;
        }

        // 获取下级可用的三级商品分类
        // 获取商品场景及当前所属目录
        Object classStandardObj = this.getModel().getValue(CMBSTANDARDLST);
        String classStandardId = (String) classStandardObj;
        // This looks for at least one enabled level-3 descendant in the chosen standard. For
        // example, class "01" passes only if some enabled level-3 class like "01.05.02" exists.
        QFilter qFilter = new QFilter("longnumber", QCP.like, goodsClass.getString("longnumber") + ".%");
        qFilter.and(new QFilter("standard.id", QCP.equals, Long.parseLong(classStandardId)));
        qFilter.and("enable", QCP.equals, "1");
        qFilter.and("level", QCP.equals, 3);
        boolean hasChildClass = QueryServiceHelper.exists(MDRGOODSCLASS, qFilter.toArray());
        //不存在下级可用的三级分类，不需要批量维护
        if (!hasChildClass) {
            getView().showTipNotification(ResManager.loadKDString("该分类下无可用的三级分类，无需批量维护。",
                    "PmmCategoryMatMappingList_6", "scm-pmm-formplugin"));
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        super.afterDoOperation(afterDoOperationEventArgs);

        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The dialog opens only after batchmaintain succeeds, which happens only if
        // batchMaintainValid did not cancel. It receives the focused node id as classId.
        if ("batchmaintain".equals(operateKey) && operationResult.isSuccess()) {
            // 获取选中的树节点
            TreeView treeView = this.getView().getControl("treeview");
            String nodeId = treeView.getTreeState().getFocusNodeId();
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("pmm_batchcategorymapping");
            fsp.setCustomParam("classId", nodeId);
            fsp.setCloseCallBack(new CloseCallBack(this, "batchMaintainCloseCallBack"));
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);
        // Reloads the bill list when the batch dialog closes, so mappings created there appear at
        // once.
        if ("batchMaintainCloseCallBack".equals(closedCallBackEvent.getActionId())) {
            BillList billList = (BillList) this.getControl("billlistap");
            // 重新加载数据
            billList.refresh();
        }

    }
}
