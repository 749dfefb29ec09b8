// Stand-in for the host platform: a column of a list.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {
    String getListFieldKey();

    /** 1 shows the column, 0 hides it. */
    void setVisible(int visible);

    LocaleString getCaption();
}
