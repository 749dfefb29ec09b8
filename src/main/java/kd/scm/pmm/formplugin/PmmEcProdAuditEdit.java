/*
 * Prepares and maintains an audit bill for e-commerce mall goods. When a new bill is created, it
 * reads goods ids from the form's show parameters and groups the goods' numbers by source
 * platform. It starts one sub-flow per platform through a dispatched service, syncs the goods to
 * goods management, and then fills entry rows from mall goods of a single platform. It also sets
 * the platform, supplier and org. Before save, submit or audit it re-reads each entry's e-commerce
 * status, and after binding it may disable a toolbar item.
 */
package kd.scm.pmm.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.parser.JdApiParser;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OrgUtil;

/**
 * 电商商品审核单编辑插件
 */
public class PmmEcProdAuditEdit extends AbstractBillPlugIn {

    /**
     * Only the sub-flow trigger failure in afterCreateNewData is logged through this logger.
     */
    private static final Log log =
        LogFactory.getLog(PmmEcProdAuditEdit.class);

    /**
     * Entry rows come only from goods whose source matches the first row's source, so a
     * mixed-platform id list yields a bill for one platform only.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 设置界面上的业务类型为传过来的值
        getModel().setValue("biztype", customParams.get("biztype"));
        Object goodsIds = customParams.get("goodsids");
        // 商品ID与来源日志ID的映射
        Map<String, String> goodsId_LogIdMap = new HashMap<>(16);
        // The JSON keys are goods ids as strings and the values are source log ids; the raw Map is
        // used unchecked.
        if (null != customParams.get("srcbillidMap")) {
            goodsId_LogIdMap = SerializationUtils.fromJsonString(String.valueOf(customParams.get("srcbillidMap")), Map.class);
        }

        // With no goods ids, only the org default at the end of the method runs.
        if (!ObjectUtils.isEmpty(goodsIds)) {
            try {
                // 查询商品的编码和来源平台
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("pmm_mallgoods", "id,number,source", new QFilter[]{new QFilter("id", "in", goodsIds)});
                // 按电商平台分组商品编码
                Map<String, List<Object>> platform2goodsNumbersMap = new HashMap<>(16);
                for (DynamicObject dataEntity : dynamicObjects) {
                    // The default list is stored back by the put below; for example, sources A, B,
                    // A give {A=[n1, n3], B=[n2]}.
                    List<Object> goodsNumberList = platform2goodsNumbersMap.getOrDefault(dataEntity.getString("source"), new ArrayList<>(dynamicObjects.size()));
                    goodsNumberList.add(dataEntity.get("number"));
                    platform2goodsNumbersMap.put(dataEntity.getString("source"), goodsNumberList);
                }
                // 分别取到电商平台的子流程编码，调用子流程执行
                for (Map.Entry<String, List<Object>> entry : platform2goodsNumbersMap.entrySet()) {
                    // The whole number list is wrapped as one argument, so each flow receives a
                    // list of numbers. An exception from any platform skips the remaining
                    // platforms but is caught, so the sync below still runs.
                    DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService",
                            "execute", new Object[] { getServiceFlowNumber(entry.getKey()), Collections.singletonList(entry.getValue()) });
                }
            } catch (Exception exception) {
                log.error("触发商品子流程出错：" + exception.getMessage(), exception);
            }

            // 同步电商商品到商品管理
            DispatchServiceHelper.invokeBizService("scm", "mal", "MallGoodsService", "syncEcGoodsToGoodsManage", new Object[] {new HashSet<>((List<Object>)goodsIds)});
            // These fields feed the entry columns set in the loop below.
            String selectFields = "id,barcode,unitid.id,group.id,source,priceinfo.price,priceinfo.mallprice,statusinfo.ecstatus";
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pmm_mallgoods", selectFields,
                    new QFilter[]{new QFilter("id", "in", goodsIds)}, null)) {
                TableValueSetter vs = new TableValueSetter();
                int index = 0;
                // The first row's source fixes the bill's platform; later rows with another source
                // are skipped.
                String platform = "";
                for (Row row : dataSet) {
                    if (StringUtils.isEmpty(platform)) {
                        platform = row.getString("source");
                    }
                    // The index only advances on a match, so rows stay contiguous; sources X, Y, X
                    // fill rows 0 and 1 and skip Y.
                    if (platform.equals(row.getString("source"))) {
                        vs.set("goods", row.get("id"), index);
                        vs.set("barcode", row.get("barcode"), index);
                        vs.set("unit_id", row.get("unitid.id"), index);
                        vs.set("class_id", row.get("group.id"), index);
                        vs.set("taxprice", row.get("priceinfo.price"), index);
                        vs.set("shopprice", row.get("priceinfo.mallprice"), index);
                        vs.set("ecstatus", row.get("statusinfo.ecstatus"), index);
                        if (null != customParams.get("srcbilltype")) {
                            vs.set("srcbilltype", customParams.get("srcbilltype"), index);
                        }
                        // 通过商品ID匹配来源日志ID
                        if (null != customParams.get("srcbillidMap")) {
                            // The id is read as a string to match the JSON-derived keys; goods
                            // without a mapping keep no srcbillid.
                            if (goodsId_LogIdMap.containsKey(row.getString("id"))) {
                                vs.set("srcbillid", goodsId_LogIdMap.get(row.getString("id")), index);
                            }
                        }
                        index++;
                    }
                }

                // When no row is returned, platform stays empty and no entry rows are added.
                getModel().setValue("platform", platform);
                // This may set a null supplier when no e-commerce supplier id exists for the
                // platform.
                getModel().setValue("supplier", getEcSupplierDyn(platform));

                AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
                // All rows are created in one batch after every value has been collected.
                model.batchCreateNewEntryRow("entryentity", vs);
            }
        }
        // The current org becomes the default only when it is among the orgs with purchase view
        // permission for this entity.
        List<Long> allPurViewPermissionOrgs = OrgUtil.getAllPurViewPermissionOrgs(getView().getEntityId());
        if (allPurViewPermissionOrgs.contains(RequestContext.get().getOrgId())) {
            this.getModel().setValue("org", RequestContext.get().getOrgId());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object biztype = getModel().getValue("biztype");
        // Both conditions are needed: the source bill type from the show parameters and biztype
        // "2" on the model.
        if ("pmm_goodsrulelog".equals(customParams.get("srcbilltype")) && "2".equals(biztype)) {
            this.getView().setEnable(false,"advconbaritemap1");
        }
    }

    /**
     * A supplier id of zero means none is configured and yields null; otherwise the supplier is
     * loaded from cache.
     */
    private static DynamicObject getEcSupplierDyn(String source) {
        Long supplierId = MalOrderUtil.getEcSupplierId(source);
        if (supplierId != 0) {
            return BusinessDataServiceHelper.loadSingleFromCache(supplierId, "bd_supplier");
        }
        return null;
    }

    /**
     * 操作前事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is assumed to be an AbstractOperate, whose key selects the refresh below.
        String operateKey = ((AbstractOperate)args.getSource()).getOperateKey();
        // 保存、提交、审核前都需要执行
        if ("save".equals(operateKey) || "submit".equals(operateKey) || "audit".equals(operateKey)) {
            // 抓取最新的电商状态
            updateEcGoodsStatusText();
        }
    }

    /**
     * 更新分录的电商商品状态
     */
    private void updateEcGoodsStatusText() {
        // Each entry row's goods_id is looked up again so the saved status reflects the current
        // mall goods.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // 查询这些商品的电商状态
        List<Long> goodsIds = entryEntity.stream().map(x -> x.getLong("goods_id")).collect(Collectors.toList());
        String selectFields = "id,statusinfo.ecstatus";
        // Maps goods id to its current ecstatus; a goods id repeated across entries maps once and
        // all its rows get the same value.
        Map<Long, String> goodsIdAndEcStatus = new HashMap<>(goodsIds.size());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pmm_mallgoods", selectFields,
                new QFilter[]{new QFilter("id", "in", goodsIds)}, null)) {
            dataSet.forEach(row -> {
                goodsIdAndEcStatus.put(row.getLong("id"), row.getString("statusinfo.ecstatus"));
            });
        }
        // Rows whose goods are no longer found get a null status, because map lookup misses return
        // null.
        for (int index = 0; index < entryEntity.size(); index++) {
            DynamicObject entry = entryEntity.get(index);
            getModel().setValue("ecstatus", goodsIdAndEcStatus.get(entry.getLong("goods_id")), index);
        }
    }

    /**
     * Maps a platform value to the sub-flow number passed to the flow service. Unmatched platforms
     * fall through to an empty number.
     */
    private static String getServiceFlowNumber(String platform) {
        if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform)) {
            return "SRM_JD_GOODS_INIT_SUB";
        }
        else if (EcPlatformEnum.ECPLATFORM_SUNING.getVal().equals(platform)) {
            return "SRM_SN_GOODS_INIT_SUB";
        }
        else if (EcPlatformEnum.ECPLATFORM_XY.getVal().equals(platform)) {
            return "SRM_XY_GOODS_INIT_SUB";
        }
        else if (EcPlatformEnum.ECPLATFORM_CG.getVal().equals(platform)) {
            return "SRM_CG_GOODS_INIT_SUB";
        }
        else if (EcPlatformEnum.ECPLATFORM_DL.getVal().equals(platform)) {
            return "SRM_DL_GOODS_INIT_SUB";
        }
        else if (EcPlatformEnum.ECPLATFORM_XFS.getVal().equals(platform)) {
            // This platform and the last one use an update flow rather than an init sub-flow.
            return "SRM_XFS_GOODS_UPDATE";
        }
        else if (EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(platform)) {
            // 根据平台获取京东对接的子流程编码
            return JdApiParser.getJdApiNumber(platform, "SRM_JD_GOODS_INIT_SUB");
        }
        else if (EcPlatformEnum.ECPLATFORM_ZKH.getVal().equals(platform)) {
            // Same update-style flow as the earlier update branch.
            return "SRM_ZKH_GOODS_UPDATE";
        }
        // The empty result is still passed to the flow service, which afterCreateNewData does not
        // check.
        return "";
    }
}
