/*
 * Header-level model of a listing audit bill: org, supplier, business type and a single protocol
 * id, plus the ordered detail items. The item list is created once and handed out live, so
 * builders append to it directly. A zero id means unset and is skipped when the bill is written
 * out.
 */
package kd.scm.pmm.business.prodaudit.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品上下架审核单（表头）领域实体，明细按分录行顺序
 */
public class PmmProdAuditEntity {
    private long orgId;
    private long supplierId;
    private String bizType;
    private long protocolId;
    private final List<PmmProdAuditItemEntity> pmmProdAuditItemEntityList = new ArrayList<>(16);

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(long supplierId) {
        this.supplierId = supplierId;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public long getProtocolId() {
        return protocolId;
    }

    public void setProtocolId(long protocolId) {
        this.protocolId = protocolId;
    }

    public List<PmmProdAuditItemEntity> getPmmProdAuditItemEntityList() {
        return pmmProdAuditItemEntityList;
    }
}
