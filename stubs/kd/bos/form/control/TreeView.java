// Stand-in for the host platform: a tree control; it knows the focused node.
package kd.bos.form.control;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private final TreeState state = new TreeState();

    public TreeState getTreeState() {
        return state;
    }

    public void focusNode(TreeNode node) {
        state.focusNodeId = node == null ? null : node.getId();
    }

    private final java.util.List<TreeNode> roots = new java.util.ArrayList<>();

    public void addNode(TreeNode node) {
        roots.add(node);
    }

    public void deleteAllNodes() {
        roots.clear();
    }

    /**
     * This stub ignores the call, while the host shows or hides the tree's root node.
     */
    public void setRootVisible(boolean visible) {
    }

    /** Shows the node's children. */
    public void expand(String nodeId) {
        for (TreeNode root : roots) {
            TreeNode node = root.getTreeNode(nodeId, 20);
            if (node != null) {
                java.util.StringJoiner line = new java.util.StringJoiner(", ", "tree " + node.getText() + ": ", "");
                if (node.getChildren() != null) {
                    node.getChildren().forEach(child -> line.add(child.getText()));
                }
                kd.bos.stub.Host.print(line.toString());
            }
        }
    }

    public void addTreeNodeClickListener(kd.bos.form.control.events.TreeNodeClickListener l) {
        listeners.add(l);
    }

    /** The user clicks a node: it gets the focus and the listeners hear it. */
    public void treeNodeClick(String parentId, String nodeId) {
        state.focusNodeId = nodeId;
        if (view instanceof kd.bos.mvc.list.TreeListView) {
            ((kd.bos.mvc.list.TreeListView) view).clickNode(nodeId);
        }
        kd.bos.form.control.events.TreeNodeEvent e = new kd.bos.form.control.events.TreeNodeEvent(this, parentId, nodeId);
        for (kd.bos.form.control.events.TreeNodeClickListener l : listeners(kd.bos.form.control.events.TreeNodeClickListener.class)) {
            l.treeNodeClick(e);
        }
    }

    public static class TreeState {
        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }
}
