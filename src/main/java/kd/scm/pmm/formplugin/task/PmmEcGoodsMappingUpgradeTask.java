/*
 * Runs once over every pmm_prodmatmapping row whose radiogroupfield is "1". Each row is changed in
 * memory, and only the changed rows go to a single save at the end. The rows are kept in a list
 * until then.
 */
package kd.scm.pmm.formplugin.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

/**
 * Upgrades the goods-to-material mappings of e-commerce goods. Older mappings hold the mall goods
 * in goods; a mapping of a platform's goods now holds it in ecgoods, with the goods' platform, and
 * leaves goods empty, as the mapping form saves it.
 */
public class PmmEcGoodsMappingUpgradeTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        String self = EcPlatformEnum.ECPLATFORM_SELF.getVal();
        List<DynamicObject> upgraded = new ArrayList<>();
        for (DynamicObject mapping : BusinessDataServiceHelper.load("pmm_prodmatmapping", "id,platform,goods,ecgoods",
                new QFilter[]{new QFilter("radiogroupfield", "=", "1")})) {
            // A goods id of 0 means the reference is empty. Rows that were already upgraded have
            // goods null, so they are skipped and the task can run again without harm.
            long goodsId = mapping.getLong("goods_id");
            if (goodsId == 0L) {
                continue;
            }
            // When ecgoods is empty, the goods id is looked up as a pbd_mallgoods id to find which
            // platform supplied it.
            if (mapping.getLong("ecgoods_id") == 0L) {
                DynamicObject ecGoods = QueryServiceHelper.queryOne("pbd_mallgoods", "id,source",
                        new QFilter("id", "=", goodsId).toArray());
                // Rows whose goods are missing from pbd_mallgoods, or whose source equals the self
                // platform value, stay untouched and are not saved.
                if (ecGoods == null || self.equals(ecGoods.getString("source"))) {
                    continue;
                }
                mapping.set("ecgoods_id", goodsId);
                mapping.set("platform", ecGoods.getString("source"));
            }
            // This also catches rows that already had ecgoods and a non-self platform but still
            // held goods. A row with platform equal to self keeps its goods and is left out of the
            // save.
            if (!self.equals(mapping.getString("platform"))) {
                mapping.set("goods", null);
                upgraded.add(mapping);
            }
        }
        SaveServiceHelper.save(upgraded.toArray(new DynamicObject[0]));
    }
}
