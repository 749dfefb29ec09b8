package kd.scm.pmm.formplugin.edit;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.InputFocusListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.plugin.AbstractMalFormPlugin;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.cal.CalculateUtils;

/**
 * Goods edit form plugin. For multi-model goods it embeds a pmm_spu page in spucontent and keeps
 * per-row content, specification, packing list, guarantee and pictures in step with that page's
 * rows.
 */
public class GoodsManageEdit extends AbstractMalFormPlugin implements BeforeF7SelectListener, RowClickEventListener,
        InputFocusListener, HyperLinkClickListener, UploadListener {
    private static final Log log = LogFactory.getLog(GoodsManageEdit.class);
    private BigDecimal ZERO = BigDecimal.ZERO;
    private String PRICE = "price";
    private String TAXPRICE = "taxprice";
    private String TAXRATE = "taxrate";
    private String TAXTYPE = "taxtype";

    /**
     * Pushes one edited field from this form into the currently selected row of the embedded SPU
     * page's spuskumapentry. Skips for pmm_prodinfochange, during a row switch here, and when the
     * SPU view is gone.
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
                    // Returns while the SPU page has its own updateSkuField set, so a value it is
                    // pushing into this form is not echoed back to it.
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

                    // An empty entry or a stale index past the last row writes nothing.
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

                    // The SPU page is a separate view, so its model changes only reach the client
                    // through this call.
                    this.getView().sendFormAction(this.getView().getView(skuPageId));
                }
            }
        }
    }

    /**
     * On a row click in the SPU page, stores this form's descriptive and picture fields into the
     * last SPU row, then loads the newly clicked row into this form.
     */
    private void switchGoods() {
        String skuPageId = this.getPageCache().get("skuPageId");

        if (!StringUtils.isEmpty(skuPageId)) {
            String lastrowIndex = this.getView().getView(skuPageId).getPageCache().get("lastrowIndex");
            String currowIndex = this.getView().getView(skuPageId).getPageCache().get("rowIndex");
            String entryRowClick = this.getView().getView(skuPageId).getPageCache().get("entryRowClick");
            // Missing row indexes default to the first row.
            if (StringUtils.isEmpty(currowIndex)) {
                currowIndex = "0";
            }
            if (StringUtils.isEmpty(lastrowIndex)) {
                lastrowIndex = "0";
            }

            // Runs only after a row click was flagged in the SPU page.
            if (StringUtils.isEmpty(entryRowClick)) {
                return;
            }

            if (lastrowIndex.equals(currowIndex)) {
                return;
            }
            // Saved and cleared before the copy, so a repeated call for the same click returns at
            // the equality check above instead of swapping twice.
            this.getView().getView(skuPageId).getPageCache().put("lastrowIndex", currowIndex);
            this.getView().getView(skuPageId).getPageCache().remove("entryRowClick");

            this.getPageCache().put("change", "true");
            // Any non-empty value blocks updateChildSpuPage, even "false", so the values copied
            // below are not written back into the SPU row. The key is removed once the swap ends.
            this.getPageCache().put("updateSkuField", "false");

            IDataModel skumodel = this.getModel();//商品页面

            IDataModel spumodel = this.getView().getView(skuPageId).getModel();//spu页面


            RichTextEditor content = this.getView().getControl("richtexteditorap");//商品介绍

            RichTextEditor specification = this.getView().getControl("richtexteditorap1");//规格

            Object packinglist = skumodel.getValue("packinglist");//包装清单

            Object guarantee = skumodel.getValue("guarantee");//售后限期

            // The edits still on screen belong to the previously selected SPU row, so they are
            // stored there before the new row is loaded; doing it the other way round would lose
            // them.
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

            // A null tag leaves the editor's current text in place.
            if (null != spumodel.getValue("content_tag", rowIndex)) {
                content.setText(String.valueOf(spumodel.getValue("content_tag", rowIndex)));
            }

            if (null != spumodel.getValue("specification_tag", rowIndex)) {
                specification.setText(String.valueOf(spumodel.getValue("specification_tag", rowIndex)));
            }

            // Status "A" enables the parent's flexpanelap and pl_bizinfo panels, any other status
            // disables them. Without goods on the SPU page their state is left as it is.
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
     * Loads the embedded SPU page when the goods is multi-model.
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
            // && binds tighter than ||, so this reads ((new or status A) and no atrMap) or operate
            // is setmulsku, and in every case only for a multi-model goods.
            if (((!StringUtils.isEmpty(isNew) || "A".equals(status)) && null == atrMap
                    || "setmulsku".equals(customParams.get("operate")))
                    && Boolean.parseBoolean(String.valueOf(mulmodel))) {//如果是多规格商品，则加载spu页面
                this.getView().setVisible(Boolean.TRUE, "spucontent");
                this.getView().setVisible(false, "advconap");
                this.getView().setEnable(Boolean.TRUE, "mulmodel");
                BillShowParameter fsp = new BillShowParameter();
                Object spunumber = this.getModel().getValue("spunumber");
                // Opens the existing SPU with this number; if there is no number or no match, no
                // pk is set.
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
                // Cached before the form is shown so the sync methods can find the SPU view by
                // this page id.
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
            // seq is 1-based and rowIndex is 0-based, so rowIndex 2 matches seq 3; that row is the
            // one just edited and is not treated as a duplicate.
            if (prodAttributePk.equals(prodAttributeId) && (rowIndex + 1) != row.getInt("seq")) {
                String msg = ResManager.loadKDString("存在重复的规格名称，请重新选择。",
                        "GoodsManageEdit_2", "scm-pmm-formplugin");
                this.getView().showErrorNotification(msg);
                // Clears the value just picked and stops at the first duplicate found.
                model.setValue("prodattribute", null, rowIndex);
                break;
            }
        }
    }

    public void calTaxPriceByPrice(IDataModel model) {
        // A missing price or tax rate counts as zero.
        BigDecimal price = null == model.getValue(PRICE) ? ZERO : (BigDecimal) model.getValue(PRICE);
        BigDecimal taxRate = null == model.getValue(TAXRATE) ? ZERO : (BigDecimal) model.getValue(TAXRATE);
        int scale = this.getPricePrecision(model);
        BigDecimal taxPrice = CalculateUtils.calTaxPrice(price, taxRate, scale);
        // Written in init mode so the change does not fire property-change handling again, which
        // could start the reverse price calculation; updateView then refreshes the field on
        // screen.
        this.getModel().beginInit();
        model.setValue(TAXPRICE, taxPrice);
        this.getModel().endInit();
        this.getView().updateView(TAXPRICE);
    }

    public void calPriceByTaxPrice(IDataModel model) {
        String taxType = (String) model.getValue(TAXTYPE);
        BigDecimal taxPrice = null == model.getValue(TAXPRICE) ? ZERO : (BigDecimal) model.getValue(TAXPRICE);
        BigDecimal taxRate = null == model.getValue(TAXRATE) ? ZERO : (BigDecimal) model.getValue(TAXRATE);
        int scale = this.getPricePrecision(model);
        BigDecimal price = null;
        // Tax type "1" derives price with calPrice; any other value, null included, uses
        // calPriceIsPriceInTax.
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
        // Used when no currency is set; otherwise the currency's own price precision applies.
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
        // Old version only: createorg comes from the org of the supplier's request with cfmstatus
        // B, or the root org if there is none. With no supplier, createorg is left unchanged.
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

        // New version only: the supplier is copied to the embedded SPU page of a multi-model
        // goods.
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
            orgEdit.addBeforeF7SelectListener(evt -> {
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                this.setOrgFilter(showParameter);
            });
        }

        BasedataEdit materiel = this.getControl("materiel");
        materiel.addBeforeF7SelectListener(this);
        // These controls exist only on entities with mulmodel, so they are registered only there.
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

        Object source = evt.getSource();
        if (source instanceof Button) {
            Button imageList = (Button) source;
            if ("buttonap".equals(imageList.getKey())) {
                Object[] urls = evt.getUrls();
                // Reset first so a flag from an earlier upload does not reach the confirm page.
                this.getPageCache().put("hiddenLabel", "");
                String JsonUrls = JacksonJsonUtil.toJSON(urls);
                // Kept as JSON in the page cache because the slots are filled later, after the
                // confirm page closes.
                this.getPageCache().put("ImportPicsUrls", JsonUrls);

                // isShowForm is true when any of the five slots has a value, isShowIncreaseBtn
                // when any is blank.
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

                // Tells the confirm page that filling blank slots is possible.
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
        FormShowParameter param = new FormShowParameter();
        param.setFormId("pbd_picuploadcmf");
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id is also passed as a parameter so the confirm page knows which action it
        // confirms.
        param.setCustomParam("param", closeCallBackId);
        param.setCustomParam("hiddenLabel", this.getPageCache().get("hiddenLabel"));
        param.setCloseCallBack(new CloseCallBack(this, closeCallBackId));
        this.getView().showForm(param);
    }

    /**
     * pbd_picuploadcmf 页面 替换
     */
    private void batchImportPicsByCover() {
        String ImportPicsUrls = this.getPageCache().get("ImportPicsUrls");
        String[] urls;
        try {
            // A cache entry that cannot be parsed is logged and raised as a business exception.
            urls = (String[]) JacksonJsonUtil.fromJSON(ImportPicsUrls, String[].class);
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
        int index = 0;
        String ImportPicsUrls = this.getPageCache().get("ImportPicsUrls");
        String[] urls;
        try {
            urls = (String[]) JacksonJsonUtil.fromJSON(ImportPicsUrls, String[].class);
        } catch (IOException e) {
            log.error("parse Json failed :" + e.getMessage());
            throw new KDBizException(e.getMessage());
        }
        for (String url : urls) {
            if (index < 5) {
                // Each url goes into the first blank slot at or after index, skipping filled ones
                // in one pass; the index++ at the bottom then moves past the slot just used. With
                // thumbnail and picture2 filled and two urls, the first lands in picture1 and the
                // second in picture3. Urls left once index passes 4 are dropped.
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
}
