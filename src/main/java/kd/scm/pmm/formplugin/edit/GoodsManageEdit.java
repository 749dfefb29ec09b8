package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.InputFocusListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.util.EmalParamsUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.plugin.AbstractMalFormPlugin;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.malcore.enums.MalOrgVisibleEnum;
import kd.scm.malcore.enums.MalRegionRestriction;
import kd.scm.malcore.enums.MallStatusEnum;

public class GoodsManageEdit extends AbstractMalFormPlugin implements BeforeF7SelectListener, RowClickEventListener,
        InputFocusListener, HyperLinkClickListener, UploadListener {
    private static final Log log = LogFactory.getLog(GoodsManageEdit.class);

    private static final String RICHTEXTEDITORAP = "richtexteditorap";
    private static final String RICHTEXTEDITORAP1 = "richtexteditorap1";

    private BigDecimal ZERO = BigDecimal.ZERO;
    private String PRICE = "price";
    private String TAXPRICE = "taxprice";
    private String TAXRATE = "taxrate";
    private String TAXTYPE = "taxtype";
    private static final String MAL_PRODUCTDETAIL = "mal_productdetail";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        try {
            // If the check throws, opening is cancelled and the exception message is shown.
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
        // A row index of -1 carries no row. It is ignored so the cached attribute row stays
        // unchanged.
        if(rowIndex == -1){
            return;
        }
        if (StringUtils.equals("prodattributeentry", source.getKey())) {
            // Only clicks on prodattributeentry update the cached row read by getProdAttrRowIndex.
            this.getPageCache().put("rowIndex", String.valueOf(rowIndex));
        }
    }

    /**
     * Returns the last clicked attribute row, or 0 when nothing has been clicked yet.
     */
    private int getProdAttrRowIndex() {
        String baserowIndex = this.getPageCache().get("rowIndex");
        if (StringUtils.isEmpty(baserowIndex)) {
            baserowIndex = "0";
        }
        return Integer.parseInt(baserowIndex);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        RichTextEditor richTextEditor = (RichTextEditor) this.getControl(RICHTEXTEDITORAP);
        RichTextEditor richTextEditor1 = (RichTextEditor) this.getControl(RICHTEXTEDITORAP1);
        IDataModel dataModel = this.getModel();
        // Null model values become "" so that toString is never called on null.
        String contentTag = (dataModel.getValue("content_tag") == null) ? "" : dataModel.getValue("content_tag").toString();
        String content = (dataModel.getValue("content") == null) ? "" : dataModel.getValue("content").toString();
        String specificationTag = (dataModel.getValue("specification_tag") == null) ? "" : dataModel.getValue("specification_tag").toString();
        String specification = (dataModel.getValue("specification") == null) ? "" : dataModel.getValue("specification").toString();
        // The tag value takes precedence over the plain content. When both are empty the editor is
        // set to "".
        if (StringUtils.isNotEmpty(contentTag)) {
            richTextEditor.setText(contentTag);
        }
        if (StringUtils.isEmpty(contentTag) && StringUtils.isNotEmpty(content)) {
            richTextEditor.setText(content);
        }
        if (StringUtils.isEmpty(contentTag) && StringUtils.isEmpty(content)) {
            richTextEditor.setText(contentTag);
        }
        // Same precedence for the specification: tag first, then plain text, else "".
        if (StringUtils.isNotEmpty(specificationTag)) {
            richTextEditor1.setText(specificationTag);
        }
        if (StringUtils.isEmpty(specificationTag) && StringUtils.isNotEmpty(specification)) {
            richTextEditor1.setText(specification);
        }
        if (StringUtils.isEmpty(specification) && StringUtils.isEmpty(specificationTag)) {
            richTextEditor1.setText(specification);
        }

        // goodsId 0 is an unsaved record, so the lookups are skipped. Saved goods in SAVE status
        // lose unit editing once any pmm_prodaudit, pmm_instock or pmm_packageselection entry
        // refers to them.
        long goodsId = this.getModel().getDataEntity().getLong("id");
        if (goodsId != 0L && BillStatusEnum.SAVE.getVal().equals(this.getModel().getDataEntity().get("status"))
                && (QueryServiceHelper.exists("pmm_prodaudit", new QFilter("entryentity.goods.id", "=", goodsId).toArray())
                || QueryServiceHelper.exists("pmm_instock", new QFilter("entryentity.goods.id", "=", goodsId).toArray())
                || QueryServiceHelper.exists("pmm_packageselection", new QFilter("entryentity.goods.id", "=", goodsId).toArray()))) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"unit"});
        }
        this.initGoodsSpu();
        this.doFieldEnableByMulModel();
        Object spuNumber = this.getModel().getValue("spunumber");
        // The viewspus button is shown only while the goods have no SPU number.
        if (ObjectUtils.isEmpty(spuNumber)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"viewspus"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"viewspus"});
        }

        // 编辑商品页面，若是到sku关联的，则不能进行操作
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object source = customParams.get("source");
        // Goods opened from an SPU link cannot add or delete rows and cannot batch save.
        if ("spulink".equals(source)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"btnaddrow", "btndelrow", "advconbaritemap", "advconbaritemap1"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"batchsave"});
        }
        this.initAttrEntry();
        setViewByMalVersion();

        // An atrMap parameter locks supplier and category.
        if(null != customParams.get("atrMap")){
            getView().setEnable(Boolean.FALSE, "supplier", "category");
        }
        // Protocol goods keep their supplier.
        if((Boolean) this.getModel().getValue("isprotocolprod")) {
            this.getView().setEnable(Boolean.FALSE, "supplier");
        }
        // Keep this order: initGoodsEntry fills entry_isgoodvisible and entry_regionrestriction
        // before setEntryButtonView reads them to build the row texts.
        this.addMustInputProperties();
        setButtonView();
        initGoodsEntry();
        initCollapse();
        setEntryButtonView();
    }

    /**
     * Panels start collapsed only in editEntry mode. The pmm_prodinfochange form keeps its own
     * layout.
     */
    private void initCollapse(){
        if(!"pmm_prodinfochange".equals(getModel().getDataEntityType().getName())){
            boolean isEditEntry = "true".equals(this.getView().getFormShowParameter().getCustomParams().get("editEntry"));
            List<String> collapseContainer = Arrays.asList("pl_baseinfo", "pl_goodinfo", "pl_bizinfo",
                    "pl_picinfo11", "pl_picinfo1", "flexpanelap", "pl_otherinfo");
            collapseContainer.forEach(container -> ((Container) this.getView().getControl(container)).setCollapse(isEditEntry));
        }
    }

    /**
     * Outside the default mall version, protocol, SPU and multi-spec fields are hidden and
     * createorg is locked. The default version hides the plain price and tax fields instead.
     */
    private void setViewByMalVersion() {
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
        // editEntry counts only when it is the exact string "true".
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
                // Only the first protocol row is checked. If it carries a protocol, rows can no
                // longer be added or deleted.
                if(protocolentry.get(0).getLong("protocol_id") != 0){
                    getView().setEnable(Boolean.FALSE, "btnnewgoodsentry", "btndeletegoodsentry");
                }
            }
        }
    }

    /**
     * Rows that are not editable get every entry_ field disabled. The field list comes from the
     * first row, since all rows share one type.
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
        // The system parameter decides whether the ladder price button and the price type column
        // are shown.
        String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
        this.getView().setVisible(Boolean.parseBoolean(param), "entrypriceedit", "entry_pricetype");

        DynamicObjectCollection protocolentry = this.getModel().getEntryEntity("protocolentry");
        if (CollectionUtils.isEmpty(protocolentry)){
            return;
        }
        // Entry values are filled between beginInit and endInit. The entry is redrawn afterwards
        // by updateViewProtocolEntry.
        this.getModel().beginInit();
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
        // Drops the trailing comma. Entry fields entry_price and entry_qty give "id,price,qty";
        // with no entry_ fields only "id" is left.
        propertiesSb.deleteCharAt(propertiesSb.length() - 1);
        // Maps prodpool id to its row index. Rows with prodpool_id 0 are left out. If two rows
        // share a pool, the later index wins and only that row gets filled.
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

        QFilter qFilter = new QFilter("id", "in", prodPoolIdAndIndexMap.keySet());
        // The selected columns are the entry_ field names without the prefix. Each one is copied
        // back into entry_<name> on the row that matches the pool.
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
        // The query returns one row per org entry of a pool, so a pool can repeat. Org ids are
        // kept only for pools with isgoodvisible false and a nonzero org.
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
        // One row per address entry. Empty or zero addresses are skipped, so a row with none gets
        // no address tag.
        try(DataSet rows = QueryServiceHelper.queryDataSet(this.getPluginName(), "pmm_prodpool",
                "id,addressentry.address", qFilter.toArray(), null)){
            for (Row row : rows) {
                Integer index = prodPoolIdAndIndexMap.get(row.getLong("id"));
                if (index == null) {
                    continue;
                }
                if(row.getLong("addressentry.address") != null &&
                        row.getLong("addressentry.address") != 0L){
                    List<Long> addressId = indexAndAddressIdsMap.computeIfAbsent(index, k -> new ArrayList<>());
                    addressId.add(row.getLong("addressentry.address"));
                }
            }
        }
        // A pool with no price entries returns a null qtyfrom and adds no ladder. Every ladder
        // takes the currency of the header curr_id.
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

        // Only rows that collected ids get a tag value. Each one holds a JSON array of org ids.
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
        for (Map.Entry<Integer, List<LadderPriceInfo>> entry : indexAndLadderPriceMap.entrySet()) {
            Integer index = entry.getKey();
            // Ladders are stored in ascending qtyfrom order, so qtyfrom 10, 1, 50 are saved as 1,
            // 10, 50.
            List<LadderPriceInfo> ladderPrices = entry.getValue().stream().sorted(Comparator.comparing(LadderPriceInfo::getQtyfrom))
                    .collect(Collectors.toList());
            this.getModel().setValue("entrypricelist", SerializationUtils.toJsonString(ladderPrices), index);
        }
        this.getModel().endInit();

        updateViewProtocolEntry();
    }

    private void updateViewProtocolEntry() {
        this.getView().updateView("protocolentry");
        setGoodsEntryEnable();
    }

    /**
     * 设置明细按钮和文本显示
     */
    private void setEntryButtonView(){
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
            // Blank defaults to "A" so that the enum lookup always gets a value.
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
        // The pmm_prodinfochange form never edits protocol rows. In SAVE status every row is
        // editable. Otherwise a row is editable only in editEntry mode when its pool is empty or
        // in temp, back-modify or sold-out status.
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
        // The change form has no attribute entry rules.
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

            // && binds tighter than ||, so this reads ((not new and status not "A") or atrMap
            // given) and operate is not "setmulsku", or else single-spec. Single-spec goods always
            // get the attribute type and value as required.
            if ((StringUtils.isEmpty(isNew) && !"A".equals(status) || null != atrMap)
                    && !"setmulsku".equals(customParams.get("operate"))
                    || !Boolean.parseBoolean(String.valueOf(mulmodel))) {
                ComboEdit attributetypetext = (ComboEdit) this.getControl("attributetypetext");
                attributetypetext.setMustInput(true);

                TextEdit prodattributevaluetext = (TextEdit) this.getControl("prodattributevaluetext");
                prodattributevaluetext.setMustInput(true);
            }
            // Saved multi-spec goods not flagged new in the page cache also need the attribute
            // type and value, even during "setmulsku".
            if (StringUtils.isEmpty(isNew) && Boolean.parseBoolean(String.valueOf(mulmodel))
                && (0L != this.getModel().getDataEntity().getLong("id"))) {
                ComboEdit attributetypetext = (ComboEdit) this.getControl("attributetypetext");
                attributetypetext.setMustInput(true);

                TextEdit prodattributevaluetext = (TextEdit) this.getControl("prodattributevaluetext");
                prodattributevaluetext.setMustInput(true);
            }
        }
    }

}
