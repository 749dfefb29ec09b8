// Replacement of the mall service (scm/mal MallGoodsService) that PmmEcProdAuditEdit calls: it brings
// e-commerce goods (pmm_mallgoods) into goods management (pmm_prodmanage) over the store.
package kd.scm.mal;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.MalOrderUtil;

public class MallGoodsService {

    /** Each EC goods updates the goods of its platform's supplier with the same number, or creates it. */
    public void syncEcGoodsToGoodsManage(Set<Object> ecGoodsIds) {
        for (DynamicObject ec : QueryServiceHelper.query("pmm_mallgoods",
                "id,number,name,barcode,source,unitid.id as unit,group.id as category,priceinfo.price as price,priceinfo.mallprice as mallprice",
                new QFilter("id", "in", ecGoodsIds).toArray())) {
            long supplierId = MalOrderUtil.getEcSupplierId(ec.getString("source"));
            QFilter filter = new QFilter("number", "=", ec.getString("number")).and(new QFilter("supplier", "=", supplierId));
            DynamicObject[] found = BusinessDataServiceHelper.load("pmm_prodmanage", "id", filter.toArray());
            DynamicObject goods = found.length > 0 ? found[0] : BusinessDataServiceHelper.newDynamicObject("pmm_prodmanage");
            goods.set("number", ec.getString("number"));
            goods.set("name", ec.getString("name"));
            goods.set("barcode", ec.getString("barcode"));
            goods.set("supplier", supplierId);
            goods.set("unit", ec.get("unit"));
            goods.set("category", ec.get("category"));
            goods.set("taxprice", ec.get("price"));
            goods.set("shopprice", ec.get("mallprice"));
            SaveServiceHelper.save(new DynamicObject[] {goods});
        }
    }
}
