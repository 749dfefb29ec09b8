/*
 * Maps categories of source 2 from pbd_jdclass onto one self-built mall category. A tree of the
 * non-level-3 categories lets the user narrow the entry grid. The grid lists the level-3
 * categories under the clicked node or, before any click, all of them, and categories passed in by
 * the opener start selected. The clicked node id is kept in the page cache, where refreshEntry
 * reads it. On confirm, the chosen mall category is written into the mappingid field of every
 * selected category, and those categories are saved.
 */
package kd.scm.pmm.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.util.GetCategorysUtil;

public class PmmCategoryMapping extends AbstractFormPlugin implements TreeNodeClickListener {
    private static final String KEY_TREEVIEW = "treeviewap";//树形
    private static final String ENTRY_ENTITY = "entryentity";//分录
    private static final String KEY_CONFIRM = "confirm";//确认
    private static final String PRODCLASS = "prodclass";//商城分类
    private static final String MAPPINGCLASS = "mappingid";//对应的商城分类字段
    protected static final String SOURCE_JD = "2";//来源：京东
    /**
     * This page cache key holds the last clicked tree node; while it is absent, refreshEntry shows
     * every level-3 category.
     */
    public static final String FOCUS_NODE_ID = "focusNodeId";//树节点缓存
    private static final String SELECTCLASS = "selectclass";//选择的商城分类传递进来
    private static final String SELECTCATE = "selectcate";//选择的京东分类传递进来

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        // The opener may pass the mall category as a string; setting it here pre-fills the
        // prodclass field that confirmcheck requires.
        String selectdClass = (String) this.getView().getFormShowParameter().getCustomParam(SELECTCLASS);
        if(null != selectdClass) {
            IDataModel model = this.getModel();
            model.setValue(PRODCLASS, selectdClass);
        }
        initTree();
        refreshEntry();
    }

    private void initTree() {
        TreeNode treenode = getCloudData(SOURCE_JD);
        TreeView tree = this.getControl(KEY_TREEVIEW);
        tree.deleteAllNodes();
        tree.addNode(treenode);
        tree.setRootVisible(true);
        // Expanding the root shows the first category level as soon as the form opens.
        tree.expand(treenode.getId());
    }

    /**
     * Builds the tree from a synthetic root with id 0 and caption 全部 plus one node per matching
     * row, ordered by number and linked by parent id, and returns the root with its children
     * attached.
     */
    public TreeNode getCloudData(String source) {
        List<TreeNode> cloudNode = new ArrayList<TreeNode>();
        TreeNode RootNode = new TreeNode("", "0", ResManager.loadKDString("全部","PmmCategoryMapping_0",
                "scm-pmm-formplugin"));
        String rootid = RootNode.getId();
        QFilter filter = new QFilter("source", "=", null);
        if (source != null) {
            filter = new QFilter("source", "=", source);
        }
        // Level-3 categories are left out of the tree because they are the rows listed in the
        // entry grid.
        filter.and("level", "!=", 3);
        QFilter[] filters = { filter };
        ORM orm = ORM.create();
        String orderby = "number";
        cloudNode.add(RootNode);
        DataSet ds= orm.queryDataSet("pbd_jdclass", "pbd_jdclass", assembleSelectFilds(),filters,orderby);
        try{
            Iterator<Row> rows = ds.iterator();
            while(rows.hasNext()){
                Row row = rows.next();
                TreeNode node = new TreeNode();
                String nodeID = row.getString("id");//id
                String parentid = row.getString("parent.id");//parentid
                node.setText(row.getString("name"));//name
                // Rows whose parent id is 0 are top-level categories and hang under the synthetic
                // root, whose id is also 0.
                if(RootNode.getId().equals(rootid) && parentid.equals("0")){
                    node.setParentid(rootid);
                }else{
                    node.setParentid(parentid);
                }
                node.setId(nodeID);//id
                cloudNode.add(node);
            }
        }finally {
            // Closing in finally releases the dataset even when reading a row throws.
            if(ds != null){
                ds.close();
            }
        }
        Map<String,TreeNode> nodes= buildTree(cloudNode);
        // The root's parent id is reset to empty so that the node returned stays the top of the
        // tree.
        if(null != nodes.get(RootNode.getId())){//有数据的情况下
            RootNode = nodes.get(RootNode.getId());
            RootNode.setParentid("");
        }
        return nodes.get(RootNode.getId());
    }
    private Map<String,TreeNode> buildTree(List<TreeNode> nodes){
        // Capacity is size / 0.75, so the map does not resize at the default load factor; 30 nodes
        // give a capacity of 40. A repeated id keeps the last node. Nodes whose parent id is not
        // in the map stay unlinked and cannot be reached from the root.
        Map<String,TreeNode> allNodes = new HashMap<>((int) (nodes.size() / 0.75));
        for(TreeNode node : nodes){
            allNodes.put(node.getId(), node);
        }
        for(TreeNode node : allNodes.values()){
            TreeNode parentNode = allNodes.get(node.getParentid());
            if(parentNode != null){
                parentNode.addChild(node);
            }
        }
        return allNodes;
    }

    public void refreshEntry() {
        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        QFilter filter = null;
        // A clicked node limits the grid to the ids GetCategorysUtil returns for it at level 3.
        // Those ids arrive as strings and are turned into Longs for the in filter.
        if(null !=this.getPageCache().get(FOCUS_NODE_ID)){//根据树节点刷新
            ArrayList<String> nodeid=new ArrayList<String>();
            nodeid.add(this.getPageCache().get(FOCUS_NODE_ID));
            ArrayList<String> nodelist=GetCategorysUtil.getAllLeafNodeByLevel(nodeid, SOURCE_JD,3);//根据树节点获取下层节点，有可能是叶子节点也有可能是中间节点
            List<Long> nodeLongList = new ArrayList<Long>(nodelist.size());
            nodelist.forEach(id -> nodeLongList.add(Long.valueOf(id)));
            filter = new QFilter("id", "in",nodeLongList);
        }else{//找到全部的叶子节点
            filter = new QFilter("source", "=", SOURCE_JD);
            filter.and("level", "=", 3);
        }
        DynamicObjectCollection categories=QueryServiceHelper.query("pbd_jdclass", assembleSelectFilds(), new QFilter[] { filter });
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        ArrayList<Integer> selectrows=new ArrayList<Integer>();
        TableValueSetter vs = new TableValueSetter();
        //进来时选中的分类
        ArrayList<String> selectCates = (ArrayList) this.getView().getFormShowParameter().getCustomParam(SELECTCATE);
        for(int i=0;i<categories.size();i++) {
            DynamicObject category=categories.get(i);
            // The entry's number field receives the category id, and confirm later reads the
            // primary key of the object it references back as that id.
            vs.set("number",category.getString("id"), i);
            if(null != selectCates && selectCates.contains(category.getPkValue().toString())){//传入的分类中包含该分类时选中
                selectrows.add(i);
            }
        }
        int[] selects=new int[selectrows.size()];
        for(int i=0;i<selectrows.size();i++){
            selects[i]=selectrows.get(i);
        }
        // Old rows are removed first, so each refresh replaces the grid instead of appending to
        // it.
        model.deleteEntryData(ENTRY_ENTITY);
        model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
        // Selection indexes equal the row positions i used in the value setter. The rows are
        // selected once they are created, as deleting the old rows drops a selection.
        grid.selectRows(selects, 0);//根据带过来的京东分类来选择分类
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl(KEY_TREEVIEW);
        // Each click stores the node id in the page cache and rebuilds the grid, so the latest
        // click decides the filter.
        treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                PmmCategoryMapping.this.getPageCache().put(FOCUS_NODE_ID, evt.getNodeId().toString());
                PmmCategoryMapping.this.refreshEntry();
            }
        });
    }
    /**
     * 点击按钮前
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // Confirm runs here, before the operation itself, and does not cancel the operation even
        // when its check fails.
        switch (operateKey) {
            case KEY_CONFIRM:// 确认
                confirm();
                break;
            default:
                break;
        }
    }

    private void confirm() {
        if(!confirmcheck()) {
            return;
        }
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObject prodclass = (DynamicObject) model.getValue(PRODCLASS);
        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        // Selected row indexes are turned into category ids through each row's number reference.
        int[] selectrows=grid.getEntryState().getSelectedRows();
        List<Long> classIds=new ArrayList<>(selectrows.length);
        for(int i=0;i<selectrows.length;i++){
            DynamicObject cate=model.getEntryRowEntity(ENTRY_ENTITY, selectrows[i]);
            classIds.add((Long) cate.getDynamicObject("number").getPkValue());
        }
        Map<String,Object> idmap=new HashMap<String,Object>();
        idmap.put("in", classIds);
        Map<String,Map<String,Object>> params =new HashMap<String,Map<String,Object>>();
        params.put("id", idmap);
        // The categories are reloaded by id with the same field list, so mappingid is present to
        // set and save.
        DynamicObject[] entries=ORMUtil.load("pbd_jdclass", assembleSelectFilds(), params);
        for(int i=0;i<entries.length;i++) {
            DynamicObject category =entries[i];
            category.set(MAPPINGCLASS, prodclass);//商城分类
        }
        //保存修改
        SaveServiceHelper.save(entries[0].getDataEntityType(), entries);
        view.updateView();
        view.showTipNotification(ResManager.loadKDString("分类对应成功。","PmmCategoryMapping_1","scm-pmm-formplugin"));
    }

    /**
     * Rejects the confirm, showing a message and returning false, when no mall category is chosen
     * or no grid row is selected; the category is checked first.
     */
    private boolean confirmcheck() {
        IDataModel model = this.getModel();
        DynamicObject prodclass = (DynamicObject) model.getValue(PRODCLASS);
        if (null == prodclass) {
            this.getView().showMessage(ResManager.loadKDString(
            		"自建分类不能为空。","PmmCategoryMapping_2", "scm-pmm-formplugin"));
            return false;
        }
        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        int[] selectrows=grid.getEntryState().getSelectedRows();
        if(selectrows.length==0){
            this.getView().showMessage(ResManager.loadKDString(
            		"至少勾选一个分类。","PmmCategoryMapping_3", "scm-pmm-formplugin"));
            return false;
        }
        return true;
    }

    //查询字段的通用方法
    private String assembleSelectFilds() {
        // One field list serves the tree, grid and confirm queries, and it includes mappingid so
        // that loaded categories can be updated.
        return "id,number,name,parent.id,parent.number,parent.name,level,source,enable"+
                ","+MAPPINGCLASS;
    }
}
