package kd.scm.pmm.business.service;

import java.util.List;
import java.util.Map;

/**
 * Goods category to material mapping.
 */
public interface ProdMatMappingService {

    /**
     * Returns goods category id -> the ids of the materials its mapped material categories hold.
     * A category without a mapping has no key; the map itself is never null.
     */
    Map<Long, List<Long>> getMaterialIdsByGoodsCategoryMapping(long goodsCategoryId);
}
