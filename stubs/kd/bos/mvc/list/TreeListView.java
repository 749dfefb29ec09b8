// Stand-in for the host platform: a list with a tree on its left (metadata "tree": {"entity", "group"}):
// the tree's events, its nodes, and the list narrowed to the clicked node.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Meta;

public class TreeListView extends ListView implements kd.bos.list.ITreeListView {
    private final TreeModel treeModel = new TreeModel();
    private List<QFilter> nodeFilters = new ArrayList<>();
    private boolean treeReady;

    public TreeListView(FormShowParameter parameter, String metaId, List<AbstractFormPlugin> plugins) {
        super(parameter, metaId, plugins);
    }

    public ITreeModel getTreeModel() {
        return treeModel;
    }

    private List<StandardTreeListPlugin> treePlugins() {
        List<StandardTreeListPlugin> out = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof StandardTreeListPlugin) {
                out.add((StandardTreeListPlugin) p);
            }
        }
        return out;
    }

    @Override
    public TreeView getTreeView() {
        return treeView();
    }

    @Override
    public void refreshTreeView() {
        treeReady = false;
        treeModel.setRoot(null);
        refresh();
    }

    private TreeView treeView() {
        return getControl("treeview");
    }

    /** The tree is built before the list shows its first rows: its root and the root's children. */
    @Override
    public void refresh() {
        if (!treeReady) {
            treeReady = true;
            if (treeModel.getRoot() == null && Meta.section(metaId, "tree").getString("entity") != null) {
                treeModel.setRoot(new TreeNode(null, "root", "全部"));
            }
            for (StandardTreeListPlugin p : treePlugins()) {
                p.initializeTree(new EventObject(this));
            }
            if (treeModel.getRoot() != null) {
                treeView().focusNode(treeModel.getRoot());
                refreshNode(treeModel.getRoot().getId());
            }
        }
        super.refresh();
    }

    /** The refresh operation reloads the root's children too. */
    @Override
    protected kd.bos.entity.operate.result.OperationResult doOperation(String key, String type, kd.bos.dataentity.OperateOption option) {
        if ("refresh".equals(type) && treeReady && treeModel.getRoot() != null) {
            refreshNode(treeModel.getRoot().getId());
        }
        return super.doOperation(key, type, option);
    }

    @Override
    protected List<QFilter> treeFilters() {
        return nodeFilters;
    }

    /** The user expands a node: its children come from the plug-ins, else from the tree entity. */
    public void refreshNode(String nodeId) {
        RefreshNodeEvent e = new RefreshNodeEvent(this, nodeId);
        for (StandardTreeListPlugin p : treePlugins()) {
            p.refreshNode(e);
        }
        TreeNode root = treeModel.getRoot();
        TreeNode node = root.getTreeNode(nodeId, 20);
        List<TreeNode> children = e.getChildNodes();
        JSONObject tree = Meta.section(metaId, "tree");
        if (children == null && tree.getString("entity") != null) {
            List<QFilter> filters = new ArrayList<>(treeModel.getTreeFilter());
            filters.add(new QFilter("parent", "=", nodeId.equals(root.getId()) ? 0L : Long.parseLong(nodeId)));
            children = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query(tree.getString("entity"), "id,name",
                    filters.toArray(new QFilter[0]), "id")) {
                TreeNode known = node == null ? null : node.getTreeNode(row.getString("id"), 1);
                children.add(known != null ? known : new TreeNode(nodeId, row.getString("id"), row.getString("name")));
            }
        }
        if (children == null) {
            children = node == null || node.getChildren() == null ? new ArrayList<>() : node.getChildren();
        }
        if (node != null) {
            node.setChildren(children);
        }
        StringJoiner line = new StringJoiner(", ", "tree " + (node == null ? nodeId : node.getText()) + ": ", "");
        for (TreeNode child : children) {
            line.add(child.getText());
        }
        Host.print(line.toString());
    }

    /** The user clicks a node: the list shows the rows of the node's group (and its sub-groups). */
    public void clickNode(String nodeId) {
        TreeNode root = treeModel.getRoot();
        TreeNode node = root.getTreeNode(nodeId, 20);
        treeModel.currentNodeId = nodeId;
        treeView().focusNode(node != null ? node : new TreeNode(null, nodeId, null));
        BuildTreeListFilterEvent e = new BuildTreeListFilterEvent(this, nodeId);
        for (StandardTreeListPlugin p : treePlugins()) {
            p.buildTreeListFilter(e);
        }
        String group = Meta.section(metaId, "tree").getString("group");
        if (!e.isCancel() && group != null && !nodeId.equals(root.getId())) {
            List<Long> ids = new ArrayList<>();
            collect(node != null ? node : new TreeNode(null, nodeId, null), ids);
            e.addQFilter(new QFilter(group, "in", ids));
        }
        nodeFilters = e.getFilters();
        refresh();
    }

    private static void collect(TreeNode node, List<Long> ids) {
        ids.add(Long.parseLong(node.getId()));
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                collect(child, ids);
            }
        }
    }

    private static class TreeModel implements ITreeModel {
        private TreeNode root;
        private final List<QFilter> treeFilter = new ArrayList<>();
        private Object currentNodeId;

        @Override
        public Object getCurrentNodeId() {
            return currentNodeId;
        }

        @Override
        public TreeNode getRoot() {
            return root;
        }

        @Override
        public void setRoot(TreeNode root) {
            this.root = root;
        }

        @Override
        public List<QFilter> getTreeFilter() {
            return treeFilter;
        }
    }
}
