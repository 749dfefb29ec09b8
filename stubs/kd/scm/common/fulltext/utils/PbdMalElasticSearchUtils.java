// Replacement of the maker's shared library: kd.scm.common.fulltext.utils.PbdMalElasticSearchUtils (pushes goods to the
// mall's full-text search index; the index is kept in memory for the run).
package kd.scm.common.fulltext.utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;

public class PbdMalElasticSearchUtils {

    /** An incremental sync is handed on: it runs after the request that asks for it. */
    public static void MalGoodsIncrSyn(String entity, Long goodsId) {
        Host.later.add(() -> MalGoodsBatchSync(entity, Collections.singletonList(goodsId)));
    }

    /** Indexes the current state of each goods; a goods whose record is gone leaves the index. */
    @SuppressWarnings("unchecked")
    public static void MalGoodsBatchSync(String entity, List<Long> ids) {
        Map<Long, DynamicObject> index = (Map<Long, DynamicObject>) Host.cache.computeIfAbsent("searchindex:" + entity, k -> new TreeMap<>());
        for (Long id : ids) {
            DynamicObject goods = QueryServiceHelper.queryOne(entity, "id,number,name,status,centralpurtype",
                    new QFilter("id", "=", id).toArray());
            if (goods == null) {
                index.remove(id);
            } else {
                index.put(id, goods);
            }
            Host.print("search index " + entity + "#" + id + (goods == null ? " removed" : " synced"));
        }
    }
}
