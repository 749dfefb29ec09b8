// Stand-in for the host platform: the entry-row operations of a data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IEntryOperate {
    DynamicObject getEntryRowEntity(String entry, int row);

    void setEntryCurrentRowIndex(String entry, int row);

    int createNewEntryRow(String entry);

    void deleteEntryData(String entry);
}
