/*
 * Deletes downloaded mall goods together with their pmm_prodmatmapping rows through one private
 * delete, which removes the mappings first and then the goods. delDownloadGoods selects goods by
 * ids and/or platform, and cleanDuplicateItems selects repeated numbers within one platform.
 * updateEcIscSchema enables the iSC service flows listed on the platform's enabled schema-release
 * init task and logs a failure instead of throwing.
 */
package kd.scm.pmm.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;

/**
 * Mall goods (pmm_mallgoods) downloaded from an e-commerce platform: deleting them, cleaning
 * duplicates and publishing the platform's iSC schema again.
 */
public class PmmMallGoodsUtil {

    private static final Log log = LogFactory.getLog(PmmMallGoodsUtil.class.getName());

    private static final String MALL_GOODS = "pmm_mallgoods";

    /**
     * Deletes the given downloaded goods of the platform, or all of the platform's goods when no
     * id is given, together with their material mappings.
     */
    public static void delDownloadGoods(List<Object> mallGoodsIds, String platform) {
        List<QFilter> filters = new ArrayList<>(2);
        // An empty id list means no id restriction and a blank platform means no platform
        // restriction; with both absent nothing is deleted. Example: no ids and a set platform
        // delete all of that platform's goods.
        if (!mallGoodsIds.isEmpty()) {
            filters.add(new QFilter("id", "in", mallGoodsIds));
        }
        if (StringUtils.isNotBlank(platform)) {
            filters.add(new QFilter("source", "=", platform));
        }
        if (filters.isEmpty()) {
            return;
        }
        // Integer.MAX_VALUE lifts the row limit, so every matching key is returned.
        delete(QueryServiceHelper.queryPrimaryKeys(MALL_GOODS, filters.toArray(new QFilter[0]), null, Integer.MAX_VALUE));
    }

    /** Keeps the oldest goods of each number of the platform and deletes the later ones. */
    public static void cleanDuplicateItems(String platform) {
        Set<String> numbers = new HashSet<>();
        List<Object> duplicates = new ArrayList<>();
        // Rows are ordered by id, so the smallest id of each number is seen first and kept; ids 5,
        // 9 and 12 sharing one number delete 9 and 12.
        for (DynamicObject goods : QueryServiceHelper.query(MALL_GOODS, "id,number",
                new QFilter("source", "=", platform).toArray(), "id")) {
            // A null number counts as one value too, so only the first goods without a number is
            // kept.
            if (!numbers.add(goods.getString("number"))) {
                duplicates.add(goods.get("id"));
            }
        }
        delete(duplicates);
    }

    /**
     * Publishes the platform's iSC schema again: the service flows of its enabled schema-release
     * init task are enabled. Failures are only logged, as nobody waits for the result.
     */
    public static void updateEcIscSchema(String platform) {
        // The task is matched by platform, enable "1" and the action class name; without such a
        // task there is nothing to publish.
        DynamicObject task = BusinessDataServiceHelper.loadSingleFromCache("pmm_inittask",
                new QFilter("platform", "=", platform).and("enable", "=", "1")
                        .and("classname", "=", "kd.scm.pmm.service.ecinit.action.EcIscSchemaReleaseAction").toArray());
        if (task == null) {
            return;
        }
        List<Object> flowIds = new ArrayList<>();
        for (DynamicObject taskEntry : task.getDynamicObjectCollection("entryentity")) {
            flowIds.add(taskEntry.getLong("flow_id"));
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        // All listed flows are enabled in one call, and a failure is only logged as a warning, so
        // callers continue.
        OperationResult result = OperationServiceHelper.executeOperate("enable", "isc_service_flow", flowIds.toArray(), option);
        if (!result.isSuccess()) {
            log.warn("推送iSC结构：" + ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo()));
        }
    }

    private static void delete(List<Object> mallGoodsIds) {
        // An empty list skips both deletes.
        if (mallGoodsIds.isEmpty()) {
            return;
        }
        // Mappings that reference the goods are deleted first, so none is left pointing at deleted
        // goods; both deletes use the same id list.
        DeleteServiceHelper.delete("pmm_prodmatmapping", new QFilter("ecgoods.id", "in", mallGoodsIds).toArray());
        DeleteServiceHelper.delete(MALL_GOODS, new QFilter("id", "in", mallGoodsIds).toArray());
    }
}
