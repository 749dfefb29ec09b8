/*
 * Stamps submitted product audit bills and copies their prices onto product records. Inside the
 * operation transaction, every bill's cfmstatus is set to "A". After the transaction, each entry
 * whose linked goods has status "A" is collected, keyed by goods id. Each matching pmm_prodmanage
 * record then gets that entry's taxprice, price and shopprice, and the records are saved through
 * the "save" operation of ent_prodmanage. onPreparePropertys loads the entry and goods fields that
 * both later steps read.
 */
package kd.scm.pmm.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;

/**
 * 提交时置确认状态，并回写商品价格的操作插件
 */
public class PmmProdAuditSubmitPlugin extends AbstractOperationServicePlugIn {

    /**
     * Written to only when the product save reports errors.
     */
    private static Log log = LogFactory.getLog(PmmProdAuditSubmitPlugin.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        for (DynamicObject obj : objs) {
            // Set in beginOperationTransaction, before the bills are written, so the status is
            // persisted together with the submitted bill.
            obj.set("cfmstatus", "A");
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        // Sized so the list holds every bill without growing; for example, 3 bills give a capacity
        // of 3 / 0.75 = 4.
        List<Long> ids = new ArrayList<>((int) (objs.length / 0.75));
        HashMap<Long, DynamicObject> goodsMap = new HashMap<>();
        for (DynamicObject obj : objs) {
            long id = obj.getLong("id");
            DynamicObjectCollection entries = obj.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entries) {
                DynamicObject goods = entry.getDynamicObject("goods");
                // goods.status is readable here because onPreparePropertys requests
                // entryentity.goods.status.
                if (null == goods || !"A".equals(goods.getString("status"))) {
                    continue;
                }
                // If the same goods appears in several entries or bills, the later entry replaces
                // the earlier one, so the last entry's prices are the ones written.
                goodsMap.put(goods.getLong("id"), entry);
            }
            ids.add(id);
        }
        setCfmstatus(ids, goodsMap);

    }

    public void setCfmstatus(List<Long> ids, HashMap<Long, DynamicObject> goodsMap) {
        setProductTaxprice(goodsMap);
    }

    public void setProductTaxprice(HashMap<Long, DynamicObject> goodsMap) {
        // Status "A" is checked again on the stored records, so only goods still in that status
        // are updated.
        QFilter goodsfilter1 = new QFilter("id", "in", goodsMap.keySet());
        QFilter goodsfilter2 = new QFilter("status", "=", "A");
        QFilter[] goodsfilters = new QFilter[]{goodsfilter1.and(goodsfilter2)};
        String selectFields = DynamicObjectUtil.getSelectfields("pmm_prodmanage", false);
        // The load covers the header fields of pmm_prodmanage plus the fields of its protocolentry
        // entry.
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "pmm_prodmanage", "protocolentry", false);
        DynamicObject[] goodses = BusinessDataServiceHelper.load("pmm_prodmanage", selectFields, goodsfilters);
        for (DynamicObject goods : goodses) {
            DynamicObject billEntry = goodsMap.get(goods.getLong("id"));
            // Only loaded goods that have a matching bill entry receive new prices.
            if (billEntry != null) {
                goods.set("taxprice", billEntry.get("taxprice"));
                goods.set("price", billEntry.get("price"));
                goods.set("shopprice", billEntry.get("shopprice"));
            }
        }
        // The save is skipped when no goods were loaded.
        if (goodses.length > 0) {
            OperateOption option = OperateOption.create();
            // These option variables are passed to the save operation as the strings "true" and
            // "false".
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            OperationResult saveOpRes = OperationServiceHelper.executeOperate("save", "ent_prodmanage", goodses, option);
            if (!saveOpRes.isSuccess()) {
                // Save errors are only logged and no exception is thrown, so the submit itself
                // does not fail when the price write-back fails.
                log.info(ExceptionUtil.getErrorInfoDetails(saveOpRes.getAllErrorOrValidateInfo()));
            }
        }
    }

    @Deprecated
    public void setProductStatus(DynamicObject[] sups, List<Long> ids, HashMap<String, DynamicObject> goodsMap) {
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Without these keys the data entities in the transaction events would lack the entry,
        // goods status and price fields that are read above.
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("goods");
        e.getFieldKeys().add("cfmstatus");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("entryentity.goods.status");
        e.getFieldKeys().add("entryentity.class");
        e.getFieldKeys().add("entryentity.taxprice");
        e.getFieldKeys().add("entryentity.price");
        e.getFieldKeys().add("entryentity.shopprice");
    }

}
