// Stand-in for the host platform: the type of an entity that a form saves.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name, false);
    }
}
