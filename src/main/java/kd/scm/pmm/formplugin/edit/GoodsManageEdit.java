package kd.scm.pmm.formplugin.edit;

import java.io.IOException;
import java.math.BigDecimal;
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

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.PriceProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.FireFocusEvent;
import kd.bos.form.control.events.InputFocusListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.ecapi.util.EmalParamsUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.fulltext.utils.PbdMalElasticSearchUtils;
import kd.scm.common.plugin.AbstractMalFormPlugin;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.malcore.domain.Sku;
import kd.scm.malcore.enums.MalOrgVisibleEnum;
import kd.scm.malcore.enums.MalRegionRestriction;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.pmm.business.service.IPmmProdManageAuditService;
import kd.scm.pmm.business.service.ProdMatMappingService;
import kd.scm.pmm.business.service.ProdPoolCommandService;
import kd.scm.pmm.business.service.impl.PmmProdManageAuditServiceImpl;
import kd.scm.pmm.business.service.impl.ProdMatMappingServiceImpl;
import kd.scm.pmm.business.service.impl.ProdPoolCommandServiceImpl;

/**
 * Goods edit form plugin. For multi-model goods it embeds a pmm_spu page in spucontent and keeps
 * per-row content, specification, packing list, guarantee and pictures in step with that page's
 * rows.
 *
 * Edit plugin for goods: it drives the attribute, group and value dialogs, the scope and price
 * callbacks of contract rows, and the follow-up steps after save, submit and audit.
 *
 * 物品信息编辑页面表单插件
 */
public class GoodsManageEdit extends AbstractMalFormPlugin implements BeforeF7SelectListener, RowClickEventListener,
        InputFocusListener, HyperLinkClickListener, UploadListener {
    /**
     * Logger used when the cached picture URL list cannot be parsed and when saving, submitting or
     * auditing generated attribute base data fails; the error details are logged and then thrown
     * as a KDBizException.
     */
    private static final Log log = LogFactory.getLog(GoodsManageEdit.class);

    /**
     * Control key of the rich text editor for the goods content. afterBindData fills it from
     * content_tag or content, withSave copies its text back into content_tag, and inputFocus
     * pushes it to the SPU page.
     */
    private static final String RICHTEXTEDITORAP = "richtexteditorap";
    /**
     * Control key of the rich text editor for the specification, handled the same way through
     * specification_tag and specification.
     */
    private static final String RICHTEXTEDITORAP1 = "richtexteditorap1";

    /**
     * Fallback used when a price, tax price or tax rate field is null, so the price calculations
     * run on zero instead of a null operand.
     */
    private BigDecimal ZERO = BigDecimal.ZERO;
    /**
     * Header field keys read and written by calTaxPriceByPrice, calPriceByTaxPrice and
     * recalculatePriceByTaxPrice. The value under TAXTYPE picks the price formula: "1" selects
     * CalculateUtils.calPrice, anything else, null included, calPriceIsPriceInTax.
     */
    private String PRICE = "price";
    private String TAXPRICE = "taxprice";
    private String TAXRATE = "taxrate";
    private String TAXTYPE = "taxtype";
    private static final String MAL_PRODUCTDETAIL = "mal_productdetail";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // If the self-opened check throws a KDBizException the form is not opened at all, and the
        // exception text becomes the cancel message shown instead; other exception types are not
        // caught here.
        try {
            EmalParamsUtil.checkIsSelfOpened();
        } catch (KDBizException exception) {
            e.setCancel(true);
            e.setCancelMessage(exception.getMessage());
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control source = (Control) evt.getSource();
        int rowIndex = evt.getRow();
        // Only clicks on a real row of prodattributeentry are remembered; a row index of -1 means
        // no row was hit and leaves the cached row as it was. Clicks on other grids reach this
        // listener too but do not touch the cache. getProdAttrRowIndex returns the cached index to
        // the attribute pickers, links and dialog callbacks that act on the current attribute row.
        if(rowIndex == -1){
            return;
        }
        if (StringUtils.equals("prodattributeentry", source.getKey())) {
            this.getPageCache().put("rowIndex", String.valueOf(rowIndex));
        }
    }

    /**
     * Row of prodattributeentry last clicked, as stored by entryRowClick under the page cache key
     * rowIndex. Before any click it is 0, so pickers and hyperlinks opened then work on the first
     * row. The cached string is parsed as it is and must hold a whole number.
     */
    private int getProdAttrRowIndex() {
        String baserowIndex = this.getPageCache().get("rowIndex");
        if (StringUtils.isEmpty(baserowIndex)) {
            baserowIndex = "0";
        }
        return Integer.parseInt(baserowIndex);
    }

    /**
     * Runs after data is bound and arranges the whole form: rich text editors, unit lock, embedded
     * SPU page, multi-model layout, attribute must-input marks, mall-setting fields, buttons,
     * price rows and panel collapse. The order matters where one step uses or overrides another's
     * outcome; for example setEntryButtonView reads the entry_ values that initGoodsEntry has just
     * copied from the product pools.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Both editors are filled from the tag fields first, because withSave stores the editor
        // text there; the plain content and specification fields serve only when the tag is empty.
        // Example: content_tag empty and content holding imported text shows the imported text;
        // both empty leaves the editor empty.
        RichTextEditor richTextEditor = (RichTextEditor) this.getControl(RICHTEXTEDITORAP);
        RichTextEditor richTextEditor1 = (RichTextEditor) this.getControl(RICHTEXTEDITORAP1);
        IDataModel dataModel = this.getModel();
        // Null field values become empty strings so the isEmpty and isNotEmpty tests below never
        // see null.
        String contentTag = (dataModel.getValue("content_tag") == null) ? "" : dataModel.getValue("content_tag").toString();
        String content = (dataModel.getValue("content") == null) ? "" : dataModel.getValue("content").toString();
        String specificationTag = (dataModel.getValue("specification_tag") == null) ? "" : dataModel.getValue("specification_tag").toString();
        String specification = (dataModel.getValue("specification") == null) ? "" : dataModel.getValue("specification").toString();
        if (StringUtils.isNotEmpty(contentTag)) {
            richTextEditor.setText(contentTag);
        }
        if (StringUtils.isEmpty(contentTag) && StringUtils.isNotEmpty(content)) {
            richTextEditor.setText(content);
        }
        if (StringUtils.isEmpty(contentTag) && StringUtils.isEmpty(content)) {
            richTextEditor.setText(contentTag);
        }
        if (StringUtils.isNotEmpty(specificationTag)) {
            richTextEditor1.setText(specificationTag);
        }
        if (StringUtils.isEmpty(specificationTag) && StringUtils.isNotEmpty(specification)) {
            richTextEditor1.setText(specification);
        }
        if (StringUtils.isEmpty(specification) && StringUtils.isEmpty(specificationTag)) {
            richTextEditor1.setText(specification);
        }

        // The unit is locked for goods that are saved (id not 0), still in the SAVE status and
        // already referenced by a row of a pmm_prodaudit, pmm_instock or pmm_packageselection
        // bill; new goods and goods in other statuses are not touched here. The three exists
        // queries short-circuit, so later ones run only when the earlier ones find nothing.
        long goodsId = this.getModel().getDataEntity().getLong("id");
        if (goodsId != 0L && BillStatusEnum.SAVE.getVal().equals(this.getModel().getDataEntity().get("status"))
                && (QueryServiceHelper.exists("pmm_prodaudit", new QFilter("entryentity.goods.id", "=", goodsId).toArray())
                || QueryServiceHelper.exists("pmm_instock", new QFilter("entryentity.goods.id", "=", goodsId).toArray())
                || QueryServiceHelper.exists("pmm_packageselection", new QFilter("entryentity.goods.id", "=", goodsId).toArray()))) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"unit"});
        }
        // initGoodsSpu may open the SPU page and show spucontent; doFieldEnableByMulModel runs
        // afterwards, so its choices for spucontent, advconap and batchsave are the ones that stay
        // in effect.
        this.initGoodsSpu();
        this.doFieldEnableByMulModel();
        Object spuNumber = this.getModel().getValue("spunumber");
        // viewspus is shown while the goods has no SPU number and hidden once it has one.
        if (ObjectUtils.isEmpty(spuNumber)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"viewspus"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"viewspus"});
        }

        // 编辑商品页面，若是到sku关联的，则不能进行操作
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object source = customParams.get("source");
        if ("spulink".equals(source)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"btnaddrow", "btndelrow", "advconbaritemap", "advconbaritemap1"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"batchsave"});
        }
        this.initAttrEntry();
        // setViewByMalVersion runs after the multi-model layout, so with getDefaultMalVersion
        // false its hiding of mulmodel, advconap, spunumber and the picture panel wins over what
        // doFieldEnableByMulModel showed.
        setViewByMalVersion();

        // With an atrMap custom parameter, createDataBySpu took supplier and category from the
        // caller's parameters, and both are locked here.
        if(null != customParams.get("atrMap")){
            getView().setEnable(Boolean.FALSE, "supplier", "category");
        }
        // Goods flagged isprotocolprod also get a locked supplier; the cast expects the field to
        // hold a Boolean.
        if((Boolean) this.getModel().getValue("isprotocolprod")) {
            this.getView().setEnable(Boolean.FALSE, "supplier");
        }
        // The entry tax price is marked required here as well as in beforeDoOperation, so the
        // marker is present from the first display.
        this.addMustInputProperties();
        setButtonView();
        // initGoodsEntry must precede setEntryButtonView: the latter reads entry_isgoodvisible and
        // entry_regionrestriction on each row, which initGoodsEntry refreshes from the linked
        // product pools.
        initGoodsEntry();
        initCollapse();
        setEntryButtonView();
    }

    /**
     * For forms other than pmm_prodinfochange, the seven listed panels are collapsed when the page
     * was opened with the custom parameter editEntry = "true" and expanded otherwise; the cast
     * expects each key to name a Container on the form. pmm_prodinfochange forms are left
     * untouched.
     */
    private void initCollapse(){
        if(!"pmm_prodinfochange".equals(getModel().getDataEntityType().getName())){
            boolean isEditEntry = "true".equals(this.getView().getFormShowParameter().getCustomParams().get("editEntry"));
            List<String> collapseContainer = Arrays.asList("pl_baseinfo", "pl_goodinfo", "pl_bizinfo",
                    "pl_picinfo11", "pl_picinfo1", "flexpanelap", "pl_otherinfo");
            collapseContainer.forEach(container -> ((Container) this.getView().getControl(container)).setCollapse(isEditEntry));
        }
    }

    private void setViewByMalVersion() {
        // With getDefaultMalVersion false the fields used by the new mall setting (protocol query,
        // SPU number, multi-model, video, product pool panel and the like) are hidden and the
        // creating organization is locked. With it true the header price, tax and status fields
        // are hidden instead, and row 0 of protocolentry writes into the header price fields
        // through the entry_ change handlers.
        if (!MalOrderUtil.getDefaultMalVersion()) {
            this.getView().setVisible(Boolean.FALSE,
                    new String[]{"bar_queryprotocol", "isprotocolprod", "isgoodsvisible", "advconap", "barcode",
                            "spunumber", "pl_picinfo11", "mulmodel", "videolocation", "prodpoolentrypanelap"});
            this.getView().setEnable(Boolean.FALSE, "createorg");
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"mallstatus", "centralpurtype", "remark", "taxprice",
                    "taxrateid", "taxrate", "price", "taxcode"});
        }
    }

    /**
     * 设置按钮显隐性
     */
    private void setButtonView(){
        // Without editEntry = "true" the edit-entry save button is hidden and adding or deleting
        // price rows is enabled only while the goods is in the SAVE status. With editEntry =
        // "true" the audit button is hidden, and when the first price row already carries a
        // protocol (protocol_id not 0) adding and deleting rows is disabled; later rows are not
        // examined.
        if(!"true".equals(this.getView().getFormShowParameter().getCustomParams().get("editEntry"))){
            getView().setVisible(Boolean.FALSE, "bar_editentry_save");
            // 商品主档信息编辑或者新增时候控制明细的显隐
            getView().setEnable(BillStatusEnum.SAVE.getVal().equals(getModel().getDataEntity().get("status")),
                    "btnnewgoodsentry", "btndeletegoodsentry");
        }else{
            getView().setVisible(Boolean.FALSE, "bar_audit");
            // 商品明细中已关联协议时不能新增、删除行
            DynamicObjectCollection protocolentry = this.getModel().getEntryEntity("protocolentry");
            if (!CollectionUtils.isEmpty(protocolentry)){
                if(protocolentry.get(0).getLong("protocol_id") != 0){
                    getView().setEnable(Boolean.FALSE, "btnnewgoodsentry", "btndeletegoodsentry");
                }
            }
        }
    }

    /**
     * Locks the entry_ fields of each price row that isEditProtocolEntry reports as not editable,
     * cell by cell, and leaves editable rows as they are. The field list comes from the row type,
     * so a new entry_ field on protocolentry is locked without code changes. An empty grid returns
     * at once, since the row type is read from row 0. Example: with fields entry_price and
     * entry_taxprice, a locked row gets both disabled; stripping and re-adding the prefix gives
     * back the original key.
     */
    private void setGoodsEntryEnable() {
        DynamicObjectCollection protocolentry = this.getModel().getEntryEntity("protocolentry");
        if (CollectionUtils.isEmpty(protocolentry)) {
            return;
        }
        DataEntityPropertyCollection properties = protocolentry.get(0).getDynamicObjectType().getProperties();
        List<String> propertyNameList = new ArrayList<>(properties.size());
        for (IDataEntityProperty property : properties) {
            if (property.getName().startsWith("entry_")) {
                propertyNameList.add(property.getName().replace("entry_", ""));
            }
        }
        for (int i = 0; i < protocolentry.size(); i++) {
            if (!isEditProtocolEntry(i)) {
                for (String property : propertyNameList) {
                    String field = "entry_" + property;
                    this.getView().setEnable(Boolean.FALSE, i, field);
                }
            }
        }
    }

    /**
     * 商品明细
     */
    private void initGoodsEntry(){
        // The system control parameter latestladderprice decides whether the ladder price link and
        // the price type column are shown; Boolean.parseBoolean treats a missing value or anything
        // other than "true" as false, hiding both.
        String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
        this.getView().setVisible(Boolean.parseBoolean(param), "entrypriceedit", "entry_pricetype");

        DynamicObjectCollection protocolentry = this.getModel().getEntryEntity("protocolentry");
        if (CollectionUtils.isEmpty(protocolentry)){
            return;
        }
        // Values are copied between beginInit and endInit so that, as the plugin's own comments
        // elsewhere note for init mode, the setValue calls below do not trigger the entry_ change
        // handlers, which would recalculate prices and copy row 0 into the header while the rows
        // are loading.
        this.getModel().beginInit();
        // Builds the pmm_prodpool select list from the row's entry_ fields with the prefix
        // removed, relying on the product pool having a field of the same name for each. Example:
        // entry_price and entry_taxrate give "id,price,taxrate,", whose trailing comma is dropped
        // below; "id," is always first, so the string never ends up empty.
        StringBuilder propertiesSb = new StringBuilder("id,");
        DataEntityPropertyCollection properties = protocolentry.get(0).getDynamicObjectType().getProperties();
        List<String> propertyNameList = new ArrayList<>(properties.size());
        for (IDataEntityProperty property : properties) {
            if (property.getName().startsWith("entry_")) {
                String name = property.getName().replace("entry_", "");
                propertiesSb.append(name).append(",");
                propertyNameList.add(name);
            }
        }
        propertiesSb.deleteCharAt(propertiesSb.length() - 1);
        // Maps each linked product pool id to its row index; rows without a pool (prodpool_id 0)
        // stay out and keep what was entered on them. If two rows point at the same pool, the
        // later row wins the map entry and the earlier one is not refreshed.
        Map<Long, Integer> prodPoolIdAndIndexMap = new HashMap<>(protocolentry.size());
        for (int i = 0; i < protocolentry.size(); i++) {
            DynamicObject dynamicObject = protocolentry.get(i);
            if (dynamicObject.getLong("prodpool_id") != 0) {
                prodPoolIdAndIndexMap.put(dynamicObject.getLong("prodpool_id"), i);
            }
        }

        Map<Integer, List<Long>> indexAndOrgIdsMap = new HashMap<>(protocolentry.size());
        Map<Integer, List<Long>> indexAndAddressIdsMap = new HashMap<>(protocolentry.size());
        Map<Integer, List<LadderPriceInfo>> indexAndLadderPriceMap = new HashMap<>(protocolentry.size());

        // The same filter on the linked pool ids serves the four queries below, and each DataSet
        // is closed by try-with-resources.
        QFilter qFilter = new QFilter("id", "in", prodPoolIdAndIndexMap.keySet());
        // Copies each pool field into the matching entry_ field of its row, so the grid shows the
        // values stored on the product pool.
        try(DataSet rows = QueryServiceHelper.queryDataSet(this.getPluginName(), "pmm_prodpool",
                propertiesSb.toString(), qFilter.toArray(), null)){
            for (Row row : rows) {
                Integer index = prodPoolIdAndIndexMap.get(row.getLong("id"));
                if (index != null) {
                    for (String propertyName : propertyNameList) {
                        this.getModel().setValue("entry_" + propertyName, row.get(propertyName), index);
                    }
                }
            }
        }
        // The pool is queried together with its organization entry, so a pool can come back once
        // per organization row. Organizations are collected only for pools whose isgoodvisible is
        // false, and null or 0 organization ids are skipped.
        try(DataSet rows = QueryServiceHelper.queryDataSet(this.getPluginName(), "pmm_prodpool",
                "id,isgoodvisible,entryentity.orgname", qFilter.toArray(), null)){
            for (Row row : rows) {
                Integer index = prodPoolIdAndIndexMap.get(row.getLong("id"));
                if (index == null) {
                    continue;
                }
                if (!row.getBoolean("isgoodvisible") &&
                        row.getLong("entryentity.orgname") != null &&
                        row.getLong("entryentity.orgname") != 0L) {
                    List<Long> orgIds = indexAndOrgIdsMap.computeIfAbsent(index, k -> new ArrayList<>());
                    orgIds.add(row.getLong("entryentity.orgname"));
                }
            }
        }
        // Same pattern for the sales address entry, collected whatever the visibility flag is.
        try(DataSet rows = QueryServiceHelper.queryDataSet(this.getPluginName(), "pmm_prodpool",
                "id,addressentry.address", qFilter.toArray(), null)){
            for (Row row : rows) {
                Integer index = prodPoolIdAndIndexMap.get(row.getLong("id"));
                if (index == null) {
                    continue;
                }
                if(row.getLong("addressentry.address") != null &&
                        row.getLong("addressentry.address") != 0L){
                    List<Long> addressIds = indexAndAddressIdsMap.computeIfAbsent(index, k -> new ArrayList<>());
                    addressIds.add(row.getLong("addressentry.address"));
                }
            }
        }
        // One result row per ladder tier; rows with a null qtyfrom carry no tier and are skipped.
        // Every tier gets the header currency curr_id.
        try(DataSet rows = QueryServiceHelper.queryDataSet(this.getPluginName(), "pmm_prodpool",
                "id,priceentry.qtyfrom,priceentry.qtyto,priceentry.ladprice", qFilter.toArray(), null)){
            for (Row row : rows) {
                if(row.getBigDecimal("priceentry.qtyfrom") != null){
                    Integer index = prodPoolIdAndIndexMap.get(row.getLong("id"));
                    List<LadderPriceInfo> ladderPrices = indexAndLadderPriceMap.computeIfAbsent(index, k -> new ArrayList<>());
                    LadderPriceInfo ladderPrice = new LadderPriceInfo();
                    ladderPrice.setQtyfrom(row.getBigDecimal("priceentry.qtyfrom"));
                    ladderPrice.setQtyto(row.getBigDecimal("priceentry.qtyto"));
                    ladderPrice.setLadprice(row.getBigDecimal("priceentry.ladprice"));
                    ladderPrice.setCurrId((Long) this.getModel().getValue("curr_id"));
                    ladderPrices.add(ladderPrice);
                }
            }
        }

        // The collected id lists are stored as JSON arrays in the hidden tag fields, e.g.
        // organizations 101 and 102 become "[101,102]"; rows that collected no ids keep their
        // previous tag value.
        for (Map.Entry<Integer, List<Long>> entry : indexAndOrgIdsMap.entrySet()) {
            Integer index = entry.getKey();
            this.getModel().setValue("entrybigorgnamelist_tag",
                    SerializationUtils.toJsonString(entry.getValue()), index);
        }
        for (Map.Entry<Integer, List<Long>> entry : indexAndAddressIdsMap.entrySet()) {
            Integer index = entry.getKey();
            this.getModel().setValue("entrybigaddresslist_tag",
                    SerializationUtils.toJsonString(entry.getValue()), index);
        }
        // Tiers are sorted by qtyfrom ascending before storing, so element 0 of entrypricelist is
        // the lowest-quantity tier; doEntryPriceTypeChange reads that element as the row price.
        // Example: tiers starting at 10 and at 1 are stored as [1.., 10..].
        for (Map.Entry<Integer, List<LadderPriceInfo>> entry : indexAndLadderPriceMap.entrySet()) {
            Integer index = entry.getKey();
            List<LadderPriceInfo> ladderPrices = entry.getValue().stream().sorted(Comparator.comparing(LadderPriceInfo::getQtyfrom))
                    .collect(Collectors.toList());
            this.getModel().setValue("entrypricelist", SerializationUtils.toJsonString(ladderPrices), index);
        }
        // After endInit the grid is refreshed so the values written in init mode appear, and the
        // row locks are set again through updateViewProtocolEntry.
        this.getModel().endInit();

        updateViewProtocolEntry();
    }

    /**
     * Refreshes the protocolentry grid and then applies the per-row locks, so the locks are set on
     * the refreshed grid. Called after price row values have been changed in init mode or by a
     * dialog.
     */
    private void updateViewProtocolEntry() {
        this.getView().updateView("protocolentry");
        setGoodsEntryEnable();
    }

    /**
     * 设置明细按钮和文本显示
     */
    private void setEntryButtonView(){
        // Writes the three hyperlink labels of each price row in init mode: the ladder link reads
        // set on rows isEditProtocolEntry allows and view elsewhere, the organization link shows
        // the MalOrgVisibleEnum name for entry_isgoodvisible (true gives "1", false "0"), and the
        // region link the MalRegionRestriction name for entry_regionrestriction. The Boolean cast
        // expects entry_isgoodvisible to be set on each row.
        this.getModel().beginInit();
        DynamicObjectCollection protocolentry = this.getModel().getEntryEntity("protocolentry");
        for (int i = 0; i < protocolentry.size(); i++) {
            // 阶梯按钮显示
            if(isEditProtocolEntry(i)){
                this.getModel().setValue("entrypriceedit",
                        ResManager.loadKDString("设置阶梯价", "GoodsManageEdit_41", "scm-pmm-formplugin", new Object[0]),i);
            }else{
                this.getModel().setValue("entrypriceedit",
                        ResManager.loadKDString("查看阶梯价", "GoodsManageEdit_42", "scm-pmm-formplugin", new Object[0]),i);
            }
            // 文本显示
            String orgGoodsVisible = (Boolean) this.getModel().getValue("entry_isgoodvisible", i) ? "1":"0";
            // 协议可售范围，为空时默认A
            String regionRestriction = (String) this.getModel().getValue("entry_regionrestriction", i);
            if(StringUtils.isBlank(regionRestriction)){
                regionRestriction = "A";
            }
            this.getModel().setValue("entryorgnameedit", MalOrgVisibleEnum.fromVal(orgGoodsVisible).getName(),i);
            this.getModel().setValue("entryaddressedit", MalRegionRestriction.fromVal(regionRestriction).getName(),i);
        }
        this.getModel().endInit();
        updateViewProtocolEntry();
    }

    /**
     * 是否编辑当前协议商品
     */
    private boolean isEditProtocolEntry(int rowIndex){
        // Decides whether a price row may be edited. pmm_prodinfochange forms get false for every
        // row. Otherwise any row is editable while the goods is in the SAVE status; after that,
        // only on pages opened with editEntry = "true" and only for rows whose product pool is
        // missing or has a mall status of TEMPSTATUS, BACKMODIFY or SOLDOUT. Example: audited
        // goods opened with editEntry = "true" and a pool in another mall status gives false, so
        // the row is locked and its dialogs open with the read-only status value.
        if(!"pmm_prodinfochange".equals(getModel().getDataEntityType().getName())) {
            if(BillStatusEnum.SAVE.getVal().equals(this.getModel().getValue("status"))){
                return true;
            }
            DynamicObject prodpool = (DynamicObject) this.getModel().getValue("prodpool", rowIndex);
            List<String> unSoldStatus = Arrays.asList(MallStatusEnum.TEMPSTATUS.getVal(),MallStatusEnum.BACKMODIFY.getVal(),MallStatusEnum.SOLDOUT.getVal());
            if((prodpool == null || unSoldStatus.contains(prodpool.getString("mallstatus")))
                    && "true".equals(getView().getFormShowParameter().getCustomParam("editEntry"))){
                return true;
            }
        }
        return false;
    }

    /**
     * 按多规格、新增状态及引入方式控制属性类型和属性值是否必录
     */
    private void initAttrEntry(){
        // Marks the attribute type and value text fields as must-input; pmm_prodinfochange forms
        // and forms without a mulmodel field are skipped. The first test holds for single-model
        // goods, and for goods that are neither new (page cache new unset) nor in status A, or
        // were opened with atrMap, provided operate is not "setmulsku". The second holds for saved
        // multi-model goods that are not new. Example: a new multi-model goods fails both tests,
        // so its attribute columns stay optional.
        if("pmm_prodinfochange".equals(getModel().getDataEntityType().getName())) {
            return;
        }
        List<String> properties = DynamicObjectUtil.getDynamicAllProperties(this.getModel().getDataEntity(true));
        if (properties.contains("mulmodel")) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object mulmodel = this.getModel().getValue("mulmodel");
            String isNew = this.getPageCache().get("new");
            Object atrMap = customParams.get("atrMap");
            String status = this.getModel().getDataEntity(true).getString("status");

            if ((StringUtils.isEmpty(isNew) && !"A".equals(status) || null != atrMap)
                    && !"setmulsku".equals(customParams.get("operate"))
                    || !Boolean.parseBoolean(String.valueOf(mulmodel))) {
                ComboEdit attributetypetext = (ComboEdit) this.getControl("attributetypetext");
                attributetypetext.setMustInput(true);

                TextEdit prodattributevaluetext = (TextEdit) this.getControl("prodattributevaluetext");
                prodattributevaluetext.setMustInput(true);
            }
            if (StringUtils.isEmpty(isNew) && Boolean.parseBoolean(String.valueOf(mulmodel))
                && (0L != this.getModel().getDataEntity().getLong("id"))) {
                ComboEdit attributetypetext = (ComboEdit) this.getControl("attributetypetext");
                attributetypetext.setMustInput(true);

                TextEdit prodattributevaluetext = (TextEdit) this.getControl("prodattributevaluetext");
                prodattributevaluetext.setMustInput(true);
            }
        }
    }

    /**
     * 字段启用控制，根据多sku与否控制是否启用字段
     */
    private void doFieldEnableByMulModel(){
        // Lays out the form for single or multi-model goods; pmm_prodinfochange and forms without
        // mulmodel are left alone. Three cases: on a page opened with operate = "setmulsku" for
        // goods that are not new and with no pending ignoremsg, the goods is forced to
        // multi-model; on a page opened with atrMap it is shown as plain single goods and the
        // method returns; otherwise the layout follows mulmodel and whether the goods is a saved
        // multi-model goods that is not new.
        if ("pmm_prodinfochange".equals(this.getModel().getDataEntityType().getName())){
            return;
        }
        List<String> properties = DynamicObjectUtil.getDynamicAllProperties(this.getModel().getDataEntity(true));
        if(properties.contains("mulmodel")){
            Object mulModel = this.getModel().getValue("mulmodel");
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String status = this.getModel().getDataEntity(true).getString("status");
            // beforeDoOperation sets ignoremsg when an operation runs with mulmodel false; while
            // it is present a setmulsku page is not forced back to multi-model. Here mulmodel is
            // forced on and locked, the SPU container shown and the single attribute area hidden;
            // batch save is hidden for status A and shown otherwise.
            if ("setmulsku".equals(customParams.get("operate")) && StringUtils.isEmpty(this.getPageCache().get("new")) && StringUtils.isEmpty(this.getPageCache().get("ignoremsg"))){
                this.getModel().setValue("mulmodel",true);
                mulModel = true;
                this.getView().setEnable(false,"mulmodel");
                this.getView().setVisible(true,"spucontent");
                this.getView().setVisible(false,"advconap");
                if ("A".equals(status)){
                    this.getView().setVisible(false,"batchsave");
                }else{
                    this.getView().setVisible(true,"batchsave");
                }

            }else{
                String isNew = this.getPageCache().get("new");
                Object atrMap = customParams.get("atrMap");
                // A page prefilled from an SPU attribute map keeps mulmodel locked, shows the
                // attribute area and hides the SPU container, the viewskus button and batch save.
                // The early return also skips the header locks and the field snapshot at the end
                // of the method.
                if (null != atrMap){
                    this.getView().setEnable(false,"mulmodel");
                    this.getView().setVisible(false, "spucontent");
                    this.getView().setVisible(false, "viewskus");
                    this.getView().setVisible(true, "advconap");
                    this.getView().setVisible(false, "batchsave");
                    this.getView().setVisible(false, "batchsave");
                    return;
                }
                // A saved multi-model goods that is not new shows mulmodel but locked, with the
                // attribute area visible and the SPU container and batch save hidden.
                if (StringUtils.isEmpty(isNew) && Boolean.parseBoolean(String.valueOf(mulModel)) && 0 != this.getModel().getDataEntity().getLong("id")){
                    this.getView().setVisible(true, "mulmodel");
                    this.getView().setEnable(false,"mulmodel");
                    this.getView().setVisible(false, "spucontent");
                    this.getView().setVisible(true, "advconap");
                    this.getView().setVisible(false, "batchsave");
                }else{
                    this.getView().setVisible(true, "mulmodel");
                    this.getView().setEnable(true,"mulmodel");
                    if (Boolean.parseBoolean(String.valueOf(mulModel))){
                        this.getView().setVisible(true, "spucontent");
                        this.getView().setVisible(false, "advconap");
                        this.getView().setVisible(true, "batchsave");
                    }else{
                        this.getView().setVisible(false, "spucontent");
                        this.getView().setVisible(true, "advconap");
                        this.getView().setVisible(false, "batchsave");
                    }
                }
            }
            // ignoremsg is removed here once it has been seen, so it affects only the first layout
            // pass after the operation that set it, unless doMulModelChange consumed it first.
            if(!StringUtils.isEmpty(this.getPageCache().get("ignoremsg"))){
                this.getPageCache().remove("ignoremsg");
            }
            // For multi-model goods the fields shared with the SPU page (supplier, creating
            // organization, category, currency) and the attribute grid with its buttons are
            // locked, and for saved goods saveSpuFieldCache snapshots unit, brand, keyword,
            // material and auxiliary unit so checkFieldChange can tell at save whether a shared
            // field changed. Single-model goods get all of these enabled again.
            if(Boolean.parseBoolean(String.valueOf(mulModel))){
                this.getView().setEnable(false,"supplier","createorg","category","curr");
                this.getView().setEnable(false,"prodattributeentry","btnaddrow","btndelrow","advconbaritemap","advconbaritemap1");
                long id = this.getModel().getDataEntity().getLong("id");
                if (0 != id){
                    saveSpuFieldCache();
                }

            } else{
                this.getView().setEnable(true,"prodattributeentry","btnaddrow","btndelrow","advconbaritemap","advconbaritemap1");
                this.getView().setEnable(true,"supplier","createorg","category","curr");
            }
        }
    }

    /**
     * Fills defaults for new goods and marks the page as new. Category comes from the custom
     * parameter node when given and is cleared otherwise; the currency from the mall default when
     * one is set; standard, prodmatmappingstatus and prodtype are set to fixed values.
     * setCreateOrgValue runs before doSupplierChange, so with getDefaultMalVersion false and a
     * supplier already set, the organization derived from the supplier replaces the one chosen
     * from the list filter.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if(null != customParams.get("node")){
            this.getModel().setValue("category", customParams.get("node"));
        }else{
            this.getModel().setValue("category", null);
        }
        if (StringUtils.isNotBlank(MalOrderUtil.getDefaultCurrency())){
            this.getModel().setValue("curr", MalOrderUtil.getDefaultCurrency());
        }
        this.getModel().setValue("standard", "944841720602823680");
        this.getModel().setValue("prodmatmappingstatus", "0");
        setCreateOrgValue(customParams);
        doSupplierChange(MalOrderUtil.getDefaultMalVersion());
        this.getModel().setValue("prodtype", 1576866653114004480L);
        // 根据SPU生成SKU信息
        this.createDataBySpu();
        // A page opened with operate = "setmulsku" starts as multi-model; createDataBySpu may
        // already have set mulmodel when an atrMap was passed.
        Object operate = customParams.get("operate");
        if(!ObjectUtils.isEmpty(operate) && "setmulsku".equals(operate)){
            this.getModel().setValue("mulmodel", Boolean.TRUE);
        }
        //  新增时默认为true
        this.getPageCache().put("new", "true");
        // 价格行默认值
        DynamicObjectCollection protocolentry = this.getModel().getEntryEntity("protocolentry");
        // Price rows present on the new data get the default link labels; these are display text
        // only and change no price data.
        for (int index = 0; index < protocolentry.size(); index++) {
            this.setProtocolEntryDefaultValue(index);
        }
    }

    /**
     * Prefills the goods from the caller's custom parameters when atrMap is present: category,
     * supplier, creating organization and SPU number come from string parameters, mulmodel is set,
     * and one attribute row is added per atrMap entry. atrMap is a JSON object from attribute id
     * to value id, both as strings. Example: {"11":"21"} adds a row with attribute 11 and its
     * type, group name and name as text, and value 21 with its name. Ids are compared as strings
     * with getString("id"); a row whose ids match nothing keeps those fields empty.
     */
    private void createDataBySpu() {
        IDataModel model = this.getModel();
        if (null != this.getView().getFormShowParameter().getCustomParam("atrMap")){
            String category = (String) this.getView().getFormShowParameter().getCustomParam("categoryId");
            String createorg = (String) this.getView().getFormShowParameter().getCustomParam("orgId");
            String supplier = (String) this.getView().getFormShowParameter().getCustomParam("supplierId");
            String atrMap = (String) this.getView().getFormShowParameter().getCustomParam("atrMap");
            String number = (String) this.getView().getFormShowParameter().getCustomParam("number");
            model.setValue("category", category);
            model.setValue("supplier", supplier);
            model.setValue("createorg", createorg);
            model.setValue("spunumber", number);
            model.setValue("mulmodel", Boolean.TRUE);
            DynamicObjectCollection attrCol = (DynamicObjectCollection) model.getValue("prodattributeentry");
            Map<String, String> attributeMap = (Map<String, String>) SerializationUtils.fromJsonString(atrMap, Map.class);
            Map<Long, Long> newAtrMap = new HashMap<>(attributeMap.size());
            for (Map.Entry<String, String> entry : attributeMap.entrySet()){
                // Keys and values must parse as longs for the two id filters; a non-numeric id
                // throws NumberFormatException from Long.valueOf.
                newAtrMap.put(Long.valueOf(entry.getKey()), Long.valueOf(entry.getValue()));
            }
            QFilter atrFilter = new QFilter("id", "in", newAtrMap.keySet());
            // Attributes and values are each loaded with one query and then matched to the map
            // entries by scanning the loaded arrays, so the number of queries does not grow with
            // the number of rows.
            DynamicObject[] atrDyoCol = BusinessDataServiceHelper.load("ent_prodattribute", "id,name,prodattributename,prodattributegroup,attributetype", new QFilter[]{atrFilter});
            QFilter filter = new QFilter("id", "in", newAtrMap.values());
            DynamicObject[] atrValDyoCol = BusinessDataServiceHelper.load("ent_prodattributevalue", "id,name", new QFilter[]{filter});
            for (Map.Entry<String, String> entry : attributeMap.entrySet()){
                DynamicObject entryDyo = attrCol.addNew();
                for (DynamicObject atrDyn : atrDyoCol) {
                    if (atrDyn.getString("id").equals(entry.getKey())){
                        entryDyo.set("prodattribute", atrDyn);
                        entryDyo.set("attributetypetext", atrDyn.getString("attributetype"));
                        if (null != atrDyn.getDynamicObject("prodattributegroup")){
                            entryDyo.set("prodattributegrouptext", atrDyn.getString("prodattributegroup.name"));
                        }
                        entryDyo.set("prodattributetext", atrDyn.getString("name"));
                    }
                }
                for (DynamicObject atrDyn : atrValDyoCol) {
                    if (atrDyn.getString("id").equals(entry.getValue())){
                        entryDyo.set("prodattributevalue", atrDyn);
                        entryDyo.set("prodattributevaluetext", atrDyn.getString("name"));
                    }
                }
            }
        }
    }

    /**
     * Copied goods get their creating organization recomputed like new goods and are marked new;
     * their price rows are cleared, since those rows hold the product pool and protocol references
     * of the source goods.
     */
    @Override
    public void afterCopyData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        setCreateOrgValue(customParams);
        doSupplierChange(MalOrderUtil.getDefaultMalVersion());
        //  复制时默认为true
        this.getPageCache().put("new", "true");
        this.getModel().deleteEntryData("protocolentry");
    }

    /**
     * Picks the creating organization. The list filter's createOrgFilterValueList is walked in
     * order and each id found among OrgUtil.getAllPurViewPermissionOrgs for pmm_prodmanage is set,
     * so the last permitted id wins. Example: ["5","7"] with permission on 7 only gives 7; with
     * permission on both, also 7. When nothing was set and the list's first entry is non-blank,
     * the field stays empty; otherwise the current organization is used if it is permitted and
     * flagged fispurchase in bos_org.
     */
    @SuppressWarnings("all")
    private void setCreateOrgValue(Map<String, Object> customParams) {
        List<Long> purOrgIds = OrgUtil.getAllPurViewPermissionOrgs("pmm_prodmanage");
        Object createOrgFilterValueListJson = customParams.get("createOrgFilterValueList");
        if (null != createOrgFilterValueListJson){
            List<String> createOrgFilterValueList = (List<String>) createOrgFilterValueListJson;
            for (String orgId : createOrgFilterValueList){
                if (StringUtils.isNotBlank(orgId)){
                    if (purOrgIds.contains(Long.valueOf(orgId))){
                        this.getModel().setValue("createorg", Long.valueOf(orgId));
                    }
                }

            }
        }
        if (this.getModel().getValue("createorg") == null ){
            if (null != createOrgFilterValueListJson && !((List<String>) createOrgFilterValueListJson).isEmpty()
                    && StringUtils.isNotBlank(((List<String>) createOrgFilterValueListJson).get(0))){
                return;
            }
            if (purOrgIds.contains(RequestContext.get().getOrgId())){
                DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "id,fispurchase", new QFilter[]{new QFilter("id","=",RequestContext.get().getOrgId())});
                if (orgDyn.getBoolean("fispurchase")){
                    this.getModel().setValue("createorg", RequestContext.get().getOrgId());
                }
            }
        }
    }

    /**
     * Runs before every operation of the form. For pmm_prodmanage it first decides whether to set
     * the option variable batchspulinkgoods, then handles the operation key.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        String key = ((AbstractOperate)args.getSource()).getOperateKey();
        IDataModel model = this.getModel();
        FormOperate source = (FormOperate)args.getSource();
        OperateOption option = source.getOption();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if ("pmm_prodmanage".equals(this.getModel().getDataEntityType().getName())) {
            Object mulModel = this.getModel().getValue("mulmodel");
            // batchspulinkgoods tells afterDoOperation to save the embedded SPU page and rebuild
            // the SPU goods' price rows. It is set on setmulsku pages for goods that are not new
            // when mulmodel is on, and on other pages without atrMap unless the goods is a saved
            // multi-model goods that is not new. Example: saving new multi-model goods sets it;
            // saving existing multi-model goods opened normally does not, so afterDoOperation only
            // refreshes.
            if ("setmulsku".equals(customParams.get("operate")) && StringUtils.isEmpty(this.getPageCache().get("new"))){
                if(Boolean.parseBoolean(String.valueOf(mulModel))){
                    option.setVariableValue("batchspulinkgoods", "true");
                    source.setOption(option);
                }
            }else{
                Object atrMap = customParams.get("atrMap");
                String isNew = this.getPageCache().get("new");
                if (null == atrMap && !(StringUtils.isEmpty(isNew) && Boolean.parseBoolean(String.valueOf(mulModel)) && 0 != this.getModel().getDataEntity().getLong("id"))){
                    option.setVariableValue("batchspulinkgoods", "true");
                    source.setOption(option);
                }
            }
            // For single-model goods the ignoremsg flag changes how the next layout pass or
            // mulmodel change behaves (see doFieldEnableByMulModel and doMulModelChange), and
            // skuPageId is dropped so the SPU sync helpers stop writing to the embedded page. This
            // runs for every operation key, not only save.
            if(!Boolean.parseBoolean(String.valueOf(mulModel))){
                this.getPageCache().put("ignoremsg", "true");
                this.getPageCache().remove("skuPageId");
            }


        }

        switch(key) {

            // 保存
            case "save":
            // Save and submit: the SPU checks, the editor copy and the option variables run only
            // when checkHasOneEntry passes; checkSpu may cancel, and withSave and
            // addSaveOpVariableValue still run after it, changing only model values and option
            // variables.
            case "submit":
                this.addMustInputProperties();
                if (this.checkHasOneEntry(args)) {
                    this.checkSpu(args);
                    this.withSave(model, args);
                    this.addSaveOpVariableValue(args);
                }
    			break;
    		// Batch save checks the SPU page only; the price row and editor steps are skipped.
    		case "batchsave":
                this.checkSpu(args);
    		    break;
    		// Before deletion runs, the goods id is passed to
    		// PbdMalElasticSearchUtils.MalGoodsIncrSyn for pmm_prodmanage.
    		case "delete":
                DynamicObject dataEntity = this.getModel().getDataEntity();
                if (null != dataEntity){
                    PbdMalElasticSearchUtils.MalGoodsIncrSyn("pmm_prodmanage",dataEntity.getLong("id"));
                }
                break;
    		// viewskus is cancelled unless other goods are linked to the same SPU.
    		case "viewskus":
    		    this.checkViewSpus(args);
    		    break;
            // Row deletion is validated and may be cancelled in favour of a confirm dialog that
            // deletes the rows itself.
            case "deletegoodsentry":
                this.deleteGoodsEntryValid(args);
                break;
            // The edit-entry save skips the SPU and row checks but still marks the tax price
            // required and passes the product pool ids to remove.
            case "editentrysave":
                this.addMustInputProperties();
                this.addSaveOpVariableValue(args);
                break;
    		default:
    			break;
        }
    }

    /**
     * 保存校验
     * @return boolean return true的时候才继续后续的保存校验
     **/
    private boolean checkHasOneEntry(BeforeDoOperationEventArgs args) {
        // Cancels save or submit when there are no price rows or the first row's entry_taxprice is
        // zero, with a tip asking for at least one priced row. Only row 0 is tested, so a zero
        // price on a later row passes. Example: rows priced 0 and 12 are refused; rows priced 12
        // and 0 pass.
        DynamicObjectCollection protocolentry = this.getModel().getEntryEntity("protocolentry");
        if (CollectionUtils.isEmpty(protocolentry) || BigDecimal.ZERO.compareTo(protocolentry.get(0).getBigDecimal("entry_taxprice")) == 0){
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请至少维护一行价格及可采购范围。","GoodsManageEdit_45","scm-pmm-formplugin",new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 添加必填引导
     */
    private void addMustInputProperties(){
        // 添加引导必填
        AmountEdit entry_taxprice = (AmountEdit) this.getControl("entry_taxprice");
        // Both the control and its property are marked, so the form shows the required marker and
        // the property itself is flagged must-input; the PriceProp cast expects entry_taxprice to
        // be a price field. getEntityType gives this form a clone of the entity type, which is the
        // type whose property is changed here.
        entry_taxprice.setMustInput(true);
        PriceProp taxPriceProp = (PriceProp) entry_taxprice.getProperty();
        taxPriceProp.setMustInput(true);
    }

    /**
     * Runs two passes over the selected price rows. The first cancels with a tip when a selected
     * row has a product pool whose mall status is not TEMPSTATUS, since the tip says rows that
     * have been listed cannot be deleted. The second, reached when every linked pool is
     * TEMPSTATUS, cancels the operation and shows a confirm whose Yes in confirmCallBack deletes
     * the rows. When no selected row has a pool, true is returned and the operation goes on.
     * Example: rows without pools plus one row with a TEMPSTATUS pool lead to the confirm.
     */
    private boolean deleteGoodsEntryValid(BeforeDoOperationEventArgs args) {
        EntryGrid grid = (EntryGrid) this.getView().getControl("protocolentry");
        int[] selectRows = grid.getSelectRows();
        for (int selectRow : selectRows) {
            DynamicObject prodpool = (DynamicObject) this.getModel().getValue("prodpool", selectRow);
            if (null != prodpool) {
                String mallstatus = prodpool.getString("mallstatus");
                if (!MallStatusEnum.TEMPSTATUS.getVal().equals(mallstatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("进行过上架的商品行不支持删除。","GoodsManageEdit_44","scm-pmm-formplugin",new Object[0]));
                    args.setCancel(true);
                    return false;
                }
            }
        }
        for (int selectRow : selectRows) {
            DynamicObject prodpool = (DynamicObject) this.getModel().getValue("prodpool", selectRow);
            if (null != prodpool) {
                String mallstatus = prodpool.getString("mallstatus");
                if (MallStatusEnum.TEMPSTATUS.getVal().equals(mallstatus)) {
                    this.getView().showConfirm(ResManager.loadKDString("行删除后无法恢复，确定要删除吗？","GoodsManageEdit_43","scm-pmm-formplugin",new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletegoodsentry"));
                    args.setCancel(true);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Lets viewskus go on only for multi-model goods with an SPU number whose pmm_spu has a
     * linked-SKU row pointing at other goods (id different from this one and not 0). Every other
     * case cancels and shows the no-other-SKU error. Example: an SPU whose only linked row is this
     * goods is refused.
     */
    private void checkViewSpus(BeforeDoOperationEventArgs args) {
        Object mulmodel = this.getModel().getValue("mulmodel");
        if (Boolean.parseBoolean(String.valueOf(mulmodel))){
            Object spuNumber = this.getModel().getValue("spunumber");
            if (!ObjectUtils.isEmpty(spuNumber)){
                long id = this.getModel().getDataEntity(true).getLong("id");
                QFilter qFilter = new QFilter("number", "=", String.valueOf(spuNumber));
                QFilter goodsQFilter = new QFilter("spuskumapentry.goods.id", "!=", id);
                goodsQFilter.and(new QFilter("spuskumapentry.goods.id", "!=", 0L));
                qFilter.and(goodsQFilter);
                boolean isExists = QueryServiceHelper.exists("pmm_spu", qFilter.toArray());
                if (isExists){
                    return;
                }
            }
        }
        args.setCancel(true);
        String msg = ResManager.loadKDString("没有其他SKU数据。", "GoodsManageEdit_8", "scm-pmm-formplugin", new Object[0]);
        this.getView().showErrorNotification(msg);
    }

    /**
     * 校验spu
     */
    private void checkSpu(BeforeDoOperationEventArgs args) {
        // Checks the embedded SPU page for multi-model goods, or the attribute rows for
        // single-model goods, cancelling args at the first failing check. pmm_prodinfochange forms
        // and forms without mulmodel skip all checks, and multi-model goods without an embedded
        // page (no skuPageId) are not checked either.
        if ("pmm_prodinfochange".equals(getModel().getDataEntityType().getName())) {
            return;
        }
        // 多规格才校验SPU
        List<String> properties = DynamicObjectUtil.getDynamicAllProperties(getModel().getDataEntity(true));
        if (properties.contains("mulmodel")) {
            Object mulmodel = getModel().getValue("mulmodel");
            if (Boolean.parseBoolean(String.valueOf(mulmodel))) {
                String skuPageId = getPageCache().get("skuPageId");
                if (!StringUtils.isEmpty(skuPageId)) {
                    // 批量保存SKU时不需要重新校验
                    if (null != getPageCache().get("batchsavesku")) {
                        // confirmCallBack sets batchsavesku just before it reinvokes save or
                        // submit after the user agreed, so the reinvoked operation passes without
                        // repeating the checks, and the flag is used up here.
                        getPageCache().remove("batchsavesku");
                        return;
                    }
                    // The SPU page model is reached through its page id; all checks below read
                    // that page's unsaved data.
                    IDataModel prodModel = getView().getView(skuPageId).getModel();
                    // 校验基本规格
                    DynamicObjectCollection baseattributeentry =
                            prodModel.getDataEntity(true).getDynamicObjectCollection("baseattributeentry");
                    // 基本规格不能为空
                    if (baseattributeentry.size() == 0) {
                        String msg = ResManager.loadKDString("请先填写“基本规格”。", "GoodsManageEdit_19",
                                "scm-pmm-formplugin");
                        getView().showErrorNotification(msg);
                        args.setCancel(true);
                        return;
                    }
                    DynamicObjectCollection spuskumapentry =
                            prodModel.getDataEntity(true).getDynamicObjectCollection("spuskumapentry");
                    // 关联SKU不能为空
                    if (spuskumapentry.size() == 0) {
                        String msg = ResManager.loadKDString("“关联SKU”为空，请先“生成关联SKU”。", "GoodsManageEdit_17",
                                "scm-pmm-formplugin");
                        getView().showErrorNotification(msg);
                        args.setCancel(true);
                        return;
                    }
                    // SPU数据规则校验
                    String errStr = validateSpu(prodModel);
                    if (errStr.length() > 0) {
                        String msg = ResManager.loadKDString("处理失败。", "GoodsManageEdit_11", "scm-pmm-formplugin");
                        getView().showMessage(msg, errStr, MessageTypes.Default);
                        args.setCancel(true);
                        return;
                    }
                    // The code rule is looked up with a null organization id; the empty and
                    // duplicate number checks below apply only when none is found.
                    String orgId = null;
                    CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("pmm_prodmanage",
                            getModel().getDataEntity(true), orgId);
                    // 无编码规则时校验SKU编码是否为空或重复
                    if (null == codeRule) {
                        Set<Integer> emptySeq = new HashSet<>(16);
                        Set<Integer> repeatSeq = new HashSet<>(16);
                        for (DynamicObject row : spuskumapentry) {
                            if (StringUtils.isEmpty(row.getString("skunumber"))) {
                                emptySeq.add(row.getInt("seq"));
                            }
                        }
                        // Duplicates are found by comparing each numbered row with every other
                        // numbered row, so both rows of a pair land in repeatSeq. Example: seq 1
                        // empty, seq 2 and 3 both "A01" give emptySeq {1} and repeatSeq {2,3},
                        // three problems, so the message box branch lists all three.
                        for (DynamicObject row : spuskumapentry) {
                            if (StringUtils.isEmpty(row.getString("skunumber"))) {
                                continue;
                            }
                            for (DynamicObject tarRow : spuskumapentry) {
                                if (StringUtils.isEmpty(tarRow.getString("skunumber")) || row.getInt("seq") == tarRow.getInt("seq")) {
                                    continue;
                                }
                                if (row.getString("skunumber").equals(tarRow.getString("skunumber"))) {
                                    repeatSeq.add(row.getInt("seq"));
                                }
                            }
                        }
                        // A single problem is shown as a notification; two or more are listed one
                        // per line in a message box. The seq values come from HashSets, so the
                        // lines need not follow seq order.
                        if (emptySeq.size() + repeatSeq.size() == 1) {
                            // “商品编码”为空
                            if (emptySeq.size() > 0) {
                                String msg = ResManager.loadKDString("请填写“关联SKU”第{0}行：“商品编码”。",
                                        "GoodsManageEdit_9", "scm-pmm-formplugin", emptySeq.toArray()[0]);
                                getView().showErrorNotification(msg);
                            }
                            // “商品编码”重复
                            if (repeatSeq.size() > 0) {
                                String msg = ResManager.loadKDString("“关联SKU”第{0}行：“商品编码”已存在，请修改。",
                                        "GoodsManageEdit_10", "scm-pmm-formplugin", repeatSeq.toArray()[0]);
                                getView().showErrorNotification(msg);
                            }
                            args.setCancel(true);
                            return;
                        } else if (emptySeq.size() + repeatSeq.size() > 1) {
                            StringBuilder strBuilder = new StringBuilder();
                            // “商品编码”为空
                            for (Integer seq : emptySeq) {
                                strBuilder.append(ResManager.loadKDString("请填写“关联SKU”第{0}行：“商品编码”。",
                                        "GoodsManageEdit_9", "scm-pmm-formplugin", seq)).append("\n");
                            }
                            // “商品编码”重复
                            for (Integer seq : repeatSeq) {
                                strBuilder.append(ResManager.loadKDString("“关联SKU”第{0}行：“商品编码”已存在，请修改。",
                                        "GoodsManageEdit_10", "scm-pmm-formplugin", seq)).append("\n");
                            }
                            if (strBuilder.length() > 0) {
                                String msg = ResManager.loadKDString("处理失败。", "GoodsManageEdit_11",
                                        "scm-pmm-formplugin");
                                getView().showMessage(msg, strBuilder.toString(), MessageTypes.Default);
                            }
                            args.setCancel(true);
                            return;
                        }
                    }
                    // Required SKU fields are checked after the number checks, so a page with a
                    // number problem reports that first.
                    String mustInputMsg = validateSpuMustInput(spuskumapentry);
                    if (mustInputMsg.length() > 0) {
                        String msg = ResManager.loadKDString("处理失败。", "GoodsManageEdit_11", "scm-pmm-formplugin");
                        getView().showMessage(msg, mustInputMsg, MessageTypes.Default);
                        args.setCancel(true);
                        return;
                    }
                    // 是否进入新增规格流程，弹出提示框确认是否生成
                    int goodsCount = 0;
                    // Linked-SKU rows without a goods reference are SKUs still to be generated.
                    for (DynamicObject row : spuskumapentry) {
                        if (null == row.get("goods")) {
                            ++goodsCount;
                        }
                    }
                    String key = ((AbstractOperate) args.getSource()).getOperateKey();
                    // The operation key is cached under operate so confirmCallBack can reinvoke
                    // the same save or submit.
                    getPageCache().put("operate", key);
                    // With pending rows the operation is cancelled and the user is asked to
                    // confirm generating that many SKUs, e.g. three for three rows without goods;
                    // without pending rows only the shared-field check remains, which cancels when
                    // it has to ask.
                    if (goodsCount > 0) {
                        args.setCancel(true);
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("batchsavesku", this);
                        // 将按规格自动生成{0}个SKU，确定生成吗？
                        String confirmTip =
                                ResManager.loadKDString("将按规格自动生成{0}个SKU，确定生成吗？", "GoodsManageEdit_4",
                                        "scm-pmm-formplugin", goodsCount);
                        getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                                confirmCallBacks);
                    } else {
                        // 共性字段变化校验提示
                        boolean isChange = checkFieldChange();
                        if (!isChange) {
                            args.setCancel(true);
                        }
                    }
                }
            } else {
                // 单规格编辑时处理事件
                DynamicObject dataEntity = getModel().getDataEntity(true);
                // 校验商品规格
                DynamicObjectCollection prodattributeentry = dataEntity.getDynamicObjectCollection("prodattributeentry");
                StringBuilder msgBuilder = new StringBuilder();
                StringBuilder mustInputMsgBuilder = new StringBuilder();
                // For each attribute row, when the linked attribute is set and the row's name text
                // equals the attribute's class name, the group text must equal the attribute's
                // group name, or be empty when the attribute has no group. Example: attribute
                // Color in group Basic with group text Extra adds a mismatch line for that row.
                // The texts are trimmed, so they are expected non-null.
                for (DynamicObject row : prodattributeentry) {
                    DynamicObject prodattribute = row.getDynamicObject("prodattribute");
                    DynamicObject prodattributevalue = row.getDynamicObject("prodattributevalue");
                    String prodattributetext = row.getString("prodattributetext").trim();
                    String prodattributevaluetext = row.getString("prodattributevaluetext").trim();
                    // 检查规格名称是否存在
                    if ((null != prodattribute && prodattributetext.equals(prodattribute
                            .getDynamicObject("prodattributename").getString("name")))) {
                        // 校验规格分组是否匹配
                        DynamicObject prodattributegroup = prodattribute.getDynamicObject("prodattributegroup");
                        String prodattributegrouptext = row.getString("prodattributegrouptext").trim();
                        if ((null == prodattributegroup && !StringUtils.isEmpty(prodattributegrouptext))
                                || (null != prodattributegroup && !prodattributegrouptext
                                .equals(prodattributegroup.getString("name")))) {
                            // “商品规格”第{0}行：“规格名称”无法匹配“规格分组”，请修改。
                            String msg = ResManager.loadKDString("“商品规格”第{0}行：“规格名称”无法匹配“规格分组”，请修改。",
                                    "GoodsManageEdit_30", "scm-pmm-formplugin", row.getInt("seq"));
                            msgBuilder.append(msg).append("\n");
                        }
                    } else if (null != prodattributevalue && prodattributevaluetext
                            .equals(prodattributevalue.getString("name"))) { // 检查规格值是否存在
                        String msg = ResManager.loadKDString("“商品规格”第{0}行：“规格值”无法匹配“规格名称”，请修改。",
                                "GoodsManageEdit_31", "scm-pmm-formplugin", row.getInt("seq"));
                        msgBuilder.append(msg).append("\n");
                    }
                    // 检查规格值是否为空
                    if (StringUtils.isEmpty(prodattributevaluetext.trim())) {
                        String msg = ResManager.loadKDString("请填写“商品规格”第{0}行：“规格值”。",
                                "GoodsManageEdit_35", "scm-pmm-formplugin", row.getInt("seq"));
                        mustInputMsgBuilder.append(msg).append("\n");
                    }
                }
                // Missing values are reported before mismatches and stop the method, titled as a
                // failed save or, for submit, a failed submit; mismatch lines appear only when
                // every value is filled.
                if (mustInputMsgBuilder.length() > 0) {
                    String key = ((AbstractOperate) args.getSource()).getOperateKey();
                    String msg = ResManager.loadKDString("保存失败。", "GoodsManageEdit_33", "scm-pmm-formplugin");
                    if ("submit".equals(key)) {
                        msg = ResManager.loadKDString("提交失败。", "GoodsManageEdit_34", "scm-pmm-formplugin");
                    }
                    getView().showMessage(msg, mustInputMsgBuilder.toString(), MessageTypes.Default);
                    args.setCancel(true);
                    return;
                }
                if (msgBuilder.length() > 0) {
                    String msg = ResManager.loadKDString("处理失败。", "GoodsManageEdit_11", "scm-pmm-formplugin");
                    getView().showMessage(msg, msgBuilder.toString(), MessageTypes.Default);
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * SPU必填校验
     */
    private String validateSpuMustInput(DynamicObjectCollection spuskumapentry) {
        // Collects one line per missing field on the SPU page's linked-SKU rows: product name,
        // settlement tax price (null or zero) and main picture, in that order per row. An empty
        // result means every row passes. Example: row 2 with a name but a zero price and no
        // picture gives two lines for row 2.
        StringBuilder strBuilder = new StringBuilder();
        for (DynamicObject row : spuskumapentry) {
            if (StringUtils.isEmpty(row.getString("skuname"))) {
                // “关联SKU”第{0}行：请填写“商品名称”。
                strBuilder.append(ResManager.loadKDString("“关联SKU”第{0}行：请填写“商品名称”。", "GoodsManageEdit_12",
                        "scm-pmm-formplugin", row.getInt("seq")))
                        .append("\n");
            }
            if ((null == row.getBigDecimal("taxprice") || BigDecimal.ZERO.compareTo(row.getBigDecimal("taxprice")) == 0)) {
                // 请填写“关联SKU”第{0}行：“结算价”。
                strBuilder.append(ResManager.loadKDString("请填写“关联SKU”第{0}行：“结算价”。", "GoodsManageEdit_13",
                        "scm-pmm-formplugin", row.getInt("seq")))
                        .append("\n");
            }
            if (StringUtils.isEmpty(row.getString("thumbnail"))) {
                // “关联SKU”第{0}行：请录入“商品主图”。
                strBuilder.append(ResManager.loadKDString("“关联SKU”第{0}行：请录入“商品主图”。", "GoodsManageEdit_14",
                        "scm-pmm-formplugin", row.getInt("seq")))
                        .append("\n");
            }
        }
        return strBuilder.toString();
    }

    /**
     * 校验有效性
     */
    private String validateSpu(IDataModel prodModel) {
        // Builds one message line for each base attribute row of the SPU page whose name or value
        // text is blank after trimming: a row prefix, the name label if the name is blank, a
        // separator and the value label if the value is blank, then the closing text. Example: row
        // 2 with a name but no value gives the row 2 prefix, the separator with the value label,
        // and the closing text. Rows with both filled add nothing.
        StringBuilder errStr = new StringBuilder();
        DynamicObjectCollection baseattributeentry =
                prodModel.getDataEntity(true).getDynamicObjectCollection("baseattributeentry");
        for (DynamicObject row : baseattributeentry) {
            if (StringUtils.isEmpty(row.getString("prodattributetext").trim())
                    || StringUtils.isEmpty(row.getString("prodattributevaluetext").trim())) {
                // 基本规格第{0}行
                errStr.append(ResManager.loadKDString("基本规格第{0}行", "GoodsManageEdit_20", "scm-pmm-formplugin",
                        row.getInt("seq")));
                if (StringUtils.isEmpty(row.getString("prodattributetext").trim())) {
                    // “规格名称”
                    errStr.append(ResManager.loadKDString("“规格名称”", "GoodsManageEdit_21", "scm-pmm-formplugin"));
                }
                if (StringUtils.isEmpty(row.getString("prodattributevaluetext").trim())) {
                    // 、规格值
                    errStr.append("、“").append(ResManager.loadKDString("规格值", "GoodsManageEdit_22", "scm-pmm-formplugin"))
                            .append("”");
                }
                // 不能为空。
                errStr.append(ResManager.loadKDString("不能为空。", "GoodsManageEdit_23", "scm-pmm-formplugin"))
                        .append("\n");
            }
        }
        return errStr.toString();
    }

    /**
     * 共性字段变化校验
     */
    private boolean checkFieldChange() {
        // Compares the snapshot in page cache fields, written by saveSpuFieldCache, with the
        // current keyword, auxiliary unit, material, brand and unit ids. No snapshot means nothing
        // to compare and true. On a difference a Yes/No/Cancel dialog asks whether to update only
        // this goods (Yes) or all specification goods (No), and false is returned so the caller
        // cancels the running operation until the answer arrives. Example: brand "" in the
        // snapshot and brand 42 now opens the dialog.
        String fields = getPageCache().get("fields");
        if (!StringUtils.isEmpty(fields)) {
            Map<String, String> fieldMap = (Map<String, String>) SerializationUtils.fromJsonString(fields, Map.class);
            String keyword = fieldMap.get("keyword");
            String asstunit = fieldMap.get("asstunit");
            String materiel = fieldMap.get("materiel");
            String brand = fieldMap.get("brand");
            String unit = fieldMap.get("unit");

            DynamicObject info = getModel().getDataEntity(true);
            String tarKeyWord = info.getString("keyword");
            String tarAsstUnit = info.getDynamicObject("asstunit") == null ? "" : info.getString("asstunit.id");
            String tarMaterial = info.getDynamicObject("materiel") == null ? "" : info.getString("materiel.id");
            String tarBrand = info.getDynamicObject("brand") == null ? "" : info.getString("brand.id");
            String tarUnit = info.getDynamicObject("unit") == null ? "" : info.getString("unit.id");
            if (!keyword.equals(tarKeyWord) || !materiel.equals(tarMaterial) || !brand.equals(tarBrand)
                    || !asstunit.equals(tarAsstUnit) || !unit.equals(tarUnit)) {
                // 修改内容涉及多规格商品的共性字段，计量单位、商品品牌、搜索关键字、对应ERP物料、辅助单位，
                // 是否同步更新其他规格商品（已上架除外）？
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("fieldcompare", this);
                String confirmTip = ResManager.loadKDString(
                        "修改内容涉及多规格商品的共性字段：计量单位、商品品牌、"
                                + "搜索关键字、对应ERP物料、辅助单位，是否同步更新其他规格商品（已上架除外）？",
                        "GoodsManageEdit_5", "scm-pmm-formplugin");
                Map<Integer, String> btnNameMaps = new HashMap<>(16);
                // 仅更新当前商品。
                btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                        ResManager.loadKDString("仅更新当前商品。", "GoodsManageEdit_6", "scm-pmm-formplugin"));
                // 更新所有规格商品。
                btnNameMaps.put(MessageBoxResult.No.getValue(),
                        ResManager.loadKDString("更新所有规格商品。", "GoodsManageEdit_7", "scm-pmm-formplugin"));
                getView().showConfirm(confirmTip, "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default,
                        confirmCallBacks, btnNameMaps);
                return false;
            }
        }
        return true;
    }

    /**
     * Resumes flows paused for a dialog; the callback id names the dialog. Save and submit are
     * reinvoked through invokeOperation with the key cached under operate, after batchsavesku is
     * set so checkSpu lets them through.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // After the user agrees to generate SKUs the shared-field check runs again; when nothing
        // changed, updatefield is all and the cached operation runs again. When a field changed,
        // the fieldcompare dialog opens instead and operate stays cached for its callback.
        if ("batchsavesku".equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            boolean isChange = checkFieldChange();
            if (isChange) {
                getPageCache().put("updatefield", "all");
                getPageCache().put("batchsavesku", "true");
                if ("submit".equals(getPageCache().get("operate"))) {
                    this.getView().invokeOperation("submit");
                } else {
                    this.getView().invokeOperation("save");
                }
                getPageCache().remove("operate");
            }
        }
        // The chosen updatefield value reaches the SPU save through saveSpu. Cancel reruns
        // nothing, and operate is removed whatever the answer.
        if ("fieldcompare".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) { // 只更新差异字段
                getPageCache().put("batchsavesku", "true");
                getPageCache().put("updatefield", "part");
                if ("submit".equals(getPageCache().get("operate"))) {
                    this.getView().invokeOperation("submit");
                } else {
                    this.getView().invokeOperation("save");
                }
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) { // 强制覆盖全部字段
                getPageCache().put("batchsavesku", "true");
                getPageCache().put("updatefield", "all");
                if ("submit".equals(getPageCache().get("operate"))) {
                    this.getView().invokeOperation("submit");
                } else {
                    this.getView().invokeOperation("save");
                }
            }
            getPageCache().remove("operate");
        }
        // The dialog came from doMulModelChange, which runs after mulmodel has already changed.
        // Switched on: Yes embeds the SPU page and clears the attribute rows; any other answer
        // switches it back off and restores the single-model layout. Switched off: Yes lays the
        // form out again; any other answer switches it back on. mulmodelcache is set before each
        // switch-back so doMulModelChange ignores that change.
        if ("mulmodel".equals(callBackId)) { // 是否批量维护sku属性
            Object mulmodel = getModel().getValue("mulmodel");
            if (Boolean.parseBoolean(String.valueOf(mulmodel))) {
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    initGoodsSpu();
                    getModel().deleteEntryData("prodattributeentry");
                } else {
                    getPageCache().put("mulmodelcache", "false");
                    getModel().setValue("mulmodel", false);
                    this.getView().setVisible(Boolean.FALSE, new String[] { "spucontent" });
                    this.getView().setVisible(Boolean.TRUE, new String[] { "advconap" });
                }
            } else {
                if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
                    getPageCache().put("mulmodelcache", "true");
                    getModel().setValue("mulmodel", true);
                } else {
                    doFieldEnableByMulModel();
                }
            }
        }
        // The dialog came from doCategoryChange. Yes clears the SPU page's base and sales
        // attributes and gives it the new category as group; any other answer puts the SPU group
        // back as category, with revertcategoryold set so doCategoryChange skips that change.
        if ("category".equals(callBackId)) {// 是否更新类目
            String skuPageId = getPageCache().get("skuPageId");
            if (!StringUtils.isEmpty(skuPageId)) {
                IDataModel prodModel = this.getView().getView(skuPageId).getModel();
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    prodModel.deleteEntryData("baseattributeentry");
                    prodModel.deleteEntryData("saleattributeentry");
                    prodModel.setValue("group", getModel().getValue("category"));
                    this.getView().sendFormAction(this.getView().getView(skuPageId));// 切换类目 刷新商品基础属性和销售属性的动态列属性
                } else {
                    getPageCache().put("revertcategoryold", "true");
                    getModel().setValue("category", prodModel.getValue("group"));
                }
            }
        }
        // The dialog came from doAttributeTypeTextChange for the cached attribute row. Yes clears
        // that row's group, name and value, with ignoretextchange set first so the group text
        // handler skips the clearing. Any other answer restores the previous type from
        // oldattributetypetext, with revertattrtypeold set so the restore is not asked about
        // again.
        if ("attributetypetext".equals(callBackId)) {// 确认是否修改商品属性类型
            int prodAttrRowIndex = getProdAttrRowIndex();
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) { // 属性类型变更
                getPageCache().put("ignoretextchange", "true");
                getModel().setValue("prodattributegrouptext", null, prodAttrRowIndex);
                getModel().setValue("prodattributetext", null, prodAttrRowIndex);
                getModel().setValue("prodattributevaluetext", null, prodAttrRowIndex);
                getModel().setValue("prodattribute", null, prodAttrRowIndex);
                getModel().setValue("prodattributevalue", null, prodAttrRowIndex);
            } else { // 属性类型保持不变
                getPageCache().put("revertattrtypeold", "true");
                String oldattributetypetext = getPageCache().get("oldattributetypetext");
                getModel().setValue("attributetypetext", oldattributetypetext, prodAttrRowIndex);
            }
        }  
        // Only Yes deletes the selected rows; otherwise they stay, since beforeDoOperation already
        // cancelled the deletegoodsentry operation.
        if("deletegoodsentry".equals(callBackId)  && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
            deleteGoodsEntryConfirmCallBack();
        }
    }
    
    /**
     * 确认删除商品品池后的回调
     */
    private void deleteGoodsEntryConfirmCallBack() {
        // Deletes the rows selected at callback time, then copies the first remaining row's tax
        // price to the header.
        EntryGrid grid = (EntryGrid) this.getView().getControl("protocolentry");
        int[] selectRows = grid.getSelectRows();
        getModel().deleteEntryRows("protocolentry", selectRows);
        afterDeleteGoodsEntry();
    }
    
    /**
     * Copies the editors' text into content_tag and specification_tag, which afterBindData prefers
     * when the page is opened again. shopprice takes the header taxprice, and catlongnumber the
     * category's long number when a category is set.
     */
    private void withSave(IDataModel model, BeforeDoOperationEventArgs args) {
        RichTextEditor richTextEditor = (RichTextEditor)this.getControl("richtexteditorap");
        String text = richTextEditor.getText();
        model.setValue("content_tag", text);
        RichTextEditor richTextEditor1 = (RichTextEditor)this.getControl("richtexteditorap1");
        String text1 = richTextEditor1.getText();
        model.setValue("specification_tag", text1);
        BigDecimal shopprice = (BigDecimal)model.getValue("taxprice");
        model.setValue("shopprice", shopprice); 
      //添加单据上前台类目信息
        DynamicObject category = (DynamicObject) model.getValue("category");
        if(null != category){
            model.setValue("catlongnumber", category.get("longnumber"));
        }
    }
    
    /**
     * With getDefaultMalVersion true, passes two option variables to the save: isSaveFromEdit
     * "true" and deleteProdPoolIds, a comma-separated list of stored product pools that no current
     * row links and that carry no protocol. Example: stored pools 1 (no protocol), 2 (protocol)
     * and 3 (no protocol) with current rows on pool 3 give "1". Unsaved goods (id 0) get an empty
     * string.
     */
    private void addSaveOpVariableValue(BeforeDoOperationEventArgs args) {
        if (MalOrderUtil.getDefaultMalVersion()) {
            StringBuilder deleteProdPoolIds = new StringBuilder();
            DynamicObject dynamicObject = this.getModel().getDataEntity(true);
            DynamicObjectCollection newPoolEntry = this.getModel().getEntryEntity("protocolentry");
            Set<Long> newProdPoolIds = newPoolEntry.stream().filter(newEntry -> newEntry.getLong("prodpool_id") != 0)
                    .map(newEntry -> newEntry.getLong("prodpool_id")).collect(Collectors.toSet());
            if (dynamicObject.getLong("id") != 0) {
                // The stored rows are read from the database, not the model, so rows removed in
                // this session still show up; one result row comes back per stored price row.
                DynamicObjectCollection oldProdPoolEntry = QueryServiceHelper.query("pmm_prodmanage",
                        "protocolentry.prodpool,protocolentry.protocol",
                        new QFilter[] { new QFilter("id", "=", dynamicObject.getLong("id")) });
                for (DynamicObject oldEntry : oldProdPoolEntry) {
                    if (oldEntry.getLong("protocolentry.protocol") == 0
                            && !newProdPoolIds.contains(oldEntry.getLong("protocolentry.prodpool"))) {
                        deleteProdPoolIds.append(oldEntry.getLong("protocolentry.prodpool")).append(",");
                    }
                }
            }
            if (deleteProdPoolIds.length() > 0) {
                deleteProdPoolIds.deleteCharAt(deleteProdPoolIds.length() - 1);
            }
            OperateOption option = ((AbstractOperate) args.getSource()).getOption();
            option.setVariableValue("isSaveFromEdit", "true");
            option.setVariableValue("deleteProdPoolIds", deleteProdPoolIds.toString());
        }
    }

    
    /**
     * Dispatches value changes by field key. The row index comes from the first change in the set;
     * handlers for header fields do not use it. Keys not listed fall through without action.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String propertyName = e.getProperty().getName();
        IDataModel model = getModel();
        switch (propertyName) {
            // Header price changes recalculate each other in init mode; tax price and tax rate
            // also copy into the matching linked-SKU row of the SPU page.
            case "price":
                calTaxPriceByPrice(model);
                break;
            case "taxprice":
                calPriceByTaxPrice(model);
                updateSpuMapEntryField(propertyName);
                break;
            // Choosing an attribute clears its value first, then rejects an attribute already
            // linked on another row.
            case "prodattribute":
                model.setValue("prodattributevalue", null, rowIndex);
                doCheckAttribute(model, rowIndex);
                break;
            case "taxrate":
                calPriceByTaxPrice(model);
                updateSpuMapEntryField(propertyName);
                break;
            case "category":
                doCategoryChange(MalOrderUtil.getDefaultMalVersion());
                break;
            case "supplier":
                doSupplierChange(MalOrderUtil.getDefaultMalVersion());
                break;
            case "mulmodel":
                doMulModelChange();
                break;
            case "packinglist":
            case "guarantee":
                updateChildSpuPage(propertyName);
                break;
            case "thumbnail":
            case "picture1":
            case "picture2":
            case "picture3":
            case "picture4":
                updatePictureChildSpuPage(propertyName);
                break;
            case "prodattributetext":
                doProAttributetextChange(e, rowIndex);
                break;
            case "prodattributevaluetext":
                doProdAttributevalueText(e, rowIndex);
                break;
            case "attributetypetext":
                doAttributeTypeTextChange(e, rowIndex);
                break;
            case "name":
                updateSpuMapEntryField(propertyName);
                updateTabName();
                break;
            case "prodattributegrouptext":
                doProdAttributeGroupTextChange(e, rowIndex);
                break;
            case "createorg":// 云翻单 - 商品信息
                doCreateorgChange(MalOrderUtil.getDefaultMalVersion());
                break;
            case "entry_taxprice":// 云翻单 - 商品品池
                doEntryTaxPriceChange(e);
                break;
            case "entry_taxrate":// 云翻单 - 商品品池
                doEntryTaxRateChange(e);
                break;
            case "entry_price":// 云翻单 - 商品品池
                doEntryPriceChange(e);
                break;
            case "entry_pricetype":
                doEntryPriceTypeChange(e);
                break;
            case "entry_priceeffectdate":// 价格有效期从
                doEntryPriceEffectDateChange(e);
                break;
            case "entry_priceinvaliddate":// 价格有效期至
                doEntryPriceInValidDateChange(e);
                break;
        }

    }

    /**
     * 商品品池 - 价格有效期从数据校验
     */
    private void doEntryPriceEffectDateChange(PropertyChangedArgs e) {
        // Rejects a new price-valid-from date on a price row when it is before the protocol's
        // effect date or after the row's valid-to date, showing an error and writing back the old
        // value. The write-back is done in init mode so this handler does not run for it, and the
        // grid is refreshed to show it. A null new value or a missing date skips the matching
        // test.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Date protocolEffectDate = this.getProtocolEffectDate(rowIndex);
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        if (newValue != null && protocolEffectDate != null && protocolEffectDate.after((Date) newValue)) {
            getView().showErrorNotification(ResManager.loadKDString("“价格有效期从”不能早于协议生效日期。", "GoodsManageEdit_48", "scm-pmm-formplugin", new Object[0]));
            this.getModel().beginInit();
            this.getModel().setValue("entry_priceeffectdate", oldValue, rowIndex);
            this.getModel().endInit();
            this.updateViewProtocolEntry();
            return;
        }
        Object priceInvalidDate = this.getModel().getValue("entry_priceinvaliddate", rowIndex);
        if (newValue != null && priceInvalidDate != null && ((Date) newValue).after((Date) priceInvalidDate)) {
            getView().showErrorNotification(ResManager.loadKDString("“价格有效期从”不能晚于“价格有效期至”。", "GoodsManageEdit_49", "scm-pmm-formplugin", new Object[0]));
            this.getModel().beginInit();
            this.getModel().setValue("entry_priceeffectdate", oldValue, rowIndex);
            this.getModel().endInit();
            this.updateViewProtocolEntry();
        }

    }

    /**
     * 商品品池 - 价格有效期至数据校验
     */
    private void doEntryPriceInValidDateChange(PropertyChangedArgs e) {
        // Same rules for the valid-to date: not after the protocol's invalid date and not before
        // the row's valid-from date.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Date protocolInvalidDate = this.getProtocolInvalidDate(rowIndex);
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        if (newValue != null && protocolInvalidDate != null && protocolInvalidDate.before((Date) newValue)) {
            getView()
                    .showErrorNotification(ResManager.loadKDString("“价格有效期至”不能晚于协议失效日期。", "GoodsManageEdit_50", "scm-pmm-formplugin", new Object[0]));
            this.getModel().beginInit();
            this.getModel().setValue("entry_priceinvaliddate", oldValue, rowIndex);
            this.getModel().endInit();
            this.updateViewProtocolEntry();
            return;
        }
        Object priceEffectDate = this.getModel().getValue("entry_priceeffectdate", rowIndex);
        if (newValue != null && priceEffectDate != null && ((Date) newValue).before((Date) priceEffectDate)) {
            getView().showErrorNotification(ResManager.loadKDString("“价格有效期至”不能早于“价格有效期从”。", "GoodsManageEdit_51", "scm-pmm-formplugin", new Object[0]));
            this.getModel().beginInit();
            this.getModel().setValue("entry_priceinvaliddate", oldValue, rowIndex);
            this.getModel().endInit();
            this.updateViewProtocolEntry();
        }
    }

    /**
     * 获取协议生效日期
     */
    private Date getProtocolEffectDate(int rowIndex) {
        // Effect date behind a price row. The product pool's protocol entry (pmm_protocolentry_bd,
        // via protocolentry.entryid) is asked first for its price effect date; when there is no
        // pool, entry or date, the row's protocol header effectdate is used; null means no lower
        // limit is checked.
        DynamicObject prodpoolDyn = (DynamicObject) this.getModel().getValue("prodpool", rowIndex);
        if (prodpoolDyn != null) {
            long protocolEntryId = prodpoolDyn.getLong("protocolentry.entryid");
            DynamicObject protocolEntryDyn = QueryServiceHelper.queryOne("pmm_protocolentry_bd", "priceeffectdate",
                    new QFilter[] { new QFilter("id", "=", protocolEntryId) });
            Date priceeffectdate = protocolEntryDyn == null ? null : protocolEntryDyn.getDate("priceeffectdate");
            if (priceeffectdate != null) {
                return priceeffectdate;
            }
        }
        DynamicObject protocolDyn = (DynamicObject) this.getModel().getValue("protocol", rowIndex);
        if (protocolDyn != null) {
            return protocolDyn.getDate("effectdate");
        }
        return null;
    }

    /**
     * 获取协议失效日期
     */
    private Date getProtocolInvalidDate(int rowIndex) {
        // Same lookup for the invalid date: the protocol entry's price invalid date first, then
        // the protocol header invaliddate.
        DynamicObject prodpoolDyn = (DynamicObject) this.getModel().getValue("prodpool", rowIndex);
        if (prodpoolDyn != null) {
            long protocolEntryId = prodpoolDyn.getLong("protocolentry.entryid");
            DynamicObject protocolEntryDyn = QueryServiceHelper.queryOne("pmm_protocolentry_bd", "priceinvaliddate",
                    new QFilter[] { new QFilter("id", "=", protocolEntryId) });
            Date priceinvaliddate = protocolEntryDyn == null ? null : protocolEntryDyn.getDate("priceinvaliddate");
            if (priceinvaliddate != null) {
                return priceinvaliddate;
            }
        }
        DynamicObject protocolDyn = (DynamicObject) this.getModel().getValue("protocol", rowIndex);
        if (protocolDyn != null) {
            return protocolDyn.getDate("invaliddate");
        }
        return null;
    }

    /**
     * 商品品池 - 价格类型更改，价格联动更改
     */
    private void doEntryPriceTypeChange(PropertyChangedArgs e) {
        // When a row's price type becomes "B" and it already holds a stored ladder list, the first
        // tier's price is written to entry_price. The list is kept sorted by qtyfrom ascending, so
        // that is the lowest-quantity tier.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if ("B".equals(this.getModel().getValue("entry_pricetype", rowIndex))
                && StringUtils.isNotBlank(this.getModel().getValue("entrypricelist", rowIndex))) {
            String entrypricelist = (String) this.getModel().getValue("entrypricelist", rowIndex);
            List<LadderPriceInfo> ladderPrices = SerializationUtils.fromJsonStringToList(entrypricelist,
                    LadderPriceInfo.class);
            this.getModel().setValue("entry_price", ladderPrices.get(0).getLadprice());
        }
    }

    /**
     * 商品品池商品 单价更改，默认确认页签的单价
     */
    private void doEntryPriceChange(PropertyChangedArgs e) {
        // A change of entry_price on row 0 is copied to the header price, which runs the header
        // price handler; the changed row then gets its tax price recalculated.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (rowIndex == 0) {
            this.getModel().setValue("price", this.getModel().getValue("entry_price", rowIndex));
        }
        recalculateEntryPrice(rowIndex);

    }

    /**
     * Recomputes a row's tax price from entry_price and entry_taxrate with
     * CalculateUtils.calTaxPrice at the currency's price precision, nulls counted as zero. The
     * result is written in init mode so entry_taxprice's handler does not recompute entry_price
     * back, then the cell is refreshed. Example: with no currency on the header the scale is 6.
     */
    private void recalculateEntryPrice(int rowIndex) {
        IDataModel model = this.getModel();
        // 变更后的单价和税率
        BigDecimal price = null == model.getValue("entry_price", rowIndex) ? ZERO : (BigDecimal) model.getValue("entry_price", rowIndex);
        BigDecimal taxRate = null == this.getModel().getValue("entry_taxrate", rowIndex) ? ZERO : (BigDecimal) this.getModel().getValue("entry_taxrate", rowIndex);
        // 根据精度计算含税单价
        int scale = getPricePrecision(model);
        BigDecimal taxPrice = CalculateUtils.calTaxPrice(price, taxRate, scale);
        this.getModel().beginInit();// 开启初始化，不自动执行属性值设置
        model.setValue("entry_taxprice", taxPrice, rowIndex);
        this.getModel().endInit();
        this.getView().updateView("entry_taxprice", rowIndex);
    }

    /**
     * 商品品池 - 税率变更，价格联动更改，默认税率赋值
     */
    private void doEntryTaxRateChange(PropertyChangedArgs e) {
        // Row 0's tax rate id is copied to the header taxrateid; the row's price is then
        // recalculated from its tax price at the new rate.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (rowIndex == 0) {
            this.getModel().setValue("taxrateid", this.getModel().getValue("entry_taxrateid", rowIndex));
        }
        recalculatePriceByTaxPrice(rowIndex);

    }

    /**
     * 商品品池 - 含税单价变更，价格联动更改，默认含税单价赋值
     */
    private void doEntryTaxPriceChange(PropertyChangedArgs e) {
        // Row 0's tax price is copied to the header taxprice, whose handler recalculates the
        // header price and updates the SPU page; the row's price is then recalculated.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (rowIndex == 0) {
            this.getModel().setValue("taxprice", this.getModel().getValue("entry_taxprice", rowIndex));
        }
        recalculatePriceByTaxPrice(rowIndex);
    }

    /**
     * Recomputes a row's price from its tax price and rate at the currency's price precision,
     * nulls counted as zero. The header taxtype picks the formula: "1" uses calPrice(taxPrice,
     * taxRate, scale), anything else calPriceIsPriceInTax(taxRate, taxPrice, scale), whose
     * arguments come in the other order. Written in init mode so entry_price's handler does not
     * recompute the tax price back.
     */
    private void recalculatePriceByTaxPrice(int rowIndex) {
        String taxType = (String)this.getModel().getValue(TAXTYPE);// 税额计算方式
        BigDecimal taxPrice = null == this.getModel().getValue("entry_taxprice", rowIndex) ? ZERO : (BigDecimal) this.getModel().getValue("entry_taxprice", rowIndex);
        BigDecimal taxRate = null == this.getModel().getValue("entry_taxrate", rowIndex) ? ZERO : (BigDecimal) this.getModel().getValue("entry_taxrate", rowIndex);
        int scale = this.getPricePrecision(this.getModel());
        BigDecimal price = null;
        if ("1".equals(taxType)) {
            price = CalculateUtils.calPrice(taxPrice, taxRate, scale);
        }else{
            price = CalculateUtils.calPriceIsPriceInTax(taxRate, taxPrice, scale);
        }
        this.getModel().beginInit();// 开启初始化，不自动执行属性值设置
        this.getModel().setValue("entry_price", price, rowIndex);
        this.getModel().endInit();
        this.getView().updateView("entry_price", rowIndex);
    }
    
    /**
     * 更新商品页签的名称与商品一致
     */
    private void updateTabName() {
        // Renames the tab that holds this form to the first 15 characters of the goods name. The
        // tab control _submaintab_ is looked for on the grandparent view and, when missing there,
        // one level higher; nothing happens when it is not found. Example: a 20-character name is
        // shown as its first 15. The changed view is pushed with sendFormAction.
        IFormView parentView = this.getView().getParentView();
        if(parentView != null){
            IFormView grandParentView = parentView.getParentView();
            if(grandParentView != null){
                Tab subMainTab = (Tab)grandParentView.getControl("_submaintab_");
                if(subMainTab == null){
                    grandParentView = grandParentView.getParentView();
                    if(grandParentView != null){
                        subMainTab = (Tab)grandParentView.getControl("_submaintab_");
                    }
                }
                if(subMainTab != null){
                    String currentTab = subMainTab.getCurrentTab();
                    subMainTab.updateTabName(currentTab, StringUtils.substring(String.valueOf(getModel().getValue("name")),0,15));
                    this.getView().sendFormAction(grandParentView);
                }
            }
        }
    }
    

    /**
     * 云翻单 - 商品信息建档组织变更事件
     */
    private void doCreateorgChange(boolean isMalNewVersion) {
        // 变更单不进行拦截
        if ("pmm_prodinfochange".equals(getModel().getDataEntityType().getName())) {
            return;
        }
        // 云翻单单据:创建组织字段建档组织
        if (isMalNewVersion) {
            // 获取单据上所有字段
            List<String> properties = DynamicObjectUtil.getDynamicAllProperties(this.getModel().getDataEntity(true));
            // With getDefaultMalVersion true, for multi-model goods with an embedded SPU page, the
            // new creating organization is copied to the page's orgfield and the page is pushed to
            // the client; pmm_prodinfochange forms return before this.
            if (properties.contains("mulmodel")) {
                Object mulmodel = getModel().getValue("mulmodel");
                if (Boolean.parseBoolean(String.valueOf(mulmodel))) {
                    String skuPageId = getPageCache().get("skuPageId");
                    if (!StringUtils.isEmpty(skuPageId)) {
                        this.getView().getView(skuPageId).getModel().setValue("orgfield", this.getModel().getValue("createorg"));
                        this.getView().sendFormAction(this.getView().getView(skuPageId));// 刷新SKU页面
                    }
                }
            }

        }
    }

	/**
	 * 规格名称已关联规格分组时，不允许录入其他分组，回填旧值。
	 * @param e 数据更新对象
	 * @param rowIndex 更新行
	 */
	private void doProdAttributeGroupTextChange(PropertyChangedArgs e, int rowIndex) {

		// ignoretextchange marks a change made by this plugin (a write-back or a matched fill), so
		// it is consumed and nothing is checked. Otherwise, when the row's name text still names
		// the linked attribute and that attribute has a group, other group text is refused with an
		// error naming both, and the old text is written back with the flag set so the write-back
		// is skipped. A null new value is compared as "".
		String ignoretextchange = this.getPageCache().get("ignoretextchange");
		if (!StringUtils.isEmpty(ignoretextchange)) {
			getPageCache().remove("ignoretextchange");
			return;
		} else {
			Object prodattribute = this.getModel().getValue("prodattribute", rowIndex);
			Object prodattributetext = this.getModel().getValue("prodattributetext", rowIndex);
			Object newValue = e.getChangeSet()[0].getNewValue();
			String prodattributegrouptext = "";
			if (!ObjectUtils.isEmpty(newValue)) {
				prodattributegrouptext = String.valueOf(newValue);
			}
			if (null != prodattribute) {
				DynamicObject prodattributeDyn = (DynamicObject) prodattribute;
				if (prodattributetext.equals(prodattributeDyn.getString("name"))) {
					DynamicObject prodattributegroup = prodattributeDyn.getDynamicObject("prodattributegroup");
					if (null != prodattributegroup
							&& !prodattributegrouptext.equals(prodattributegroup.getString("name"))) {
						String msg = ResManager.loadKDString(
								"规格名称“{0}”已存在关联的规格分组“{1}”。", "GoodsManageEdit_36",
								"scm-pmm-formplugin",
								new Object[] { prodattributeDyn.getString("name"), prodattributegroup.getString("name") });
						this.getView().showErrorNotification(msg);
						this.getPageCache().put("ignoretextchange", "true");
						this.getModel().setValue("prodattributegrouptext",
								e.getChangeSet()[0].getOldValue(), rowIndex);
					}
				}
			}
		}
	}

	/**
	 * Handles a typed attribute name. Another row holding the trimmed new value is a duplicate: an
	 * error names that row's seq, and the old text is written back with ignoretextchange set,
	 * which the rerun of this handler passes on to updateProdAttrDynByText to consume. Rows are
	 * told apart by seq - 1, so seq must follow row order. An empty value clears the flag and the
	 * linked attribute; any other value is matched to base data.
	 */
	private void doProAttributetextChange(PropertyChangedArgs e, int rowIndex) {
		// 判断重复行
		DynamicObjectCollection prodattributeentry = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("prodattributeentry");
		Object newValue = e.getChangeSet()[0].getNewValue();
		for (DynamicObject row : prodattributeentry) {
			int index = row.getInt("seq") - 1;
			if (index == rowIndex) {
				continue;
			}
			String tarProdattributetext = row.getString("prodattributetext");
			if (null != newValue) {
				if (!StringUtils.isEmpty(tarProdattributetext)
						&& tarProdattributetext.equals(String.valueOf(newValue).trim())) {
					String msg = ResManager.loadKDString("“商品规格”第{0}行：存在重复的规格名称，请修改。",
							"GoodsManageEdit_32", "scm-pmm-formplugin", new Object[] { row.getInt("seq") });
					this.getView().showErrorNotification(msg);

					// 回填值
					this.getPageCache().put("ignoretextchange", "true");
					this.getModel().setValue("prodattributetext", e.getChangeSet()[0].getOldValue(), rowIndex);
					return;
				}
			}
		}
		if (ObjectUtils.isEmpty(newValue) || StringUtils.isEmpty(String.valueOf(newValue))) {
			this.getPageCache().remove("ignoretextchange");
			this.getModel().setValue("prodattribute", null, rowIndex);
		} else {
			// 文本匹配
			updateProdAttrDynByText(rowIndex);
		}
	}

	/**
	 * 多规格时，将字段值同步至SPU页面的关联SKU分录。
	 * @param propertyName 属性名称
	 */
	private void updateSpuMapEntryField(String propertyName) {
		// Copies a header field into the SPU page for multi-model goods with an embedded page;
		// pmm_prodinfochange and forms without mulmodel are skipped. For saved goods the
		// linked-SKU row whose goods is this one gets the value, name going to skuname and a tax
		// rate change to taxrateid; while the page has no linked rows its name takes the goods
		// name. For unsaved goods only a name change reaches the page, as its name. The page is
		// pushed to the client at the end.
		if ("pmm_prodinfochange".equals(getModel().getDataEntityType().getName())) {
			return;
		}
		List<String> properties = DynamicObjectUtil.getDynamicAllProperties(this.getModel().getDataEntity(true));
		if (properties.contains("mulmodel")) {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			long skuId = dataEntity.getLong("id");
			Object mulmodel = this.getModel().getValue("mulmodel");
			if (Boolean.parseBoolean(String.valueOf(mulmodel))) {// 多规格
				String skuPageId = this.getPageCache().get("skuPageId");
				if (!StringUtils.isEmpty(skuPageId)) {
					IDataModel spumodel = this.getView().getView(skuPageId).getModel();
					if (0 != skuId) {
						DynamicObjectCollection spuskumapentry = spumodel.getDataEntity(true)
								.getDynamicObjectCollection("spuskumapentry");
						// The loop counts rows itself so index is the row position passed to
						// setValue.
						int index = 0;
						if (spuskumapentry.size() == 0) {// 无关联SKU时，同步商品名称至SPU
							spumodel.setValue("name", this.getModel().getValue("name"));
						}
						for (DynamicObject row : spuskumapentry) {
							DynamicObject goods = row.getDynamicObject("goods");
							if (null != goods && skuId == goods.getLong("id")) {
								if ("name".equals(propertyName)) {// name与skuname特殊处理
									spumodel.setValue("skuname", this.getModel().getValue("name"), index);
									break;
								} else if ("taxrate".equals(propertyName)) {
									spumodel.setValue("taxrateid", this.getModel().getValue("taxrateid"), index);
									break;
								}
								spumodel.setValue(propertyName, this.getModel().getValue(propertyName), index);
								break;
							}
							index++;
						}
					}
					if (0 == skuId) {// 新增商品时，同步商品名称至SPU
						if ("name".equals(propertyName)) {
							spumodel.setValue("name", this.getModel().getValue("name"));
						}
					}
					this.getView().sendFormAction(this.getView().getView(skuPageId));
				}
			}
		}
	}

	/**
	 * Guards against changes made by the plugin itself: revertattrtypeold (the restore after the
	 * user cancelled) and ignoretextchange are consumed, while batchselectattr (a multi-select
	 * fill in progress) is left for updateFieldValue to clear. A real change on a row with group,
	 * name or value text stores the old type and asks before clearing them; a row with none of
	 * them just has its texts and references cleared.
	 */
	private void doAttributeTypeTextChange(PropertyChangedArgs e, int rowIndex) {
		// 判断是否需要回填旧值
		String revertattrtypeold = this.getPageCache().get("revertattrtypeold");
		if (!StringUtils.isEmpty(revertattrtypeold)) {
			getPageCache().remove("revertattrtypeold");
			return;
		}
		String ignoretextchange = this.getPageCache().get("ignoretextchange");
		if (!StringUtils.isEmpty(ignoretextchange)) {
			getPageCache().remove("ignoretextchange");
			return;
		}
		String batchselectattr = this.getPageCache().get("batchselectattr");
		if (!StringUtils.isEmpty(batchselectattr)) {
			return;
		}
		Object prodattributegrouptext = this.getModel().getValue("prodattributegrouptext", rowIndex);
		Object prodattributetext = this.getModel().getValue("prodattributetext", rowIndex);
		Object prodattributevaluetext = this.getModel().getValue("prodattributevaluetext", rowIndex);
		Object oldValue = e.getChangeSet()[0].getOldValue();
		if ((null != prodattributegrouptext && !StringUtils.isEmpty(String.valueOf(prodattributegrouptext).trim()))
				|| (null != prodattributetext && !StringUtils.isEmpty(String.valueOf(prodattributetext).trim()))
				|| (null != prodattributevaluetext
						&& !StringUtils.isEmpty(String.valueOf(prodattributevaluetext).trim()))) {
			this.getPageCache().put("oldattributetypetext", String.valueOf(oldValue));
			String msg = ResManager.loadKDString(
					"修改“规格类型”，将清空“规格分组”、“规格名称”、“规则值”，确定修改吗？", "GoodsManageEdit_29",
					"scm-pmm-formplugin", new Object[0]);
			this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
					new ConfirmCallBackListener("attributetypetext"));
		} else {
			this.getModel().setValue("prodattributegrouptext", null, rowIndex);
			this.getModel().setValue("prodattributetext", null, rowIndex);
			this.getModel().setValue("prodattributevaluetext", null, rowIndex);
			this.getModel().setValue("prodattribute", null, rowIndex);
			this.getModel().setValue("prodattributevalue", null, rowIndex);
		}
	}

	/**
	 * A value typed before any attribute name is refused with a message and cleared; the clearing
	 * reruns this handler with an empty value, which only clears the value reference. An empty
	 * value otherwise clears ignoretextchange and the reference; any other value is matched to
	 * base data.
	 */
	private void doProdAttributevalueText(PropertyChangedArgs e, int rowIndex) {
		Object prodattributetext = this.getModel().getValue("prodattributetext", rowIndex);
		Object newValue = e.getChangeSet()[0].getNewValue();
		if (!ObjectUtils.isEmpty(newValue) && ObjectUtils.isEmpty(prodattributetext)) {
			// 规格名称为空
			this.getView()
					.showMessage(ResManager.loadKDString("请先录入“规格名称”，再录入“规格值”。",
							"GoodsManageEdit_37", "scm-pmm-formplugin", new Object[0]));
			this.getModel().setValue("prodattributevaluetext", null, rowIndex);
			return;
		}
		if (ObjectUtils.isEmpty(newValue) || StringUtils.isEmpty(String.valueOf(newValue))) {
			this.getPageCache().remove("ignoretextchange");
			this.getModel().setValue("prodattributevalue", null, rowIndex);
		} else {
			// 文本匹配
			updateProAttrValDynByText(rowIndex);
		}
	}

	/**
	 * 根据规格值文本录入内容，匹配规格值。
	 * @param rowIndex 属性录入行
	 */
	private void updateProAttrValDynByText(int rowIndex) {
		// Matches the row's value text to pmm_prodattributevalue by name, narrowed to values whose
		// group is named like the row's trimmed attribute text when that is set; the first match
		// becomes the row's value reference. With no match the reference is left as it was. A
		// pending ignoretextchange is consumed instead and nothing is matched.
		String ignoretextchange = this.getPageCache().get("ignoretextchange");
		if (!StringUtils.isEmpty(ignoretextchange)) {
			getPageCache().remove("ignoretextchange");
			return;
		}
		Object newValue = this.getModel().getValue("prodattributevaluetext", rowIndex);
		Object prodattributetext = this.getModel().getValue("prodattributetext", rowIndex);
		if (!(ObjectUtils.isEmpty(newValue) || StringUtils.isEmpty(String.valueOf(newValue).trim()))) {
			// 文本匹配
			QFilter qFilter = new QFilter("name", "=", String.valueOf(newValue));
			if (!(ObjectUtils.isEmpty(prodattributetext)
					|| StringUtils.isEmpty(String.valueOf(prodattributetext).trim()))) {
				qFilter.and(new QFilter("group.name", "=", String.valueOf(prodattributetext).trim()));
			}
			DynamicObjectCollection pmmAtrrs = QueryServiceHelper.query("pmm_prodattributevalue", "id",
					qFilter.toArray());
			if (pmmAtrrs.size() > 0) {
				long atrrId = pmmAtrrs.get(0).getLong("id");
				this.getModel().setValue("prodattributevalue", atrrId, rowIndex);
			}
		}
	}

	/**
	 * 根据规格名称文本，匹配规格名称。
	 * @param rowIndex 属性录入行
	 */
	private void updateProdAttrDynByText(int rowIndex) {
		// Matches the row's attribute text to pmm_prodattribute by class name, limited to the
		// goods category and, outside a multi-select fill, to the row's attribute type; the first
		// match wins. Setting the attribute also runs the prodattribute handler, which clears the
		// row's value and checks for duplicates. The group text is then set under ignoretextchange
		// so the group handler does not refuse it. During a multi-select fill (batchselectattr)
		// the type is not a filter but copied from the match.
		String ignoretextchange = this.getPageCache().get("ignoretextchange");
		if (!StringUtils.isEmpty(ignoretextchange)) {
			getPageCache().remove("ignoretextchange");
			return;
		}
		Object prodattributetext = this.getModel().getValue("prodattributetext", rowIndex);
		if (!(null == prodattributetext || StringUtils.isEmpty(String.valueOf(prodattributetext)))) {
			// 多选属性时，不需要限定规格类型
			String batchselectattr = this.getPageCache().get("batchselectattr");
			// 文本匹配
			QFilter qFilter = new QFilter("prodattributename.name", "=", String.valueOf(prodattributetext));
			DynamicObject group = this.getModel().getDataEntity(true).getDynamicObject("category");
			if (null != group) {
				qFilter.and(new QFilter("group.id", "=", group.getLong("id")));
			}
			if (StringUtils.isEmpty(batchselectattr)) {
				Object attributetypetext = this.getModel().getValue("attributetypetext", rowIndex);
				if (null != attributetypetext && !StringUtils.isEmpty(String.valueOf(attributetypetext).trim())) {
					qFilter.and(new QFilter("attributetype", "=", String.valueOf(attributetypetext).trim()));
				}
			}
			DynamicObjectCollection pmmAtrrs = QueryServiceHelper.query("pmm_prodattribute",
					"id,prodattributegroup.name,attributetype", qFilter.toArray());
			if (pmmAtrrs.size() > 0) {
				// 取第一条
				long atrrId = pmmAtrrs.get(0).getLong("id");
				this.getPageCache().put("ignoretextchange", "true");
				this.getModel().setValue("prodattribute", atrrId, rowIndex);
				if (!StringUtils.isEmpty(pmmAtrrs.get(0).getString("prodattributegroup.name"))) {
					this.getModel().setValue("prodattributegrouptext",
							pmmAtrrs.get(0).getString("prodattributegroup.name"), rowIndex);
				} else {
					this.getModel().setValue("prodattributegrouptext", null, rowIndex);
				}
				// an unchanged group text raises no event to take the flag
				this.getPageCache().remove("ignoretextchange");
				if (!StringUtils.isEmpty(batchselectattr)) {
					this.getModel().setValue("attributetypetext",
							pmmAtrrs.get(0).getString("attributetype"), rowIndex);
				}
			}
		}
	}

	/**
	 * Keeps catlongnumber in step with the category, then reacts to the change. revertcategoryold
	 * marks the plugin's own write-back and stops here. With getDefaultMalVersion true,
	 * pmm_prodinfochange forms just clear the attribute rows; multi-model goods with an embedded
	 * page cannot change category once the page has linked SKUs (the SPU group is written back),
	 * are asked before existing SPU attributes are cleared, and otherwise get the SPU attributes
	 * reset to the new group at once.
	 */
	private void doCategoryChange(boolean defaultMalVersion) {
		// 填充长编码
		IDataModel model = this.getModel();
		DynamicObject category = (DynamicObject) model.getValue("category");
		if (null != category) {
			model.setValue("catlongnumber", category.get("longnumber"));
		}
		String revertcategoryold = this.getPageCache().get("revertcategoryold");
		if (null != revertcategoryold) {
			getPageCache().remove("revertcategoryold");
			return;
		}
		if (defaultMalVersion) {
			// 商品更改相关信息，不需要同步
			if ("pmm_prodinfochange".equals(getModel().getDataEntityType().getName())) {
				getModel().deleteEntryData("prodattributeentry");
				return;
			}
			List<String> properties = DynamicObjectUtil.getDynamicAllProperties(this.getModel().getDataEntity(true));
			if (properties.contains("mulmodel")) {
				Object mulmodel = model.getValue("mulmodel");
				if (!ObjectUtils.isEmpty(mulmodel) && Boolean.parseBoolean(String.valueOf(mulmodel))) {
					// 处理关联页面的，属性、属性值
					String skuPageId = this.getPageCache().get("skuPageId");
					if (!StringUtils.isEmpty(skuPageId)) {
						IDataModel prodModel = getView().getView(skuPageId).getModel();
						DynamicObject spuDataEntity = prodModel.getDataEntity(true);
						DynamicObjectCollection spuskumapentry = spuDataEntity
								.getDynamicObjectCollection("spuskumapentry");
						if (spuskumapentry.size() > 0) {
							// 关联sku，不能调整商品分类
							String msg = ResManager.loadKDString("“商品分类”已存在关联SKU，无法修改。",
									"GoodsManageEdit_28", "scm-pmm-formplugin", new Object[0]);
							this.getView().showTipNotification(msg);
							getPageCache().put("revertcategoryold", "true");
							model.setValue("category", prodModel.getValue("group"));
							return;
						} else {
							DynamicObjectCollection baseattributeentry = spuDataEntity
									.getDynamicObjectCollection("baseattributeentry");
							DynamicObjectCollection saleattributeentry = spuDataEntity
									.getDynamicObjectCollection("saleattributeentry");
							// Showing the dialog does not wait for the answer; the method goes on
							// and clears this goods' attribute rows at its end.
							if (baseattributeentry.size() > 0 || saleattributeentry.size() > 0) {
								String msg = ResManager.loadKDString("修改“商品分类”将清空SPU相关信息，确定修改吗？",
										"GoodsManageEdit_27", "scm-pmm-formplugin", new Object[0]);
								this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
										new ConfirmCallBackListener("category"));
							} else {
								prodModel.deleteEntryData("baseattributeentry");
								prodModel.deleteEntryData("saleattributeentry");
								prodModel.setValue("group", this.getModel().getValue("category"));
								getView().sendFormAction(this.getView().getView(skuPageId));
							}
						}
					}
				}
			}
		}
		// 清空商品属性
		getModel().deleteEntryData("prodattributeentry");
	}

    /**
     * Copies one picture field from this goods to the SPU page's current linked-SKU row. Skipped
     * for pmm_prodinfochange, while either page has updateSkuField set, without an embedded
     * multi-model page, and when the page has no rows. The row comes from the SPU page's own
     * rowIndex cache, 0 when unset, and is clamped to the last row. Example: 3 rows and a cached
     * index of 5 write to row 2.
     */
    private void updatePictureChildSpuPage(String propertyName) {
        if ("pmm_prodinfochange".equals(getModel().getDataEntityType().getName())) {
            return;
        }
        // 正在同步SKU字段时不处理
        if (!StringUtils.isEmpty(this.getPageCache().get("updateSkuField"))) {
            return;
        }
        List<String> properties = DynamicObjectUtil.getDynamicAllProperties(this.getModel().getDataEntity(true));
        if (properties.contains("mulmodel")) {
            Object mulmodel = this.getModel().getValue("mulmodel");
            if (Boolean.parseBoolean(String.valueOf(mulmodel))) {
                String skuPageId = this.getPageCache().get("skuPageId");
                if (!StringUtils.isEmpty(skuPageId)) {
                    if (null == this.getView().getView(skuPageId) || !StringUtils
                            .isEmpty(this.getView().getView(skuPageId).getPageCache().get("updateSkuField"))) {
                        return;
                    }
                    // 取SPU页面当前选中的SKU行
                    String rowIndex = this.getView().getView(skuPageId).getPageCache().get("rowIndex");
                    if (StringUtils.isEmpty(rowIndex)) {
                        rowIndex = "0";
                    }
                    int index = Integer.parseInt(rowIndex);
                    IDataModel spuModel = this.getView().getView(skuPageId).getModel();
                    DynamicObjectCollection spuskumapentry = spuModel.getDataEntity(true)
                            .getDynamicObjectCollection("spuskumapentry");
                    if (spuskumapentry.size() == 0) {
                        return;
                    } else {
                        if (spuskumapentry.size() <= index) {
                            index = spuskumapentry.size() - 1;
                        }
                        // 更新指定sku下的字段
                        spuModel.setValue(propertyName, this.getModel().getValue(propertyName), index);
                        this.getView().sendFormAction(this.getView().getView(skuPageId));
                    }
                }
            }
        }
    }

	/**
	 * Reacts to mulmodel being switched. mulmodelcache marks a switch made by this plugin and is
	 * consumed. If either page cache holds ignoremsg, both are cleared and the single-model layout
	 * is restored without asking. Switching on needs a category, otherwise mulmodel is switched
	 * back off with an error; with attribute rows present it asks before clearing them, else it
	 * embeds the SPU page and clears the rows. Switching off asks first.
	 */
	private void doMulModelChange() {
		// 商品更改相关信息，不需要同步
		if ("pmm_prodinfochange".equals(getModel().getDataEntityType().getName())) {
			return;
		}
		// Set just before this plugin itself resets "mulmodel" (here or in the "mulmodel" confirm
		// callback), so that reset is not processed as a user change.
		String mulmodelcache = this.getPageCache().get("mulmodelcache");
		if (!StringUtils.isEmpty(mulmodelcache)) {
			getPageCache().remove("mulmodelcache");
			return;
		}
		String skuPageId = this.getPageCache().get("skuPageId");
		if (!StringUtils.isEmpty(skuPageId)) {
			String ignoremsg = this.getView().getView(skuPageId).getPageCache().get("ignoremsg");
			String ownIgnoremsg = this.getPageCache().get("ignoremsg");
			if (!StringUtils.isEmpty(ignoremsg) || !StringUtils.isEmpty(ownIgnoremsg)) {
				getView().getView(skuPageId).getPageCache().remove("ignoremsg");
				getPageCache().remove("ignoremsg");
				getView().setVisible(true, "mulmodel");
				getView().setEnable(true, "mulmodel");
				getView().setVisible(false, "spucontent");
				getView().setVisible(true, "advconap");
				getView().setVisible(false, "batchsave");
				return;
			}
		}
		Object mulmodel = this.getModel().getValue("mulmodel");
		DynamicObjectCollection prodAttributeEntry = getModel().getDataEntity(true)
				.getDynamicObjectCollection("prodattributeentry");
		if (Boolean.parseBoolean(String.valueOf(mulmodel))) {
			// 录入商品分类
			Object category = this.getModel().getDataEntity().getString("category");
			if (ObjectUtils.isEmpty(category)) {
				this.getPageCache().put("mulmodelcache", "true");
				this.getModel().setValue("mulmodel", false);
				String msg = ResManager.loadKDString("请录入基本信息：商品分类。",
						"GoodsManageEdit_25", "scm-pmm-formplugin", new Object[0]);
				this.getView().showErrorNotification(msg);
			} else {
				if (prodAttributeEntry.size() > 0) {
					this.getView().showConfirm(
							ResManager.loadKDString("开启后，将清空“商品规格”，确定开启？", "GoodsManageEdit_15",
									"scm-pmm-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel, ConfirmTypes.Default,
							new ConfirmCallBackListener("mulmodel"));
				} else {
					this.initGoodsSpu();
					this.getModel().deleteEntryData("prodattributeentry");
				}
			}
		} else {
			this.getView().showConfirm(
					ResManager.loadKDString("关闭后，将清空“商品规格”、“关联SKU”，确定关闭？",
							"GoodsManageEdit_16", "scm-pmm-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("mulmodel"));
		}
	}

    /**
     * Copies content, specification, packing list or guarantee into the SPU page's current
     * linked-SKU row, with the same guards as updatePictureChildSpuPage except that a cached row
     * index past the last row returns instead of being clamped. Content and specification are read
     * from the rich text editors and written to both the plain field and its tag. Called from
     * propertyChanged for packing list and guarantee and from inputFocus for the editors.
     */
    private void updateChildSpuPage(String propertyName) {
        if ("pmm_prodinfochange".equals(this.getModel().getDataEntityType().getName())) {
            return;
        }

        if (!StringUtils.isEmpty(this.getPageCache().get("updateSkuField"))) {
            return;
        }

        List<String> properties = DynamicObjectUtil.getDynamicAllProperties(this.getModel().getDataEntity(true));
        if (properties.contains("mulmodel")) {
            Object mulmodel = this.getModel().getValue("mulmodel");

            if (Boolean.parseBoolean(String.valueOf(mulmodel))) {
                String skuPageId = this.getPageCache().get("skuPageId");

                if (!StringUtils.isEmpty(skuPageId)) {
                    if (null == this.getView().getView(skuPageId)
                            || !StringUtils.isEmpty(this.getView().getView(skuPageId).getPageCache().get("updateSkuField"))) {
                        return;
                    }
                    String currowIndex = this.getView().getView(skuPageId).getPageCache().get("rowIndex");
                    if (StringUtils.isEmpty(currowIndex)) {
                        currowIndex = "0";
                    }

                    int index = Integer.parseInt(currowIndex);

                    IDataModel spuModel = this.getView().getView(skuPageId).getModel();

                    DynamicObjectCollection spuskumapentry = spuModel.getDataEntity(true).getDynamicObjectCollection("spuskumapentry");

                    if (spuskumapentry.size() == 0 || index >= spuskumapentry.size()) {
                        return;
                    }

                    if ("content".equals(propertyName)) {
                        RichTextEditor richTextEditor = this.getControl("richtexteditorap");
                        String text = richTextEditor.getText();
                        spuModel.setValue("content", text, index);
                        spuModel.setValue("content_tag", text, index);
                    }

                    if ("specification".equals(propertyName)) {
                        RichTextEditor richTextEditor = this.getControl("richtexteditorap1");
                        String text = richTextEditor.getText();
                        spuModel.setValue("specification", text, index);
                        spuModel.setValue("specification_tag", text, index);
                    }

                    if ("packinglist".equals(propertyName)) {
                        spuModel.setValue("packinglist", this.getModel().getValue("packinglist"), index);
                    }

                    if ("guarantee".equals(propertyName)) {
                        spuModel.setValue("guarantee", this.getModel().getValue("guarantee"), index);
                    }

                    this.getView().sendFormAction(this.getView().getView(skuPageId));
                }
            }
        }
    }

    private void switchGoods() {
        String skuPageId = this.getPageCache().get("skuPageId");

        if (!StringUtils.isEmpty(skuPageId)) {
            String lastrowIndex = this.getView().getView(skuPageId).getPageCache().get("lastrowIndex");
            String currowIndex = this.getView().getView(skuPageId).getPageCache().get("rowIndex");
            String entryRowClick = this.getView().getView(skuPageId).getPageCache().get("entryRowClick");
            if (StringUtils.isEmpty(currowIndex)) {
                currowIndex = "0";
            }
            if (StringUtils.isEmpty(lastrowIndex)) {
                lastrowIndex = "0";
            }

            if (StringUtils.isEmpty(entryRowClick)) {
                return;
            }

            if (lastrowIndex.equals(currowIndex)) {
                return;
            }
            this.getView().getView(skuPageId).getPageCache().put("lastrowIndex", currowIndex);
            this.getView().getView(skuPageId).getPageCache().remove("entryRowClick");

            this.getPageCache().put("change", "true");
            this.getPageCache().put("updateSkuField", "false");

            IDataModel skumodel = this.getModel();//商品页面

            IDataModel spumodel = this.getView().getView(skuPageId).getModel();//spu页面


            RichTextEditor content = this.getView().getControl("richtexteditorap");//商品介绍

            RichTextEditor specification = this.getView().getControl("richtexteditorap1");//规格

            Object packinglist = skumodel.getValue("packinglist");//包装清单

            Object guarantee = skumodel.getValue("guarantee");//售后限期

            int oldIndex = Integer.parseInt(lastrowIndex);

            spumodel.setValue("content", content.getText(), oldIndex);

            spumodel.setValue("content_tag", content.getText(), oldIndex);

            spumodel.setValue("specification", specification.getText(), oldIndex);

            spumodel.setValue("specification_tag", specification.getText(), oldIndex);

            spumodel.setValue("packinglist", packinglist, oldIndex);

            spumodel.setValue("guarantee", guarantee, oldIndex);

            spumodel.setValue("thumbnail", skumodel.getValue("thumbnail"), oldIndex);

            spumodel.setValue("picture1", skumodel.getValue("picture1"), oldIndex);

            spumodel.setValue("picture2", skumodel.getValue("picture2"), oldIndex);

            spumodel.setValue("picture3", skumodel.getValue("picture3"), oldIndex);

            spumodel.setValue("picture4", skumodel.getValue("picture4"), oldIndex);

            int rowIndex = Integer.parseInt(currowIndex);

            skumodel.setValue("content", spumodel.getValue("content", rowIndex));//商品介绍

            skumodel.setValue("content_tag", spumodel.getValue("content_tag", rowIndex));//商品介绍

            skumodel.setValue("specification", spumodel.getValue("specification", rowIndex));//规格

            skumodel.setValue("specification_tag", spumodel.getValue("specification_tag", rowIndex));//规格

            skumodel.setValue("packinglist", spumodel.getValue("packinglist", rowIndex));//包装清单

            skumodel.setValue("guarantee", spumodel.getValue("guarantee", rowIndex));//售后限期

            skumodel.setValue("thumbnail", spumodel.getValue("thumbnail", rowIndex));//缩略图

            skumodel.setValue("picture1", spumodel.getValue("picture1", rowIndex));//图片1

            skumodel.setValue("picture2", spumodel.getValue("picture2", rowIndex));//图片2

            skumodel.setValue("picture3", spumodel.getValue("picture3", rowIndex));//图片3

            skumodel.setValue("picture4", spumodel.getValue("picture4", rowIndex));//图片4

            // A null tag empties the editor, so the previous row's text is not kept for this row.
            if (null != spumodel.getValue("content_tag", rowIndex)) {
                content.setText(String.valueOf(spumodel.getValue("content_tag", rowIndex)));
            } else {
                content.setText("");
            }

            if (null != spumodel.getValue("specification_tag", rowIndex)) {
                specification.setText(String.valueOf(spumodel.getValue("specification_tag", rowIndex)));
            } else {
                specification.setText("");
            }

            if (null != spumodel.getValue("goods")) {
                DynamicObject goods = (DynamicObject) spumodel.getValue("goods");
                if ("A".equals(goods.getString("status"))) {
                    this.getView().getParentView().setEnable(Boolean.TRUE, "flexpanelap", "pl_bizinfo");
                } else {
                    this.getView().getParentView().setEnable(Boolean.FALSE, "flexpanelap", "pl_bizinfo");
                }
            }

            this.getPageCache().remove("updateSkuField");
            this.getView().sendFormAction(this.getView().getView(skuPageId));
        }
    }

    /**
     * Embeds the pmm_spu form in spucontent for multi-model goods that are new or in status A and
     * were not opened with atrMap, or that were opened with operate = "setmulsku". An existing SPU
     * is opened by looking up the goods' spunumber; without a match the page opens with no primary
     * key. The custom parameter goodsspu = pmm_prodmanage is passed to the SPU form, which is
     * opened with rights granted.
     */
    private void initGoodsSpu() {

        if ("pmm_prodinfochange".equals(this.getModel().getDataEntityType().getName())) {
            return;
        }

        List<String> properties = DynamicObjectUtil.getDynamicAllProperties(this.getModel().getDataEntity(true));
        if (properties.contains("mulmodel")) {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            Object mulmodel = this.getModel().getValue("mulmodel");
            String isNew = this.getPageCache().get("new");
            Object atrMap = customParams.get("atrMap");
            String status = this.getModel().getDataEntity(true).getString("status");
            if (((!StringUtils.isEmpty(isNew) || "A".equals(status)) && null == atrMap
                    || "setmulsku".equals(customParams.get("operate")))
                    && Boolean.parseBoolean(String.valueOf(mulmodel))) {//如果是多规格商品，则加载spu页面
                this.getView().setVisible(Boolean.TRUE, "spucontent");
                this.getView().setVisible(false, "advconap");
                this.getView().setEnable(Boolean.TRUE, "mulmodel");
                BillShowParameter fsp = new BillShowParameter();
                Object spunumber = this.getModel().getValue("spunumber");
                if (!ObjectUtils.isEmpty(spunumber)) {
                    QFilter qFilter = new QFilter("number", "=", String.valueOf(spunumber));
                    DynamicObject spu = QueryServiceHelper.queryOne("pmm_spu", "id", qFilter.toArray());
                    if (null != spu) {
                        long spuId = spu.getLong("id");
                        fsp.setPkId(spuId);
                    }
                }

                fsp.getOpenStyle().setShowType(ShowType.InContainer);
                fsp.getOpenStyle().setTargetKey("spucontent");

                Map<String, Object> paramMap = new HashMap<>(16);
                paramMap.put("goodsspu", "pmm_prodmanage");
                fsp.getCustomParams().putAll(paramMap);
                fsp.setHasRight(true);
                fsp.setFormId("pmm_spu");
                // The page id is cached before showForm; every SPU sync step reaches the page
                // through this key, and a new call replaces the id of any earlier page.
                this.getPageCache().put("skuPageId", fsp.getPageId());
                this.getView().showForm(fsp);
            }
        }
    }

    /**
     * 判断是否存在重复的规格名称，如果存在则需要重新选择。
     *
     * @param model
     * @param rowIndex
     */
    private void doCheckAttribute(IDataModel model, int rowIndex) {
        // Rejects an attribute already linked on another row: rows are told apart by seq =
        // rowIndex + 1, and on a match this row's attribute is cleared with an error, which reruns
        // the handler with null and stops there. Rows without an attribute are skipped.
        if (null == model.getValue("prodattribute", rowIndex)) {
            return;
        }
        DynamicObject prodAttribute = (DynamicObject) model.getValue("prodattribute", rowIndex);
        Long prodAttributeId = (Long) prodAttribute.get("id");
        DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection("prodattributeentry");
        for (DynamicObject row : entrys) {
            if (null == row.getDynamicObject("prodattribute")) {
                continue;
            }
            Long prodAttributePk = (Long) row.getDynamicObject("prodattribute").getPkValue();
            if (prodAttributePk.equals(prodAttributeId) && (rowIndex + 1) != row.getInt("seq")) {
                String msg = ResManager.loadKDString("存在重复的规格名称，请重新选择。",
                        "GoodsManageEdit_2", "scm-pmm-formplugin");
                this.getView().showErrorNotification(msg);
                model.setValue("prodattribute", null, rowIndex);
                break;
            }
        }
    }

    /**
     * Header tax price from header price and tax rate via CalculateUtils.calTaxPrice at the
     * currency's precision, nulls counted as zero; written in init mode so the taxprice handler
     * does not recompute the price, then shown with updateView.
     */
    public void calTaxPriceByPrice(IDataModel model) {
        BigDecimal price = null == model.getValue(PRICE) ? ZERO : (BigDecimal) model.getValue(PRICE);
        BigDecimal taxRate = null == model.getValue(TAXRATE) ? ZERO : (BigDecimal) model.getValue(TAXRATE);
        int scale = this.getPricePrecision(model);
        BigDecimal taxPrice = CalculateUtils.calTaxPrice(price, taxRate, scale);
        this.getModel().beginInit();
        model.setValue(TAXPRICE, taxPrice);
        this.getModel().endInit();
        this.getView().updateView(TAXPRICE);
    }

    /**
     * Header price from tax price and tax rate; taxtype "1" uses calPrice and anything else
     * calPriceIsPriceInTax, as for the rows. Init mode keeps the price handler from recomputing
     * the tax price.
     */
    public void calPriceByTaxPrice(IDataModel model) {
        String taxType = (String) model.getValue(TAXTYPE);
        BigDecimal taxPrice = null == model.getValue(TAXPRICE) ? ZERO : (BigDecimal) model.getValue(TAXPRICE);
        BigDecimal taxRate = null == model.getValue(TAXRATE) ? ZERO : (BigDecimal) model.getValue(TAXRATE);
        int scale = this.getPricePrecision(model);
        BigDecimal price = null;
        if ("1".equals(taxType)) {
            price = CalculateUtils.calPrice(taxPrice, taxRate, scale);
        } else {
            price = CalculateUtils.calPriceIsPriceInTax(taxRate, taxPrice, scale);
        }
        this.getModel().beginInit();
        model.setValue(PRICE, price);
        this.getModel().endInit();
        this.getView().updateView(PRICE);
    }

    /**
     * 获取价格精度
     *
     * @param datamodel
     * @return
     */
    protected int getPricePrecision(IDataModel datamodel) {
        // Price scale for the calculations: the currency's priceprecision when curr holds a
        // currency object, 6 otherwise. Example: a currency with precision 2 gives scale 2; an
        // empty currency field gives 6.
        int pricePrecision = 6;
        Object currency = datamodel.getValue("curr");
        if (null != currency && currency instanceof DynamicObject) {
            DynamicObject curr = (DynamicObject) currency;
            pricePrecision = curr.getInt("priceprecision");
        }
        return pricePrecision;
    }

    /**
     * 根据供应商的角色得到对应的业务单元
     */
    private void doSupplierChange(boolean isMalNewVersion) {
        // With getDefaultMalVersion false and a supplier set, the creating organization follows
        // the supplier: the org of an ent_suprequest record for that supplier with cfmstatus "B",
        // or the root organization when none is found. With it true the supplier is copied to the
        // embedded SPU page for multi-model goods instead, pmm_prodinfochange forms excepted.
        if (!isMalNewVersion && this.getModel().getValue("supplier") != null) {
            DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplier");
            QFilter qFilter = new QFilter("supplier", "=", supplier.getLong("id"));
            qFilter.and(new QFilter("cfmstatus", "=", "B"));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("ent_suprequest", "org", qFilter.toArray());
            if (dynamicObject != null) {
                this.getModel().setValue("createorg", dynamicObject.getLong("org"));
            } else {
                this.getModel().setValue("createorg", OrgUnitServiceHelper.getRootOrgId());
            }
        }

        if (isMalNewVersion) {
            if ("pmm_prodinfochange".equals(this.getModel().getDataEntityType().getName())) {
                return;
            }

            List<String> properties = DynamicObjectUtil.getDynamicAllProperties(this.getModel().getDataEntity(true));
            if (properties.contains("mulmodel")) {
                Object mulmodel = this.getModel().getValue("mulmodel");
                if (Boolean.parseBoolean(String.valueOf(mulmodel))) {
                    String skuPageId = this.getPageCache().get("skuPageId");
                    if (!StringUtils.isEmpty(skuPageId)) {
                        this.getView().getView(skuPageId).getModel().setValue("supplier", this.getModel().getValue("supplier"));
                        this.getView().sendFormAction(this.getView().getView(skuPageId));
                    }
                }
            }
        }
    }

    /**
     * Registers this plugin for the two toolbars, the attribute and value base data pickers, the
     * creating organization picker, the material picker, the attribute text buttons, the attribute
     * grid's row clicks and links, the picture upload button and the price grid's links. The
     * attribute text and attribute grid listeners are added only for forms other than
     * pmm_prodinfochange that have a mulmodel field.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
        this.addItemClickListeners("tb_auxptytoolbar");
        BasedataEdit prodAttribute = this.getView().getControl("prodattribute");
        prodAttribute.addBeforeF7SelectListener(this);
        BasedataEdit prodattributevalue = this.getView().getControl("prodattributevalue");
        prodattributevalue.addBeforeF7SelectListener(this);
        BasedataEdit orgEdit = (BasedataEdit) this.getControl("createorg");
        if (orgEdit != null) {
            // The organization picker's filters are replaced rather than extended, so it lists
            // just the organizations from OrgUtil.getAllPurViewPermissionOrgs.
            orgEdit.addBeforeF7SelectListener(evt -> {
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                this.setOrgFilter(showParameter);
            });
        }

        BasedataEdit materiel = this.getControl("materiel");
        materiel.addBeforeF7SelectListener(this);
        if (!"pmm_prodinfochange".equals(this.getModel().getDataEntityType().getName())) {
            List<String> properties = DynamicObjectUtil.getDynamicAllProperties(this.getModel().getDataEntity(true));
            if (properties.contains("mulmodel")) {
                TextEdit prodattributegrouptext = this.getControl("prodattributegrouptext");
                prodattributegrouptext.addButtonClickListener(this);
                TextEdit prodattributetext = this.getControl("prodattributetext");
                prodattributetext.addButtonClickListener(this);
                TextEdit prodattributevaluetext = this.getControl("prodattributevaluetext");
                prodattributevaluetext.addButtonClickListener(this);
                EntryGrid prodattributeentry = this.getView().getControl("prodattributeentry");
                prodattributeentry.addRowClickListener(this);
                prodattributeentry.addHyperClickListener(this);
            }
        }

        Button importBtn = this.getControl("buttonap");
        importBtn.addUploadListener(this);

        EntryGrid protocolentry = this.getView().getControl("protocolentry");//协议编码明细
        protocolentry.addHyperClickListener(this);
    }

    /**
     * 图片上传 点击确认后
     *
     * @param evt 事件
     */
    public void upload(UploadEvent evt) {

        // Handles a batch picture upload on buttonap. The URLs are stored as JSON under
        // ImportPicsUrls for the fill methods. Of the five slots (thumbnail, picture1 to
        // picture4), a filled slot makes the upload open a confirm page asking how to place the
        // pictures, and an empty slot sets hiddenLabel to "increase" for that page; with all slots
        // empty the pictures fill the slots directly. Example: thumbnail filled and the rest empty
        // gives the dialog with hiddenLabel "increase".
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button uploadButton = (Button) source;
            if ("buttonap".equals(uploadButton.getKey())) {
                Object[] urls = evt.getUrls();
                this.getPageCache().put("hiddenLabel", "");
                String JsonUrls = JacksonJsonUtil.toJSON(urls);
                this.getPageCache().put("ImportPicsUrls", JsonUrls);

                boolean isShowForm = false;
                boolean isShowIncreaseBtn = false;
                // 判断缩略图是否有值
                if (StringUtils.isNotBlank(this.getModel().getValue("thumbnail"))) {
                    isShowForm = true;
                } else {
                    isShowIncreaseBtn = true;
                }
                // 判断图片1是否有值
                if (StringUtils.isNotBlank(this.getModel().getValue("picture1"))) {
                    isShowForm = true;
                } else {
                    isShowIncreaseBtn = true;
                }
                // 判断图片2是否有值
                if (StringUtils.isNotBlank(this.getModel().getValue("picture2"))) {
                    isShowForm = true;
                } else {
                    isShowIncreaseBtn = true;
                }
                // 判断图片3是否有值
                if (StringUtils.isNotBlank(this.getModel().getValue("picture3"))) {
                    isShowForm = true;
                } else {
                    isShowIncreaseBtn = true;
                }
                // 判断图片4是否有值
                if (StringUtils.isNotBlank(this.getModel().getValue("picture4"))) {
                    isShowForm = true;
                } else {
                    isShowIncreaseBtn = true;
                }

                if (isShowIncreaseBtn) {
                    this.getPageCache().put("hiddenLabel", "increase");
                }

                if (isShowForm) {
                    showConfirmPage("batchimportpics");
                } else {
                    batchImportPicsByIncrease();
                }
            }
        }

    }

    /**
     * 批量上传图片后，弹出确认页面
     */
    private void showConfirmPage(String closeCallBackId) {
        // Opens pbd_picuploadcmf modally; the callback id is also passed as the custom parameter
        // param, and closedCallBack expects "increase" or "cover" as return data.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("pbd_picuploadcmf");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("param", closeCallBackId);
        param.setCustomParam("hiddenLabel", this.getPageCache().get("hiddenLabel"));
        param.setCloseCallBack(new CloseCallBack(this, closeCallBackId));
        this.getView().showForm(param);
    }

    /**
     * pbd_picuploadcmf 页面 替换
     */
    private void batchImportPicsByCover() {
        // Replaces pictures in slot order with the uploaded URLs: the first goes to the thumbnail,
        // then picture1 to picture4. Extra URLs are ignored and missing ones leave the remaining
        // slots unchanged. Example: two URLs replace thumbnail and picture1 and keep pictures 2 to
        // 4. An unparsable URL list is logged and thrown as KDBizException.
        String ImportPicsUrls = this.getPageCache().get("ImportPicsUrls");
        String[] urls;
        try {
            urls = JacksonJsonUtil.fromJSON(ImportPicsUrls, String[].class);
        } catch (IOException e) {
            log.error("parse Json failed :" + e.getMessage());
            throw new KDBizException(e.getMessage());
        }
        int urlIndex = 0;
        if (urlIndex < urls.length) {
            this.getModel().setValue("thumbnail", urls[urlIndex++]);
        }
        if (urlIndex < urls.length) {
            this.getModel().setValue("picture1", urls[urlIndex++]);
        }
        if (urlIndex < urls.length) {
            this.getModel().setValue("picture2", urls[urlIndex++]);
        }
        if (urlIndex < urls.length) {
            this.getModel().setValue("picture3", urls[urlIndex++]);
        }
        if (urlIndex < urls.length) {
            this.getModel().setValue("picture4", urls[urlIndex]);
        }
    }

    /**
     * pbd_picuploadcmf 页面 自动增补
     */
    private void batchImportPicsByIncrease() {
        // Puts each uploaded URL into the next empty slot and keeps filled ones. index marks the
        // slot being tried: a full slot advances it within the same pass through the chained ifs,
        // and after a URL is placed the final increment moves past that slot. URLs left once index
        // reaches 5 are dropped. Example: thumbnail filled, URLs u1 and u2: u1 passes the
        // thumbnail into picture1, u2 goes into picture2.
        int index = 0;
        String ImportPicsUrls = this.getPageCache().get("ImportPicsUrls");
        String[] urls;
        try {
            urls = JacksonJsonUtil.fromJSON(ImportPicsUrls, String[].class);
        } catch (IOException e) {
            log.error("parse Json failed :" + e.getMessage());
            throw new KDBizException(e.getMessage());
        }
        for (String url : urls) {
            if (index < 5) {
                if (index == 0) {
                    if (StringUtils.isBlank(this.getModel().getValue("thumbnail"))) {
                        this.getModel().setValue("thumbnail", url);
                    } else {
                        index++;
                    }
                }
                if (index == 1) {
                    if (StringUtils.isBlank(this.getModel().getValue("picture1"))) {
                        this.getModel().setValue("picture1", url);
                    } else {
                        index++;
                    }
                }
                if (index == 2) {
                    if (StringUtils.isBlank(this.getModel().getValue("picture2"))) {
                        this.getModel().setValue("picture2", url);
                    } else {
                        index++;
                    }
                }
                if (index == 3) {
                    if (StringUtils.isBlank(this.getModel().getValue("picture3"))) {
                        this.getModel().setValue("picture3", url);
                    } else {
                        index++;
                    }
                }
                if (index == 4) {
                    if (StringUtils.isBlank(this.getModel().getValue("picture4"))) {
                        this.getModel().setValue("picture4", url);
                    } else {
                        index++;
                    }
                }
                index++;
            }
        }
    }

    /**
     * Opens the custom pickers behind the buttons of the attribute text fields. The name picker is
     * a multi-select tree of pmm_prodattribute, the value picker a single-select tree of
     * pmm_prodattributevalue that needs the cached row's name text first, and the group picker a
     * multi-select list of pmm_prodattributegroup. The callback id is the field key, so
     * closedCallBack writes the picked names into that field.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals("prodattributetext")) {
            String formId = "pmm_prodattribute";
            QFilter baseAttrQf = getProdAttrQf();
            showF7Form(formId, baseAttrQf, key, Boolean.TRUE, Boolean.TRUE);
        }
        if (key.equals("prodattributevaluetext")) {
            int baserowIndex = getProdAttrRowIndex();
            Object prodattributetext = getModel().getValue("prodattributetext", baserowIndex);
            if (null == prodattributetext || StringUtils.isEmpty(String.valueOf(prodattributetext).trim())) {
                this.getView().showMessage(ResManager.loadKDString("请先录入“规格名称”，再录入“规格值”。", "GoodsManageEdit_37", "scm-pmm-formplugin"));
                return;
            }
            String formId = "pmm_prodattributevalue";
            QFilter baseAttrValQf = getProdAttrValQf();
            showF7Form(formId, baseAttrValQf, key, Boolean.FALSE, Boolean.TRUE);
        }
        if (key.equals("prodattributegrouptext")) {
            String formId = "pmm_prodattributegroup";
            QFilter groupQf = getProdAttrGroupQf();
            showF7Form(formId, groupQf, key, Boolean.TRUE, Boolean.FALSE);
        }
    }

    /**
     * 跳转f7关闭回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The picture dialog's return data picks how the uploaded pictures are placed, with
        // coverFlag cached when covering. The switch then routes picker and dialog results by
        // action id; the scope and region results also refresh the row labels and locks.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData != null && "increase".equals(returnData.toString()) && ("batchimportpics").equals(actionId)) {
            batchImportPicsByIncrease();
        }
        if (returnData != null && "cover".equals(returnData.toString()) && ("batchimportpics").equals(actionId)) {
            getPageCache().put("coverFlag", "true");
            batchImportPicsByCover();
        }
        switch (actionId) {
            case "prodattributegrouptext":
                dealAttrGroupCloseCallBack(closedCallBackEvent, "prodattributegrouptext");
                break;
            case "prodattributetext":
                dealAttrGroupCloseCallBack(closedCallBackEvent, "prodattributetext");
                break;
            case "prodattributevaluetext":
                dealAttrGroupCloseCallBack(closedCallBackEvent, "prodattributevaluetext");
                break;
            case "ACTION_ORGSCPOESETTINE":
                dealOrgScopeCloseCallBack(closedCallBackEvent);
                this.setEntryButtonView();
                this.setGoodsEntryEnable();
                break;
            case "setLadderPriceCallBack":
                dealLadderPriceCloseCallBack(closedCallBackEvent);
                break;
            case "setRegionCallBack":
                dealRegionCloseCallBack(closedCallBackEvent);
                this.setEntryButtonView();
                this.setGoodsEntryEnable();
                break;
            default:
                break;
        }
    }

    /**
     * Stores the region dialog result on the current price row: the region restriction and, as
     * JSON, the chosen address ids. Nothing changes when no regionrestriction comes back.
     */
    private void dealRegionCloseCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (returnData != null && returnData.get("regionrestriction") != null) {
            int index = this.getModel().getEntryCurrentRowIndex("protocolentry");
            getModel().setValue("entry_regionrestriction", returnData.get("regionrestriction"));

            // 销售地址
            getModel().setValue("entrybigaddresslist_tag", SerializationUtils.toJsonString(returnData.get("addressIds")), index);
        }
    }

    /**
     * The first tier's price becomes the row's tax price and runs its change handler, and the
     * sorted list is stored as JSON in entrypricelist. Example: tiers from quantity 10 at 8 and
     * from 1 at 10 are stored in the order 1, 10, and the tax price becomes 10.
     */
    private void dealLadderPriceCloseCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (returnData != null && returnData.get("entry") != null) {
            int index = this.getModel().getEntryCurrentRowIndex("protocolentry");
            List<LadderPriceInfo> ladderPrices = ((List<LadderPriceInfo>) returnData.get("entry")).stream().sorted(Comparator.comparing(LadderPriceInfo::getQtyfrom)).collect(Collectors.toList());
            //按起始数量排序后取第一档阶梯价为合同行主表单价
            getModel().setValue("entry_taxprice",ladderPrices.get(0).getLadprice());
            getModel().setValue("entrypricelist", SerializationUtils.toJsonString(ladderPrices), index);
        }
    }

    /**
     * 显示可使用组织
     *
     * @param closedCallBackEvent
     */
    private void dealOrgScopeCloseCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Stores the organization scope dialog result on the current price row: isgoodvisible, the
        // organization ids as JSON, and entry_centralpurtype "1" when isgoodvisible is true and
        // "2" otherwise.
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (returnData != null) {
            //协议物料的可见范围
            int selectRow = this.getModel().getEntryCurrentRowIndex("protocolentry");
            Boolean isgoodvisible = (Boolean) returnData.get("isgoodvisible");

            getModel().setValue("entry_isgoodvisible", isgoodvisible, selectRow);
            // 组织
            getModel().setValue("entrybigorgnamelist_tag", SerializationUtils.toJsonString(returnData.get("orgIds")), selectRow);
            //按可见范围设置集中采购类型
            getModel().setValue("entry_centralpurtype", isgoodvisible ? "1" : "2", selectRow);
        }
    }

    /**
     * 获取不同属性f7 界面返回数据  保存到界面
     * @param closedCallBackEvent   回调事件
     * @param fieldname f7 回调标识和  录入属性  字段名称 对应关系
     */
    private void dealAttrGroupCloseCallBack(ClosedCallBackEvent closedCallBackEvent, String fieldname) {
        // Picker results come back as selected rows; their names are written into the cached
        // attribute row.
        if ( null != closedCallBackEvent.getReturnData()) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            int index=getProdAttrRowIndex();
            //设置界面值
            updateFieldValue(rows,index, fieldname);
        }
    }

    /**
     * 被dealAttrGroupCloseCallBack调用  设置界面值
     * @param rows  获取的f7返回数据
     * @param index 录入行号
     * @param fieldname 要设置值的字段名称
     */
    private void updateFieldValue(ListSelectedRowCollection rows, int index, String fieldname) {
        // A selection of n names appends n - 1 rows and writes the names into rows index, index +
        // 1 and so on; batchselectattr is set during the loop so the text handlers match without
        // the row's type and copy the type from the match, and it is removed afterwards. Example:
        // three names picked on row 1 fill rows 1, 2 and 3. A single name is written into the row
        // itself; an empty result changes nothing.
        if(rows.size()>1){
            getModel().appendEntryRow("prodattributeentry",index,rows.size()-1);
            getPageCache().put("batchselectattr", "true");
            for (ListSelectedRow row : rows) {
                String name = row.getName();
                getModel().setValue(fieldname,  name,index++);
            }
            getPageCache().remove("batchselectattr");
        }else if(rows.size()==1){
            String name = rows.get(0).getName();
            getModel().setValue(fieldname, name,index);
        }
    }

    /**
     * 显示f7界面
     *
     * @param formId     基础资料 元数据id
     * @param qFilter    f7 场景过滤
     * @param key        f7 返回回调参数key
     * @param isMultiSelect f7 界面是否支持单选多选
     * @param isTree     是否树形f7
     */

    private void showF7Form(String formId, QFilter qFilter, String key, boolean isMultiSelect, boolean isTree) {
        // Opens a modal lookup picker for formId, as a tree (bos_treelistf7) or plain list
        // (bos_listf7), 960 by 580 pixels, without title and with setShowApproved(true), filtered
        // by qFilter; the callback id key routes the result in closedCallBack.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        if (isTree) {
            parameter.setFormId("bos_treelistf7");
        } else {
            parameter.setFormId("bos_listf7");
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        parameter.getOpenStyle().setInlineStyleCss(css);
        parameter.setShowTitle(false);
        parameter.setF7Style(2);
        parameter.setMultiSelect(isMultiSelect);
        parameter.setLookUp(true);
        parameter.setShowApproved(true);
        parameter.setCloseCallBack(new CloseCallBack(this, key));
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.getQFilters().add(qFilter);
        parameter.setListFilterParameter(listFilterParameter);
        this.getView().showForm(parameter);
    }
    /**
     * 基本资料  属性分组  录入框，f7 弹窗界面 获取默认场景过滤
     * @return
     */
    private QFilter getProdAttrGroupQf() {
        // Filter for the group picker: groups with Status "C" and enabled. With a category, the
        // groups are narrowed to those used by attributes of that category and, when the cached
        // row has name text, of that name.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject group = dataEntity.getDynamicObject("category");
        QFilter groupQf = new QFilter("Status", "=", "C");
        groupQf.and(new QFilter("enable", "=", "1"));
        if (null != group) {
            long groupId = group.getLong("id");
            QFilter qFilter = new QFilter("group.id", "=", groupId);
            int cacheBaseRowIndex = getProdAttrRowIndex();
            Object prodattributetext = getModel().getValue("prodattributetext", cacheBaseRowIndex);
            if (null != prodattributetext && !StringUtils.isEmpty(String.valueOf(prodattributetext).trim())) {
                qFilter.and(new QFilter("prodattributename.name", "=", String.valueOf(prodattributetext).trim()));
            }
            DynamicObjectCollection prodAttributes = QueryServiceHelper.query("pmm_prodattribute", "prodattributegroup.id", qFilter.toArray());
            Set<Long> groupIds = new HashSet<>(16);
            for (DynamicObject row : prodAttributes) {
                groupIds.add(row.getLong("prodattributegroup.id"));
            }
            // If no attribute in the category matches, groupIds stays empty and no id filter is
            // added. The dialog then lists every audited, enabled group instead of none.
            if (groupIds.size() > 0) {
                groupQf.and(new QFilter("id", "in", groupIds));
            }
        }
        return groupQf;
    }

    /**
     * 基本资料  属性值  录入框，f7 弹窗界面 获取默认场景过滤
     * @return
     */
    private QFilter getProdAttrValQf() {
        // Filter for the value picker: values with Status "C" and enabled, narrowed to the class
        // (prodattributename) of the cached row's attribute when one is linked; without it every
        // such value is offered.
        int baserowIndex = getProdAttrRowIndex();
        QFilter qFilter = new QFilter("Status", "=", "C");
        qFilter.and(new QFilter("enable", "=", "1"));
        Object prodattribute = this.getModel().getValue("prodattribute", baserowIndex);
        if (null != prodattribute && null != ((DynamicObject) prodattribute).get("prodattributename")) {
            DynamicObject attrDyn = ((DynamicObject) prodattribute).getDynamicObject("prodattributename");
            qFilter.and(new QFilter("group.id", "=", attrDyn.getLong("id")));
        }
        return qFilter;
    }

    /**
     * 基本资料  属性名称  录入框，f7 弹窗界面 获取默认场景过滤
     * @return
     */
    private QFilter getProdAttrQf() {
        // Filter for the name picker: attributes with Status "C" and enabled, narrowed to the
        // goods category and to the cached row's group text and attribute type when filled, and
        // excluding names already typed on any row, the cached row included. Example: rows holding
        // Color and Size keep both out of the list.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject group = dataEntity.getDynamicObject("category");
        QFilter qFilter = new QFilter("Status", "=", "C");
        qFilter.and(new QFilter("enable", "=", "1"));
        if (null != group) {
            long groupId = group.getLong("id");
            qFilter.and(new QFilter("group.id", "=", groupId));
        }
        int cacheBaseRowIndex = getProdAttrRowIndex();
        Object prodattributegrouptext = getModel().getValue("prodattributegrouptext", cacheBaseRowIndex);
        if (null != prodattributegrouptext && !StringUtils.isEmpty(String.valueOf(prodattributegrouptext).trim())) {
            qFilter.and(new QFilter("prodattributegroup.name", "=", String.valueOf(prodattributegrouptext).trim()));
        }
        Object attributetypetext = getModel().getValue("attributetypetext", cacheBaseRowIndex);
        if (null != attributetypetext && !StringUtils.isEmpty(String.valueOf(attributetypetext).trim())) {
            qFilter.and(new QFilter("attributetype", "=", String.valueOf(attributetypetext).trim()));
        }
        DynamicObjectCollection baseAtrEntry = getModel().getEntryEntity("prodattributeentry");
        Set<String> attrNames = new HashSet<>(16);
        for (DynamicObject row : baseAtrEntry) {
            attrNames.add(row.getString("prodattributetext"));
        }
        qFilter.and(new QFilter("prodattributename.name", "not in", attrNames));
        return qFilter;
    }

    /**
     * Adds focus listeners to both editors so their text is pushed to the SPU page whenever they
     * receive focus.
     */
    @Override
    public void initialize() {
        super.initialize();
        RichTextEditor richTextEditor = this.getControl("richtexteditorap");
        RichTextEditor richTextEditor1 = this.getControl("richtexteditorap1");
        richTextEditor.addInputFocusListener(this);
        richTextEditor1.addInputFocusListener(this);
    }

    /**
     * Replaces any filter the picker had with the organizations from
     * OrgUtil.getAllPurViewPermissionOrgs for pmm_prodmanage.
     */
    private void setOrgFilter(ListShowParameter showParameter) {
        List<Long> userHasAllPurPermissionOrgs = OrgUtil.getAllPurViewPermissionOrgs("pmm_prodmanage");
        showParameter.getListFilterParameter().getQFilters().clear();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", userHasAllPurPermissionOrgs));
    }

    /**
     * f7 弹窗前事件
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Adds filters before the base data pickers open. Attributes are narrowed to enabled ones
        // of the goods category, category id 0 when none is set. Values need an attribute first
        // and are narrowed to enabled values of its class. Materials are narrowed by the
        // category-to-material mapping when one exists. Attribute and value limits are id lists
        // queried beforehand.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // 属性名称
        if (StringUtils.equals(fieldKey, "prodattribute")) {
            // 获取分类信息
            DynamicObject category = (DynamicObject) this.getModel().getValue("category");
            Long categoryId = category != null ? category.getLong("id") : 0L;
            // 过滤 对应分类下面启用的属性
            QFilter prodAttributeFilter = new QFilter("group", "=", categoryId).and(new QFilter("enable", "=", "1"));
            DynamicObjectCollection prodAttributeDyoCol = QueryServiceHelper.query("pmm_prodattribute", "id", new QFilter[]{prodAttributeFilter});
            List<Long> idList = prodAttributeDyoCol.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
            QFilter filter = new QFilter("id", "in", idList);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
        // 属性内容
        if (StringUtils.equals(fieldKey, "prodattributevalue")) {
            // 属性名称
            DynamicObject prodAttribute = (DynamicObject) this.getModel().getValue("prodattribute");
            if (null == prodAttribute) {
                this.getView().showMessage(ResManager.loadKDString("请先录入“属性名称”，再录入属性内容。", "GoodsManageEdit_1", "scm-pmm-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            Long prodAttributeClassId = prodAttribute.getLong("prodattributename.id");
            // 过滤 对应属性下面启用的属性值
            QFilter prodAttributeFilter = new QFilter("group", "=", prodAttributeClassId).and(new QFilter("enable", "=", "1"));
            DynamicObjectCollection prodAttributeDyoCol = QueryServiceHelper.query("pmm_prodattributevalue", "id", new QFilter[]{prodAttributeFilter});
            List<Long> idList = prodAttributeDyoCol.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
            QFilter filter = new QFilter("id", "in", idList);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
        // 基准物料
        if (StringUtils.equals(fieldKey, "materiel")) {
            // 添加场景过滤条件
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            QFilter qFilter = getQFilterByCategoryMapping();
            if (qFilter != null) {
                qFilters.add(qFilter);
            }
        }

    }

    /**
     * Material filter from the goods category: ProdMatMappingServiceImpl returns material ids per
     * category id. No category, or no entry for it, gives null and the picker is not narrowed.
     */
    private QFilter getQFilterByCategoryMapping() {
        DynamicObject category = (DynamicObject) this.getModel().getValue("category");
        if(category==null){
            return null;
        }
        long categoryId = category.getLong("id");
        // 按商品分类与物料的映射过滤物料
        ProdMatMappingService prodMatMappingService = new ProdMatMappingServiceImpl();
        Map<Long, List<Long>> goodsCategoryMapping = prodMatMappingService.getMaterialIdsByGoodsCategoryMapping(categoryId);
        List<Long> materialIds = goodsCategoryMapping.get(categoryId);
        if (materialIds == null) {
            return null;
        }
        return new QFilter("id", "in", materialIds);
    }


    /**
     * The preview button opens the goods detail page for the current id.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "bar_preview":
                Long id = (Long) this.getModel().getValue("id");
                showDetailPage(id);
                break;
            default:
                break;
        }
    }

    /**
     * 打开详情页
     *
     * @param productId
     */
    private void showDetailPage(Long productId) {
        // Opens the goods detail in a new main tab: mal_newproductdetail when getDefaultMalVersion
        // is true and mal_productdetail otherwise, with productSelfId and origin "pur" as
        // parameters.
        FormShowParameter showParameter = new FormShowParameter();
        if (MalOrderUtil.getDefaultMalVersion()) {
            showParameter.setFormId("mal_newproductdetail");
        } else {
            showParameter.setFormId("mal_productdetail");
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> detailParamMap = new HashMap<>();
        detailParamMap.put("productSelfId", String.valueOf(productId));
        detailParamMap.put("origin", "pur");
        showParameter.setCustomParams(detailParamMap);
        showParameter.setCaption(ResManager.loadKDString("商品预览", "GoodsManageEdit_0", "scm-pmm-formplugin"));
        this.getView().showForm(showParameter);
    }

    /**
     * 操作执行后
     *
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Runs follow-up steps after an operation. A successful save, submit or batch save of
        // single-model goods creates missing attribute base data and saves again; multi-model
        // goods marked with batchspulinkgoods save the SPU page and rebuild the SPU goods' price
        // rows. Both paths refresh and rename the tab. A successful audit of goods with an SPU
        // number writes back to the SPU, and status-changing operations embed the SPU page again
        // and lay the form out again.
        super.afterDoOperation(e);
        String itemKey = e.getOperateKey();
        // 查看协议信息
        if ("queryprotocol".equalsIgnoreCase(itemKey)) {
            this.showQueryProtocol();
        }
        if (("submit".equals(itemKey) || "save".equals(itemKey) || "batchsave".equals(itemKey)) && e.getOperationResult().isSuccess()) {
            Object mulmodel = getModel().getValue("mulmodel");
           if (!Boolean.parseBoolean(String.valueOf(mulmodel))){
               autoBaseByText();
               this.getView().invokeOperation("refresh");
           } else {
               //保存批量更新商品信息
               FormOperate source = (FormOperate) e.getSource();
               OperateOption option = source.getOption();
               // The option read from the operation carries batchspulinkgoods when
               // beforeDoOperation set it for this run.
               if (option.containsVariable("batchspulinkgoods")) {
                   boolean isSuccess = this.saveSpu(itemKey);
                   if (isSuccess) {
                       Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
                       // Only the setmulsku entry point saves the data entity again, before the
                       // combined SKUs are set so that their new price rows are kept, and caches
                       // the SPU fields.
                       if ("setmulsku".equals(customParams.get("operate"))){
                           SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity(true)});
                           saveSpuFieldCache();
                       }
                       //保存组合sku
                       setMainGoodsEntryToOrderSku();
                       this.getView().invokeOperation("refresh");
                   }
               } else {
                   this.getView().invokeOperation("refresh");
               }
           }
           updateTabName();
        }
        //审核成功且存在SPU编码时同步SPU
        if (("audit".equals(itemKey)) && e.getOperationResult().isSuccess() && !ObjectUtils.isEmpty(getModel().getValue("spunumber"))) {
            syncSpu();
        }

        // unsubmit, submit and unaudit change the status, which feeds the conditions of
        // initGoodsSpu and doFieldEnableByMulModel, so both run again before the view is
        // refreshed, whether the operation succeeded or not.
        if ("unsubmit".equals(itemKey) || "submit".equals(itemKey)|| "unaudit".equals(itemKey)){
            initGoodsSpu();
            doFieldEnableByMulModel();
            this.getView().updateView();
        }

        //查看spu下的商品
        if ("viewskus".equals(itemKey)) {
            viewSpuEntryForm();
        }
        // 删除合同sku
        if ("deletegoodsentry".equals(itemKey) && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            afterDeleteGoodsEntry();
        }
        // 新增合同行
        if ("newgoodsentry".equals(itemKey)) {
            afterNewGoodsEntry();
        }
    }

    /**
     * The current row of protocolentry gets the default link labels after newgoodsentry.
     */
    private void afterNewGoodsEntry() {
        int rowIndex = getModel().getEntryCurrentRowIndex("protocolentry");
        setProtocolEntryDefaultValue(rowIndex);
    }

    /**
     * Sets display labels only, for all regions, all organizations and the set-ladder-price link;
     * the region, organization and price fields keep their values.
     */
    private void setProtocolEntryDefaultValue(int rowIndex) {
        getModel().setValue("entryaddressedit", ResManager.loadKDString("所有区域可售", "GoodsManageEdit_46", "scm-pmm-formplugin"), rowIndex);
        getModel().setValue("entryorgnameedit", ResManager.loadKDString("所有组织可售", "GoodsManageEdit_47", "scm-pmm-formplugin"), rowIndex);
        getModel().setValue("entrypriceedit", ResManager.loadKDString("设置阶梯价", "GoodsManageEdit_41", "scm-pmm-formplugin"), rowIndex);
    }

	/**
	 * Rebuilds the price rows of all goods in the SPU that contains this goods from this goods'
	 * rows. Inside a new transaction, all goods of the SPU (this one included) are loaded, their
	 * product pools are deleted, and for each goods and each current row a new pmm_prodpool is
	 * built and linked from a fresh row. An exception marks the transaction for rollback and is
	 * rethrown. Example: an SPU with 3 goods and 2 current rows ends with 6 new pools, audited
	 * together before the goods are saved.
	 */
	private void setMainGoodsEntryToOrderSku(){
        // 将当前物品的协议信息同步到同一spu下的订单sku，重新生成并审核商品池
        DynamicObject spu = QueryServiceHelper.queryOne("pmm_spu", "id",
                new QFilter[] { new QFilter("spuskumapentry.goods", "=", getModel().getValue("id")) });
        if(spu != null){
            try(TXHandle h = TX.requiresNew()){
                try{
                    // 得到spu下sku信息
                    Set<Long> orderSkuIds = new HashSet<>();
                    QFilter qFilter = new QFilter("id", "=", spu.getLong("id"));
                    // One result row per linked-SKU row of the SPU, so orderSkuIds collects the
                    // goods linked to it.
                    try(DataSet query = QueryServiceHelper.queryDataSet(this.getPluginName(), "pmm_spu", "spuskumapentry.goods", qFilter.toArray(), null)){
                        for(Row row : query){
                            orderSkuIds.add(row.getLong("spuskumapentry.goods"));
                        }
                    }
                    // 获取对应SKU的协议信息
                    Set<Long> deleteProdPoolIds  = new HashSet<>(orderSkuIds.size());
                    DynamicObject[] orderSkuDyns = BusinessDataServiceHelper.load("pmm_prodmanage", "id,name,price,taxprice,taxrateid,taxrate,protocolentry.prodpool", new QFilter[] { new QFilter("id", "in", orderSkuIds) });
                    for (DynamicObject orderSkuDyn : orderSkuDyns) {
                        DynamicObjectCollection protocolentry = orderSkuDyn.getDynamicObjectCollection("protocolentry");
                        protocolentry.forEach(entry -> deleteProdPoolIds.add(entry.getLong("prodpool_id")));
                    }
                    //删除原有的商品池
                    DeleteServiceHelper.delete("pmm_prodpool", new QFilter[]{new QFilter("id", "in", deleteProdPoolIds)});
                    //根据平台物品的entry_生成协议信息
                    DynamicObject prodDyn = getModel().getDataEntity(true);
                    // 首先获取协议分录中entry_开头的属性
                    StringBuilder propertiesSb = new StringBuilder("unit,createorg,auditorg,");
                    // The field list is read from the entry's row type, so a goods item without
                    // protocol rows just clears the skus' rows.
                    DataEntityPropertyCollection properties = prodDyn.getDynamicObjectCollection("protocolentry").getDynamicObjectType().getProperties();
                    List<String> propertyNameList = new ArrayList<>(properties.size());
                    for(IDataEntityProperty property : properties){
                        if(property.getName().startsWith("entry_")){
                            String name = property.getName().replace("entry_", "");
                            propertiesSb.append(name).append(",");
                            propertyNameList.add(name);
                        }
                    }
                    // 生成协议信息并回写
                    DynamicObjectCollection currentEntrys = prodDyn.getDynamicObjectCollection("protocolentry");
                    List<DynamicObject> newProdPoolList = new ArrayList<>(currentEntrys.size() * orderSkuDyns.length * 2);
                    for (DynamicObject orderSkuDyn : orderSkuDyns) {
                        DynamicObjectCollection protocolentry = orderSkuDyn.getDynamicObjectCollection("protocolentry");
                        protocolentry.clear();
                        for (int i = 0; i < currentEntrys.size(); i++) {
                            DynamicObject currentEntry = currentEntrys.get(i);
                            // 生成协议分录及商品池信息
                            DynamicObject newEntry = protocolentry.addNew();
                            // Each new pool gets a new global id and a code rule number, the
                            // goods' name, the header unit and creating organization (also as
                            // audit organization), and each entry_ field of the source row under
                            // its plain name.
                            DynamicObject newProdPoolDyn = CommonUtil.createDefaultDyn("pmm_prodpool");
                            long prodPoolId = DBServiceHelper.genGlobalLongId();
                            newProdPoolDyn.set("id",prodPoolId);
                            newProdPoolDyn.set("number",CodeRuleServiceHelper.getNumber("pmm_prodpool",newProdPoolDyn,""));
                            newProdPoolDyn.set("name",orderSkuDyn.getString("name"));
                            newEntry.set("prodpool", newProdPoolDyn);
                            // 填写prodpool基本信息
                            newProdPoolDyn.set("unit",prodDyn.getLong("unit_id"));
                            newProdPoolDyn.set("createorg",prodDyn.getLong("createorg_id"));
                            newProdPoolDyn.set("auditorg",prodDyn.getLong("createorg_id"));
                            // 填写其他字段
                            for (String propertyName : propertyNameList) {
                                newProdPoolDyn.set(propertyName,currentEntry.get("entry_"+propertyName));
                            }
                            // 第一行数据，价格信息取订单sku的价格
                            if(i == 0){
                                newProdPoolDyn.set("price",orderSkuDyn.get("price"));
                                newProdPoolDyn.set("taxprice",orderSkuDyn.get("taxprice"));
                                newProdPoolDyn.set("taxrateid",orderSkuDyn.get("taxrateid"));
                                newProdPoolDyn.set("taxrate",orderSkuDyn.get("taxrate"));
                            }
                            // 协议适用组织，协议适用地址，协议阶梯价格 跟着走
                            String entryorgnamelist = currentEntry.getString("entrybigorgnamelist_tag");
                            // Organization and address ids are copied from the row's JSON lists
                            // into the pool's sub-entries; each id goes through String.valueOf
                            // before Long.valueOf, so numbers and numeric strings both work. Blank
                            // lists leave those sub-entries as created.
                            if (StringUtils.isNotBlank(entryorgnamelist)) {
                                List orgIds = SerializationUtils.fromJsonString(entryorgnamelist, List.class);
                                DynamicObjectCollection entryentity = newProdPoolDyn.getDynamicObjectCollection("entryentity");
                                entryentity.clear();
                                for (Object orgId : orgIds) {
                                    DynamicObject prodPoolEntry = entryentity.addNew();
                                    prodPoolEntry.set("orgname", Long.valueOf(String.valueOf(orgId)));
                                }
                            }
                            String entryaddresslist = currentEntry.getString("entrybigaddresslist_tag");
                            if (StringUtils.isNotBlank(entryaddresslist)){
                                List addressIds = SerializationUtils.fromJsonString(entryaddresslist, List.class);
                                DynamicObjectCollection addressentry = newProdPoolDyn.getDynamicObjectCollection("addressentry");
                                addressentry.clear();
                                for (Object addressId : addressIds) {
                                    DynamicObject prodPoolEntry = addressentry.addNew();
                                    prodPoolEntry.set("address", Long.valueOf(String.valueOf(addressId)));
                                }
                            }
                            String entrypricelist = currentEntry.getString("entrypricelist");
                            // Ladder tiers are copied only for price type "B"; on row 0 the first
                            // tier's price is replaced by the goods' own tax price, in line with
                            // the row 0 price override above.
                            if (StringUtils.isNotBlank(entrypricelist) && "B".equals(currentEntry.getString("entry_pricetype"))) {
                                List<LadderPriceInfo> ladderPrices = SerializationUtils.fromJsonStringToList(entrypricelist, LadderPriceInfo.class);
                                DynamicObjectCollection priceentry = newProdPoolDyn.getDynamicObjectCollection("priceentry");
                                priceentry.clear();
                                for(int j = 0; j < ladderPrices.size(); j++){
                                    LadderPriceInfo ladderPrice = ladderPrices.get(j);
                                    DynamicObject prodPoolEntry = priceentry.addNew();
                                    prodPoolEntry.set("qtyfrom", ladderPrice.getQtyfrom());
                                    prodPoolEntry.set("qtyto", ladderPrice.getQtyto());
                                    BigDecimal ladPrice = ladderPrice.getLadprice();
                                    // 第一行协议的第一条阶梯价格取订单sku的含税价
                                    if(i == 0 && j == 0){
                                        ladPrice = orderSkuDyn.getBigDecimal("taxprice");
                                    }
                                    prodPoolEntry.set("ladprice", ladPrice);
                                }
                            }
                            // 添加生成的协议信息
                            newProdPoolList.add(newProdPoolDyn);
                        }
                    }
                    // The new pools are audited through ProdPoolCommandServiceImpl and then the
                    // goods are saved with their rebuilt rows, both inside the transaction.
                    ProdPoolCommandService prodPoolCommandService = new ProdPoolCommandServiceImpl();
                    prodPoolCommandService.auditProdPool(newProdPoolList);
                    SaveServiceHelper.save(orderSkuDyns);
                }catch (Exception ex){
                    h.markRollback();
                    throw ex;
                }
            }
        }
    }

    /**
     * Setting the header tax price runs the header handler, which recalculates the price and
     * updates the SPU page. With no rows left the header keeps its value.
     */
    private void afterDeleteGoodsEntry() {
        // 物品明细删除后，用第一条明细的含税价更新含税价
        DynamicObjectCollection protocolentry = getModel().getEntryEntity("protocolentry");
        if (!CollectionUtils.isEmpty(protocolentry)) {
            getModel().setValue("taxprice", protocolentry.get(0).get("entry_taxprice"));
        }
    }

    /**
     * After a successful single-model save, creates base data for attribute text no linked record
     * matches, links it and saves again. An attribute text whose linked attribute is missing or
     * differently named goes into prodAttrMap as text to "type_group"; a non-empty group text
     * whose linked attribute is missing or differently grouped goes into the group set; a value
     * text without a matching linked value is listed under its attribute text. Example: row Color,
     * type "2", empty group, value Red, nothing linked gives {Color: "2_"}, no group and {Color:
     * [Red]}.
     */
    private void autoBaseByText(){
        Set<String> prodAttrGroupSet = new HashSet<>(16);
        Map<String,String> prodAttrMap = new HashMap<>(16);
        Map<String,List<String>> prodAttrValMap = new HashMap<>(16);
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection prodattributeentry = dataEntity.getDynamicObjectCollection("prodattributeentry");
        for (DynamicObject row:prodattributeentry){
            DynamicObject prodattribute = row.getDynamicObject("prodattribute");
            DynamicObject prodattributevalue = row.getDynamicObject("prodattributevalue");
            String prodattributetext = row.getString("prodattributetext").trim();
            String attributetypetext = row.getString("attributetypetext").trim();
            String prodattributegrouptext = row.getString("prodattributegrouptext").trim();
            //新增属性名
            if (null == prodattribute || !prodattributetext.equals(prodattribute.getDynamicObject("prodattributename").getString("name"))){
                prodAttrMap.put(prodattributetext,attributetypetext + "_" +prodattributegrouptext);
            }
            //新增属性组名
            if ((
                    null == prodattribute || null != prodattribute.getDynamicObject("prodattributegroup") && !prodattributegrouptext.equals(prodattribute.getDynamicObject("prodattributegroup").getString("name"))
                    ) && !StringUtils.isEmpty(prodattributegrouptext)){
                prodAttrGroupSet.add(prodattributegrouptext);
            }
            //新增属性值
            String prodattributevaluetext = row.getString("prodattributevaluetext").trim();
            if (null != prodattributevalue && prodattributevaluetext.equals(prodattributevalue.getString("name"))){
                continue;
            }
            List<String> atrrVals = new ArrayList<>(16);
            if (null != prodAttrValMap.get(prodattributetext)){
                atrrVals = prodAttrValMap.get(prodattributetext);
            }
            atrrVals.add(prodattributevaluetext);
            prodAttrValMap.put(prodattributetext,atrrVals);
        }

        Map<String, Long> atrrGroupMap = getAttrGroupMap(prodAttrGroupSet);
        Map<String, Long> atrrclassMap = getAttrClassMap(prodAttrValMap.keySet());
        Map<String, Long> atrrMap = getAttrMap(prodAttrMap,atrrclassMap,atrrGroupMap);
        Map<String, Long> atrrValMap = getAttrValMap(prodAttrValMap, atrrclassMap);
        //构建数据
        for (DynamicObject row:prodattributeentry){
            DynamicObject prodattribute = row.getDynamicObject("prodattribute");
            DynamicObject prodattributevalue = row.getDynamicObject("prodattributevalue");

            if (null == prodattribute || !(row.getString("prodattributetext").equals(prodattribute.getDynamicObject("prodattributename").getString("name")))){
                getModel().setValue("prodattribute",atrrMap.get(row.getString("prodattributetext")),row.getInt("seq") - 1);
            }
            if (null != prodattributevalue && row.getString("prodattributevaluetext").equals(prodattributevalue.getString("name"))){
                continue;
            }
            getModel().setValue("prodattributevalue", atrrValMap.get(row.getString("prodattributevaluetext")), row.getInt("seq") - 1);
        }
        getPageCache().remove("autobaseedit");
        SaveServiceHelper.save(new DynamicObject[] { getModel().getDataEntity(true) });
    }

    /**
     * prodAttrMap here maps attribute text to "type_group". The caller's map is changed:
     * matched names are removed, and the rest are created.
     */
    private Map<String,Long> getAttrMap(Map<String, String> prodAttrMap, Map<String, Long> atrrclassMap, Map<String, Long> atrrGroupMap) {
        // Matches class names in prodAttrMap to existing attributes with an equal "type_group"
        // key, then creates the rest with status "A", origin "2", the goods category as group and
        // the current organization and user, running save, submit and audit on the ids each step
        // reports as successful. The key is split on "_": "2_Basic" gives type "2" and group
        // Basic; "2_" splits to just "2", so no group is set.
        Map<String,Long> attrMap = new HashMap<>(16);
        if (prodAttrMap.size() == 0){
            return attrMap;
        }
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject group = dataEntity.getDynamicObject("category");
        QFilter qFilter = new QFilter("prodattributename.name","in",prodAttrMap.keySet());
        DynamicObjectCollection pmmProdAttributes = QueryServiceHelper.query("pmm_prodattribute", "id,name,prodattributegroup.name,attributetype", qFilter.toArray());
        for (DynamicObject row:pmmProdAttributes){
            String prodAttrGroupName = row.getString("prodattributegroup.name");
            String attributetype = row.getString("attributetype");
            if (null != prodAttrMap.get(row.getString("name"))){
                String key = prodAttrMap.get(row.getString("name"));
                if (key.equals(attributetype + "_" +prodAttrGroupName)){
                    attrMap.put(row.getString("name"),row.getLong("id"));
                    prodAttrMap.remove(row.getString("name"));
                }
            }
        }

        List<DynamicObject> addDyns = new ArrayList<>(16);
        for (Map.Entry<String, String> map : prodAttrMap.entrySet()){
            String atrrClassName = map.getKey();
            String[] values = map.getValue().split("_");
            DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodattribute");
            newDyn.set("prodattributename_id", atrrclassMap.get(atrrClassName));
            newDyn.set("createorg", RequestContext.get().getOrgId());
            if (values.length > 1 && null != atrrGroupMap.get(values[1])){
                newDyn.set("prodattributegroup_id", atrrGroupMap.get(values[1]));
            }
            newDyn.set("attributetype", values[0]);
            newDyn.set("name", atrrClassName);
            newDyn.set("origin", "2");
            newDyn.set("group", group);
            newDyn.set("status", "A");
            newDyn.set("enable", "1");
            newDyn.set("creator", RequestContext.get().getCurrUserId());
            ORM.create().setPrimaryKey(newDyn);
            addDyns.add(newDyn);
            attrMap.put(atrrClassName,newDyn.getLong("id"));
        }

        if (addDyns.size() > 0){
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            OperationResult operationResult =
                    OperationServiceHelper.executeOperate("save", "pmm_prodattribute", addDyns.toArray(new DynamicObject[0]), option);
            // A failed save, submit or audit throws, so no id of a record never stored is returned.
            if (!operationResult.isSuccess()) {
                log.info(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
                throw new KDBizException(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
            }else{
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                OperationResult submitResult =
                        OperationServiceHelper.executeOperate("submit", "pmm_prodattribute", successPkIds.toArray(), option);
                if (!submitResult.isSuccess()) {
                    log.info(ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
                    throw new KDBizException(ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
                }else{
                    List<Object> submitSuccessPkIds = submitResult.getSuccessPkIds();
                    OperationResult auditResult =
                            OperationServiceHelper.executeOperate("audit", "pmm_prodattribute", submitSuccessPkIds.toArray(), option);
                    if (!auditResult.isSuccess()) {
                        log.info(ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
                        throw new KDBizException(ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
                    }
                }
            }
        }
        return attrMap;
    }

    /**
     * Matches value names per class name to existing pmm_prodattributevalue records and removes
     * matched names from the caller's lists; the rest are created under the class id from
     * atrrclassMap and run through save, submit and audit like the attributes. The returned map is
     * keyed by value text.
     */
    private Map<String,Long> getAttrValMap(Map<String, List<String>> prodAttrValMap, Map<String, Long> atrrclassMap) {
        Map<String,Long> attrValMap = new HashMap<>(16);
        if (prodAttrValMap.size() == 0){
            return attrValMap;
        }
        QFilter qFilter = new QFilter("group.name","in",prodAttrValMap.keySet());
        DynamicObjectCollection pmmProdAttributeValues = QueryServiceHelper.query("pmm_prodattributevalue", "id,name,group.name", qFilter.toArray());
        for (DynamicObject row:pmmProdAttributeValues){
            String prodAttrName = row.getString("group.name");
            String attrValName = row.getString("name");
            if (null != prodAttrValMap.get(prodAttrName)){
                List<String> atrrVals = prodAttrValMap.get(prodAttrName);
                if (atrrVals.contains(attrValName)){
                    attrValMap.put(attrValName,row.getLong("id"));
                    atrrVals.remove(attrValName);
                }
            }
        }
        List<DynamicObject> addDyns = new ArrayList<>(16);
        for (Map.Entry<String, List<String>> map : prodAttrValMap.entrySet()){
            List<String> attrVals = map.getValue();
            String atrrClassName = map.getKey();
            for (String attrVal : attrVals){
                DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodattributevalue");
                newDyn.set("name", attrVal);
                newDyn.set("createorg", RequestContext.get().getOrgId());
                newDyn.set("group", atrrclassMap.get(atrrClassName));
                newDyn.set("origin", "2");
                newDyn.set("status", "A");
                newDyn.set("enable", "1");
                newDyn.set("creator", RequestContext.get().getCurrUserId());
                ORM.create().setPrimaryKey(newDyn);
                addDyns.add(newDyn);
                attrValMap.put(attrVal,newDyn.getLong("id"));
            }
        }
        if (addDyns.size() > 0){
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            OperationResult operationResult =
                    OperationServiceHelper.executeOperate("save", "pmm_prodattributevalue", addDyns.toArray(new DynamicObject[0]), option);
            if (!operationResult.isSuccess()) {
                log.info(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
                throw new KDBizException(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
            }else{
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                OperationResult submitResult =
                        OperationServiceHelper.executeOperate("submit", "pmm_prodattributevalue", successPkIds.toArray(), option);
                if (!submitResult.isSuccess()) {
                    log.info(ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
                    throw new KDBizException(ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
                }else{
                    List<Object> submitSuccessPkIds = submitResult.getSuccessPkIds();
                    OperationResult auditResult =
                            OperationServiceHelper.executeOperate("audit", "pmm_prodattributevalue", submitSuccessPkIds.toArray(), option);
                    if (!auditResult.isSuccess()) {
                        log.info(ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
                        throw new KDBizException(ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
                    }
                }
            }
        }
        return attrValMap;
    }

    /**
     * Returns class ids by name for the given attribute texts, creating missing
     * pmm_prodattributeclass records with status "C", enabled and origin "2"; only a save runs for
     * them.
     */
    private Map<String, Long> getAttrClassMap(Set<String> attrSet) {
        Map<String, Long> attrClassMap = new HashMap<>(16);
        if (attrSet.size() == 0) {
            return attrClassMap;
        }
        QFilter qFilter = new QFilter("name", "in", attrSet);
        DynamicObjectCollection pmmProdAttributeClasses = QueryServiceHelper.query("pmm_prodattributeclass", "id,name", qFilter.toArray());
        for (DynamicObject row : pmmProdAttributeClasses) {
            attrClassMap.put(row.getString("name"), row.getLong("id"));
        }
        if (attrSet.size() > 0) {
            List<DynamicObject> addDyns = new ArrayList<>(16);
            for (String attrClassName : attrSet) {
                if (attrClassMap.containsKey(attrClassName)) {
                    continue;
                }
                DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodattributeclass");
                newDyn.set("name", attrClassName);
                newDyn.set("createorg", RequestContext.get().getOrgId());
                newDyn.set("status", "C");
                newDyn.set("enable", "1");
                newDyn.set("origin", "2");
                // The primary key is assigned before saving so that the new id can go into the map
                // right away. A failed save throws, so no unsaved id is returned.
                ORM.create().setPrimaryKey(newDyn);
                addDyns.add(newDyn);
                attrClassMap.put(attrClassName, newDyn.getLong("id"));
            }
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pmm_prodattributeclass", addDyns.toArray(new DynamicObject[0]), option);
            if (!operationResult.isSuccess()) {
                log.info(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
                throw new KDBizException(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
            }
        }
        return attrClassMap;
    }

    /**
     * Returns group ids by name, removing found names from the caller's set and creating the rest
     * with status "C", enabled and origin "2" through a save.
     */
    private Map<String, Long> getAttrGroupMap(Set<String> prodAttrGroupSet) {
        Map<String, Long> atrrGroupMap = new HashMap<>(16);
        if (prodAttrGroupSet.size() == 0) {
            return atrrGroupMap;
        }
        QFilter qFilter = new QFilter("name", "in", prodAttrGroupSet);
        DynamicObjectCollection pmmProdattributeGroups = QueryServiceHelper.query("pmm_prodattributegroup", "id,name", qFilter.toArray());
        for (DynamicObject row : pmmProdattributeGroups) {
            atrrGroupMap.put(row.getString("name"), row.getLong("id"));
            prodAttrGroupSet.remove(row.getString("name"));
        }
        if (prodAttrGroupSet.size() > 0) {
            List<DynamicObject> addDyns = new ArrayList<>(16);
            for (String attrGroupName : prodAttrGroupSet) {
                DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodattributegroup");
                newDyn.set("name", attrGroupName);
                newDyn.set("createorg", RequestContext.get().getOrgId());
                newDyn.set("status", "C");
                newDyn.set("enable", "1");
                newDyn.set("origin", "2");
                // The id is assigned before the save so that it can go into the returned map. If
                // the save fails, it throws, so no unsaved id is returned.
                ORM.create().setPrimaryKey(newDyn);
                addDyns.add(newDyn);
                atrrGroupMap.put(attrGroupName, newDyn.getLong("id"));
            }
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pmm_prodattributegroup", addDyns.toArray(new DynamicObject[0]), option);
            if (!operationResult.isSuccess()) {
                log.info(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
                throw new KDBizException(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
            }
        }
        return atrrGroupMap;
    }

    /**
     * Opens pmm_spumap modally with the goods' SPU number as spuNumber.
     */
    private void viewSpuEntryForm() {
        Object spunumber = this.getModel().getValue("spunumber");
        // 构建参数
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("spuNumber", spunumber);
        FormShowParameter formShowParameter = BillFormUtil.assembleShowDynamicFormParam("pmm_spumap", paramMap, new CloseCallBack(this, "spunumber"), ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Snapshots the shared fields as ids or text in page cache fields; missing brand, material and
     * auxiliary unit are stored as "", and checkFieldChange turns missing current values into ""
     * too, so both sides compare alike.
     */
    private void saveSpuFieldCache() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Map<String, String> fieldMap = new HashMap<>(16);
        fieldMap.put("unit", dataEntity.getString("unit.id"));
        fieldMap.put("brand", dataEntity.getDynamicObject("brand") == null ? "" : dataEntity.getString("brand.id"));
        fieldMap.put("keyword", dataEntity.getString("keyword"));
        fieldMap.put("materiel", dataEntity.getDynamicObject("materiel") == null ? "" : dataEntity.getString("materiel.id"));
        fieldMap.put("asstunit", dataEntity.getDynamicObject("asstunit") == null ? "" : dataEntity.getString("asstunit.id"));
        this.getPageCache().put("fields", SerializationUtils.toJsonString(fieldMap));
    }

    /**
     * Saves the embedded SPU page through its own save operation and returns whether it succeeded;
     * true when no page is embedded. A new SPU takes the goods' name and category as group;
     * supplier and organization are copied each time. The option variables carry where the save
     * came from (source, operate, goodsId) and updatefield, set by confirmCallBack and null
     * otherwise, with messages suppressed.
     */
    private boolean saveSpu(String itemKey) {
        String skuPageId = this.getPageCache().get("skuPageId");
        if (!StringUtils.isEmpty(skuPageId)) {
            IDataModel skuModel = this.getView().getView(skuPageId).getModel();
            long skuId = skuModel.getDataEntity().getLong("id");
            IDataModel model = this.getModel();
            if (0L == skuId) {
                skuModel.setValue("name", model.getValue("name"));
                skuModel.setValue("group", model.getValue("category"));
            }
            skuModel.setValue("supplier", model.getValue("supplier"));
            skuModel.setValue("orgfield", model.getValue("createorg"));
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            option.setVariableValue("isshowmessage", String.valueOf(Boolean.FALSE));
            option.setVariableValue("source", "pmm_prodmanage");
            option.setVariableValue("operate", itemKey);
            option.setVariableValue("updatefield", this.getPageCache().get("updatefield"));
            option.setVariableValue("goodsId", this.getModel().getDataEntity().getString("id"));
            OperationResult operationResult = this.getView().getView(skuPageId).invokeOperation("save", option);
            return operationResult.isSuccess();
        }
        return true;
    }

    /**
     * Writes this goods back to its SPU through PmmProdManageAuditServiceImpl.writeBackSpu and
     * shows the returned message as detail when the goods was not linked to an SPU. The form is
     * refreshed, and a page opened with atrMap also refreshes its parent view.
     */
    private void syncSpu() {
        if (StringUtils.isEmpty(this.getModel().getDataEntity().getString("spunumber"))) {
            return;
        }
        IPmmProdManageAuditService prodManageAuditService = new PmmProdManageAuditServiceImpl();
        List<Sku> skus = new ArrayList<>(8);
        skus.add(this.initSku());
        Map<String, Object> res = prodManageAuditService.writeBackSpu(skus);
        if (res.get("msg") != null) {
            StringBuilder msg = (StringBuilder) res.get("msg");
            this.getView().showMessage(ResManager.loadKDString("商品未自动关联SPU，请先关联。", "GoodsManageEdit_38", "scm-pmm-formplugin", new Object[0]), msg.toString(), MessageTypes.Default);
        }
        this.getView().invokeOperation("refresh");
        if (null != this.getView().getFormShowParameter().getCustomParam("atrMap")) {
            this.getView().getParentView().invokeOperation("refresh");
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * Builds the Sku for writeBackSpu: ids and numbers from the header, and attribute values split
     * by the linked attribute's type, "1" into base values and "2" into sales values; other types
     * are left out. Each attribute row is expected to have an attribute linked.
     */
    private Sku initSku() {
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        Sku sku = new Sku();
        sku.setId(dynamicObject.getLong("id"));
        sku.setCreateOrg(dynamicObject.getLong("createorg_id"));
        sku.setNumber(dynamicObject.getString("number"));
        sku.setSpu(dynamicObject.getString("spunumber"));
        sku.setSupplier(dynamicObject.getLong("supplier_id"));
        DynamicObjectCollection prodattributeentry = dynamicObject.getDynamicObjectCollection("prodattributeentry");
        Set<Long> baseAttributeValues = new HashSet<>(prodattributeentry.size());
        Set<Long> saleAttributeValues = new HashSet<>(prodattributeentry.size());
        for (DynamicObject entry : prodattributeentry) {
            DynamicObject prodattribute = entry.getDynamicObject("prodattribute");
            if ("1".equals(prodattribute.getString("attributetype"))) {
                baseAttributeValues.add(entry.getLong("prodattributevalue_id"));
            } else if ("2".equals(prodattribute.getString("attributetype"))) {
                saleAttributeValues.add(entry.getLong("prodattributevalue_id"));
            }
        }
        sku.setBaseAttributeValues(baseAttributeValues);
        sku.setSaleAttributeValues(saleAttributeValues);
        return sku;
    }

    /**
     * 协议搜索
     */
    private void showQueryProtocol() {

        //判断用户是否有协议签订的查询权限
        boolean hasPermission = this.checkHasProtocolViewPermission();
        // Opens the protocol list for the protocols linked on the price rows in a new main tab,
        // narrowed to organizations where the user may query protocols unless that right covers
        // all organizations. Without the right an error is shown and nothing opens.
        if (!hasPermission) {
            return;
        }

        updateViewProtocolEntry();

        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObjectCollection protocolEntry = dynamicObject.getDynamicObjectCollection("protocolentry");

        List<Long> protocolIdList = new ArrayList<>(protocolEntry.size());
        for (DynamicObject entry : protocolEntry) {
            DynamicObject protocol = entry.getDynamicObject("protocol");
            if (protocol != null) {
                protocolIdList.add(protocol.getLong("id"));
            }
        }
        QFilter protocolQFilter = new QFilter("id", "in", protocolIdList);

        //获得当前用户有协议签订的查询权限的组织
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), null, null, "pmm_protocol", "47150e89000000ac");
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            List<Long> permOrgs = hasPermOrgResult.getHasPermOrgs();
            protocolQFilter.and(new QFilter("org", "in", permOrgs));
        }

        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getListFilterParameter().setFilter(protocolQFilter);
        listShowParameter.setBillFormId("pmm_protocol_bd");
        listShowParameter.setCustomParam("isOpenNewTab", Boolean.TRUE);
        listShowParameter.setCustomParam("prodManageQuery", "true");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        this.getView().showForm(listShowParameter);
    }

    /**
     * Adjusts import rows: a row with taxprice but no taxrate gets its price computed at a zero
     * rate with 2 decimals; with a taxrate given nothing is computed here. content_import fills
     * both content and content_tag, so the editor shows it on bind.
     */
    @Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> objectMap = e.getSourceData();
        for (Map.Entry<String,Object> obj: objectMap.entrySet()) {
            String property = obj.getKey();
            Object value = obj.getValue();
            if (property.equalsIgnoreCase("taxprice")) {
                Object tax = objectMap.get("taxrate");
                // 未导入税率时按零税率计算不含税单价
                if(null == tax ) {
                    tax="0.00";
                    BigDecimal price = CalculateUtils.calPrice(new BigDecimal(String.valueOf(value)), new BigDecimal(String.valueOf(tax)), 2);
                    this.getModel().setValue("price",price);
                }
            }else if(property.equalsIgnoreCase("content_import")){
                this.getModel().setValue("content",value);
                this.getModel().setValue("content_tag",value);
            }
        }
    }

    /**
     * 校验是否有协议的查询权限
     */
    private boolean checkHasProtocolViewPermission() {
        //取得pmm应用标识
        String appId = AppMetadataCache.getAppInfo("pmm").getId();

        //判断用户是否有协议签订的查询权限
        boolean hasPermResult = PermissionServiceHelper.checkPermission(Long.valueOf(UserServiceHelper.getCurrentUserId()), appId, "pmm_protocol", "47150e89000000ac");

        // The check uses the pmm application's id from AppMetadataCache, the pmm_protocol entity
        // and the same permission item as showQueryProtocol.
        if (!hasPermResult) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“协议签订”的“查询”权限，请联系管理员。", "GoodsManageEdit_3", "scm-pmm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 输入框得焦
     */
    @Override
    public void inputFocus(FireFocusEvent e) {
        // Pushes the editor's text, as held when it gained focus, to the SPU page's current
        // linked-SKU row.
        if (e.getSource() instanceof RichTextEditor) {
            String key = ((RichTextEditor) e.getSource()).getKey();
            if ("richtexteditorap".equals(key)) {
                updateChildSpuPage("content");
            }
            if ("richtexteditorap1".equals(key)) {
                updateChildSpuPage("specification");
            }
        }
    }

    /**
     * 链接点击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // Attribute and value links open the cached row's linked base data record in view mode,
        // and nothing opens when the row has no link. The price grid's links open the organization
        // scope, ladder price and region dialogs for the current price row.
        String fieldName = e.getFieldName();
        if ("prodattributetext".equals(fieldName)) {
            int cacheBaseRowIndex = getProdAttrRowIndex();
            Object prodattribute = this.getModel().getValue("prodattribute", cacheBaseRowIndex);
            if (null != prodattribute) {
                DynamicObject info = (DynamicObject) prodattribute;
                this.showBaseF7ByLink("pmm_prodattribute", info.getLong("id"));
            }
        }
        if ("prodattributevaluetext".equals(fieldName)) {
            int cacheBaseRowIndex = getProdAttrRowIndex();
            Object prodattributevalue = this.getModel().getValue("prodattributevalue", cacheBaseRowIndex);
            if (null != prodattributevalue) {
                DynamicObject info = (DynamicObject) prodattributevalue;
                this.showBaseF7ByLink("pmm_prodattributevalue", info.getLong("id"));
            }
        }
        if ("entryorgnameedit".equals(fieldName)) {
            this.showOrgScopeSettingView();
        }
        if ("entrypriceedit".equals(fieldName)) {
            this.showLadderPriceEdit();
        }
        if ("entryaddressedit".equals(fieldName)) {
            this.showAddressEdit();
        }
    }

    /**
     * Opens the region dialog for the current price row with its address ids and restriction;
     * status is "0" for rows isEditProtocolEntry allows and "1" otherwise. The result comes back
     * as setRegionCallBack.
     */
    private void showAddressEdit() {
        int selectRow = this.getModel().getEntryCurrentRowIndex("protocolentry");
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("addressIds", this.getModel().getValue("entrybigaddresslist_tag", selectRow));
        paramMap.put("regionrestriction", this.getModel().getValue("entry_regionrestriction", selectRow));
        paramMap.put("status", this.isEditProtocolEntry(selectRow) ? "0" : "1");
        showParameter.setFormId("pbd_goodsregionsetting");
        showParameter.setCustomParams(paramMap);
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "setRegionCallBack"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 显示阶梯价具体设置
     */
    private void showLadderPriceEdit() {
        // Opens the ladder dialog for the current price row; price type "A" rows are refused. With
        // fewer than two stored tiers, two defaults are built from the minimum order quantity and
        // the tax price. Example: minimum 5 and tax price 12 give tiers (5 to 6 at 12) and (6 to 0
        // at 12). Every tier gets the header currency, and status is "0" for editable rows and "1"
        // otherwise.
        int selectRow = this.getModel().getEntryCurrentRowIndex("protocolentry");
        if ("A".equals(this.getModel().getValue("entry_pricetype", selectRow))) {
            String msg = ResManager.loadKDString("只有价格类型为阶梯价才能设置阶梯价。", "PmmProtocolEdit_28", "scm-pmm-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
            return;
        }
        String entrypricelist = (String) this.getModel().getValue("entrypricelist", selectRow);
        List<LadderPriceInfo> ladderPrices = new ArrayList<>();
        if (StringUtils.isNotBlank(entrypricelist)) {
            ladderPrices = SerializationUtils.fromJsonStringToList(entrypricelist, LadderPriceInfo.class);
        }
        BigDecimal minorderqty = (BigDecimal) this.getModel().getValue("entry_minorderqty", selectRow);
        BigDecimal taxPrice = (BigDecimal) this.getModel().getValue("entry_taxprice", selectRow);
        Long curr = (Long) this.getModel().getValue("curr_id");
        if (ladderPrices.size() < 2) {
            ladderPrices.clear();
            ladderPrices.add(new LadderPriceInfo(minorderqty, minorderqty.add(BigDecimal.ONE), taxPrice, curr));
            ladderPrices.add(new LadderPriceInfo(minorderqty.add(BigDecimal.ONE), BigDecimal.ZERO, taxPrice, curr));
        }
        for (LadderPriceInfo ladderPrice : ladderPrices) {
            ladderPrice.setCurrId(curr);
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pbd_ladderprice");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> detailParamMap = new HashMap<>();
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "setLadderPriceCallBack"));
        detailParamMap.put("status", this.isEditProtocolEntry(selectRow) ? "0" : "1");
        detailParamMap.put("ladderPrices", SerializationUtils.toJsonString(ladderPrices));
        showParameter.setCustomParams(detailParamMap);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the organization scope dialog for the current row; here status is "1" for rows
     * isEditProtocolEntry allows and "0" otherwise. The protocol entry id, protocol id and the
     * protocol's differentarea flag are passed when linked.
     */
    private void showOrgScopeSettingView() {
        int selectRow = this.getModel().getEntryCurrentRowIndex("protocolentry");
        Map<String, Object> detailParamMap = new HashMap<>();
        FormShowParameter showParameter = new FormShowParameter();
        detailParamMap.put("status", this.isEditProtocolEntry(selectRow) ? "1" : "0");
        detailParamMap.put("openSource", "goodsEdit");
        detailParamMap.put("orgIds", this.getModel().getValue("entrybigorgnamelist_tag", selectRow));
        detailParamMap.put("isgoodvisible", this.getModel().getValue("entry_isgoodvisible", selectRow));
        if (null != this.getModel().getValue("prodpool", selectRow)) {
            if (null != ((DynamicObject) this.getModel().getValue("prodpool", selectRow)).get("protocolentry")) {
                detailParamMap.put("protocolentryid", ((DynamicObject) this.getModel().getValue("prodpool")).getLong("protocolentry_id"));
            }
        }
        if (null != this.getModel().getValue("protocol", selectRow)) {
            detailParamMap.put("protocolid", (Long) this.getModel().getValue("protocol_id", selectRow));
            detailParamMap.put("differentarea", ((DynamicObject) this.getModel().getValue("protocol", selectRow)).getBoolean("differentarea"));
        }
        showParameter.setFormId("pmm_orgscopesetting");
        showParameter.setCustomParams(detailParamMap);
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "ACTION_ORGSCPOESETTINE"));
        showParameter.setCaption(ResManager.loadKDString("采买组织设置", "GoodsManageProdPoolList_34", "scm-pmm-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 显示基础资料，F7形式
     */
    private void showBaseF7ByLink(String formId, long pk) {
        // Opens a base data record in view status in a new main tab.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pk);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    /**
     * Hands the form a clone of the entity type the event supplies; a clone failure is rethrown as
     * an unchecked exception.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType originalEntityType = e.getOriginalEntityType();

        try {
            e.setNewEntityType((MainEntityType) originalEntityType.clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setSkipNoField(true);
    }
}
