// Stand-in for the host platform: the base of tree-list plug-ins.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.TreeListView;

public class StandardTreeListPlugin extends AbstractListPlugin {
    protected kd.bos.list.ITreeListView treeListView;

    @Override
    public void setView(kd.bos.form.IFormView view) {
        super.setView(view);
        treeListView = view instanceof kd.bos.list.ITreeListView ? (kd.bos.list.ITreeListView) view : null;
    }

    public kd.bos.list.ITreeListView getTreeListView() {
        return treeListView;
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void initializeTree(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    /** A click on the tree's toolbar: "btndel" deletes the group record of the clicked node (not the root). */
    public void treeToolbarClick(EventObject e) {
        Object node = getTreeModel().getCurrentNodeId();
        if ("btndel".equals(((kd.bos.form.control.Control) e.getSource()).getKey()) && node != null
                && !node.equals(getTreeModel().getRoot().getId())) {
            String entity = kd.bos.stub.Meta.section(((TreeListView) getView()).getMetaId(), "tree").getString("entity");
            kd.bos.servicehelper.operation.DeleteServiceHelper.delete(entity,
                    new kd.bos.orm.query.QFilter("id", "=", Long.parseLong(node.toString())).toArray());
            ((TreeListView) getView()).refreshNode(getTreeModel().getRoot().getId());
        }
    }

    public ITreeModel getTreeModel() {
        return ((TreeListView) getView()).getTreeModel();
    }
}
