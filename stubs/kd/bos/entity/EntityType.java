// Stand-in for the host platform: an entity or entry type built from metadata.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();

    public EntityType(String name, boolean open) {
        super(name, open);
    }

    public Map<String, IDataEntityProperty> getFields() {
        return fields;
    }

    public void addField(IDataEntityProperty p) {
        fields.put(p.getName(), p);
        properties.add(p);
    }

    public void addEntry(EntryType e) {
        properties.add(new EntryProp(e.getName(), e));
    }
}
