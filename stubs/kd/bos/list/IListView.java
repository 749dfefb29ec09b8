// Stand-in for the host platform: an open list as the plug-ins see it.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    ListSelectedRow getCurrentSelectedRowInfo();

    Object getFocusRowPkId();

    void refresh();

    void clearSelection();

    kd.bos.entity.filter.ControlFilters getControlFilters();

    /** The list's tree, for a list with a tree; else null. */
    default ITreeListView getTreeListView() {
        return this instanceof ITreeListView ? (ITreeListView) this : null;
    }
}
