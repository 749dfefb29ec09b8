/*
 * Edits one mapping record that links an ERP material to exactly one source: a goods item (own
 * goods, or e-commerce goods of a platform), a goods category, or a purchase type. A radio group
 * picks which source applies. When the form is opened with openStyle "setmaterialmapping", the
 * custom params preset and lock that source, and the form closes after saving. afterBindData works
 * out the radio from whichever fields are filled, and propertyChanged with materialEnableControl
 * keeps the material field enabled only when a source is present. Lookups on the source fields
 * leave out values already used in saved mappings, and the material lookup is narrowed through the
 * category-to-material mapping service. Import hooks use a platform cached per row to settle codes
 * that match several records.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.MutexUtil;
import kd.scm.malcore.util.MalFuzzySearchUtil;
import kd.scm.malcore.util.MalGoodsClassStandardUtil;
import kd.scm.pmm.business.service.ProdMatMappingService;
import kd.scm.pmm.business.service.impl.ProdMatMappingServiceImpl;

/**
 * 编辑页面挂件
 */
public class PmmProdMatMappingEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, BasedataFuzzySearchListener {


    private static final String KEY_GOODS = "goods";

    private static final String KEY_ECGOODS = "ecgoods";

    private static final String KEY_MATERIAL = "material";

    private static final String KEY_CATEGORY = "category";

    private static final String KEY_PURCHASETYPE = "purchasetype";

    /**
     * Radio values for goods, category and purchase type; beforeItemClick compares the literals
     * "1", "2" and "3" directly, so those must stay in step with these constants.
     */
    private static final String RADIO_GOODS = "1";

    private static final String RADIO_CATEGORY = "2";

    private static final String RADIO_PURCHASETYPE = "3";

    private static final String BAR_SAVE = "bar_save";

    private static final String RADIOGROUPFIELD = "radiogroupfield";

    /** 平台 */
    private static final String PLATFORM = "platform";

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The "new" button stays hidden on a fresh record; itemClick shows it again once bar_save
        // is clicked.
        this.getView().setVisible(Boolean.FALSE, new String[]{"bar_new"});
        // Runs before materialEnableControl so that a preset goods item or category is already in
        // the model when the material field's enable state is decided.
        fromProdMapping();
        //控制物料和按钮置灰的方法
        materialEnableControl();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        //标记正在绑定数据，单选字段变更时不清空物料
        this.getPageCache().put("open_afterBindData", "1");
        //控制模型的属性值
        fromProdMapping();
        // Any goods or ecgoods value forces radio "1". Otherwise a category gives "2" and a
        // purchase type gives "3". Example: a saved record holding only a category binds with
        // radio "2". With none of the four fields set, the radio keeps its current value.
        if (null == model.getValue(KEY_GOODS) && null == model.getValue(KEY_ECGOODS)) {
            if (null != model.getValue(KEY_CATEGORY)) {
                model.setValue(RADIOGROUPFIELD, RADIO_CATEGORY);
            } else if (null != model.getValue(KEY_PURCHASETYPE)) {
                model.setValue(RADIOGROUPFIELD, RADIO_PURCHASETYPE);
            }
        } else {
            model.setValue(RADIOGROUPFIELD, RADIO_GOODS);
        }
        //清除绑定标记
        this.getPageCache().remove("open_afterBindData");
        // Clears the dirty flag so that the programmatic setValue calls above don't count as user
        // edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        switch (operateKey) {
            //保存
            case "save":
                // A failed save neither asks nor closes, so the user's input stays on the form.
                if (!afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    break;
                }
                // openStyle decides whether the form closes after a successful save.
                Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
                Object openStyle = params.get("openStyle");
                DynamicObject dynamicObject = this.getModel().getDataEntity();
                DynamicObject categoryDyn = dynamicObject.getDynamicObject("category");
                //判断商品品类不为空
                if (null != categoryDyn) {
                    // Checks whether any saved mapping's goods item belongs to the category just
                    // saved.
                    QFilter qFilter = new QFilter("goods.category.id", "=", categoryDyn.getLong("id"));
                    boolean exists = QueryServiceHelper.exists("pmm_prodmatmapping", qFilter.toArray());
                    if (exists) {
                        String confirmTip = ResManager.loadKDString("已有商品存在其物料对应关系，确认要更新吗？", "PmmProdMatMappingEdit_2", "scm-pmm-formplugin");
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("updateMaterialMappingConfirm", this));
                        // The form stays open here; confirmCallBack closes it after the user
                        // answers.
                        break;
                    } else if ("setmaterialmapping".equals(openStyle)) {
                        this.getView().close();
                    }
                //商品品类为空
                } else if ("setmaterialmapping".equals(openStyle)) {
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();

        if ("updateMaterialMappingConfirm".equals(callBackId)) {
            // Only a Yes answer pushes the material; a No skips the update but still reaches the
            // close step below.
            if (messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
                DynamicObject dynamicObject = this.getModel().getDataEntity();
                DynamicObject categoryDyn = dynamicObject.getDynamicObject("category");
                // categoryDyn is not null here, because this callback id is raised only from the
                // branch of afterDoOperation where the category was set.
                QFilter qFilter = new QFilter("goods.category.id", "=", categoryDyn.getLong("id"));
                String properties = "id,goods,material";
                // Loads every mapping whose goods item is in this category and overwrites its
                // material with the current form's material id.
                DynamicObject[] prodMatMappings = BusinessDataServiceHelper.load("pmm_prodmatmapping", properties, qFilter.toArray());
                for (DynamicObject prodMatMapping : prodMatMappings) {
                    prodMatMapping.set("material", this.getModel().getDataEntity().getLong("material_id"));
                }
                SRMStoreDataTraceHelper.saveStoreData(prodMatMappings);
            }
        }
        // In the "setmaterialmapping" style the form closes whatever the answer was.
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object openStyle = params.get("openStyle");
        if ("setmaterialmapping".equals(openStyle)) {
            this.getView().close();
        }
    }

    // 控制模型的属性值
    private void fromProdMapping() {
        IDataModel model = this.getModel();
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();

        Object openStyle = params.get("openStyle");
        if ("setmaterialmapping".equals(openStyle)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"radio_purchasetype"});
            Object selectType = params.get("selectType");
            // The "id" param must be a String holding a long; a missing or non-numeric value makes
            // Long.valueOf throw, and a non-String value fails the cast.
            Long id = Long.valueOf((String) params.get("id"));

            // selectType picks the target field. "dynamicObject" fills goods, "treeNode" fills
            // category, and "ecgoods" fills ecgoods and, when "source" is given, the platform.
            // Each filled field is then locked.
            if ("dynamicObject".equals(selectType)) {
                model.setValue("goods", id);
                model.setValue(RADIOGROUPFIELD, RADIO_GOODS);
                this.getView().setEnable(Boolean.FALSE, new String[]{KEY_GOODS});
            } else if ("treeNode".equals(selectType)) {
                model.setValue("category", id);
                model.setValue(RADIOGROUPFIELD, RADIO_CATEGORY);
                this.getView().setEnable(Boolean.FALSE, new String[]{KEY_CATEGORY});
            } else if (KEY_ECGOODS.equals(selectType)) {
                model.setValue(KEY_ECGOODS, id);
                model.setValue(RADIOGROUPFIELD, RADIO_GOODS);
                if (null != params.get("source")) {
                    model.setValue(PLATFORM, params.get("source"));
                }
                this.getView().setEnable(Boolean.FALSE, new String[]{KEY_ECGOODS, PLATFORM});
            }
            // Both radio buttons are disabled, so the mapping kind fixed by the caller can't be
            // switched.
            this.getView().setEnable(Boolean.FALSE, new String[]{"radio_prod"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"radio_sort"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_new", "bar_del"});
            // 平台选择框置灰
            this.getView().setEnable(Boolean.FALSE, new String[]{PLATFORM});
        }
    }

    /**
     * 添加事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the goods field also gets the fuzzy search listener, whose results handleData then
        // deduplicates.
        BasedataEdit goodsEdit = this.getView().getControl(KEY_GOODS);
        goodsEdit.addBeforeF7SelectListener(this);
        goodsEdit.addBasedataFuzzySearchListener(this);
        BasedataEdit ecGoodsEdit = this.getView().getControl(KEY_ECGOODS);
        ecGoodsEdit.addBeforeF7SelectListener(this);
        BasedataEdit categoryEdit = this.getView().getControl(KEY_CATEGORY);
        categoryEdit.addBeforeF7SelectListener(this);
        BasedataEdit purchasetypeEdit = this.getView().getControl(KEY_PURCHASETYPE);
        purchasetypeEdit.addBeforeF7SelectListener(this);
        BasedataEdit material=this.getView().getControl(KEY_MATERIAL);
        material.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("save".equals(operateKey)) {
            // Keeps one goods field according to the platform. Self platform clears ecgoods, any
            // other non-blank platform clears goods, and a blank platform leaves both as they are.
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(this.getModel().getValue(PLATFORM))) {
                this.getModel().setValue("ecgoods_id", 0L);
                this.getModel().setValue(KEY_ECGOODS, null);
            } else if (StringUtils.isNotBlank(this.getModel().getValue(PLATFORM))) {
                this.getModel().setValue("goods_id", 0);
                this.getModel().setValue(KEY_GOODS, null);
            }
        }

    }

    private QFilter getCategoryFilter() {
        // Offers only leaf categories that no saved mapping uses yet.
        QFilter qfilter_isleaf = new QFilter("isleaf", "=", "1");
        DynamicObjectCollection existDyoCol = getExistDyoCol();
        List<Long> categoryIdList = getListByProperty(existDyoCol, KEY_CATEGORY);
        QFilter qfilter_category = new QFilter("id", "not in", categoryIdList);
        qfilter_category.and(qfilter_isleaf);
        return qfilter_category;
    }

    private QFilter getGoodsFilter() {
        DynamicObjectCollection existDyoCol = getExistDyoCol();
        List<Long> goodsIdList = getListByProperty(existDyoCol, KEY_GOODS);
        QFilter qfilter_goods = new QFilter("id", "not in", goodsIdList);
        return qfilter_goods;
    }

	private QFilter getEcGoodsFilter() {
		DynamicObjectCollection existDyoCol = getExistDyoCol();
		List<Long> ecGoodsIdList = getListByProperty(existDyoCol, KEY_ECGOODS);
		QFilter qfilter_ecgoods = new QFilter("id", "not in", ecGoodsIdList);
		// E-commerce goods are further limited to those whose source matches the platform chosen
		// on the form.
		qfilter_ecgoods.and(new QFilter("source", "=", this.getModel().getValue(PLATFORM)));
		return qfilter_ecgoods;
	}

    private QFilter getPurchaseTypeFilter() {
        DynamicObjectCollection existDyoCol = getExistDyoCol();
        List<Long> purchaseTypeIdList = getListByProperty(existDyoCol, KEY_PURCHASETYPE);
        QFilter qfilter_purchasetype = new QFilter("id", "not in", purchaseTypeIdList);
        return qfilter_purchasetype;
    }

    private QFilter getMaterialFilter() {
        // Returns null, meaning no restriction, for the purchase-type radio or when the service
        // has no entry for the category. Otherwise it returns an "id in" filter over the mapped
        // materials.
        Object radio = this.getModel().getValue(RADIOGROUPFIELD);
        DynamicObject dynamicObject = this.getModel().getDataEntity();

        long goodsCategoryId = 0l;
        if (RADIO_GOODS.equals(radio)) {
            String source = (String) this.getModel().getValue(PLATFORM);
            // Own goods take the category from goods.category_id, and platform goods take it from
            // ecgoods.group_id. If the chosen goods field is empty, the id stays 0.
            if (StringUtils.equals(source, EcPlatformEnum.ECPLATFORM_SELF.getVal())) {
                DynamicObject goods = dynamicObject.getDynamicObject(KEY_GOODS);
                if (goods != null) {
                    goodsCategoryId = goods.getLong("category_id");
                }
            } else {
                DynamicObject ecGoods = dynamicObject.getDynamicObject(KEY_ECGOODS);
                if (ecGoods != null) {
                    goodsCategoryId = ecGoods.getLong("group_id");
                }
            }
        } else if (RADIO_CATEGORY.equals(radio)) {
            goodsCategoryId = dynamicObject.getLong("category_id");
        } else if (RADIO_PURCHASETYPE.equals(radio)) {
            return null;
        }
        // 通过商品品类查询对应的物料
        ProdMatMappingService prodMatMappingService = new ProdMatMappingServiceImpl();
        // The result is keyed by category id, so the list is read back with the same id. Example:
        // category 100 mapped to materials 7 and 9 gives the filter id in (7, 9).
        Map<Long, List<Long>> materialIdsByGoodsCategoryMapping = prodMatMappingService.getMaterialIdsByGoodsCategoryMapping(goodsCategoryId);
        List<Long> materials = materialIdsByGoodsCategoryMapping.get(goodsCategoryId);
        if (materials == null) {
            return null;
        } else {
            // 组合物料过滤条件
            QFilter qfilter_material = new QFilter("id", "in", materials);
            return qfilter_material;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Each branch appends its own filter to the F7 list for the field being opened; the
        // material branch adds nothing when getMaterialFilter returns null.
        String fieldKey = event.getProperty().getName();
        if (StringUtils.equals(fieldKey, KEY_GOODS)) {
            QFilter qfilter = getGoodsFilter();
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(qfilter);
            // 设置F7弹出样式
            setF7OpenStyle(showParameter);
        }
        if (StringUtils.equals(fieldKey, KEY_ECGOODS)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(getEcGoodsFilter());
            // 根据平台加载获取标准
			String platform = (String) this.getModel().getValue(PLATFORM);
            // The platform's goods class standard is passed to the list as "groupStandard".
            String standardId=EcApiUtil.getStandard(platform);
            showParameter.setCustomParam("groupStandard", standardId);
            // 设置F7弹出样式
            setF7OpenStyle(showParameter);
        }
        if (StringUtils.equals(fieldKey, KEY_CATEGORY)) {
            QFilter qfilter = getCategoryFilter();
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
        if (StringUtils.equals(fieldKey, KEY_PURCHASETYPE)) {
            QFilter qfilter = getPurchaseTypeFilter();
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.setCaption(ResManager.loadKDString("采购类型", "PmmProdMatMappingEdit_0", "scm-pmm-formplugin", new Object[0]));//采购类型
            showParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
		if (StringUtils.equals(fieldKey, KEY_MATERIAL)) {
			QFilter materialFilter = getMaterialFilter();
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			if (materialFilter != null) {
				showParameter.getListFilterParameter().getQFilters().add(materialFilter);
			}
		}
    }

    private void setF7OpenStyle(ListShowParameter showParameter) {
        // Sets the "ismergerows" custom param on the goods and ecgoods lookups.
        showParameter.setCustomParam("ismergerows", true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
		// A change to any source field re-evaluates whether the material can be edited, and clears
		// it when the source became empty.
		if (StringUtils.equals(KEY_GOODS, fieldKey) || StringUtils.equals(KEY_ECGOODS, fieldKey)
				|| StringUtils.equals(KEY_CATEGORY, fieldKey)) {
			// 物料的置灰
			materialEnableControl();
		}
        // Only a radio change made outside afterBindData resets the material and the platform.
        if (StringUtils.equals(RADIOGROUPFIELD, fieldKey) && !"1".equals(this.getPageCache().get("open_afterBindData"))) {
            // 字段赋值不要触发物料字段监听事件，所以添加beginInit
            this.getModel().beginInit();
            this.getModel().setValue(KEY_MATERIAL, null);
            // 平台重置为自营
            this.getModel().setValue(PLATFORM, EcPlatformEnum.ECPLATFORM_SELF.getVal());
            this.getModel().endInit();
            // Runs after endInit because materialEnableControl opens its own beginInit/endInit
            // pair.
            materialEnableControl();
        }
    }

    // 控制物料和按钮置灰
    private void materialEnableControl() {
        // 触发事件之前先调用beginInit(),事件触发完成后再调用endInit()
        this.getModel().beginInit();
        String radiogroupfield = (String) this.getModel().getValue(RADIOGROUPFIELD);
        if (RADIO_GOODS.equals(radiogroupfield)) {
            // On the goods radio, the material is usable only once either goods field is filled;
            // otherwise it is disabled and its value cleared.
            if ((this.getModel().getValue(KEY_GOODS) == null) && (this.getModel().getValue(KEY_ECGOODS) == null)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{KEY_MATERIAL});
                this.getModel().setValue(KEY_MATERIAL, null);
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{KEY_MATERIAL});
            }
        } else if (RADIO_CATEGORY.equals(radiogroupfield)) {
            if (this.getModel().getValue(KEY_CATEGORY) == null) {
                this.getView().setEnable(Boolean.FALSE, new String[]{KEY_MATERIAL});
                this.getModel().setValue(KEY_MATERIAL, null);
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{KEY_MATERIAL});
            }
        } else if (RADIO_PURCHASETYPE.equals(radiogroupfield)) {
            // The purchase-type radio always enables the material, whether or not a purchase type
            // is chosen.
            this.getView().setEnable(Boolean.TRUE, new String[]{KEY_MATERIAL});
        }
        this.getModel().endInit();
        // Pushes the material field to the view after the value was changed during init.
        this.getView().updateView(KEY_MATERIAL);
    }

    /**
     * 获取保存后 已存在数据
     */
    private DynamicObjectCollection getExistDyoCol() {
        // Queries every saved mapping without a filter, and runs once for each lookup opened on
        // goods, ecgoods, category or purchase type.
        String selectFields = KEY_GOODS + "," + KEY_ECGOODS + "," + KEY_CATEGORY + "," + KEY_PURCHASETYPE;
        return QueryServiceHelper.query("pmm_prodmatmapping", selectFields, null);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        if (evt.getItemKey().equals(BAR_SAVE)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_new"});
        }
        if (evt.getItemKey().equals("bar_new")) {
            // Clears the four source fields and the modifier info so that another mapping can be
            // entered; the material and the radio keep their values.
            this.getModel().setValue(KEY_GOODS, null);
            this.getModel().setValue(KEY_ECGOODS, null);
            this.getModel().setValue(KEY_CATEGORY, null);
            this.getModel().setValue(KEY_PURCHASETYPE, null);
            this.getModel().setValue("modifier", null);
            this.getModel().setValue("modifytime", null);

        }
    }


    /**
     * 获取DynamicObjectCollection集合中某个属性的值
     *
     * @param property  属性名
     */
    private List<Long> getListByProperty(DynamicObjectCollection dyObjects, String property) {
        // Returns one id per row, in query order, duplicates included.
        List<Long> proList = new ArrayList<Long>();
        for (DynamicObject dyObj : dyObjects) {
            proList.add(dyObj.getLong(property));
        }
        return proList;
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        String key = evt.getItemKey();
        IDataModel model = this.getModel();
        if (StringUtils.equals(key, BAR_SAVE)) {
            // The material is required; a missing one shows a tip and cancels the save click.
            if (null == this.getModel().getValue(KEY_MATERIAL)) {
                this.getView().showTipNotification(ResManager.loadKDString("ERP物料是必录字段，不允许为空。", // ERP物料是必录字段，不允许为空。
                        "PmmProdMatMappingEdit_1", "scm-pmm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            } else {
                // Clears the fields that don't belong to the chosen radio. Radio "1" keeps both
                // goods and ecgoods, and the save branch of beforeDoOperation then keeps one of
                // them by platform.
                if (model.getValue(RADIOGROUPFIELD).equals("1")) {
                    model.setValue(KEY_CATEGORY, null);
                    model.setValue(KEY_PURCHASETYPE, null);
                } else if (model.getValue(RADIOGROUPFIELD).equals("2")) {
                    model.setValue(KEY_GOODS, null);
                    model.setValue(KEY_ECGOODS, null);
                    model.setValue(KEY_PURCHASETYPE, null);
                } else if (model.getValue(RADIOGROUPFIELD).equals("3")) {
                    model.setValue(KEY_CATEGORY, null);
                    model.setValue(KEY_GOODS, null);
                    model.setValue(KEY_ECGOODS, null);
                }
            }
        }
    }

    public void pageRelease(EventObject e) {

        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        if (params.get("id") != null) {
            // Releases the mutex held on the "id" param for pmm_prodmanage when the page closes;
            // nothing is released without an id.
            MutexUtil.release(params.get("id").toString(), "pmm_prodmanage", "tblquickset");
        }
    }

    // 基础资料模糊搜索
    public void handleData(BasedataFuzzySearchEvent event) {
        List<Object> queryData = event.getQueryData();
        // Removes duplicate entries with the same number from the fuzzy search results of the
        // goods field.
        MalFuzzySearchUtil.queryDataDuplicatesRemoveByNumber(queryData);
    }
    
    /** 缓存导入数据中的平台 */
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		Map<String, Object> sourceData = e.getSourceData();
		// Caches the row's platform for queryImportBasedata. A row without a platform leaves any
		// earlier cached value in place.
		Object platform = sourceData.get(PLATFORM);
		if (platform != null) {
			// 页面缓存了当前选择的平台
			this.getPageCache().put(PLATFORM, (String) platform);
		}
	}
	
    /** 根据商品品类编码和商品编码获取商品品类id和商城商品Id */
	@Override
	public void queryImportBasedata(QueryImportBasedataEventArgs e) {
		Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
		String platform = this.getPageCache().get(PLATFORM);
		// With no cached platform, the framework's matches are kept unchanged.
		if (StringUtils.isBlank(platform)) {
			return;
		}
		for (Map.Entry<BasedataItem, List<Object>> entry : searchResult.entrySet()) {
			// 查询字段
			String searchKey = entry.getKey().getSearchKey();
			// 查询字段值
			String searchValue = entry.getKey().getSearchValue();
			// 根据商品编码或者商品品类编码查询商品或者品类id，没有则不调整
			List<Object> value = entry.getValue();
			if (value == null) {
				continue;
			}
			// Only codes that matched several records are narrowed; an empty or single match is
			// left as found.
			if (value.size() <= 1) {
				// 只有一个匹配结果时无需调整
				continue;
			}
			if (KEY_CATEGORY.equals(entry.getKey().getFieldKey())) {
				// Narrows the category to the one under the goods class standard of the cached
				// platform; if none is found, the original candidates stay.
				QFilter qFilter = new QFilter(searchKey, "=", searchValue);
				// 通过平台获取商品分类标准编码
				qFilter.and("standard.number", "=",
						MalGoodsClassStandardUtil.getGoodsClassStandardNumber(platform));
				DynamicObject goodsClass = QueryServiceHelper.queryOne("mdr_goodsclass", "id", qFilter.toArray());
				if (goodsClass != null) {
					value.clear();
					value.add(goodsClass.getLong("id"));
				}

			} else if (KEY_ECGOODS.equals(entry.getKey().getFieldKey())) {
				// Narrows e-commerce goods to the one whose source equals the cached platform,
				// replacing the candidates with that single id.
				QFilter qFilter = new QFilter(searchKey, "=", searchValue);
				// 新增平台过滤条件
				qFilter.and("source", "=", platform);
				DynamicObject goods = QueryServiceHelper.queryOne("pbd_mallgoods", "id", qFilter.toArray());
				if (goods != null) {
					value.clear();
					value.add(goods.getLong("id"));
				}
			}
		}
	}
    
   
}
