/*
 * Edits a record that links a self-built class (selfclass) to mall classes, held as a single
 * ecclass value and as the multi-value mulecclass. The form's custom parameter "platform" chooses
 * the mode. When it is "1", selfclass is fixed, and mulecclass is filled from every ecclass
 * already linked to that selfclass in pmm_categoryunion. With any other value, or no value,
 * ecclass is the field used. The F7 handlers narrow what each field may pick, and changes to
 * ecclass or mulecclass keep ecclass and the platform field consistent. During import,
 * beforeImportData checks the platform's admission and caches its standard number in the page
 * cache, and queryImportBasedata then uses that number to narrow basedata lookups.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

public class PmmCategoryUnionEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Field keys shared by the view setup, the F7 dispatch and the property-change handlers.
     */
    public static final String SELFCLASS = "selfclass";
    public static final String ECCLASS = "ecclass";
    public static final String MULECCLASS = "mulecclass";

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // In mode "1", the form closes without the unsaved-change check.
        super.beforeClosed(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object platform = customParams.get("platform");
        if ("1".equals(platform)) {
            e.setCheckDataChange(false);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // A missing platform parameter is not "1", so it falls into the first branch: selfclass is
        // editable, ecclass is read-only but required, and mulecclass is hidden.
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object platform = customParams.get("platform");
        if (!"1".equals(platform)) {
            this.getView().setEnable(Boolean.TRUE, new String[]{SELFCLASS});
            this.getView().setEnable(Boolean.FALSE, new String[]{ECCLASS});
            this.getView().setVisible(Boolean.FALSE, new String[]{MULECCLASS});
            BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(ECCLASS);
            basedataEdit.setMustInput(true);
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{SELFCLASS});
            this.getView().setEnable(Boolean.TRUE, new String[]{ECCLASS});
            // In mode "1", mulecclass is reloaded from the stored links on every bind, so it shows
            // all mall classes linked to this selfclass and not only this record's ecclass.
            Object selfClass = this.getModel().getValue(SELFCLASS);
            if (null != selfClass) {
                DynamicObject selfClassDyn = (DynamicObject) selfClass;
                Set<Long> eclssIdsBySelf = this.getEclssIdsBySelf(selfClassDyn.getLong("id"));
                this.getModel().setValue(MULECCLASS, eclssIdsBySelf.toArray(new Object[]{}));
            }
            // In this mode ecclass is hidden after being enabled, so the user edits only
            // mulecclass, which is made required.
            this.getView().setVisible(Boolean.FALSE, new String[]{ECCLASS});
            MulBasedataEdit mulBasedataEdit = (MulBasedataEdit) this.getView().getControl(MULECCLASS);
            mulBasedataEdit.setMustInput(true);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Nothing is preset when no platform parameter is passed. When one is passed, classid must
        // also be present and parse as a long, otherwise Long.parseLong throws
        // NumberFormatException on the string "null".
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object platform = customParams.get("platform");
        Object classid = customParams.get("classid");
        if (null != platform) {
            if (!"1".equals(platform)) {
                // Other platforms: the platform value and the class id from the caller become the
                // record's platform and ecclass.
                this.getModel().setValue("platform", platform);
                this.getModel().setValue(ECCLASS, Long.parseLong(String.valueOf(classid)));
            } else {
                // In mode "1", classid names the self-built class, and its existing mall-class
                // links fill mulecclass.
                long selfClassId = Long.parseLong(String.valueOf(classid));
                this.getModel().setValue(SELFCLASS, selfClassId);
                Set<Long> eclssIdsBySelf = this.getEclssIdsBySelf(selfClassId);
                this.getModel().setValue(MULECCLASS, eclssIdsBySelf.toArray(new Object[]{}));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // One listener serves all three class fields, and beforeF7Select tells them apart by
        // property name.
        super.registerListener(e);
        BasedataEdit selfclass = (BasedataEdit) this.getView().getControl("selfclass");
        selfclass.addBeforeF7SelectListener(this);
        BasedataEdit ecclass = (BasedataEdit) this.getView().getControl("ecclass");
        ecclass.addBeforeF7SelectListener(this);
        MulBasedataEdit mulEcclass = (MulBasedataEdit) this.getView().getControl("mulecclass");
        mulEcclass.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // The cast assumes each of these F7s opens a list form.
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if ("selfclass".equals(name)) {
            /*
             * 只能选择标准的自建分类
             */
            QFilter qFilter = new QFilter("standard.id", "=", Long.parseLong("944841720602823680"));
            // The list filter keeps selfclass choices to classes under one fixed standard id, and
            // the "self" flag goes to the opened list.
            formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
            formShowParameter.setCustomParam("showGoodsF7", "self");
        }
        if ("ecclass".equals(name)) {
            // getStandardDyos orders results by platform descending, so the first admitted
            // standard becomes the list's preset standard. Nothing is preset when no admission
            // exists.
            DynamicObjectCollection standardDyos = this.getStandardDyos();
            if (getStandardDyos().size() > 0) {
                formShowParameter.setCustomParam("cmbstandardlst",
                        standardDyos.get(0).getString("standard.id"));
            }
            formShowParameter.setCustomParam("showGoodsF7", "mal");
        }
        if ("mulecclass".equals(name)) {
            this.doMulEcClassBeforeF7Select(evt);
        }
    }


    /**
     * Prepares the mulecclass F7 the same way as the ecclass F7 and also hides mall classes
     * already claimed by a different self-built class.
     */
    private void doMulEcClassBeforeF7Select(BeforeF7SelectEvent evt) {
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        DynamicObjectCollection standardDyos = this.getStandardDyos();
        if (getStandardDyos().size() > 0) {
            formShowParameter.setCustomParam("cmbstandardlst",
                    standardDyos.get(0).getString("standard.id"));
        }
        //排除已被其他自建分类关联的商城分类
        Set<Long> classIds = new HashSet<>(16);
        // Without a selfclass, no exclusion is applied. Example: if links exist for self 1 → ec 10
        // and self 2 → ec 20, editing self 1 hides 20 but still offers 10.
        Object selfClass = this.getModel().getValue(SELFCLASS);
        if (null != selfClass) {
            QFilter qFilter = new QFilter("selfclass.id", "!=", ((DynamicObject) selfClass).getLong("id"));
            // The try-with-resources block closes the DataSet after the ids are collected.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("pmm_categoryunion",
                    "pmm_categoryunion", "ecclass.id", qFilter.toArray(), "id")) {
                dataSet.forEach(row -> classIds.add(row.getLong("ecclass.id")));
            }
            // The "not in" filter is added only when at least one id was found.
            if (classIds.size() > 0) {
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in",
                        classIds));
            }
        }
        formShowParameter.setCustomParam("showGoodsF7", "mal");
    }

    /**
     * Returns the distinct ecclass ids linked to the given self-built class. Duplicates collapse
     * in the set, and an empty set is returned when no link exists.
     */
    private Set<Long> getEclssIdsBySelf(long selfClassId) {
        QFilter qFilter = new QFilter("selfclass.id", "=", selfClassId);
        DynamicObjectCollection pmmCategoryunions = QueryServiceHelper.query("pmm_categoryunion", "ecclass.id",
                qFilter.toArray());
        Set<Long> ecclassIds = new HashSet<>(16);
        for (DynamicObject row : pmmCategoryunions) {
            ecclassIds.add(row.getLong("ecclass.id"));
        }
        return ecclassIds;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    /**
     * 得到标准
     */
    private DynamicObjectCollection getStandardDyos() {
        // An admission counts only if it is enabled, has openstatus "2", belongs to the current
        // tenant and is not for the self platform.
        QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE)
                .and(new QFilter("openstatus", "=", "2")
                        .and(new QFilter("tenantid", "=", RequestContext.getOrCreate().getTenantId())))
                .and(new QFilter("platform", "!=", EcPlatformEnum.ECPLATFORM_SELF.getVal()));
        return QueryServiceHelper.query("pmm_ecadmit",
                "standard.id,platform,name", new QFilter[]{qFilter}, "platform desc");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (ECCLASS.equals(name)) {
            this.setDefaultValue();
        }
        if (MULECCLASS.equals(name)) {
            Object value = this.getModel().getValue(MULECCLASS);
            if (null != value) {
                DynamicObjectCollection mulEcClass = (DynamicObjectCollection) value;
                Object ecClass = this.getModel().getValue(ECCLASS);
                if (null != ecClass) {
                    DynamicObject ecClassDyn = (DynamicObject) ecClass;
                    boolean isContain = false;
                    for (DynamicObject row : mulEcClass) {
                        // Each row of the multi-basedata collection holds the referenced class
                        // under "fbasedataid".
                        long fbasedataid = row.getDynamicObject("fbasedataid").getLong("id");
                        long curEcClassId = ecClassDyn.getLong("id");
                        if (fbasedataid == curEcClassId) {
                            isContain = true;
                        }
                    }
                    if (!isContain && mulEcClass.size() > 0) {
                        this.getModel().setValue(ECCLASS,
                                mulEcClass.get(0).get("fbasedataid"));
                    }
                } else if (mulEcClass.size() > 0) {
                    this.getModel().setValue(ECCLASS, mulEcClass.get(0).get("fbasedataid"));
                }
            }
        }
    }

    /**
     * Resolves ecclass to its standard through mdr_goodsclass, then returns the matching open,
     * enabled, current-tenant admission that is not for the self platform. ecclass may hold a
     * DynamicObject or a raw id. The method returns null when ecclass is empty, the class is not
     * found, its standard id is 0, or no admission matches.
     */
    private DynamicObject getPlateFrom() {
        Object ecclass = this.getModel().getValue(ECCLASS);
        if (null == ecclass) {
            return null;
        }
        Long ecClassId = 0L;
        if (ecclass instanceof DynamicObject) {
            ecClassId = ((DynamicObject) ecclass).getLong("id");
        } else {
            ecClassId = Long.parseLong(String.valueOf(ecclass));
        }
        QFilter qFilter = new QFilter("id", "=", ecClassId);
        DynamicObject mdr_goodsclass = QueryServiceHelper.queryOne("mdr_goodsclass", "standard.id",
                qFilter.toArray());
        if (null != mdr_goodsclass && 0 != mdr_goodsclass.getLong("standard.id")) {
            qFilter = new QFilter("enable", "=", Boolean.TRUE)
                    .and(new QFilter("openstatus", "=", "2")
                            .and(new QFilter("tenantid", "=", RequestContext.getOrCreate().getTenantId()))
                            .and(new QFilter("standard.id", "=", mdr_goodsclass.getLong("standard.id"))))
                    .and(new QFilter("platform", "!=", EcPlatformEnum.ECPLATFORM_SELF.getVal()));
            return QueryServiceHelper.queryOne("pmm_ecadmit",
                    "platform,standard.id", qFilter.toArray());
        }
        return null;
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // 获取当前导入的数据的内容
        Map<String, Object> sourceData = e.getSourceData();
        // 获取当前导入的平台
        Object platform = sourceData.get("platform");
        // The lookup matches on platform alone; tenant, status and enable are checked afterwards,
        // on the one record returned.
        QFilter qFilter = new QFilter("platform", "=", platform);
        qFilter.and("platform", "!=", EcPlatformEnum.ECPLATFORM_SELF.getVal());
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("pmm_ecadmit", "openstatus,tenantid,enable,name",
                new QFilter[]{qFilter});
        // The row is rejected when the platform has no admission, or it is not open ("2"), not
        // enabled ("1"), or belongs to another tenant.
        if (null == dynamicObject || !dynamicObject.getString("openstatus").equals("2") || !dynamicObject.getString("enable").equals("1")
                || !dynamicObject.getString("tenantid").equals(RequestContext.getOrCreate().getTenantId())) {
            String msg = ResManager.loadKDString("引入失败，提示电商{0}未开通。", "PmmCategoryUnionEditPlugin_0",
                    "scm-pmm-formplugin", new Object[]{null == dynamicObject ? platform : dynamicObject.getString("name")});
            e.setCancel(true);
            e.setCancelMessage(msg);
            e.setFireAfterImportData(false);
        }
        // For platforms other than self, the standard number is cached under the page-cache key
        // "platform". This lookup filters only by platform and tenant, and nothing is written to
        // the cache when it finds no row.
        if (platform != null && !EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)) {
            qFilter = new QFilter("platform", "=", platform)
                    .and(new QFilter("tenantid", "=", RequestContext.getOrCreate().getTenantId()));
            DynamicObject ecadmit = QueryServiceHelper.queryOne("pmm_ecadmit", "standard.number",
                    new QFilter[]{qFilter});
            if (null != ecadmit) {
                this.getPageCache().put("platform", ecadmit.getString("standard.number"));
            }
        }
    }

    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        // 1.检索结果
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        // 2.引入前缓存的标准编码
        String standard = this.getPageCache().get("platform");
        for (Map.Entry<BasedataItem, List<Object>> entry : searchResult.entrySet()) {
            String searchKey = entry.getKey().getSearchKey();
            String searchValue = entry.getKey().getSearchValue();
            List<Object> value = entry.getValue();
            if (value == null || value.size() == 0) {
                continue;
            }
            // 只有自建分类与商城分类才进行二次搜索补齐功能
            if (!ECCLASS.equals(entry.getKey().getFieldKey()) && !SELFCLASS.equals(entry.getKey().getFieldKey())) {
                continue;
            }
            // 重定向检索
            QFilter qFilter = new QFilter(searchKey, "=", searchValue);
            // 若为自建分类
            if (SELFCLASS.equals(entry.getKey().getFieldKey())) {
                qFilter.and("standard.id", "=", Long.parseLong("944841720602823680"));
            } else {
                // 若为商城分类
                if (null != standard) {
                    // With no cached standard, the ecclass lookup is not narrowed by standard.
                    qFilter.and("standard.number", "=", standard);
                }
            }
            DynamicObject goodsClass = QueryServiceHelper.queryOne("mdr_goodsclass", "id", qFilter.toArray());
            if (goodsClass == null) {
                continue;
            } else {
                // 重新赋值检索结果
                value.clear();
                value.add(goodsClass.getLong("id"));
            }
        }
    }

    /**
     * platform is set only when an admission matches the chosen ecclass; otherwise its current
     * value stays.
     */
    private void setDefaultValue() {
        DynamicObject plateFrom = this.getPlateFrom();
        if (null != plateFrom) {
            this.getModel().setValue("platform", plateFrom.getString("platform"));
        }
    }


}
