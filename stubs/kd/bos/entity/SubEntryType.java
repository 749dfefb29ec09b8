// Stand-in for the host platform: the type of a sub-entry's rows (an entry within an entry row).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SubEntryType extends EntryType {
    public SubEntryType(String name, DynamicObjectType parent) {
        super(name, parent);
    }
}
