// Stand-in for the host platform: the operations of an entity.
package kd.bos.entity.operate;

import kd.bos.stub.Meta;
import kd.bos.stub.Ops;

public class Operations {
    private final String entity;

    public Operations(String entity) {
        this.entity = entity;
    }

    /** The key of the entity's save operation: the first one of type save, else "save". */
    public String getSave() {
        for (String key : Meta.section(entity, "operations").keySet()) {
            if ("save".equals(Ops.type(entity, key))) {
                return key;
            }
        }
        return "save";
    }
}
