// Replacement of the maker's shared library: keeps the mall's extra-fee (surcharge) records in the shared cache.
package kd.scm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MalFeeHandleHelper {
    private static final String ENTITY = "pmm_surcharge";
    private static final String KEY = "extfee_";

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mal_extfee");
    }

    /** Evicts the cached fee record of the id. */
    public static void clearRedisCacheByExtFeeKey(String extFeeId) {
        cache().remove(KEY + extFeeId);
    }

    /** Caches the stored fee records of the ids again, as JSON of their header fields. */
    public static void updateCacheExtFee(Set<String> ids) {
        QFilter filter = new QFilter("id", "in", ids.stream().map(Long::valueOf).toArray());
        for (DynamicObject fee : BusinessDataServiceHelper.load(ENTITY, "id", filter.toArray())) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (IDataEntityProperty p : fee.getDataEntityType().getProperties()) {
                if (!(p instanceof EntryProp)) {
                    Object v = fee.get(p.getName());
                    values.put(p.getName(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
            }
            cache().put(KEY + fee.getPkValue(), JSON.toJSONString(values));
        }
    }
}
