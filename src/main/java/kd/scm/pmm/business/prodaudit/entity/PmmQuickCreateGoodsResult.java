/*
 * Result of quick goods creation: unsaved goods keyed by protocol entry id. A non-null msg means
 * no goods were built and a goods category must be chosen first.
 */
package kd.scm.pmm.business.prodaudit.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 快速新增商品的结果：协议分录 id 到新商品（未保存）的映射；msg 非空时需先选择商品分类
 */
public class PmmQuickCreateGoodsResult {
    private final Map<Long, DynamicObject> protocolEntryId2GoodsDynMap = new HashMap<>(16);
    private String msg;

    public Map<Long, DynamicObject> getProtocolEntryId2GoodsDynMap() {
        return protocolEntryId2GoodsDynMap;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
