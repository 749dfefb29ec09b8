package kd.scm.pmm.business.prodaudit.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pmm.business.prodaudit.entity.PmmCreateProdAuditByProdPoolParam;
import kd.scm.pmm.business.prodaudit.entity.PmmCreateProdAuditByProtocolParam;
import kd.scm.pmm.business.prodaudit.entity.PmmProdAuditEntity;
import kd.scm.pmm.business.prodaudit.entity.PmmProdAuditItemEntity;
import kd.scm.pmm.business.prodaudit.entity.PmmQuickCreateGoodsResult;
import kd.scm.pmm.business.prodpool.entity.PmmProdPoolUniqueKey;

/**
 * 商品上下架审核单服务。只读，不保存任何数据
 */
public interface PmmProdAuditService {

    /**
     * 按协议清单生成审核单领域实体；无清单协议记在表头协议上
     */
    PmmProdAuditEntity createProdAuditByProtocol(PmmCreateProdAuditByProtocolParam param);

    /**
     * 按商品目录生成审核单领域实体
     */
    PmmProdAuditEntity createProdAuditByProdPool(PmmCreateProdAuditByProdPoolParam param);

    /**
     * 由领域实体生成新的（未保存的）审核单数据包
     */
    DynamicObject createProdAuditDyn(PmmProdAuditEntity pmmProdAuditEntity);

    /**
     * 审核单数据包转领域实体，明细保持分录行顺序
     */
    List<PmmProdAuditEntity> getPmmProdAuditEntityListByDyns(List<DynamicObject> prodAuditDyns);

    /**
     * 按协议清单的物料生成（未保存的）商品；classId 为 0 时取物料分类对应的商品分类
     */
    PmmQuickCreateGoodsResult quickCreateGoods(List<PmmProdAuditItemEntity> items, long classId);

    /**
     * 明细行的商品目录唯一键，与 PmmProdPoolService.getUniqueKey 一致
     */
    PmmProdPoolUniqueKey getUniqueKey(PmmProdAuditItemEntity item);
}
