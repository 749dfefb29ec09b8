// Replacement of the maker's shared library: kd.scm.common.util.DynamicObjectUtil, entity-type look-ups on data objects.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectUtil {

    /** The names of the properties of the object's entity type. */
    public static List<String> getDynamicAllProperties(DynamicObject obj) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            names.add(property.getName());
        }
        return names;
    }
    /** The header fields of the entity, comma-separated, for a select list. */
    public static String getSelectfields(String entity, boolean withEntries) {
        return String.join(",", kd.bos.entity.EntityMetadataCache.getDataEntityType(entity).getFields().keySet());
    }

    /** The select list with the fields of the entity's entry added as "entry.field". */
    public static String getEntrySelectfields(String selectFields, String entity, String entryKey, boolean withEntries) {
        StringBuilder fields = new StringBuilder(selectFields);
        for (String field : kd.bos.entity.EntityMetadataCache.getDataEntityType(entity).getAllEntities().get(entryKey).getFields().keySet()) {
            fields.append(',').append(entryKey).append('.').append(field);
        }
        return fields.toString();
    }

    /** The pk of the object that the reference field holds; 0 when it is empty. */
    public static long getDynamicObjectPk(DynamicObject row, String refField) {
        DynamicObject ref = row.getDynamicObject(refField);
        return ref == null ? 0L : DynamicObject.toLong(ref.getPkValue());
    }
}
