// Stand-in for the host platform: the event before a list builds its columns.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    /** The column of the field key, or null. */
    public IListColumn getListColumn(String key) {
        for (IListColumn column : listColumns) {
            if (column.getListFieldKey().equals(key)) {
                return column;
            }
        }
        return null;
    }
}
