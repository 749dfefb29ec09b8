// Stand-in for the host platform: the type of a DynamicObject. An open type (an entity without
// metadata, or a query's flat row) takes any property and learns it on first set.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.FieldProp;

public class DynamicObjectType {
    protected String name;
    protected final boolean open;
    protected DynamicObjectType parent;
    protected final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, boolean open) {
        this.name = name;
        this.open = open;
    }

    public String getName() {
        return name;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public boolean isOpen() {
        return open;
    }

    /** The property, learnt on an open type; null where a closed type lacks it. */
    public synchronized IDataEntityProperty property(String name) {
        IDataEntityProperty p = properties.get(name);
        if (p == null && open) {
            p = new FieldProp(name, "any");
            properties.add(p);
        }
        return p;
    }
}
