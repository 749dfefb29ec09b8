/*
 * Backs the SPU audit dialog. On "confirm" it checks the current user's audit permission on
 * pmm_spu. It then parses bill ids and optional entry ids from the show parameters and loads those
 * SPU bills. Each pending entry (confirmstatus "A") is approved or rejected according to the
 * dialog's result, along with its note, and the bills are saved. For approved entries, the linked
 * ent_prodmanage SKUs receive the SPU number and main-product flag and are saved, and then the
 * dialog closes.
 */
package kd.scm.pmm.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.util.StringConversionUtil;

/**
 * 商品SPU审核插件，审核后回写SKU的SPU编码和主商品标识
 */
public class PmmProdSpuCfmPlugin extends AbstractFormPlugin {

    private static Log log = LogFactory.getLog(PmmProdSpuCfmPlugin.class);
    private static final String KEY_CONFIRM = "confirm";


    @Override
    public void afterCreateNewData(EventObject e) {
        // The auditor defaults to the user who opened the dialog.
        getModel().setValue("auditor", RequestContext.get().getCurrUserId());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if (KEY_CONFIRM.equals(operateKey)) {
            confirm();
        }

    }

    private void confirm() {
        //判断权限
        boolean hasPermResult = PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(), AppMetadataCache.getAppInfo("pmm").getId(), "pmm_spu", "47162f66000000ac");
        if (!hasPermResult) {
            getView().showErrorNotification(ResManager.loadKDString("无“商品SPU”的“审核”权限，请联系管理员。", "PmmProdSpuCfmPlugin_1", "scm-pmm-formplugin"));
            return;
        }

        IFormView view = getView();
        Object result = getModel().getValue("result");
        Object note = getModel().getValue("note");
        Map<String, Object> param = getView().getFormShowParameter().getCustomParams();
        String idStr = (String) param.get("ids");
        String entryIdStr = (String) param.get("entryIds");
        // Every id in the string must parse as a long, or Long.parseLong throws
        // NumberFormatException.
        List<String> ids = StringConversionUtil.conversion(idStr);
        Set<Long> idList = new HashSet<>(ids.size());
        for (String str : ids) {
            idList.add(Long.parseLong(str));
        }
        // An empty set means all pending entries of the loaded bills are handled; a non-empty set
        // restricts the work to the listed entry ids.
        Set<Long> entryIdList = new HashSet<>(1024);
        // When entryIds is absent the set stays empty, so the whole bill is processed.
        if (null != entryIdStr) {
            List<String> entryIds = StringConversionUtil.conversion(entryIdStr);
            for (String str : entryIds) {
                entryIdList.add(Long.parseLong(str));
            }
        }

        QFilter billidFilter = new QFilter("id", "in", idList);
        DynamicObject[] bills = BusinessDataServiceHelper.load("pmm_spu", "id,number,status,spuskumapentry,spuskumapentry.confirmstatus,spuskumapentry.goods,spuskumapentry.entryresult,spuskumapentry.spumainprod,spuskumapentry.note", new QFilter[]{billidFilter});
        Map<String, List<Object>> paramMap = new HashMap<>(bills.length);
        List<Object> allSkuList = new ArrayList<>(1024);
        Map<Long, Boolean> prodId2SupMainProdMap = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("spuskumapentry");
            List<Object> skuList = new ArrayList<Object>(entries.size());
            for (DynamicObject entry : entries) {
                Long id = (Long)entry.getPkValue();
                //跳过其他不需要审核的条目
                if (!"A".equals(entry.getString("confirmstatus")) || (!entryIdList.isEmpty() && !entryIdList.contains(id))) {
                    continue;
                }
                // A result of "A" approves. For example, a pending entry with no entry filter
                // becomes confirmstatus "B" with entryresult "1", and its goods is queued for the
                // SKU update. Any other result sets "D" and "0".
                if ("A".equals(result)) {
                    entry.set("confirmstatus", "B");
                    entry.set("entryresult", "1");
                    // Approved entries need a goods value, because its primary key is read
                    // directly.
                    skuList.add(entry.getDynamicObject("goods").getPkValue());
                    // Records the entry's spumainprod per goods id; if one goods appears in
                    // several approved entries, the last one wins.
                    prodId2SupMainProdMap.put(entry.getLong("goods.id"), entry.getBoolean("spumainprod"));
                } else {
                    entry.set("confirmstatus", "D");
                    entry.set("entryresult", "0");
                }
                // The note is written on both approved and rejected entries.
                entry.set("note", note);
            }
            allSkuList.addAll(skuList);
            // Keyed by SPU number. A bill with only rejected entries adds an empty list, and bills
            // sharing a number replace each other.
            paramMap.put(bill.getString("number"), skuList);
        }
        // The SPU bills are saved before the SKUs are loaded, in a separate save call.
        SaveServiceHelper.save(bills);
        QFilter idFilter = new QFilter("id", "in", allSkuList);
        DynamicObject[] skus = BusinessDataServiceHelper.load("ent_prodmanage", "id,spunumber,spumainprod", new QFilter[]{idFilter});
        for (DynamicObject sku : skus) {
            // Only SKUs that came from approved entries carry a flag in the map.
            if (prodId2SupMainProdMap.containsKey(sku.getLong("id"))) {
                sku.set("spumainprod", prodId2SupMainProdMap.get(sku.getLong("id")));
            }
            // The first SPU whose list contains the SKU sets spunumber. HashMap iteration order
            // decides which one that is when the SKU is listed under several SPUs.
            for (Map.Entry<String, List<Object>> entry : paramMap.entrySet()) {
                String spuNo = entry.getKey();
                List<Object> skuList = entry.getValue();
                if (skuList.contains(sku.getPkValue())) {
                    sku.set("spunumber", spuNo);
                    break;
                }
            }
        }
        SaveServiceHelper.save(skus);
        // The dialog closes only after both saves have returned.
        view.close();
    }



}
