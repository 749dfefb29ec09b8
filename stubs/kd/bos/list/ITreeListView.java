// Stand-in for the host platform: a list with a tree, as the plug-ins see it.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;

public interface ITreeListView {
    ITreeModel getTreeModel();

    kd.bos.form.control.TreeView getTreeView();

    /** Builds the tree again from the plug-ins. */
    void refreshTreeView();
}
