/*
 * Input for building an audit bill from catalog records: the catalog ids, whose order sets the
 * item order, and the business type copied onto the bill.
 */
package kd.scm.pmm.business.prodaudit.entity;

import java.util.List;

/**
 * 按商品目录生成商品上下架审核单的参数
 */
public class PmmCreateProdAuditByProdPoolParam {
    private List<Long> prodPoolIds;
    private String bizType;

    public List<Long> getProdPoolIds() {
        return prodPoolIds;
    }

    public void setProdPoolIds(List<Long> prodPoolIds) {
        this.prodPoolIds = prodPoolIds;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }
}
