/*
 * Builds listing audit bills without saving anything. It reads protocols, catalog records and
 * goods, turns them into PmmProdAuditEntity models, and converts models to and from bill data
 * packages. A typical flow is createProdAuditByProtocol or createProdAuditByProdPool, then
 * createProdAuditDyn to get a new bill. getPmmProdAuditEntityListByDyns reads a saved bill back,
 * and quickCreateGoods drafts goods for rows that have only a protocol entry. setRef keeps zero
 * ids from being written as references.
 */
package kd.scm.pmm.business.prodaudit.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.malcore.enums.MalRegionRestriction;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.pmm.business.model.prodpool.LadderPrice;
import kd.scm.pmm.business.prodaudit.entity.PmmCreateProdAuditByProdPoolParam;
import kd.scm.pmm.business.prodaudit.entity.PmmCreateProdAuditByProtocolParam;
import kd.scm.pmm.business.prodaudit.entity.PmmProdAuditEntity;
import kd.scm.pmm.business.prodaudit.entity.PmmProdAuditItemEntity;
import kd.scm.pmm.business.prodaudit.entity.PmmQuickCreateGoodsResult;
import kd.scm.pmm.business.prodaudit.enums.PmmBizTypeEnum;
import kd.scm.pmm.business.prodaudit.enums.PmmPriceTypeEnum;
import kd.scm.pmm.business.prodaudit.service.PmmProdAuditService;
import kd.scm.pmm.business.prodpool.entity.PmmProdPool;
import kd.scm.pmm.business.prodpool.entity.PmmProdPoolRegion;
import kd.scm.pmm.business.prodpool.entity.PmmProdPoolUniqueKey;
import kd.scm.pmm.business.prodpool.service.impl.PmmProdPoolServiceImpl;
import kd.scm.pmm.business.protocol.entity.PmmProtocolItemInfo;

/**
 * 商品上下架审核单服务的标准实现
 */
public class PmmProdAuditServiceImpl implements PmmProdAuditService {

    /**
     * Name of the detail entry collection, used on both the protocol and the audit bill.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Mall statuses that count as listed; membership in this list decides which catalog records a
     * list bill or a delist bill picks up.
     */
    private static final List<String> LISTED_STATUS = Arrays.asList(MallStatusEnum.SOLD.getVal(), MallStatusEnum.UNSOLD.getVal());

    /**
     * Catalog query helper that returns matching records as PmmProdPool models.
     */
    private final PmmProdPoolServiceImpl prodPoolService = new PmmProdPoolServiceImpl();

    /**
     * Builds one bill from protocols visited in the caller's order, skipping ids that match no
     * protocol. For each entry, a list bill takes catalog records that are not yet listed, plus
     * one row built from the entry when it has no records; a delist bill takes only listed
     * records. Example: an entry with one SOLD record and one TEMPSTATUS record gives the
     * TEMPSTATUS row on a list bill and the SOLD row on a delist bill.
     */
    @Override
    public PmmProdAuditEntity createProdAuditByProtocol(PmmCreateProdAuditByProtocolParam param) {
        PmmProdAuditEntity bill = new PmmProdAuditEntity();
        bill.setBizType(param.getBizType());
        // 参数经序列化传入，元素可能不是 Long
        List<Long> protocolIds = new ArrayList<>(param.getProtocolIds().size());
        // Parsing through String works whether an element is a Long, an Integer or a String; a
        // non-numeric element throws NumberFormatException.
        for (Object protocolId : param.getProtocolIds()) {
            protocolIds.add(Long.valueOf(String.valueOf(protocolId)));
        }
        // Protocols are kept in a map so the loop below can follow the requested order rather than
        // the order of the query result.
        Map<Long, DynamicObject> protocols = new HashMap<>(16);
        for (DynamicObject protocol : BusinessDataServiceHelper.load("pmm_protocol",
                "id,org,partyb,effectdate,invaliddate,entryentity", new QFilter("id", "in", protocolIds).toArray())) {
            protocols.put(protocol.getLong("id"), protocol);
        }
        // Any business type other than the delist value is treated as listing.
        boolean download = PmmBizTypeEnum.DOWNLOAD.getVal().equals(param.getBizType());
        for (Long protocolId : protocolIds) {
            DynamicObject protocol = protocols.get(protocolId);
            if (protocol == null) {
                continue;
            }
            // A zero supplier marks an empty header, so only the first protocol found sets the org
            // and supplier.
            if (bill.getSupplierId() == 0L) {
                bill.setOrgId(protocol.getLong("org_id"));
                bill.setSupplierId(protocol.getLong("partyb_id"));
            }
            DynamicObjectCollection entries = protocol.getDynamicObjectCollection(ENTRY_ENTITY);
            // 无清单协议：记在表头，由调用方按目录补充明细
            if (entries.isEmpty() && bill.getProtocolId() == 0L) {
                bill.setProtocolId(protocolId);
            }
            List<Object> entryIds = entries.stream().map(entry -> entry.getPkValue()).collect(Collectors.toList());
            // An empty entry list skips the catalog query and yields no records.
            List<PmmProdPool> pools = entryIds.isEmpty() ? new ArrayList<>(0)
                    : prodPoolService.getProdPoolsByFilters(Arrays.asList(new QFilter("protocolentry.id", "in", entryIds)));
            // Goods for all of this protocol's records are fetched once, so createItem never
            // queries per row.
            Map<Long, DynamicObject> goodsMap = loadGoods(pools);
            for (DynamicObject entry : entries) {
                List<PmmProdPool> entryPools = pools.stream().filter(pool -> pool.getProtocolEntryID() == entry.getLong("id")).collect(Collectors.toList());
                // 上架取未上架的目录，清单无目录时按物料生成一行；下架只取已上架的目录
                for (PmmProdPool pool : entryPools) {
                    // The row is kept when both sides match: true for a delist bill with a listed
                    // record, false for a list bill with an unlisted record. Every other pair is
                    // dropped.
                    if (download == LISTED_STATUS.contains(pool.getMallStatus())) {
                        bill.getPmmProdAuditItemEntityList().add(createItem(pool, goodsMap.get(pool.getGoodsId())));
                    }
                }
                // The fallback row depends on the entry having no records at all; an entry whose
                // records are all listed gets nothing on a list bill.
                if (!download && entryPools.isEmpty()) {
                    bill.getPmmProdAuditItemEntityList().add(createItem(protocol, entry));
                }
            }
        }
        return bill;
    }

    /**
     * Builds a bill from catalog ids, adding items in the order of the ids. An id with no record
     * is skipped, and a repeated id yields a repeated item. The supplier comes from the first
     * item's goods, so it stays zero when that goods record was not found.
     */
    @Override
    public PmmProdAuditEntity createProdAuditByProdPool(PmmCreateProdAuditByProdPoolParam param) {
        PmmProdAuditEntity bill = new PmmProdAuditEntity();
        bill.setBizType(param.getBizType());
        List<PmmProdPool> pools = prodPoolService.getProdPoolsByFilters(Arrays.asList(new QFilter("id", "in", param.getProdPoolIds())));
        Map<Long, DynamicObject> goodsMap = loadGoods(pools);
        for (Long prodPoolId : param.getProdPoolIds()) {
            pools.stream().filter(pool -> pool.getProdPoolId() == prodPoolId).findFirst().ifPresent(
                    pool -> bill.getPmmProdAuditItemEntityList().add(createItem(pool, goodsMap.get(pool.getGoodsId()))));
        }
        if (!bill.getPmmProdAuditItemEntityList().isEmpty()) {
            bill.setSupplierId(bill.getPmmProdAuditItemEntityList().get(0).getSupplierId());
        }
        return bill;
    }

    /**
     * Maps goods id to its goods record. An empty record list returns an empty map without a
     * query, and a record whose goods is missing simply has no entry in the map.
     */
    private Map<Long, DynamicObject> loadGoods(List<PmmProdPool> pools) {
        List<Long> goodsIds = pools.stream().map(PmmProdPool::getGoodsId).collect(Collectors.toList());
        Map<Long, DynamicObject> goodsMap = new HashMap<>(16);
        if (!goodsIds.isEmpty()) {
            for (DynamicObject goods : BusinessDataServiceHelper.load("pmm_prodmanage", "id,supplier,category,barcode",
                    new QFilter("id", "in", goodsIds).toArray())) {
                goodsMap.put(goods.getLong("id"), goods);
            }
        }
        return goodsMap;
    }

    /**
     * 目录行：商品带出供应商、分类、条码，价格、单位、日期等取目录
     */
    private PmmProdAuditItemEntity createItem(PmmProdPool pool, DynamicObject goods) {
        PmmProdAuditItemEntity item = new PmmProdAuditItemEntity();
        // A missing goods record leaves the goods id, supplier, class and barcode at zero or null,
        // while the catalog values are still copied.
        if (goods != null) {
            item.setGoodsId(goods.getLong("id"));
            item.setSupplierId(goods.getLong("supplier_id"));
            item.setClassId(goods.getLong("category_id"));
            item.setBarcode(goods.getString("barcode"));
        }
        item.setProdPoolId(pool.getProdPoolId());
        item.setPrice(pool.getPrice());
        item.setTaxPrice(pool.getTaxPrice());
        item.setShopPrice(pool.getShopPrice());
        item.setUnitId(pool.getUnit());
        item.setPriceEffectDate(pool.getEffectDate());
        item.setPriceInvalidDate(pool.getInvalidDate());
        item.setLeadtime(pool.getLeadtime());
        item.setMinOrderQty(pool.getMinOrderQty());
        item.setMinPackageQty(pool.getMinPackageQty());
        // The record's tier list is shared with the item, not copied.
        item.setLadderPrices(pool.getLadderPrices());
        // Example: two tier rows give the ladder code, and no tier rows give the fixed code.
        item.setPriceType(pool.getLadderPrices().isEmpty() ? PmmPriceTypeEnum.FIXED_PRICE.getVal() : PmmPriceTypeEnum.LADDER_PRICE.getVal());
        item.setLabelIds(pool.getLabelIds());
        // The protocol id is copied only together with an entry snapshot, so a record without an
        // entry leaves it at zero even if the record has a protocol.
        if (pool.getPmmProtocolItemInfo() != null) {
            item.setProtocolId(pool.getProtocolId());
            item.setPmmProtocolEntryInfo(pool.getPmmProtocolItemInfo());
        }
        item.setRegionRestriction(pool.getRegionRestriction());
        // Regions are copied into the item's own list, unlike tiers and labels.
        item.getRegions().addAll(pool.getRegions());
        return item;
    }

    /**
     * 尚无商品的协议清单行：价格、单位取清单，日期缺省取协议
     */
    private PmmProdAuditItemEntity createItem(DynamicObject protocol, DynamicObject entry) {
        PmmProdAuditItemEntity item = new PmmProdAuditItemEntity();
        // Org and supplier come from the protocol header; the goods, class and catalog ids stay
        // zero.
        item.setOrgId(protocol.getLong("org_id"));
        item.setSupplierId(protocol.getLong("partyb_id"));
        item.setProtocolId(protocol.getLong("id"));
        item.setPmmProtocolEntryInfo(new PmmProtocolItemInfo(entry));
        item.setUnitId(entry.getLong("unit_id"));
        item.setPrice(entry.getBigDecimal("price"));
        item.setTaxPrice(entry.getBigDecimal("taxprice"));
        // Example: an entry with no price effect date takes the protocol's effect date; when both
        // are null, the item gets null.
        item.setPriceEffectDate(entry.getDate("priceeffectdate") == null ? protocol.getDate("effectdate") : entry.getDate("priceeffectdate"));
        item.setPriceInvalidDate(entry.getDate("priceinvaliddate") == null ? protocol.getDate("invaliddate") : entry.getDate("priceinvaliddate"));
        for (DynamicObject subRow : entry.getDynamicObjectCollection("subentryentity")) {
            item.getLadderPrices().add(new LadderPrice(subRow.getBigDecimal("qtyfrom"), subRow.getBigDecimal("qtyto"), subRow.getBigDecimal("ladprice")));
        }
        item.setPriceType(item.getLadderPrices().isEmpty() ? PmmPriceTypeEnum.FIXED_PRICE.getVal() : PmmPriceTypeEnum.LADDER_PRICE.getVal());
        return item;
    }

    /**
     * Creates a new, unsaved bill data package from the model: first the header fields, then one
     * detail row per item in list order, each with its labels, protocol entry fields, region JSON
     * and tier sub-rows. The bill status is always set to "A".
     */
    @Override
    public DynamicObject createProdAuditDyn(PmmProdAuditEntity pmmProdAuditEntity) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pmm_prodaudit");
        bill.set("billstatus", "A");
        bill.set("biztype", pmmProdAuditEntity.getBizType());
        setRef(bill, "org", pmmProdAuditEntity.getOrgId());
        setRef(bill, "supplier", pmmProdAuditEntity.getSupplierId());
        setRef(bill, "protocolid", pmmProdAuditEntity.getProtocolId());
        // The business partner is looked up through the supplier; when no supplier row matches,
        // the field stays empty.
        DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "bizpartner", new QFilter("id", "=", pmmProdAuditEntity.getSupplierId()).toArray());
        if (supplier != null) {
            setRef(bill, "bizpartner", supplier.getLong("bizpartner"));
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(ENTRY_ENTITY);
        for (PmmProdAuditItemEntity item : pmmProdAuditEntity.getPmmProdAuditItemEntityList()) {
            DynamicObject row = rows.addNew();
            setRef(row, "goods", item.getGoodsId());
            setRef(row, "entrysupplier", item.getSupplierId());
            setRef(row, "class", item.getClassId());
            setRef(row, "unit", item.getUnitId());
            setRef(row, "protocol", item.getProtocolId());
            setRef(row, "prodpool", item.getProdPoolId());
            row.set("barcode", item.getBarcode());
            row.set("price", item.getPrice());
            row.set("taxprice", item.getTaxPrice());
            row.set("shopprice", item.getShopPrice());
            row.set("priceeffectdate", item.getPriceEffectDate());
            row.set("priceinvaliddate", item.getPriceInvalidDate());
            row.set("leadtime", item.getLeadtime());
            row.set("minorderqty", item.getMinOrderQty());
            row.set("minpackageqty", item.getMinPackageQty());
            row.set("pricetype", item.getPriceType());
            // One prodlabel row per label id, set through fbasedataid_id.
            for (Long labelId : item.getLabelIds()) {
                row.getDynamicObjectCollection("prodlabel").addNew().set("fbasedataid_id", labelId);
            }
            PmmProtocolItemInfo entryInfo = item.getPmmProtocolEntryInfo();
            // Only rows tied to a protocol entry get the entry fields. The entry's unit, sequence,
            // material name and model, price, tax rate and tax price go into separate fields
            // beside the row's own price fields.
            if (entryInfo != null) {
                DynamicObject entry = entryInfo.getEntry();
                setRef(row, "protocolentry", entryInfo.getId());
                setRef(row, "material", entryInfo.getMaterialId());
                setRef(row, "auxpty", entryInfo.getAuxptyId());
                setRef(row, "prounit", entry.getLong("unit_id"));
                row.set("proentryseq", entry.getInt("seq"));
                row.set("materialname", entry.getString("material.name"));
                row.set("promodel", entry.getString("material.modelnum"));
                row.set("proprice", entry.getBigDecimal("price"));
                row.set("protaxrate", entry.getBigDecimal("taxrate"));
                row.set("protaxprice", entry.getBigDecimal("taxprice"));
            }
            // A blank restriction falls back to all regions, so both the JSON tag and the display
            // text always hold a value.
            String regionRestriction = StringUtils.isBlank(item.getRegionRestriction()) ? MalRegionRestriction.ALL_REGIONS.getVal() : item.getRegionRestriction();
            Map<String, Object> addressData = new HashMap<>(4);
            addressData.put("regionrestriction", regionRestriction);
            // Only the region ids go into the JSON; getPmmProdAuditEntityListByDyns reads them
            // back under the same keys.
            addressData.put("addressIds", item.getRegions().stream().map(PmmProdPoolRegion::getId).collect(Collectors.toList()));
            row.set("entryaddressdata_tag", SerializationUtils.toJsonString(addressData));
            // The display text is the name of the restriction enum constant for the chosen code.
            row.set("entryaddressedit", MalRegionRestriction.fromVal(regionRestriction).getName());
            for (LadderPrice ladderPrice : item.getLadderPrices()) {
                DynamicObject subRow = row.getDynamicObjectCollection("subentryentity").addNew();
                subRow.set("qtyfrom", ladderPrice.getQtyfrom());
                subRow.set("qtyto", ladderPrice.getQtyto());
                subRow.set("ladprice", ladderPrice.getLadprice());
            }
        }
        return bill;
    }

    /**
     * Writes the reference only for a non-zero id, so zero, the unset marker in the models, leaves
     * the field untouched.
     */
    private static void setRef(DynamicObject obj, String key, long id) {
        if (id != 0L) {
            obj.set(key, id);
        }
    }

    /**
     * Reads bills back into models, one per data package in input order, with items in row order;
     * an empty input returns an empty list.
     */
    @Override
    public List<PmmProdAuditEntity> getPmmProdAuditEntityListByDyns(List<DynamicObject> prodAuditDyns) {
        List<PmmProdAuditEntity> res = new ArrayList<>(prodAuditDyns.size());
        for (DynamicObject prodAuditDyn : prodAuditDyns) {
            PmmProdAuditEntity bill = new PmmProdAuditEntity();
            bill.setOrgId(prodAuditDyn.getLong("org_id"));
            bill.setSupplierId(prodAuditDyn.getLong("supplier_id"));
            bill.setBizType(prodAuditDyn.getString("biztype"));
            bill.setProtocolId(prodAuditDyn.getLong("protocolid_id"));
            for (DynamicObject row : prodAuditDyn.getDynamicObjectCollection(ENTRY_ENTITY)) {
                PmmProdAuditItemEntity item = new PmmProdAuditItemEntity();
                item.setOrgId(bill.getOrgId());
                item.setGoodsId(row.getLong("goods_id"));
                // A row without its own supplier takes the header supplier.
                item.setSupplierId(row.getLong("entrysupplier_id") == 0L ? bill.getSupplierId() : row.getLong("entrysupplier_id"));
                item.setClassId(row.getLong("class_id"));
                item.setUnitId(row.getLong("unit_id"));
                item.setBarcode(row.getString("barcode"));
                item.setPrice(row.getBigDecimal("price"));
                item.setTaxPrice(row.getBigDecimal("taxprice"));
                item.setShopPrice(row.getBigDecimal("shopprice"));
                item.setPriceEffectDate(row.getDate("priceeffectdate"));
                item.setPriceInvalidDate(row.getDate("priceinvaliddate"));
                item.setLeadtime(row.getInt("leadtime"));
                item.setMinOrderQty(row.getBigDecimal("minorderqty"));
                item.setMinPackageQty(row.getInt("minpackageqty"));
                item.setPriceType(row.getString("pricetype"));
                item.setProtocolId(row.getLong("protocol_id"));
                item.setProdPoolId(row.getLong("prodpool_id"));
                // A row without a protocol entry reference keeps a null snapshot.
                DynamicObject protocolEntry = row.getDynamicObject("protocolentry");
                if (protocolEntry != null) {
                    item.setPmmProtocolEntryInfo(new PmmProtocolItemInfo(protocolEntry));
                }
                // Regions are recovered only from the JSON tag; a blank tag leaves the restriction
                // null and the region list empty.
                String addressData = row.getString("entryaddressdata_tag");
                if (StringUtils.isNotBlank(addressData)) {
                    Map<String, Object> address = SerializationUtils.fromJsonString(addressData, Map.class);
                    item.setRegionRestriction((String) address.get("regionrestriction"));
                    Object addressIds = address.get("addressIds");
                    // A missing addressIds value, or one that is not a list, adds no regions.
                    if (addressIds instanceof List) {
                        // JSON numbers may not come back as Long, so each id is parsed through
                        // String.
                        for (Object addressId : (List<?>) addressIds) {
                            item.getRegions().add(new PmmProdPoolRegion(Long.valueOf(String.valueOf(addressId))));
                        }
                    }
                }
                bill.getPmmProdAuditItemEntityList().add(item);
            }
            res.add(bill);
        }
        return res;
    }

    /**
     * Drafts unsaved goods for items that carry a protocol entry and ignores all other items.
     * First it resolves a category for every item: classId when positive, otherwise the mapping
     * from the material group. It stops at the first item with no category, returning the message
     * and an empty map, so either all protocol items get goods or none do. Example: classId 0 and
     * one material with no mapping returns only the message.
     */
    @Override
    public PmmQuickCreateGoodsResult quickCreateGoods(List<PmmProdAuditItemEntity> items, long classId) {
        PmmQuickCreateGoodsResult result = new PmmQuickCreateGoodsResult();
        List<PmmProdAuditItemEntity> protocolItems = items.stream().filter(item -> item.getPmmProtocolEntryInfo() != null).collect(Collectors.toList());
        Map<Long, DynamicObject> materials = new HashMap<>(16);
        List<Long> materialIds = protocolItems.stream().map(item -> item.getPmmProtocolEntryInfo().getMaterialId()).collect(Collectors.toList());
        for (DynamicObject material : BusinessDataServiceHelper.load("bd_material", "id,number,name,modelnum,baseunit,group",
                new QFilter("id", "in", materialIds).toArray())) {
            materials.put(material.getLong("id"), material);
        }
        // Categories are kept per item so the second pass does not repeat the mapping query.
        Map<PmmProdAuditItemEntity, Long> itemClassIds = new HashMap<>(16);
        for (PmmProdAuditItemEntity item : protocolItems) {
            DynamicObject material = materials.get(item.getPmmProtocolEntryInfo().getMaterialId());
            long goodsClassId = classId > 0L ? classId : getGoodsClassId(material);
            // 物料没有对应的商品分类时，不生成商品，由调用方选择分类后重试
            if (goodsClassId == 0L) {
                result.setMsg(ResManager.loadKDString("物料未关联商品分类，请选择商品分类。", "PmmProdAuditServiceImpl_0", "scm-pmm-business"));
                return result;
            }
            itemClassIds.put(item, goodsClassId);
        }
        for (PmmProdAuditItemEntity item : protocolItems) {
            DynamicObject entry = item.getPmmProtocolEntryInfo().getEntry();
            DynamicObject material = materials.get(item.getPmmProtocolEntryInfo().getMaterialId());
            DynamicObject goods = BusinessDataServiceHelper.newDynamicObject("pmm_prodmanage");
            // Assigns the primary key now, so the new goods has an id before it is saved.
            ORM.create().setPrimaryKey(goods);
            if (material != null) {
                goods.set("number", material.getString("number"));
                goods.set("name", material.getString("name"));
                setRef(goods, "materiel", material.getLong("id"));
            }
            // The unit falls back from the item, to the entry, to the material's base unit.
            // Example: item unit 0 and entry unit 0 with a material present picks baseunit. With
            // no material, zero is passed and the field stays empty.
            long unitId = item.getUnitId() != 0L ? item.getUnitId() : entry.getLong("unit_id");
            setRef(goods, "unit", unitId != 0L || material == null ? unitId : material.getLong("baseunit"));
            setRef(goods, "supplier", item.getSupplierId());
            setRef(goods, "createorg", item.getOrgId());
            setRef(goods, "category", itemClassIds.get(item));
            // Prices and tax rate come from the protocol entry, and the shop price is set to the
            // entry's tax price.
            goods.set("price", entry.getBigDecimal("price"));
            goods.set("taxprice", entry.getBigDecimal("taxprice"));
            goods.set("shopprice", entry.getBigDecimal("taxprice"));
            goods.set("taxrate", entry.getBigDecimal("taxrate"));
            // 临时商品：提交时回写价格，移出单据时删除
            goods.set("status", "A");
            goods.set("mallstatus", MallStatusEnum.TEMPSTATUS.getVal());
            goods.set("isprotocolprod", Boolean.TRUE);
            // Keyed by entry id, so two items that share one protocol entry keep only the goods
            // built last.
            result.getProtocolEntryId2GoodsDynMap().put(item.getPmmProtocolEntryInfo().getId(), goods);
        }
        return result;
    }

    /**
     * 物料分类对应的商品分类（商品分类与物料分类对应关系），没有时为 0
     */
    private long getGoodsClassId(DynamicObject material) {
        // A missing material or an empty group returns zero without a query.
        if (material == null || material.getLong("group") == 0L) {
            return 0L;
        }
        DynamicObject mapping = QueryServiceHelper.queryOne("pmm_categorymatmapping", "goodscategory",
                new QFilter("materialcategory", "=", material.getLong("group")).toArray());
        return mapping == null ? 0L : mapping.getLong("goodscategory");
    }

    /**
     * The key is goods id, protocol id and protocol entry id; an item without an entry snapshot
     * uses zero for the entry part.
     */
    @Override
    public PmmProdPoolUniqueKey getUniqueKey(PmmProdAuditItemEntity item) {
        PmmProtocolItemInfo entryInfo = item.getPmmProtocolEntryInfo();
        return new PmmProdPoolUniqueKey(item.getGoodsId(), item.getProtocolId(), entryInfo == null ? 0L : entryInfo.getId());
    }
}
