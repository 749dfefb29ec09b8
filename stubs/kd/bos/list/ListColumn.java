// Stand-in for the host platform: a field column of a list; changes to it are shown as lines.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.stub.Host;

public class ListColumn implements IListColumn {
    private final String listFieldKey;
    private final LocaleString caption = new LocaleString();

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    /**
     * These only print a line in this stub, whereas the platform changes the column as the list
     * shows it.
     */
    @Override
    public void setVisible(int visible) {
        Host.print("column " + listFieldKey + " visible " + (visible != 0));
    }

    public void setFixed(boolean fixed) {
        Host.print("column " + listFieldKey + " fixed " + fixed);
    }

    @Override
    public LocaleString getCaption() {
        return caption;
    }
}
