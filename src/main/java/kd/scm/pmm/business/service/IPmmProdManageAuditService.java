package kd.scm.pmm.business.service;

import java.util.List;
import java.util.Map;

import kd.scm.malcore.domain.Sku;

/**
 * 商品审核后回写SPU
 */
public interface IPmmProdManageAuditService {

    /**
     * 把审核后的商品关联到其SPU的SKU行上；未能关联的商品写入结果的 "msg"（StringBuilder）。
     */
    Map<String, Object> writeBackSpu(List<Sku> skus);
}
