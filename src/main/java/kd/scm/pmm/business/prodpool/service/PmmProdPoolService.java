package kd.scm.pmm.business.prodpool.service;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.scm.pmm.business.prodpool.entity.PmmProdPool;
import kd.scm.pmm.business.prodpool.entity.PmmProdPoolUniqueKey;

/**
 * 商品目录服务
 */
public interface PmmProdPoolService {

    /**
     * 按条件取商品目录
     */
    List<PmmProdPool> getProdPoolsByFilters(List<QFilter> filters);

    /**
     * 商品目录唯一键：商品 + 协议 + 协议分录
     */
    PmmProdPoolUniqueKey getUniqueKey(PmmProdPool prodPool);
}
