/*
 * Read-only model of one catalog record, filled entirely in the constructor from a loaded data
 * package: ids, mall status, price and order terms, tiers, label ids, region restriction and
 * region ids. A missing protocol entry gives an entry id of zero and a null snapshot. The list
 * getters hand out the internal lists, and the audit service shares the tier and label lists with
 * the items it builds, so changing them there changes this record too.
 */
package kd.scm.pmm.business.prodpool.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pmm.business.model.prodpool.LadderPrice;
import kd.scm.pmm.business.protocol.entity.PmmProtocolItemInfo;

/**
 * 商品目录（pmm_prodpool）领域实体，由目录数据包构造
 */
public class PmmProdPool {
    private final long prodPoolId;
    private final long goodsId;
    private final long protocolId;
    /**
     * Zero when the record has no protocol entry; the audit service matches records to protocol
     * entries on this value.
     */
    private final long protocolEntryId;
    /**
     * Compared against the listed statuses to decide whether a list bill or a delist bill picks
     * this record.
     */
    private final String mallStatus;
    private final BigDecimal price;
    private final BigDecimal taxPrice;
    private final BigDecimal shopPrice;
    /**
     * Unit reference id, zero when unset.
     */
    private final long unit;
    private final Date effectDate;
    private final Date invalidDate;
    private final int leadtime;
    private final BigDecimal minOrderQty;
    private final int minPackageQty;
    /**
     * Tiers read from priceentry in stored order; the audit service treats an empty list as a
     * fixed price.
     */
    private final List<LadderPrice> ladderPrices = new ArrayList<>(4);
    private final List<Long> labelIds = new ArrayList<>(4);
    private final PmmProtocolItemInfo pmmProtocolItemInfo;
    private final String regionRestriction;
    private final List<PmmProdPoolRegion> regions = new ArrayList<>(4);

    public PmmProdPool(DynamicObject prodPool) {
        prodPoolId = prodPool.getLong("id");
        goodsId = prodPool.getLong("goods_id");
        protocolId = prodPool.getLong("protocol_id");
        // The entry reference drives both the id and the snapshot, so the two are null or set
        // together.
        DynamicObject protocolEntry = prodPool.getDynamicObject("protocolentry");
        protocolEntryId = protocolEntry == null ? 0L : protocolEntry.getLong("id");
        pmmProtocolItemInfo = protocolEntry == null ? null : new PmmProtocolItemInfo(protocolEntry);
        mallStatus = prodPool.getString("mallstatus");
        price = prodPool.getBigDecimal("price");
        taxPrice = prodPool.getBigDecimal("taxprice");
        shopPrice = prodPool.getBigDecimal("shopprice");
        unit = prodPool.getLong("unit_id");
        effectDate = prodPool.getDate("priceeffectdate");
        invalidDate = prodPool.getDate("priceinvaliddate");
        leadtime = prodPool.getInt("leadtime");
        minOrderQty = prodPool.getBigDecimal("minorderqty");
        minPackageQty = prodPool.getInt("minpackageqty");
        for (DynamicObject row : prodPool.getDynamicObjectCollection("priceentry")) {
            ladderPrices.add(new LadderPrice(row.getBigDecimal("qtyfrom"), row.getBigDecimal("qtyto"), row.getBigDecimal("ladprice")));
        }
        for (DynamicObject row : prodPool.getDynamicObjectCollection("prodlabel")) {
            labelIds.add(row.getLong("fbasedataid_id"));
        }
        regionRestriction = prodPool.getString("regionrestriction");
        // Only region ids are kept, each wrapped in a PmmProdPoolRegion.
        for (DynamicObject row : prodPool.getDynamicObjectCollection("addressentry")) {
            regions.add(new PmmProdPoolRegion(row.getLong("address_id")));
        }
    }

    public long getProdPoolId() {
        return prodPoolId;
    }

    public long getGoodsId() {
        return goodsId;
    }

    public long getProtocolId() {
        return protocolId;
    }

    public long getProtocolEntryID() {
        return protocolEntryId;
    }

    public String getMallStatus() {
        return mallStatus;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public BigDecimal getTaxPrice() {
        return taxPrice;
    }

    public BigDecimal getShopPrice() {
        return shopPrice;
    }

    public long getUnit() {
        return unit;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public Date getInvalidDate() {
        return invalidDate;
    }

    public int getLeadtime() {
        return leadtime;
    }

    public BigDecimal getMinOrderQty() {
        return minOrderQty;
    }

    public int getMinPackageQty() {
        return minPackageQty;
    }

    public List<LadderPrice> getLadderPrices() {
        return ladderPrices;
    }

    public List<Long> getLabelIds() {
        return labelIds;
    }

    public PmmProtocolItemInfo getPmmProtocolItemInfo() {
        return pmmProtocolItemInfo;
    }

    public String getRegionRestriction() {
        return regionRestriction;
    }

    public List<PmmProdPoolRegion> getRegions() {
        return regions;
    }
}
