/*
 * An immutable value key made of goods, protocol and protocol-entry ids, so pools with the same
 * three ids collapse to one entry in hash maps and sets.
 */
package kd.scm.pmm.business.prodpool.entity;

import java.util.Objects;

/**
 * 商品目录唯一键：商品 + 协议 + 协议分录，无协议时为 0
 */
public class PmmProdPoolUniqueKey {
    private final long goodsId;
    private final long protocolId;
    private final long protocolEntryId;

    public PmmProdPoolUniqueKey(long goodsId, long protocolId, long protocolEntryId) {
        this.goodsId = goodsId;
        this.protocolId = protocolId;
        this.protocolEntryId = protocolEntryId;
    }

    /**
     * Exact class equality is not required: any instance passing instanceof with the same three
     * ids is equal, and null fails the instanceof test.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PmmProdPoolUniqueKey)) {
            return false;
        }
        PmmProdPoolUniqueKey key = (PmmProdPoolUniqueKey) o;
        return goodsId == key.goodsId && protocolId == key.protocolId && protocolEntryId == key.protocolEntryId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(goodsId, protocolId, protocolEntryId);
    }
}
