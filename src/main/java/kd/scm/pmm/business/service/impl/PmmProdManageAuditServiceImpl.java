/*
 * For each audited SKU, finds its SPU by number, picks one SKU row of that SPU by supplier,
 * organisation, base and sale attribute values, and copies the goods' name, number, prices, tax,
 * currency and pictures onto it before saving the SPU. SKUs whose SPU or row is not found add
 * their number to a newline-separated message, which is returned under "msg" only when it is not
 * empty. Each SKU reloads and saves its SPU, so several SKUs of one SPU are written one after
 * another.
 */
package kd.scm.pmm.business.service.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.malcore.domain.Sku;
import kd.scm.pmm.business.service.IPmmProdManageAuditService;

public class PmmProdManageAuditServiceImpl implements IPmmProdManageAuditService {

    /**
     * Fields copied under the same name from the goods to the SKU row.
     */
    private static final String[] SKU_FIELDS = {"thumbnail", "picture1", "picture2", "picture3", "picture4", "taxtype"};

    @Override
    public Map<String, Object> writeBackSpu(List<Sku> skus) {
        Map<String, Object> result = new HashMap<>(1);
        StringBuilder msg = new StringBuilder();
        for (Sku sku : skus) {
            // The SKU's getSpu value is matched against the SPU number; a missing SPU leaves row
            // null and the SKU goes into the message.
            DynamicObject spuRow = QueryServiceHelper.queryOne("pmm_spu", "id",
                    new QFilter("number", "=", sku.getSpu()).toArray());
            DynamicObject spu = spuRow == null ? null : BusinessDataServiceHelper.loadSingle(spuRow.get("id"), "pmm_spu");
            DynamicObject row = spu == null ? null : findSkuRow(spu, sku);
            if (row == null) {
                msg.append(sku.getNumber()).append("\n");
                continue;
            }
            // The full goods record is loaded from pmm_prodmanage by the SKU id to read the values
            // copied below.
            DynamicObject goods = BusinessDataServiceHelper.loadSingle(sku.getId(), "pmm_prodmanage");
            row.set("goods", goods);
            row.set("skuname", goods.getString("name"));
            row.set("skunumber", goods.getString("number"));
            row.set("taxprice", goods.getBigDecimal("taxprice"));
            row.set("taxrateid", goods.getDynamicObject("taxrateid"));
            row.set("price", goods.getBigDecimal("price"));
            row.set("curr", goods.getDynamicObject("curr"));
            for (String field : SKU_FIELDS) {
                row.set(field, goods.get(field));
            }
            // Clears any earlier entry result and sets status C, which the validator service
            // treats as staged and open to submit again.
            row.set("entryresult", null);
            row.set("confirmstatus", "C");
            // Saved inside the loop, so a later SKU of the same SPU reloads it and its row match
            // sees the goods just linked.
            SaveServiceHelper.save(new DynamicObject[]{spu});
        }
        if (msg.length() > 0) {
            result.put("msg", msg);
        }
        return result;
    }

    /** The SKU row of the SPU whose sale values are the goods' sale values, if supplier, org and base values fit. */
    private DynamicObject findSkuRow(DynamicObject spu, Sku sku) {
        if (!sameId(spu.getDynamicObject("supplier"), sku.getSupplier())
                || !sameId(spu.getDynamicObject("orgfield"), sku.getCreateOrg())) {
            return null;
        }
        Set<Long> baseValues = new HashSet<>();
        for (DynamicObject base : spu.getDynamicObjectCollection("baseattributeentry")) {
            DynamicObject value = base.getDynamicObject("prodattributevalue");
            if (value != null) {
                baseValues.add(value.getLong("id"));
            }
        }
        // A null set counts as empty, so an SPU with no base values matches a SKU that has none.
        Set<Long> skuBase = sku.getBaseAttributeValues() == null ? new HashSet<>() : sku.getBaseAttributeValues();
        if (!baseValues.equals(skuBase)) {
            return null;
        }
        Set<Long> skuSale = sku.getSaleAttributeValues() == null ? new HashSet<>() : sku.getSaleAttributeValues();
        for (DynamicObject row : spu.getDynamicObjectCollection("spuskumapentry")) {
            Set<Long> saleValues = new HashSet<>();
            for (DynamicObject detail : row.getDynamicObjectCollection("spuatrdetailentry")) {
                DynamicObject value = detail.getDynamicObject("saleprodattributevalueid");
                if (value != null) {
                    saleValues.add(value.getLong("id"));
                }
            }
            DynamicObject linked = row.getDynamicObject("goods");
            // A row already linked to other goods is skipped even when its sale values match.
            if (saleValues.equals(skuSale) && (linked == null || sameId(linked, sku.getId()))) {
                return row;
            }
        }
        return null;
    }

    private boolean sameId(DynamicObject obj, Long id) {
        // A null object matches a null or 0 id; otherwise the id must be present and equal, e.g.
        // an object with id 5 matches 5L, and null with 5L does not.
        return obj == null ? id == null || id == 0L : id != null && obj.getLong("id") == id;
    }
}
