/*
 * Resolves a goods category to the materials whose group is one of its mapped material categories,
 * in two queries: the mapping rows first, then the materials.
 */
package kd.scm.pmm.business.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pmm.business.service.ProdMatMappingService;

public class ProdMatMappingServiceImpl implements ProdMatMappingService {

    @Override
    public Map<Long, List<Long>> getMaterialIdsByGoodsCategoryMapping(long goodsCategoryId) {
        Map<Long, List<Long>> result = new HashMap<>(1);
        // Category 0 stands for none and returns an empty map without querying.
        if (goodsCategoryId == 0L) {
            return result;
        }
        // pmm_categorymatmapping: one goods category mapped to material categories
        Set<Long> materialGroupIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("pmm_categorymatmapping", "materialcategory",
                new QFilter("goodscategory.id", "=", goodsCategoryId).toArray())) {
            // The set drops repeated material categories before they go into the in-filter.
            materialGroupIds.add(row.getLong("materialcategory"));
        }
        // With no mapping the category gets no key at all, rather than an empty list.
        if (materialGroupIds.isEmpty()) {
            return result;
        }
        List<Long> materialIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_material", "id",
                new QFilter("group.id", "in", materialGroupIds).toArray())) {
            materialIds.add(row.getLong("id"));
        }
        // A mapped category whose groups hold no materials still gets a key, with an empty list.
        result.put(goodsCategoryId, materialIds);
        return result;
    }
}
