/*
 * Builds and edits a goods price-adjustment bill. On creation it asks the prod-audit service for a
 * bill built from the "protocolIds" and/or "allProd" custom parameters and copies it into the
 * model. On bind, load and copy it works out each row's price change percentage against the pool
 * or price-log price and colours that cell. Field-change handlers keep price dates inside the
 * protocol dates, keep the minimum order quantity in step with the first ladder-price row, and
 * delete status "A" goods whose rows are cleared or removed. State is shared through the
 * page-cache keys "row", "option", "goods", "minorderqty" and "rowIndex", and through an AppCache
 * "resubmit" flag that a successful resubmit sets before invoking copy and that the create and
 * copy handlers clear when they act on it.
 */
package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.StringConversionUtil;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.malcore.enums.MalRegionRestriction;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.pmm.business.prodaudit.entity.PmmCreateProdAuditByProdPoolParam;
import kd.scm.pmm.business.prodaudit.entity.PmmCreateProdAuditByProtocolParam;
import kd.scm.pmm.business.prodaudit.entity.PmmProdAuditEntity;
import kd.scm.pmm.business.prodaudit.entity.PmmProdAuditItemEntity;
import kd.scm.pmm.business.prodaudit.enums.PmmBizTypeEnum;
import kd.scm.pmm.business.prodaudit.service.PmmProdAuditService;
import kd.scm.pmm.business.protocol.entity.PmmProtocolEntity;
import kd.scm.pmm.business.protocol.service.PmmProtocolService;
import kd.scm.pmm.business.service.PmmBusinessServiceFactory;

/**
 * 商品调价单（协议）编辑界面插件
 */
public class PmmProdAuditProtocolEdit extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener {
    /**
     * Receives the per-property failures gathered by fillView at info level and failed goods
     * deletions at error level.
     */
    private static final Log log = LogFactory.getLog(PmmProdAuditProtocolEdit.class);

    //明细分录key
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * 从自定义参数中取商品目录id
     *
     * @return 商品目录id列表
     */
    private List<Long> getProdPoolIdsFromCustomParam() {
        // The list stays empty when "allProd" is missing or empty. Each string returned by
        // StringConversionUtil.conversion goes through Long.parseLong, so a non-numeric entry
        // throws NumberFormatException and aborts afterCreateNewData.
        List<Long> res = new ArrayList<>(64);
        String prodPoolIdsStr = this.getView().getFormShowParameter().getCustomParam("allProd");
        if (StringUtils.isNotEmpty(prodPoolIdsStr)) {
            List<String> prodPoolIds = StringConversionUtil.conversion(prodPoolIdsStr);
            for (String prodPoolIdStr : prodPoolIds) {
                res.add(Long.parseLong(prodPoolIdStr));
            }
        }
        return res;
    }

    private String getBiztypeFromCustomParam() {
        String biztypeStr = this.getView().getFormShowParameter().getCustomParam("biztype");
        // Both the literal "download" and the enum's own value select DOWNLOAD; any other value,
        // including a missing parameter, falls back to UPLOAD.
        if ("download".equals(biztypeStr) ||
                PmmBizTypeEnum.DOWNLOAD.getVal().equals(biztypeStr)) {
            return PmmBizTypeEnum.DOWNLOAD.getVal();
        }
        return PmmBizTypeEnum.UPLOAD.getVal();
    }


    /**
     * Builds the new bill in one of two ways. Protocol ids win, and pool ids are only appended as
     * extra rows when the protocol-built entity has a nonzero protocol id. Pool ids alone are used
     * only when no protocol ids were passed. The result is copied into the model, source-bill
     * fields are stamped, and a pending resubmit flag then prunes rows already marked with
     * entryresult "1".
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Object protocolIds = this.getView().getFormShowParameter().getCustomParam("protocolIds");
        String biztype = getBiztypeFromCustomParam();

        // One service instance builds the domain entity and converts it to a DynamicObject for
        // every path below.
        PmmProdAuditService pmmProdAuditService = (PmmProdAuditService) PmmBusinessServiceFactory.getServiceThrowable(PmmProdAuditService.class, "STANDARD");

        // Stays null when neither parameter is present, so fillView is skipped and the form keeps
        // its default new data.
        DynamicObject prodAuditDyn = null;

        // 取商品目录ID
        List<Long> prodPoolIds = this.getProdPoolIdsFromCustomParam();

        // 按需要生成编辑界面对应的商品调价单
        if (!ObjectUtils.isEmpty(protocolIds)) {
            // 按协议生成
            PmmCreateProdAuditByProtocolParam pmmCreateProdAuditByProtocolParam = new PmmCreateProdAuditByProtocolParam();
            // Unchecked cast: the caller must pass the protocol ids as a List of Long; a value of
            // another type fails here or where the elements are later read.
            pmmCreateProdAuditByProtocolParam.setProtocolIds((List<Long>) protocolIds);
            pmmCreateProdAuditByProtocolParam.setBizType(biztype);
            // 生成商品调价单领域实体
            PmmProdAuditEntity pmmProdAuditEntity = pmmProdAuditService.createProdAuditByProtocol(pmmCreateProdAuditByProtocolParam);

            // 生成商品调价单DynamicObject
            prodAuditDyn = pmmProdAuditService.createProdAuditDyn(pmmProdAuditEntity);

            // 关联协议处理
            if (pmmProdAuditEntity.getProtocolId() != 0) {
                log.info("关联无清单协议处理");
                // Only reached when the protocol-built entity reports a nonzero protocol id;
                // without pool ids nothing is appended.
                if (!ObjectUtils.isEmpty(prodPoolIds)) {
                    // 商品目录id不为空时，按目录再生成商品调价单实体
                    PmmProtocolService pmmProtocolService = (PmmProtocolService) PmmBusinessServiceFactory.serviceOf(PmmProtocolService.class);

                    // The map's values are copied into a list, so which protocol counts as "first"
                    // below follows the iteration order of the returned map. An empty result skips
                    // the append.
                    List<PmmProtocolEntity> pmmProtocolEntityList = new ArrayList<>(pmmProtocolService.getProtocols((List<Long>) protocolIds).values());
                    if(!pmmProtocolEntityList.isEmpty()){
                        // 按目录生成，并关联第一个协议的生效、失效日期
                        PmmProtocolEntity relatedProtocolEntity = pmmProtocolEntityList.get(0);
                        // Every pool-built row takes the first protocol's effect date, invalid
                        // date and id, so with several protocols the other protocols' dates are
                        // not used for these rows.
                        PmmCreateProdAuditByProdPoolParam pmmCreateProdAuditByProdPoolParam = new PmmCreateProdAuditByProdPoolParam();
                        pmmCreateProdAuditByProdPoolParam.setBizType(biztype);
                        pmmCreateProdAuditByProdPoolParam.setProdPoolIds(prodPoolIds);
                        // 生成商品调价单领域实体
                        PmmProdAuditEntity pmmProdAuditEntityFromProdPool = pmmProdAuditService.createProdAuditByProdPool(pmmCreateProdAuditByProdPoolParam);

                        for (PmmProdAuditItemEntity prodAuditItemEntity : pmmProdAuditEntityFromProdPool.getPmmProdAuditItemEntityList()) {
                            prodAuditItemEntity.setPriceEffectDate(relatedProtocolEntity.getEffectdate());
                            prodAuditItemEntity.setPriceInvalidDate(relatedProtocolEntity.getInvaliddate());
                            prodAuditItemEntity.setProtocolId(relatedProtocolEntity.getId());
                            // Region restriction is forced to all regions and the region list
                            // emptied, so regions carried over from the pool are dropped.
                            prodAuditItemEntity.setRegionRestriction(MalRegionRestriction.ALL_REGIONS.getVal());
                            prodAuditItemEntity.getRegions().clear();
                        }

                        // The pool-built entity is converted by the same service, so its entry
                        // rows have the same structure as the protocol-built object and can be
                        // appended directly.
                        DynamicObject prodAuditDynFromProdPool = pmmProdAuditService.createProdAuditDyn(pmmProdAuditEntityFromProdPool);

                        // 把生成的dyn中的分录复制给之前生成的dyn
                        DynamicObjectCollection entryCol = prodAuditDyn.getDynamicObjectCollection(ENTRY_ENTITY);
                        // Only the entry rows are taken from the pool-built object; its header is
                        // discarded and the rows go after the protocol-built rows.
                        entryCol.addAll(prodAuditDynFromProdPool.getDynamicObjectCollection(ENTRY_ENTITY));
                    }
                }
            }
        } else if (!ObjectUtils.isEmpty(prodPoolIds)) {
            // 按目录生成
            PmmCreateProdAuditByProdPoolParam pmmCreateProdAuditByProdPoolParam = new PmmCreateProdAuditByProdPoolParam();
            // Same pool-based build as above, but no protocol dates or ids are stamped onto the
            // items.
            pmmCreateProdAuditByProdPoolParam.setBizType(biztype);
            pmmCreateProdAuditByProdPoolParam.setProdPoolIds(prodPoolIds);
            // 生成商品调价单领域实体
            PmmProdAuditEntity pmmProdAuditEntityFromProdPool = pmmProdAuditService.createProdAuditByProdPool(pmmCreateProdAuditByProdPoolParam);

            // 生成商品调价单DynamicObject
            prodAuditDyn = pmmProdAuditService.createProdAuditDyn(pmmProdAuditEntityFromProdPool);
        }

        // 填充数据至界面
        if (prodAuditDyn != null) {
            // Filling inside beginInit/endInit keeps this class's propertyChanged handlers (goods
            // deletion, date checks, price limits) from running for every value written.
            this.getModel().beginInit();
            this.fillView(prodAuditDyn);
            this.getModel().endInit();
        }
        // Runs even when nothing was generated, so srcbillid and srcbilltype are stamped on
        // whatever goods rows the model holds.
        setSrcBillField();
        // The resubmit flag is read under both the parent page id and this page id. Either being
        // "true" triggers pruning, and both keys are removed so the pruning happens once. A null
        // parent view skips the block entirely.
        if (this.getView().getParentView() != null && (Boolean.parseBoolean(AppCache.get(this.getView().getParentView().getPageId()).get("resubmit", String.class)) || Boolean.parseBoolean(AppCache.get(this.getView().getPageId()).get("resubmit", String.class)))) {
            AppCache.get(this.getView().getParentView().getPageId()).remove("resubmit");
            AppCache.get(this.getView().getPageId()).remove("resubmit");
            DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
            List<Integer> indexs = new ArrayList<>(1024);
            for (DynamicObject row : entrys) {
                String entryresult = row.getString("entryresult");
                // Rows whose entryresult is "1" are collected by zero-based index seq-1. For
                // example, rows seq 1, 2, 3 with results "1", "0", "1" give indexes 0 and 2,
                // leaving only the second row.
                if ("1".equals(entryresult)) {
                    indexs.add(row.getInt("seq") - 1);
                }
            }
            if (indexs.size() > 0) {
                int[] removeIndexs = new int[indexs.size()];
                for (int i = 0; i < indexs.size(); i++) {
                    removeIndexs[i] = indexs.get(i);
                }
                // Setting "option" to "resubmit" is what lets beforeDeleteRow accept this
                // deletion, since it cancels when the option is null or "save".
                this.getPageCache().put("option", "resubmit");
                this.getModel().deleteEntryRows(ENTRY_ENTITY, removeIndexs);
            }
            // Marks the pruned bill as unchanged, so the removal itself does not count as a user
            // edit.
            this.getModel().setDataChanged(false);
        }

    }

    /**
     * Copies a generated bill into the model by walking the model's entity types. Header fields
     * use setValue, direct entries go through one TableValueSetter batch, and sub-entries are
     * filled row by row under each parent entry row. Basedata properties are read from the
     * "<name>_id" value, so the model resolves the reference itself. A failing property is added
     * to a message and skipped, and the message is logged once at the end.
     */
    private void fillView(DynamicObject prodAuditDyn) {
        StringBuilder logStr = new StringBuilder();
        for (EntityType entityType : this.getModel().getDataEntityType().getAllEntities().values()) {
            if (entityType instanceof BillEntityType) {
                for (IDataEntityProperty property : entityType.getFields().values()) {
                    try {
                        if (property instanceof BasedataProp) {
                            this.getModel().setValue(property.getName(), prodAuditDyn.get(property.getName() + "_id"));
                        } else {
                            this.getModel().setValue(property.getName(), prodAuditDyn.get(property.getName()));
                        }
                    } catch (Exception exception) {
                        logStr.append(ResManager.loadKDString("属性“{0}”设值“{1}”失败，失败原因：{2}。", "PmmProdAuditProtocolEdit_12", "scm-pmm-formplugin", new Object[]{property.getName(), prodAuditDyn.get(property.getName()), ExceptionUtil.getStackTrace(exception)}));
                    }
                }
            }
            // The parent check limits this branch to entries hanging directly off the bill;
            // sub-entries are filled by the branch below.
            if (entityType instanceof EntryType && entityType.getParent() instanceof BillEntityType) {
                DynamicObjectCollection entryCol = prodAuditDyn.getDynamicObjectCollection(entityType.getName());

                // i is the setter row index and follows the order of the generated collection, so
                // model row i gets source row i.
                int i = 0;
                TableValueSetter vs = new TableValueSetter();
                for (DynamicObject entryDyn : entryCol) {
                    for (IDataEntityProperty property : entityType.getFields().values()) {
                        try {
                            if (property instanceof BasedataProp) {
                                vs.set(property.getName(), entryDyn.get(property.getName() + "_id"), i);
                            } else if (property instanceof LargeTextProp) {
                                vs.set(property.getName(), entryDyn.get(property.getName()), i);
                                // Large-text properties have a companion "<name>_tag" value that
                                // is copied too, so both parts of the text arrive.
                                vs.set(property.getName() + "_tag", entryDyn.get(property.getName() + "_tag"), i);
                            } else {
                                vs.set(property.getName(), entryDyn.get(property.getName()), i);
                            }
                        } catch (Exception exception) {
                            logStr.append(ResManager.loadKDString("属性“{0}”设值“{1}”失败，失败原因：{2}。", "PmmProdAuditProtocolEdit_12", "scm-pmm-formplugin", new Object[]{property.getName(), entryDyn.get(property.getName()), ExceptionUtil.getStackTrace(exception)}));
                        }

                    }
                    i++;
                }
                // Existing rows are removed before the batch insert, so the generated rows replace
                // them instead of being appended after them.
                this.getModel().deleteEntryData(entityType.getName());
                ((FormDataModel) this.getModel()).batchCreateNewEntryRow(entityType.getName(), vs);

            }
            if (entityType instanceof SubEntryType) {
                // Sub-entry rows are read from the source's parent entry rows by position. This
                // matches the model only because the parent rows were created in the same order,
                // and those parent rows must already exist in the model when this branch runs.
                DynamicObjectCollection entryCol = prodAuditDyn.getDynamicObjectCollection(entityType.getParent().getName());
                int entryRowIndex = 0;
                for (DynamicObject entryDyn : entryCol) {
                    // Making the parent row current is what points deleteEntryData and
                    // createNewEntryRow at that row's own sub-entry.
                    this.getModel().setEntryCurrentRowIndex(entityType.getParent().getName(), entryRowIndex);
                    this.getModel().deleteEntryData(entityType.getName());

                    DynamicObjectCollection subEntryCol = entryDyn.getDynamicObjectCollection(entityType.getName());
                    for (DynamicObject subEntryDyn : subEntryCol) {
                        int subRowIndex = this.getModel().createNewEntryRow(entityType.getName());
                        for (IDataEntityProperty property : entityType.getFields().values()) {
                            try {
                                if (property instanceof BasedataProp) {
                                    this.getModel().setValue(property.getName(), subEntryDyn.get(property.getName() + "_id"), subRowIndex, entryRowIndex);
                                } else {
                                    this.getModel().setValue(property.getName(), subEntryDyn.get(property.getName()), subRowIndex, entryRowIndex);
                                }
                            } catch (Exception exception) {
                                logStr.append(ResManager.loadKDString("属性“{0}”设值“{1}”失败，失败原因：{2}。", "PmmProdAuditProtocolEdit_12", "scm-pmm-formplugin", new Object[]{property.getName(), subEntryDyn.get(property.getName()), ExceptionUtil.getStackTrace(exception)}));
                            }

                        }
                    }
                    entryRowIndex++;
                }
            }
        }
        if (logStr.length() > 0) {
            log.info(logStr.toString());
        }
    }

    /**
     * Stamps source-bill data onto each goods row from custom parameters. srcbillid is looked up
     * in the JSON map "srcbillidMap" by a key made by concatenating goods id, protocol id and
     * protocol entry id with no separator; for example, goods 15, protocol 0 and entry 0 give
     * "1500". srcbilltype is copied unchanged to every goods row. Rows without goods are skipped.
     */
    private void setSrcBillField() {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCols = dataEntity.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : entryCols) {
            if (null != row.get("goods")) {
                String goodsId = row.getString("goods.id");
                long protocolId = row.getLong("protocol_id");
                long protocolEntryId = row.getLong("protocolentry_id");
                if (null != customParams.get("srcbillidMap")) {
                    Map<String, String> goodsId_LogIdMap = SerializationUtils.fromJsonString(String.valueOf(customParams.get("srcbillidMap")), Map.class);
                    String key = goodsId + protocolId + protocolEntryId;
                    if (goodsId_LogIdMap.containsKey(key)) {
                        // The row index is derived as seq-1, which relies on seq being 1-based and
                        // contiguous.
                        this.getModel().setValue("srcbillid", goodsId_LogIdMap.get(key), row.getInt("seq") - 1);
                    }
                }
                if (null != customParams.get("srcbilltype")) {
                    this.getModel().setValue("srcbilltype", customParams.get("srcbilltype"), row.getInt("seq") - 1);
                }

            }
        }
    }


    @Override
    public void registerListener(EventObject e) {
        // The row-click listener feeds the "row" page-cache key used by the ladder-price and
        // purchase-org actions; the F7 listener filters the prodlabel selection by supplier.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);
        MulBasedataEdit mulBasedataEdit = this.getControl("prodlabel");
        mulBasedataEdit.addBeforeF7SelectListener(this);

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control source = (Control) evt.getSource();
        // Only clicks on the detail entry are recorded. The zero-based row is kept as a string
        // under "row" and, when present, overrides the grid selection in setLadderPrice,
        // viewPurOrg and doSetladderprice; only doSetladderprice removes it.
        if (StringUtils.equals(ENTRY_ENTITY, source.getKey())) {
            int row = evt.getRow();
            this.getPageCache().put("row", String.valueOf(row));
        }
    }

    /**
     * Applies visibility and enablement rules each time data is bound, then recomputes price
     * limits. Later setVisible calls override earlier ones for the same keys: bar_export, hidden
     * for a non-default mall version, can be shown again by the protocol branch and hidden again
     * by downloadView.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //非默认商城版本时隐藏协议相关字段和按钮
        if (!MalOrderUtil.getDefaultMalVersion()) {
            // When MalOrderUtil.getDefaultMalVersion returns false, these protocol-related fields
            // and buttons are hidden.
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_export", "protocolid", "protocolentry", "proentryseq", "material", "materialname", "proprice", "protaxrate", "protaxprice", "promodel", "prounit", "auxpty", "priceeffectdate", "priceinvaliddate", "advconbaritemap", "leadtime", "minorderqty", "minpackageqty", "barcode", "purorgnap", "prodlabel", "shopprice", "entryaddressedit", "protocol", "protocolpricelimit", "purplan"});
        }

        //根据是否从协议打开，控制导出、导入、刷新、快速新增商品按钮的显示
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Object protocolIds = this.getView().getFormShowParameter().getCustomParam("protocolIds");
        // The button group is shown only when protocol ids were passed and biztype is not "2". Org
        // and supplier are then locked, and row add/delete appear only if the header protocolid is
        // filled.
        if (!ObjectUtils.isEmpty(protocolIds) && !model.getValue("biztype").equals("2")) {
            //有协议且非下载，显示导出、导入、刷新、快速新增商品按钮
            view.setVisible(Boolean.TRUE, new String[]{"bar_export", "bar_import", "bar_refresh", "quickcreategoods"});
            view.setEnable(Boolean.FALSE, new String[]{"org", "supplier"});
            view.setVisible(getModel().getValue("protocolid") != null, new String[]{"newentry", "deleteentry"});
        } else {
            //无协议或者下载，隐藏导出、导入、刷新、快速新增商品按钮
            view.setVisible(Boolean.FALSE, new String[]{"bar_export", "bar_import", "bar_refresh", "quickcreategoods"});
        }
        setMustInput();
        // The ladder-price columns follow the system parameter "latestladderprice".
        // Boolean.parseBoolean yields true only for "true" in any case, so a missing or other
        // value hides them.
        String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
        if (Boolean.parseBoolean(param)) {
            getView().setVisible(Boolean.TRUE, new String[]{"pricetype", "ladderprice"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"pricetype", "ladderprice"});
        }
        String biztype = (String) this.getModel().getValue("biztype");
        // Download bills additionally lose the import/export buttons and have their price-related
        // fields locked in downloadView.
        if (PmmBizTypeEnum.DOWNLOAD.getVal().equals(biztype)) {
            //下载时隐藏按钮，并锁定分录的价格相关字段
            downloadView();
        }
        setPricelimit();
        Object cfmstatus = this.getModel().getValue("cfmstatus");
        // The resubmit button is shown only for cfmstatus "C" or "D".
        if ("C".equals(cfmstatus) || "D".equals(cfmstatus)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"resubmit"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"resubmit"});
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // When the form is opened from pmm_goodsrulelog in download mode, rows cannot be added or
        // removed.
        if ("pmm_goodsrulelog".equals(customParams.get("srcbilltype")) && PmmBizTypeEnum.DOWNLOAD.getVal().equals(biztype)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"newentry", "deleteentry"});
            DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
            int index = 0;
            for (DynamicObject ignored : entrys) {
                // The index grows once per row, so the goods cell of each row 0 to n-1 is disabled
                // individually.
                getView().setEnable(Boolean.FALSE, index++, new String[]{"goods"});
            }
        }
    }


    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Recomputes price limits for an opened bill, so its percentages and colours reflect the
        // current pool and log prices.
        setPricelimit();
    }

    /**
     * Handles the copy triggered by a successful resubmit. With the flag set, rows already marked
     * entryresult "1" are removed, as in afterCreateNewData. Afterwards every remaining row is set
     * to "1", whether or not the flag was set.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        if (this.getView().getParentView() != null && (Boolean.parseBoolean(AppCache.get(this.getView().getParentView().getPageId()).get("resubmit", String.class)) || Boolean.parseBoolean(AppCache.get(this.getView().getPageId()).get("resubmit", String.class)))) {
            AppCache.get(this.getView().getParentView().getPageId()).remove("resubmit");
            AppCache.get(this.getView().getPageId()).remove("resubmit");
            DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
            List<Integer> indexs = new ArrayList<>(1024);
            for (DynamicObject row : entrys) {
                String entryresult = row.getString("entryresult");
                if ("1".equals(entryresult)) {
                    indexs.add(row.getInt("seq") - 1);
                }
                // The field is overwritten only after its old value was read, so the collected
                // indexes still reflect the state before the copy.
                row.set("entryresult", "1");
            }
            if (indexs.size() > 0) {
                int[] removeIndexs = new int[indexs.size()];
                for (int i = 0; i < indexs.size(); i++) {
                    removeIndexs[i] = indexs.get(i);
                }
                this.getPageCache().put("option", "resubmit");
                this.getModel().deleteEntryRows(ENTRY_ENTITY, removeIndexs);
            }
            this.getModel().setDataChanged(false);
        }
        int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        for (int i = 0; i < rowCount; i++) {
            // This runs through setValue outside init mode, so property-change handling runs for
            // each row; this class's propertyChanged has no case for entryresult.
            this.getModel().setValue("entryresult", "1", i);
        }
        setPricelimit();
    }


    // pricelimit字段
    private void setPricelimit() {
        // Collects the ids of goods not in temporary mall status so that one query covers all
        // rows; temporary goods keep using their own taxprice.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCols = dataEntity.getDynamicObjectCollection(ENTRY_ENTITY);
        Set<Long> goodsIds = new HashSet<>(16);

        // 收集非临时状态的商品
        for (DynamicObject row : entryCols) {
            DynamicObject goods = row.getDynamicObject("goods");
            if (null != goods) {
                String mallstatus = goods.getString("mallstatus");
                if (!MallStatusEnum.TEMPSTATUS.getVal().equals(mallstatus)) {
                    goodsIds.add(goods.getLong("id"));
                }
            }
        }

        // The map is built once for all rows. Each row then gets its percentages and colours, and
        // all cell styles are applied to the grid in a single call.
        Map<String, DynamicObject> prodPoolMap = getProPoolMap(goodsIds);
        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        List<CellStyle> cellStyles = new ArrayList<>();

        int rowIndex = 0;
        for (DynamicObject row : entryCols) {
            DynamicObject goods = row.getDynamicObject("goods");
            BigDecimal reqTaxPrice = row.getBigDecimal("taxprice");
            this.setPricelimitValue(goods, rowIndex++, reqTaxPrice, prodPoolMap, cellStyles);
        }
        if (cellStyles.size() > 0) {
            grid.setCellStyle(cellStyles);
        }
    }

    /**
     * Maps a key made of goods id, protocol and protocol entry, concatenated plainly, to the row
     * holding the reference price as taxprice. Rows from pmm_prodpool are loaded first. For bills
     * whose billstatus is neither "A" nor "B", pmm_newpricelog rows whose srcbillid is this bill
     * overwrite them, with lastprice aliased as taxprice. An empty id set returns an empty map
     * without querying.
     */
    private Map<String, DynamicObject> getProPoolMap(Set<Long> goodsIds) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Map<String, DynamicObject> prodPoolMap = new HashMap<>(16);
        String billstatus = dataEntity.getString("billstatus");
        if (goodsIds.size() > 0) {
            QFilter qFilter = new QFilter("goods.id", "in", goodsIds);

            DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool",
                    "goods.id,id,taxprice,protocol,protocolentry",
                    qFilter.toArray());
            for (DynamicObject row : prodPools) {
                // Key example: goods 15, protocol 7, entry 9 give "1579". The key must be built
                // the same way as in setPricelimitValue.
                String key = row.getString("goods.id") + row.getString("protocol") + row.getString("protocolentry");
                prodPoolMap.put(key, row);
            }
            if (!"A".equals(billstatus) && !"B".equals(billstatus)) {
                String id = dataEntity.getString("id");
                QFilter logQFilter = new QFilter("goods.id", "in", goodsIds);
                logQFilter.and(new QFilter("srcbillid", "=", id));

                DynamicObjectCollection newPricelog = QueryServiceHelper.query("pmm_newpricelog",
                        "adjustdate,goods.id,id,lastprice taxprice,goodspool.protocol protocol,goodspool.protocolentry protocolentry",
                        logQFilter.toArray(), "adjustdate asc");
                // The log is ordered by adjustdate ascending and later puts replace earlier ones,
                // so the latest adjustment per key wins; two log rows for the same key leave the
                // later one's lastprice.
                for (DynamicObject row : newPricelog) {
                    String key = row.getString("goods.id") + row.getString("protocol") + row.getString("protocolentry");
                    prodPoolMap.put(key, row);
                }
            }
        }
        return prodPoolMap;
    }

    /**
     * Computes both percentage columns for one row. For temporary goods the reference price is the
     * goods' own taxprice; otherwise it is the pool or log price for the row's key, falling back
     * to the goods' taxprice. The change is (requested − reference) / reference, rounded half-up
     * to 4 places and scaled by 100. A reference of 80 and a request of 100 give 0.2500, shown as
     * "25.00%" in red (#D9001B); a request of 60 gives "-25.00%" in grey (#404040).
     */
    private void setPricelimitValue(DynamicObject goods, int seq, BigDecimal reqTaxPrice, Map<String, DynamicObject> prodPoolMap, List<CellStyle> cellStyles) {
        // seq is a zero-based row index; negative rows are ignored.
        if (seq < 0) {
            return;
        }
        String protocolEntryId = "0";
        String protocolId = "0";
        BigDecimal hundred = new BigDecimal("100");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // The header protocol is the default; a row with a protocol entry uses its own row-level
        // protocol and entry instead. Without either, both ids stay "0" in the key.
        DynamicObject protocol = dataEntity.getDynamicObject("protocolid");
        DynamicObject protocolentry = null;
        if (null != this.getModel().getValue("protocolentry", seq)) {
            protocol = (DynamicObject) this.getModel().getValue("protocol", seq);
            protocolentry = (DynamicObject) this.getModel().getValue("protocolentry", seq);
            protocolEntryId = protocolentry.getString("id");
        }
        if (null != protocol) {
            protocolId = protocol.getString("id");
        }
        if (null != goods) {
            String mallstatus = goods.getString("mallstatus");
            // 拿到当前价格
            BigDecimal taxPrice;
            // Temporary goods skip the map lookup, since their ids were never queried.
            if (MallStatusEnum.TEMPSTATUS.getVal().equals(mallstatus)) {
                taxPrice = goods.getBigDecimal("taxprice");
            } else {
                String key = goods.getString("id") + protocolId + protocolEntryId;
                if (null != prodPoolMap.get(key)) {
                    DynamicObject prodPool = prodPoolMap.get(key);
                    taxPrice = prodPool.getBigDecimal("taxprice");
                } else {
                    taxPrice = goods.getBigDecimal("taxprice");
                }
            }

            String biztype = dataEntity.getString("biztype");
            //如果是下载则使用含税单价
            if ("2".equals(biztype)) {
                // For biztype "2" the reference becomes the requested price itself, so the
                // difference is zero and "-" is shown; beforesetprice then also holds the
                // requested price.
                taxPrice = reqTaxPrice;
            }
            //避免除0问题
            BigDecimal divTaxPrice = taxPrice;
            // Both operands are the same price, so a strictly positive reference is required. A
            // zero or negative reference shows "-" and is never divided by.
            if (taxPrice.compareTo(BigDecimal.ZERO) > 0 && divTaxPrice.compareTo(BigDecimal.ZERO) > 0) {

                BigDecimal priceDiff = reqTaxPrice.subtract(taxPrice);
                if (priceDiff.compareTo(BigDecimal.ZERO) != 0) {
                    // Dividing to four places and multiplying by 100 leaves two trailing zero
                    // digits, so setScale(2) never has to round here.
                    BigDecimal pricelimit = priceDiff.divide(divTaxPrice, 4, RoundingMode.HALF_UP).multiply(hundred).setScale(2);
                    if (priceDiff.compareTo(BigDecimal.ZERO) > 0) {
                        this.getModel().setValue("pricelimit", pricelimit + "%", seq);
                        cellStyles.add(getCellStyle("#D9001B", "pricelimit", seq));
                    } else {
                        this.getModel().setValue("pricelimit", pricelimit + "%", seq);
                        cellStyles.add(getCellStyle("#404040", "pricelimit", seq));
                    }
                } else {

                    this.getModel().setValue("pricelimit", "-", seq);
                    cellStyles.add(getCellStyle("#404040", "pricelimit", seq));
                }
            } else {
                this.getModel().setValue("pricelimit", "-", seq);
                cellStyles.add(getCellStyle("#404040", "pricelimit", seq));
            }
            // The reference price is written to the row in every branch.
            this.getModel().setValue("beforesetprice", divTaxPrice, seq);

            // 协议限价
            if (null != protocolentry) {
                // The protocol limit uses the same formula and colours against the protocol
                // entry's taxprice, and is only written for rows that have a protocol entry.
                BigDecimal protaxprice = protocolentry.getBigDecimal("taxprice");
                if (protaxprice.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal priceDiff = reqTaxPrice.subtract(protaxprice);
                    if (priceDiff.compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal protocolpricelimit = priceDiff.divide(protaxprice, 4, RoundingMode.HALF_UP).multiply(hundred).setScale(2);
                        if (priceDiff.compareTo(BigDecimal.ZERO) > 0) {
                            this.getModel().setValue("protocolpricelimit", protocolpricelimit + "%", seq);
                            cellStyles.add(getCellStyle("#D9001B", "protocolpricelimit", seq));
                        } else {
                            this.getModel().setValue("protocolpricelimit", protocolpricelimit + "%", seq);
                            cellStyles.add(getCellStyle("#404040", "protocolpricelimit", seq));
                        }
                    } else {

                        this.getModel().setValue("protocolpricelimit", "-", seq);
                        cellStyles.add(getCellStyle("#404040", "protocolpricelimit", seq));
                    }
                } else {
                    this.getModel().setValue("protocolpricelimit", "-", seq);
                    cellStyles.add(getCellStyle("#404040", "protocolpricelimit", seq));
                }


            }

        }

    }

    /**
     * Builds a style that colours the text of one cell, identified by field key and zero-based
     * row.
     */
    private CellStyle getCellStyle(String foreColor, String fieldName, int seq) {
        CellStyle cs = new CellStyle();
        cs.setForeColor(foreColor);
        cs.setRow(seq);
        cs.setFieldKey(fieldName);
        return cs;
    }

    /**
     * Used for download bills: hides the creation and import/export buttons, locks org and
     * protocolid, and disables the listed price-related entry fields.
     */
    private void downloadView() {
        this.getView().setVisible(Boolean.FALSE, new String[]{"bar_export", "quickcreategoods", "bar_import", "bar_refresh", "advconbaritemap"});
        this.getView().setEnable(Boolean.FALSE, new String[]{"org", "protocolid"});
        getView().setEnable(Boolean.FALSE, -1, new String[]{"priceeffectdate", "priceinvaliddate", "class", "pricetype", "taxprice", "minorderqty", "minpackageqty", "leadtime", "barcode", "prodlabel", "shopprice"});
    }


    /**
     * A successful resubmit stores "true" under this page's id before invoking copy. The flag has
     * to be in place first, because the copy handlers look it up and then clear it.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        if ("resubmit".equals(key) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            AppCache.get(this.getView().getPageId()).put("resubmit", "true");
            this.getView().invokeOperation("copy");

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Marks the coming row deletion as user-requested, so beforeDeleteRow does not cancel it.
        if (StringUtils.equals(operate.getOperateKey(), "deleteentry")) {
            this.getPageCache().put("option", "deleteentry");
        }
        if (StringUtils.equals(operate.getOperateKey(), "setladderprice")) {
            setLadderPrice(args);

        }
        if (StringUtils.equals(operate.getOperateKey(), "exportlist") || StringUtils.equals(operate.getOperateKey(), "importdata")) {
            // An unsaved bill has primary key 0, so export and import are refused until it is
            // saved.
            if (this.getModel().getDataEntity(true).getPkValue().equals(0L)) {
                String msg = ResManager.loadKDString("请先保存一下。", "PmmProdAuditProtocolEdit_4", "scm-pmm-formplugin");
                this.getView().showErrorNotification(msg);
                args.setCancel(true);
            }
        }
        if (StringUtils.equals(operate.getOperateKey(), "viewpurorg")) {
            viewPurOrg(args);
        }
    }

    /**
     * Opens the pmm_orgscopesetting form modally for one row. Pool ids come from the row's
     * prodpool when it is set; otherwise they come from the goods' protocolentry rows whose pool
     * matches the row's goods, protocol and entry.
     */
    private void viewPurOrg(BeforeDoOperationEventArgs args) {
        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        int[] selectRows = grid.getSelectRows();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection(ENTRY_ENTITY);
        // -1 means nothing is selected. A cached clicked row takes precedence either way and is
        // not removed here.
        int rowIndex = selectRows.length > 0 ? selectRows[0] : -1;
        if (null != this.getPageCache().get("row")) {
            rowIndex = Integer.parseInt(this.getPageCache().get("row"));
        }
        DynamicObject row = entryCol.get(rowIndex);
        DynamicObject goods = row.getDynamicObject("goods");
        DynamicObject protocolentry = row.getDynamicObject("protocolentry");
        DynamicObject protocolid = row.getDynamicObject("protocol");
        // Zero means the row carries no pool reference, so the pool is searched through the goods
        // below.
        long prodPoolId = row.getLong("prodpool_id");
        // The combined condition is true exactly when the row has no goods, whether or not a
        // protocol is set.
        if ((null == goods && null == protocolid) || (null != protocolid && null == goods)) {
            String msg = ResManager.loadKDString("请先录入商品再查看采购组织范围。", "PmmProdAuditProtocolEdit_7", "scm-pmm-formplugin");
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
            return;
        }
        // The goods are reloaded as pmm_prodmanage to reach their protocolentry collection.
        goods = BusinessDataServiceHelper.loadSingleFromCache(goods.getPkValue(), "pmm_prodmanage");

        // 根据id获取商品目录
        String uniqueKey = this.getModel().getValue("goods_id", rowIndex)
                + "_" + this.getModel().getValue("protocol_id", rowIndex)
                + "_" + this.getModel().getValue("protocolentry_id", rowIndex);
        List<Long> prodPoolIds = new ArrayList<>(1);
        // Matching compares underscore-joined id strings built the same way on both sides; for
        // example, goods 15, protocol 7 and entry 9 give "15_7_9".
        if (prodPoolId == 0L) {
            DynamicObjectCollection prodPoolEntryCol = goods.getDynamicObjectCollection("protocolentry");
            for (DynamicObject prodPoolEntryDyn : prodPoolEntryCol) {
                DynamicObject prodPoolDyn = prodPoolEntryDyn.getDynamicObject("prodpool");
                if (uniqueKey.equals(prodPoolDyn.getLong("goods_id") + "_"
                        + prodPoolDyn.getLong("protocol_id") + "_"
                        + prodPoolDyn.getLong("protocolentry_id"))) {
                    prodPoolIds.add(prodPoolDyn.getLong("id"));
                }
            }
        } else {
            prodPoolIds.add(prodPoolId);
        }

        Map<String, Object> detailParamMap = new HashMap<>();
        // 进入采购组织范围界面，需要传参字段是 1、目录id 2、商品id 3、位于的协议（如果有） 4、位于的协议分录（如果有）
        if (!prodPoolIds.isEmpty()) {
            detailParamMap.put("prodPoolIds", prodPoolIds);
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pmm_orgscopesetting");
        List<Long> goodsIds = new ArrayList<>(1024);
        goodsIds.add(goods.getLong("id"));
        detailParamMap.put("goodsid", goodsIds);
        if (null != protocolentry) {
            detailParamMap.put("protocolentryid", protocolentry.getLong("id"));
        }
        if (null != protocolid) {
            detailParamMap.put("protocolid", protocolid.getLong("id"));
            detailParamMap.put("differentarea", protocolid.getBoolean("differentarea"));
        }
        // status "0" is passed to the opened form. closedCallBack acts only on "setladderprice",
        // so this class takes no action when the form closes.
        detailParamMap.put("status", "0");
        showParameter.setCustomParams(detailParamMap);
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "viewpurorg"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the pbd_ladderprice form modally for one row. The form is seeded with the row's ladder
     * rows that have a positive price, sorted by start quantity and passed as JSON. Rows with
     * pricetype "A" are refused. The row comes from the grid selection or the cached clicked row,
     * as in viewPurOrg.
     */
    private void setLadderPrice(BeforeDoOperationEventArgs args) {
        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        int[] selectRows = grid.getSelectRows();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection(ENTRY_ENTITY);
        int rowIndex = selectRows.length > 0 ? selectRows[0] : -1;
        if (null != this.getPageCache().get("row")) {
            rowIndex = Integer.parseInt(this.getPageCache().get("row"));
        }
        DynamicObject row = entryCol.get(rowIndex);
        if ("A".equals(row.getString("pricetype"))) {
            String msg = ResManager.loadKDString("只有价格类型为阶梯价才能设置阶梯价。", "PmmProdAuditProtocolEdit_1", "scm-pmm-formplugin");
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
            return;

        }
        BigDecimal minorderqty = row.getBigDecimal("minorderqty");
        // A zero of any scale, such as 0.00, is replaced by BigDecimal.ZERO.
        if (minorderqty.compareTo(BigDecimal.ZERO) == 0) {
            minorderqty = BigDecimal.ZERO;
        }
        DynamicObjectCollection subEntryRows = row.getDynamicObjectCollection("subentryentity");
        List<LadderPriceInfo> ladderPriceInfos = new ArrayList<>(1024);
        for (DynamicObject subrow : subEntryRows) {
            // Ladder rows with a zero or negative price are left out of the seed.
            if (subrow.getBigDecimal("ladprice").compareTo(BigDecimal.ZERO) > 0) {
                LadderPriceInfo info = new LadderPriceInfo(subrow.getBigDecimal("qtyfrom"), subrow.getBigDecimal("qtyto"), subrow.getBigDecimal("ladprice"), dataEntity.getDynamicObject("curr").getLong("id"));
                ladderPriceInfos.add(info);
            }
        }

        // 有效阶梯价不足两行时，按起订量生成两行默认阶梯价：第一行起订量至起订量+1，第二行起订量+1起、终订量为0，价格均取含税单价
        BigDecimal price = row.getBigDecimal("taxprice");
        // Example: with minorderqty 5, taxprice 12 and fewer than two priced rows, the form
        // receives 5–6 at 12 and 6–0 at 12; a single priced row is dropped.
        if (ladderPriceInfos.size() < 2) {
            ladderPriceInfos.clear();
            ladderPriceInfos.add(new LadderPriceInfo(minorderqty, minorderqty.add(BigDecimal.ONE), price, dataEntity.getDynamicObject("curr").getLong("id")));
            ladderPriceInfos.add(new LadderPriceInfo(minorderqty.add(BigDecimal.ONE), BigDecimal.ZERO, price, dataEntity.getDynamicObject("curr").getLong("id")));
        }
        // Sorting by qtyfrom passes the rows in ascending start order.
        ladderPriceInfos = ladderPriceInfos.stream().sorted(Comparator.comparing(LadderPriceInfo::getQtyfrom)).collect(Collectors.toList());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pbd_ladderprice");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> detailParamMap = new HashMap<>();
        detailParamMap.put("ladderPrices", SerializationUtils.toJsonString(ladderPriceInfos));
        Object billstatus = this.getModel().getValue("billstatus");
        Object biztype = this.getModel().getValue("biztype");
        // The opened form gets status "0" only for billstatus "A" with biztype "1", and "1"
        // otherwise.
        if ("A".equals(billstatus) && "1".equals(biztype)) {
            detailParamMap.put("status", "0");
        } else {
            detailParamMap.put("status", "1");
        }
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "setladderprice"));
        showParameter.setCustomParams(detailParamMap);
        this.getView().showForm(showParameter);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (StringUtils.equals(actionId, "setladderprice")) {
            doSetladderprice(e);
        }

    }

    /**
     * Applies the ladder rows returned by the pbd_ladderprice form. The current entry row's
     * sub-entry is replaced in one batch, and the first returned row's price becomes that row's
     * taxprice. A null return leaves everything unchanged. An empty list clears the ladder and
     * sets taxprice to 0.
     */
    private void doSetladderprice(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (null != returnData) {
            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            // Unchecked casts: the returned data must be a map whose "entry" value is a list of
            // LadderPriceInfo.
            List<LadderPriceInfo> entryList = (List<LadderPriceInfo>) returnDataMap.get("entry");
            TableValueSetter vs = new TableValueSetter();
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // deleteEntryData and batchCreateNewEntryRow act on the sub-entry of whichever entry
            // row is current in the model.
            model.deleteEntryData("subentryentity");
            int index = 0;
            BigDecimal price = BigDecimal.ZERO;
            for (LadderPriceInfo info : entryList) {
                vs.set("qtyfrom", info.getQtyfrom(), index);
                vs.set("qtyto", info.getQtyto(), index);
                vs.set("ladprice", info.getLadprice(), index);
                // The price is taken from the first element in returned order, which is not
                // re-sorted here.
                if (index == 0) {
                    price = info.getLadprice();
                }
                index++;
            }
            model.beginInit();
            model.batchCreateNewEntryRow("subentryentity", vs);
            model.endInit();
            this.getView().updateView("subentryentity");
            // 用第一行阶梯价更新商品的含税单价
            EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
            int[] selectRows = grid.getSelectRows();
            int rowIndex = selectRows.length > 0 ? selectRows[0] : -1;
            if (null != this.getPageCache().get("row")) {
                // The cached row takes precedence and is removed, so the next ladder-price action
                // falls back to the grid selection unless another row is clicked.
                rowIndex = Integer.parseInt(this.getPageCache().get("row"));
                this.getPageCache().remove("row");
            }
            // This setValue runs outside init mode, so propertyChanged recomputes the row's price
            // limits for the new taxprice.
            this.getModel().setValue("taxprice", price, rowIndex);

        }
    }

    /**
     * Cancels any row deletion unless the page-cache "option" holds something other than "save".
     * In this class only "deleteentry" and "resubmit" are written there, and the key is never
     * removed, so once set it keeps letting later deletions through. For an accepted deletion, the
     * ids of goods with status "A" on the deleted rows are cached under "goods" for
     * afterDeleteRow.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        int[] rowIndexs = e.getRowIndexs();
        List<Long> goodIds = new ArrayList<>(1024);
        for (int index : rowIndexs) {
            // Only goods with status "A" are queued for deletion; other goods stay when their row
            // goes.
            if (null != this.getModel().getValue("goods", index)) {
                DynamicObject good = (DynamicObject) this.getModel().getValue("goods", index);
                if ("A".equals(good.getString("status"))) {
                    goodIds.add(good.getLong("id"));
                }
            }
        }
        String option = this.getPageCache().get("option");
        if ("save".equals(option) || option == null) {
            e.setCancel(true);
        }
        // A cancelled deletion stores nothing, so a later deletion does not delete these goods.
        if (goodIds.size() > 0 && !e.isCancel()) {
            this.getPageCache().put("goods", SerializationUtils.toJsonString(goodIds));
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String property = e.getProperty().getName();
        // Only the first entry of the change set is used, so the row index and old value come from
        // one changed row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        switch (property) {
            case "goods":
                // Clearing goods may delete the old goods record, and any goods change recomputes
                // the row's price limits.
                this.doProdChange(model, property, rowIndex, oldValue);
                this.doPriceLimitChange(e);
                break;
            case "priceeffectdate":
                this.doPriceEffectDateChange(e);
                break;
            case "priceinvaliddate":
                this.doPriceInvalidDateChange(e);
                break;
            case "minorderqty":
                this.doMinorderqtyChange(e);
                break;
            case "taxprice":
                this.doPriceLimitChange(e);
                break;
            default:
                break;
        }
    }

    /**
     * Recomputes one row after a goods or taxprice change. A row without goods keeps its previous
     * pricelimit values, and a missing taxprice counts as zero.
     */
    private void doPriceLimitChange(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Set<Long> goodsIds = new HashSet<>(16);
        if (null != this.getModel().getValue("goods", rowIndex)) {
            DynamicObject goods = (DynamicObject) this.getModel().getValue("goods", rowIndex);
            String mallstatus = goods.getString("mallstatus");
            if (!MallStatusEnum.TEMPSTATUS.getVal().equals(mallstatus)) {
                goodsIds.add(goods.getLong("id"));
            }
            Map<String, DynamicObject> prodPoolMap = getProPoolMap(goodsIds);
            BigDecimal reqTaxPrice = BigDecimal.ZERO;
            if (null != this.getModel().getValue("taxprice", rowIndex)) {
                reqTaxPrice = (BigDecimal) this.getModel().getValue("taxprice", rowIndex);
            }
            EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
            List<CellStyle> cellStyles = new ArrayList<>();
            this.setPricelimitValue(goods, rowIndex, reqTaxPrice, prodPoolMap, cellStyles);
            if (cellStyles.size() > 0) {
                grid.setCellStyle(cellStyles);
            }
        }
    }

    /**
     * Answers the confirm raised by doMinorderqtyChange. Yes clears the ladder rows; No writes
     * back the old minimum order quantity cached with its row. The write-back fires
     * propertyChanged again: a change from 3 to 8 against a first ladder row ending at 6, answered
     * No, returns to 3, which is below 6 and becomes that ladder row's start quantity again.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals("minorderqty", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                IEntryOperate entryOperate = this.getModel();
                entryOperate.deleteEntryData("subentryentity");
            } else {
                String qtyStr = this.getPageCache().get("minorderqty");
                String rowIndex = this.getPageCache().get("rowIndex");
                this.getModel().setValue("minorderqty", new BigDecimal(qtyStr), Integer.parseInt(rowIndex));
            }
        }

    }

    /**
     * When the row has more than one ladder row, keeps the first row's start quantity in step with
     * a new minimum order quantity. With a first ladder row of 5–10, a new value of 7 sets its
     * start to 7. A value of 12 is not below 10, so the ladder is cleared at once when pricetype
     * is "A", and otherwise the user is asked first.
     */
    private void doMinorderqtyChange(PropertyChangedArgs e) {
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        BigDecimal newMinOrderQty = CommonUtil.getBigDecimalPro(newValue);
        // When old and new values are equal the method returns.
        if (newMinOrderQty.compareTo(CommonUtil.getBigDecimalPro(oldValue)) == 0) {
            return;
        }
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        IDataModel model = this.getModel();
        // The floored value is written in init mode, so it raises no second change event and the
        // ladder is synced once. For example, 5.7 is stored as 5.
        model.beginInit();
        model.setValue("minorderqty", newMinOrderQty.setScale(0, RoundingMode.FLOOR), rowIndex);
        model.endInit();
        this.getView().updateView("entryentity");
        DynamicObjectCollection entryCol = model.getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        DynamicObject row = entryCol.get(rowIndex);
        DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
        // With zero or one ladder row nothing is synced.
        if (subentryentity.size() > 1) {
            DynamicObject subrow = subentryentity.get(0);
            //起订量修改时，同步第一行阶梯价的起订量
            if (newMinOrderQty.compareTo(BigDecimal.ZERO) == 0) {
                // Only the first ladder row (sub-entry row 0) of entry row rowIndex is touched.
                model.setValue("qtyfrom", BigDecimal.ZERO, 0, rowIndex);
            } else {
                BigDecimal minqty = newMinOrderQty.setScale(0, RoundingMode.FLOOR);
                BigDecimal qtyto = subrow.getBigDecimal("qtyto");
                // Reached for non-zero inputs that floor to 0, such as 0.4.
                if (minqty.compareTo(BigDecimal.ZERO) == 0) {
                    model.setValue("qtyfrom", BigDecimal.ZERO, 0, rowIndex);
                    return;
                }
                if (minqty.compareTo(qtyto) < 0) {
                    model.setValue("qtyfrom", minqty, 0, rowIndex);
                } else {
                    //起订量不小于第一行终订量时，清空阶梯价
                    if ("A".equals(model.getValue("pricetype"))) {
                        IEntryOperate entryOperate = this.getModel();
                        entryOperate.deleteEntryData("subentryentity");
                    } else {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("minorderqty", this);
                        String confirmTip = ResManager.loadKDString("已存在阶梯价，修改起订量后清空阶梯价，需重设。", "PmmProdAuditProtocolEdit_2", "scm-pmm-formplugin");
                        // The old value and the row are cached so that a No answer in
                        // confirmCallBack can restore them.
                        getPageCache().put("minorderqty", String.valueOf(oldValue));
                        getPageCache().put("rowIndex", String.valueOf(rowIndex));
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    }
                }
            }
        }
    }

    /**
     * Acts only when goods is cleared: if the old goods had status "A", that goods record is
     * deleted at once. Replacing goods with other goods deletes nothing.
     */
    private void doProdChange(IDataModel model, String property, int rowIndex, Object oldValue) {
        DynamicObject newObject = (DynamicObject) model.getValue(property, rowIndex);
        if (newObject == null) {
            if (null != oldValue) {
                List<Object> goodIds = new ArrayList<>(1024);
                DynamicObject good = (DynamicObject) oldValue;
                if ("A".equals(good.getString("status"))) {
                    goodIds.add(good.getLong("id"));
                }
                if (goodIds.size() > 0) {
                    this.deleteSaveGoods(goodIds);
                }
            }
        }
    }

    /**
     * Deletes pmm_prodmanage records with the variables isStrict "false" and ishasright "true". On
     * failure the errors are logged and nothing else happens. On success the whole bill is saved
     * at once through SaveServiceHelper, outside the form's own save operation.
     */
    private void deleteSaveGoods(List<Object> goodIds) {
        if (goodIds.size() > 0) {
            OperateOption saveOption = OperateOption.create();
            saveOption.setVariableValue("isStrict", "false");
            saveOption.setVariableValue("ishasright", "true");
            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "pmm_prodmanage", goodIds.toArray(), saveOption);
            if (!deleteResult.isSuccess()) {
                log.error(ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo()));
            } else {
                SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity(true)});
            }
        }
    }

    /**
     * Rejects a new price effect date that is before the protocol's effect date or after the row's
     * price invalid date, showing an error and restoring the old value. Download bills (biztype
     * "2") and cleared dates are not checked.
     */
    private void doPriceEffectDateChange(PropertyChangedArgs e) {
        //从协议分录或协议获取生效日期
        Date protocolEffectDate = getProtocolEffectDate(e.getChangeSet()[0].getRowIndex());

        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        String biztype = (String) this.getModel().getValue("biztype");
        // 下载时不校验
        if (newValue != null && !biztype.equals("2")) {
            // Without a protocol date only the comparison with the row's invalid date applies.
            if (protocolEffectDate != null) {
                // 价格生效日期不能早于协议生效日期
                if (protocolEffectDate.after((Date) newValue)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("价格生效日期不能早于协议生效日期。", "PmmProdAuditProtocolEdit_8", "scm-pmm-formplugin"));
                    // The restore runs in init mode so it does not re-enter this handler, and
                    // updateView then shows the restored value.
                    this.getModel().beginInit();
                    this.getModel().setValue("priceeffectdate", oldValue, rowIndex);
                    this.getModel().endInit();
                    this.getView().updateView("entryentity");
                    return;
                }
            }

            // A missing invalid date on the row skips this comparison.
            Object priceInvalidDate = this.getModel().getValue("priceinvaliddate", rowIndex);
            // 价格生效日期不能晚于价格失效日期
            if (priceInvalidDate != null && ((Date) newValue).after((Date) priceInvalidDate)) {
                this.getView().showErrorNotification(ResManager.loadKDString("价格生效日期不能晚于价格失效日期。", "PmmProdAuditProtocolEdit_9", "scm-pmm-formplugin"));
                this.getModel().beginInit();
                this.getModel().setValue("priceeffectdate", oldValue, rowIndex);
                this.getModel().endInit();
                this.getView().updateView("entryentity");
            }
        }
    }

    /**
     * Returns the protocol entry's priceeffectdate when present, otherwise the row protocol's
     * effectdate, otherwise null, in which case no protocol check is made.
     */
    private Date getProtocolEffectDate(int rowIndex) {
        DynamicObject protocolEntryDyn = (DynamicObject) this.getModel().getValue("protocolentry", rowIndex);
        if (protocolEntryDyn != null) {
            Date priceeffectdate = protocolEntryDyn.getDate("priceeffectdate");
            if (priceeffectdate != null) {
                return priceeffectdate;
            }
        }
        // 协议分录上没有时，取协议上的日期
        DynamicObject protocolDyn = (DynamicObject) this.getModel().getValue("protocol", rowIndex);
        if (protocolDyn != null) {
            return protocolDyn.getDate("effectdate");
        }
        return null;
    }

    /**
     * Same fallback order for the invalid date: the entry's priceinvaliddate, then the protocol's
     * invaliddate, then null.
     */
    private Date getProtocolInvalidDate(int rowIndex) {
        DynamicObject protocolEntryDyn = (DynamicObject) this.getModel().getValue("protocolentry", rowIndex);
        if (protocolEntryDyn != null) {
            Date priceinvaliddate = protocolEntryDyn.getDate("priceinvaliddate");
            if (priceinvaliddate != null) {
                return priceinvaliddate;
            }
        }
        // 协议分录上没有时，取协议上的日期
        DynamicObject protocolDyn = (DynamicObject) this.getModel().getValue("protocol", rowIndex);
        if (protocolDyn != null) {
            return protocolDyn.getDate("invaliddate");
        }
        return null;
    }

    /**
     * Mirrors the effect-date check. A new invalid date later than the protocol's invalid date, or
     * earlier than the row's effect date, is reverted in init mode with an error notice. Download
     * bills and cleared dates are skipped.
     */
    private void doPriceInvalidDateChange(PropertyChangedArgs e) {
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        String biztype = (String) this.getModel().getValue("biztype");
        // 下载时不校验
        if (newValue != null && !biztype.equals("2")) {

            // With no protocol date, only the row's own effect date bounds the new value.
            Date invalidDate = getProtocolInvalidDate(e.getChangeSet()[0].getRowIndex());
            if (invalidDate != null) {
                // 价格失效日期 晚于协议失效日期
                if (invalidDate.before((Date) newValue)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("价格失效日期不能晚于协议失效日期。", "PmmProdAuditProtocolEdit_10", "scm-pmm-formplugin"));
                    this.getModel().beginInit();
                    this.getModel().setValue("priceinvaliddate", oldValue, rowIndex);
                    this.getModel().endInit();
                    this.getView().updateView("entryentity");
                    return;
                }
            }

            Object priceEffectDate = this.getModel().getValue("priceeffectdate", rowIndex);
            // 价格失效日期 早于价格生效日期
            if (priceEffectDate != null && ((Date) newValue).before((Date) priceEffectDate)) {
                this.getView().showErrorNotification(ResManager.loadKDString("价格失效日期不能早于价格生效日期。", "PmmProdAuditProtocolEdit_11", "scm-pmm-formplugin"));
                this.getModel().beginInit();
                this.getModel().setValue("priceinvaliddate", oldValue, rowIndex);
                this.getModel().endInit();
                this.getView().updateView("entryentity");
            }
        }
    }

    /**
     * Deletes the goods cached by beforeDeleteRow. The key is removed before deleting, so a later
     * row deletion does not handle the same ids again.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        if (null == this.getPageCache().get("goods")) {
            return;
        }
        // The list is read back from JSON without element types and passed on directly as ids.
        List<Object> goods = SerializationUtils.fromJsonString(this.getPageCache().get("goods"), List.class);
        this.getPageCache().remove("goods");
        this.deleteSaveGoods(goods);
    }


    /**
     * taxprice is always required; goods and class are required only for bills not opened with
     * protocol ids.
     */
    private void setMustInput() {
        BasedataEdit goods = this.getView().getControl("goods");
        BasedataEdit classs = this.getView().getControl("class");
        DecimalEdit taxprice = this.getView().getControl("taxprice");
        taxprice.setMustInput(true);
        if (fromProtocol()) {
            goods.setMustInput(false);
            classs.setMustInput(false);
        } else {
            goods.setMustInput(true);
            classs.setMustInput(true);
        }
    }

    /**
     * 判断商品调价单是否从协议创建的
     *
     * @return 自定义参数中有协议id时为true
     */
    private boolean fromProtocol() {
        // Null and an empty collection both count as not opened from a protocol, the same test
        // that afterCreateNewData and afterBindData use.
        Object protocolIds = this.getView().getFormShowParameter().getCustomParam("protocolIds");
        return !ObjectUtils.isEmpty(protocolIds);
    }

    /**
     * 标签选项按分录供应商过滤，同时包含供应商为0的标签
     *
     * @param evt F7选择前事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // For example, an entry supplier with id 42 limits labels to supplier ids 42 and 0. A row
        // without a supplier adds no filter, so every label is offered.
        if ("prodlabel".equals(evt.getProperty().getName())) {
            DynamicObject supplierDyn = (DynamicObject) this.getModel().getValue("entrysupplier", evt.getRow());
            if (supplierDyn != null) {
                evt.getCustomQFilters().add(new QFilter("supplier.id", "in", Arrays.asList(supplierDyn.getLong("id"), 0L)));
            }
        }
    }
}
