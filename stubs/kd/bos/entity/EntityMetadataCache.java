// Stand-in for the host platform: entity types and operations, built from the form metadata files.
package kd.bos.entity;

import kd.bos.entity.operate.Operations;
import kd.bos.stub.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Meta.type(entityName);
    }

    public static Operations getDataEntityOperations(String entityName) {
        return new Operations(entityName);
    }
}
