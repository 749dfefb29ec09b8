/*
 * Loads product pools from pmm_prodpool through the platform data service and wraps each loaded
 * row in a PmmProdPool, and builds a pool's unique key from its goods, protocol and protocol-entry
 * ids.
 */
package kd.scm.pmm.business.prodpool.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pmm.business.prodpool.entity.PmmProdPool;
import kd.scm.pmm.business.prodpool.entity.PmmProdPoolUniqueKey;
import kd.scm.pmm.business.prodpool.service.PmmProdPoolService;

/**
 * 商品目录服务的标准实现
 */
public class PmmProdPoolServiceImpl implements PmmProdPoolService {

    /**
     * Properties requested by the load: header fields plus the price ladder entry (priceentry) and
     * the address entry, so a field that PmmProdPool reads must be listed here to be loaded.
     */
    private static final String SELECT_FIELDS = "id,goods,protocol,protocolentry,mallstatus,price,taxprice,shopprice,unit,"
            + "priceeffectdate,priceinvaliddate,leadtime,minorderqty,minpackageqty,priceentry.qtyfrom,priceentry.qtyto,"
            + "priceentry.ladprice,prodlabel,regionrestriction,addressentry.address";

    @Override
    public List<PmmProdPool> getProdPoolsByFilters(List<QFilter> filters) {
        // All filters apply together; an empty filter list becomes an empty array, and the result
        // length sizes the list exactly.
        DynamicObject[] prodPools = BusinessDataServiceHelper.load("pmm_prodpool", SELECT_FIELDS, filters.toArray(new QFilter[0]));
        List<PmmProdPool> res = new ArrayList<>(prodPools.length);
        for (DynamicObject prodPool : prodPools) {
            res.add(new PmmProdPool(prodPool));
        }
        return res;
    }

    @Override
    public PmmProdPoolUniqueKey getUniqueKey(PmmProdPool prodPool) {
        // A new key is built on each call, and two pools with the same three ids give equal keys.
        return new PmmProdPoolUniqueKey(prodPool.getGoodsId(), prodPool.getProtocolId(), prodPool.getProtocolEntryID());
    }
}
