// Stand-in for the host platform: the type of an entry's rows.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends EntityType {
    private boolean tree;

    public EntryType(String name, DynamicObjectType parent) {
        super(name, false);
        this.parent = parent;
    }

    /** A tree entry (metadata "tree": true): a row inserted at a row becomes that row's last child. */
    public boolean isTree() {
        return tree;
    }

    public void setTree(boolean tree) {
        this.tree = tree;
    }
}
