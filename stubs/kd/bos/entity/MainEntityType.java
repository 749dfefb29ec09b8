// Stand-in for the host platform: the main entity type of a form, with all its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends EntityType implements Cloneable {
    private Map<String, EntityType> allEntities = new LinkedHashMap<>();

    public MainEntityType(String name, boolean open) {
        super(name, open);
        allEntities.put(name, this);
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = (MainEntityType) super.clone();
        copy.allEntities = new LinkedHashMap<>(allEntities);
        return copy;
    }
}
