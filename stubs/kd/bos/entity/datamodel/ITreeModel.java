// Stand-in for the host platform: the tree of a tree list: its root and the filter of its nodes.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
    TreeNode getRoot();

    /** A fresh root in place of the current one (same id and text, no children); null without a root. */
    default TreeNode createRootNode() {
        TreeNode old = getRoot();
        if (old == null) {
            return null;
        }
        TreeNode root = new TreeNode(old.getParentid(), old.getId(), old.getText());
        setRoot(root);
        return root;
    }

    void setRoot(TreeNode root);

    List<QFilter> getTreeFilter();

    /** The id of the node the user clicked last, or null. */
    Object getCurrentNodeId();
}
