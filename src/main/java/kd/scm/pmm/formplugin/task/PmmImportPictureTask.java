/*
 * Background job that loads the listed pmm_prodmanage goods, fills thumbnail and picture1 to
 * picture4 from the two maps the form passed, and saves all goods in one call. Success is fed back
 * to the form only after that save returns.
 */
package kd.scm.pmm.formplugin.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;

/**
 * Saves the pictures of the picture-import form onto its goods. thumbnailMap is keyed by goods
 * number, pictureMap by goods number plus slot digit (1 to 4). In cover mode every slot is
 * written, otherwise only the goods' empty slots.
 */
public class PmmImportPictureTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        List<Long> goodsIds = new ArrayList<>();
        // Ids pass through String, so Integer, Long or string entries all parse. A missing list
        // gives an empty IN filter.
        for (Object id : (List<?>) params.getOrDefault("goodsIds", Collections.emptyList())) {
            goodsIds.add(Long.valueOf(String.valueOf(id)));
        }
        // The form sends Boolean true, or the cached string "true"/"false" after a zip import.
        boolean coverFlag = Boolean.parseBoolean(String.valueOf(params.get("coverFlag")));
        // Both maps are read for every goods without a null check, so the caller must always pass
        // them.
        Map<?, ?> thumbnailMap = (Map<?, ?>) params.get("thumbnailMap");
        Map<?, ?> pictureMap = (Map<?, ?>) params.get("pictureMap");
        DynamicObject[] goodsList = BusinessDataServiceHelper.load("pmm_prodmanage",
                "id,number,thumbnail,picture1,picture2,picture3,picture4", new QFilter[]{new QFilter("id", "in", goodsIds)});
        for (DynamicObject goods : goodsList) {
            String number = goods.getString("number");
            setPicture(goods, "thumbnail", thumbnailMap.get(number), coverFlag);
            // The key joins number and digit: for goods "G02", slot 3 looks up "G023".
            for (int i = 1; i < 5; i++) {
                setPicture(goods, "picture" + i, pictureMap.get(number + i), coverFlag);
            }
        }
        SaveServiceHelper.save(goodsList);
        feedbackCustomdata(Collections.singletonMap("success", "true"));
    }

    private static void setPicture(DynamicObject goods, String key, Object value, boolean coverFlag) {
        // This returns early for a null or blank value. Without cover it also returns for a filled
        // slot: goods G01 keeps "pmm/g01.jpg" unless cover was chosen.
        if (value == null || StringUtils.isBlank(value.toString()) || !coverFlag && StringUtils.isNotBlank(goods.getString(key))) {
            return;
        }
        // Imported pictures carry the domain prefix that the form adds; the goods keep the path.
        String domain = UrlService.getDomainContextUrl() + "/";
        String url = value.toString();
        goods.set(key, url.startsWith(domain) ? url.substring(domain.length()) : url);
    }
}
