/*
 * Detail-row model of a listing audit bill, filled from a catalog record, from a protocol entry
 * that has no goods yet, or from a saved bill row. A zero id means the reference is unset, and the
 * service skips such ids when writing rows. Collections start empty rather than null, so callers
 * can iterate them without checks.
 */
package kd.scm.pmm.business.prodaudit.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.scm.pmm.business.model.prodpool.LadderPrice;
import kd.scm.pmm.business.prodpool.entity.PmmProdPoolRegion;
import kd.scm.pmm.business.protocol.entity.PmmProtocolItemInfo;

/**
 * 商品上下架审核单明细行领域实体。无协议分录时 pmmProtocolEntryInfo 为 null；regions 为可售区域，可直接修改
 */
public class PmmProdAuditItemEntity {
    private long goodsId;
    private long orgId;
    private long supplierId;
    private long classId;
    private long unitId;
    private String barcode;
    private BigDecimal price;
    private BigDecimal taxPrice;
    private BigDecimal shopPrice;
    private Date priceEffectDate;
    private Date priceInvalidDate;
    private int leadtime;
    private BigDecimal minOrderQty;
    private int minPackageQty;
    /**
     * Holds a PmmPriceTypeEnum value; the service sets the ladder code whenever ladderPrices is
     * non-empty and the fixed code otherwise, so keep the two in step when editing either one.
     */
    private String priceType;
    /**
     * Tiers in the order they were read. setLadderPrices stores the given list itself, so an item
     * built from a catalog record shares that record's list.
     */
    private List<LadderPrice> ladderPrices = new ArrayList<>(4);
    /**
     * Label ids, written out one per prodlabel row; a collection passed to the setter is likewise
     * held by reference.
     */
    private Collection<Long> labelIds = new ArrayList<>(4);
    /**
     * Zero when the row has no protocol link; together with goodsId and the entry id it forms the
     * catalog unique key.
     */
    private long protocolId;
    /**
     * Null for rows not tied to a protocol entry; quickCreateGoods only builds goods for rows
     * where this is set.
     */
    private PmmProtocolItemInfo pmmProtocolEntryInfo;
    /**
     * Catalog record id when the row came from a catalog record, zero for rows built directly from
     * a protocol entry.
     */
    private long prodPoolId;
    /**
     * A blank value is written out as the all-regions code.
     */
    private String regionRestriction;
    /**
     * Only the region ids are persisted, inside the JSON tag of the bill row. There is no setter,
     * so callers add to or clear this list in place.
     */
    private List<PmmProdPoolRegion> regions = new ArrayList<>(4);

    public long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(long goodsId) {
        this.goodsId = goodsId;
    }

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

    public long getClassId() {
        return classId;
    }

    public void setClassId(long classId) {
        this.classId = classId;
    }

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getTaxPrice() {
        return taxPrice;
    }

    public void setTaxPrice(BigDecimal taxPrice) {
        this.taxPrice = taxPrice;
    }

    public BigDecimal getShopPrice() {
        return shopPrice;
    }

    public void setShopPrice(BigDecimal shopPrice) {
        this.shopPrice = shopPrice;
    }

    public Date getPriceEffectDate() {
        return priceEffectDate;
    }

    public void setPriceEffectDate(Date priceEffectDate) {
        this.priceEffectDate = priceEffectDate;
    }

    public Date getPriceInvalidDate() {
        return priceInvalidDate;
    }

    public void setPriceInvalidDate(Date priceInvalidDate) {
        this.priceInvalidDate = priceInvalidDate;
    }

    public int getLeadtime() {
        return leadtime;
    }

    public void setLeadtime(int leadtime) {
        this.leadtime = leadtime;
    }

    public BigDecimal getMinOrderQty() {
        return minOrderQty;
    }

    public void setMinOrderQty(BigDecimal minOrderQty) {
        this.minOrderQty = minOrderQty;
    }

    public int getMinPackageQty() {
        return minPackageQty;
    }

    public void setMinPackageQty(int minPackageQty) {
        this.minPackageQty = minPackageQty;
    }

    public String getPriceType() {
        return priceType;
    }

    public void setPriceType(String priceType) {
        this.priceType = priceType;
    }

    public List<LadderPrice> getLadderPrices() {
        return ladderPrices;
    }

    public void setLadderPrices(List<LadderPrice> ladderPrices) {
        this.ladderPrices = ladderPrices;
    }

    public Collection<Long> getLabelIds() {
        return labelIds;
    }

    public void setLabelIds(Collection<Long> labelIds) {
        this.labelIds = labelIds;
    }

    public long getProtocolId() {
        return protocolId;
    }

    public void setProtocolId(long protocolId) {
        this.protocolId = protocolId;
    }

    public PmmProtocolItemInfo getPmmProtocolEntryInfo() {
        return pmmProtocolEntryInfo;
    }

    public void setPmmProtocolEntryInfo(PmmProtocolItemInfo pmmProtocolEntryInfo) {
        this.pmmProtocolEntryInfo = pmmProtocolEntryInfo;
    }

    public long getProdPoolId() {
        return prodPoolId;
    }

    public void setProdPoolId(long prodPoolId) {
        this.prodPoolId = prodPoolId;
    }

    public String getRegionRestriction() {
        return regionRestriction;
    }

    public void setRegionRestriction(String regionRestriction) {
        this.regionRestriction = regionRestriction;
    }

    public List<PmmProdPoolRegion> getRegions() {
        return regions;
    }
}
