/*
 * Input for building an audit bill from protocols; the id list may arrive deserialized with
 * elements that are not Long, so the service re-parses each one.
 */
package kd.scm.pmm.business.prodaudit.entity;

import java.util.List;

/**
 * 按协议生成商品上下架审核单的参数
 */
public class PmmCreateProdAuditByProtocolParam {
    private List<Long> protocolIds;
    private String bizType;

    public List<Long> getProtocolIds() {
        return protocolIds;
    }

    public void setProtocolIds(List<Long> protocolIds) {
        this.protocolIds = protocolIds;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }
}
