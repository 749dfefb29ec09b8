// Stand-in for the host platform: the grid of a list ("billlistap"): its selected rows.
package kd.bos.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    private IListView list() {
        return (IListView) view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return list().getCurrentSelectedRowInfo();
    }

    public Object getFocusRowPkId() {
        return list().getFocusRowPkId();
    }

    /** The list's rows of the selected rows, in the order of the selection. */
    public QueryResult queryDataBySelectedRows(ListSelectedRowCollection selectedRows) {
        DynamicObjectCollection found = new DynamicObjectCollection();
        for (ListSelectedRow row : selectedRows) {
            for (DynamicObject listRow : ((ListView) view).getRows()) {
                if (row != null && String.valueOf(listRow.getPkValue()).equals(String.valueOf(row.getPrimaryKeyValue()))) {
                    found.add(((ListView) view).rowData(listRow, row.getEntryPrimaryKeyValue()));
                }
            }
        }
        return new QueryResult(found);
    }

    public void addListRowClickListener(kd.bos.list.events.ListRowClickListener l) {
        listeners.add(l);
    }

    public void refresh() {
        list().refresh();
    }

    public void clearSelection() {
        list().clearSelection();
    }
}
