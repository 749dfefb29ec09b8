/*
 * Runs a settings dialog where a monitor dimension, a price-range switch and an entry grid of
 * per-rule thresholds are edited. The form is restored from the opener's "data" custom parameter
 * and, on confirm, validated and handed back to the parent as a map. Field edits pass through
 * propertyChanged, which routes each property to a handler that normalises or reverts the value in
 * place. Rule and dimension lookups are narrowed in beforeF7Select so conflicting rules and listed
 * dimensions are not offered. The price-range switch and its confirm dialog share the page cache
 * key "priceentrychange" so that a reverted toggle is not prompted for twice.
 */
package kd.scm.pmm.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.CommonUtil;

/**
 * Holds no fields, so all state lives in the model, the view's custom parameters and the page
 * cache; registerListener adds this instance as its own F7 and row-click listener.
 */
public class PmmMonitorRuleSettingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // initData must run first, because setEntryPriceVisible reads the pricerange value that
        // initData restores; with no saved data it reads whatever the model already holds.
        initData();
        setEntryPriceVisible();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object status = customParams.get("status");
        // The "VIEW" status makes the dialog read-only by disabling the container panel and hiding
        // the confirm button, so confirm is not offered.
        if ("VIEW".equals(status)) {
            this.getView().setEnable(false, "flexpanelap");
            this.getView().setVisible(false, "confirm");
        } else {
            this.getView().setEnable(true, "flexpanelap");
            this.getView().setVisible(true, "confirm");
        }
    }

    /**
     * 初始化数据全部数据
     */
    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object data = customParams.get("data");
        // Values arrive in the map shape afterDoOperation builds; the ids for dimrule and
        // monitordim go through String.valueOf and Long.parseLong, so a Long or a numeric string
        // both work, while a non-numeric value throws NumberFormatException.
        if (null != data) {// 如果保存过，则重新回填数据
            Map<String, Object> dataMap = (Map) data;
            Object pricerange = dataMap.get("pricerange");
            Object monitordim = dataMap.get("monitordim");
            Object entry = dataMap.get("entry");
            if (null != entry) {//回填之前数据
                List<Map<String, Object>> entryList = (List) entry;
                // All saved rows are collected in one TableValueSetter, indexed from 0 in list
                // order, and created in a single batch.
                TableValueSetter vs = new TableValueSetter();
                int index = 0;
                for (Map<String, Object> entryMap : entryList) {
                    vs.set("dimstartprice", entryMap.get("dimstartprice"), index);
                    vs.set("dimendprice", entryMap.get("dimendprice"), index);
                    if (null != entryMap.get("dimrule")) {
                        // The rule is set only when present, so a saved row without a rule comes
                        // back with an empty rule cell.
                        vs.set("dimrule", Long.parseLong(String.valueOf(entryMap.get("dimrule"))), index);
                    }
                    vs.set("dimthreshold", entryMap.get("dimthreshold"), index);
                    vs.set("dimcontroltype", entryMap.get("dimcontroltype"), index);
                    vs.set("dimautodown", entryMap.get("dimautodown"), index);
                    index++;
                }
                // Wrapping row creation in beginInit and endInit keeps the propertyChanged
                // handlers (percent suffix, price reverts) from running on restored values;
                // updateView is then needed so the grid shows the new rows.
                getModel().beginInit();
                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                model.batchCreateNewEntryRow("entryentity", vs);
                getModel().endInit();
                this.getView().updateView("entryentity");
            }
            // Restored without the change handler, which would offer to clear the restored rows.
            getModel().beginInit();
            this.getModel().setValue("pricerange", pricerange);
            getModel().endInit();
            // monitordim is set outside init, so its change event fires, but propertyChanged has
            // no case for it.
            if (null != monitordim) {
                this.getModel().setValue("monitordim", Long.parseLong(String.valueOf(monitordim)));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // checkConfirm may cancel the confirm operation.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("confirm".equals(operateKey)) {
            this.checkConfirm(args);// 校验页面数据
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("confirm".equals(operateKey)) {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            DynamicObjectCollection entryCols = dataEntity.getDynamicObjectCollection("entryentity");
            // Keys and value types match what initData reads, so passing this map back as the
            // "data" parameter refills the same form; ids are stored as longs.
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("monitordim", dataEntity.getLong("monitordim.id"));
            paramMap.put("pricerange", dataEntity.getBoolean("pricerange"));
            List<Object> entryList = new ArrayList<>(16);
            for (DynamicObject row : entryCols) {
                Map<String, Object> entryMap = new HashMap<>(16);
                entryMap.put("dimstartprice", row.getBigDecimal("dimstartprice"));
                entryMap.put("dimendprice", row.getBigDecimal("dimendprice"));
                entryMap.put("dimrule", row.getLong("dimrule.id"));
                entryMap.put("dimthreshold", row.getString("dimthreshold"));
                entryMap.put("dimcontroltype", row.getString("dimcontroltype"));
                entryMap.put("dimautodown", row.getBoolean("dimautodown"));
                entryList.add(entryMap);
            }
            paramMap.put("entry", entryList);
            // The map is returned to the parent before the dialog closes.
            this.getView().returnDataToParent(paramMap);
            this.getView().close();
        }
    }

    /**
     * 检查数据
     *
     * @param evt
     */
    private void checkConfirm(BeforeDoOperationEventArgs evt) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject monitordim = dataEntity.getDynamicObject("monitordim");
        // The two header checks return at once with a notification; row errors after them are
        // gathered and shown together in one message.
        if (null == monitordim) {
            evt.setCancel(true);
            String msg = ResManager.loadKDString("监控维度不能为空。", "PmmMonitorRuleSettingPlugin_5", "scm-pmm-formplugin");
            this.getView().showErrorNotification(msg);
            return;
        }
        DynamicObjectCollection entryCols = dataEntity.getDynamicObjectCollection("entryentity");
        if (entryCols.size() ==0 ) {
            evt.setCancel(true);
            String msg = ResManager.loadKDString("监控维度分录不能为空。", "PmmMonitorRuleSettingPlugin_6", "scm-pmm-formplugin");
            this.getView().showErrorNotification(msg);
            return;
        }
        StringBuilder msgBuilder = new StringBuilder();
        // Rows without a rule, and rows whose rule has threshold type "1", skip every check below.
        for (DynamicObject row : entryCols) {
            if (null != row.get("dimrule")) {
                boolean isPriceRange = dataEntity.getBoolean("pricerange");
                DynamicObject priceRuleDyn = row.getDynamicObject("dimrule");
                String thresholdtype = priceRuleDyn.getString("thresholdtype");
                if (!"1".equals(thresholdtype)) {// 阈值类型非无限制时才校验
                    String threshold = row.getString("dimthreshold");
                    String controltype = row.getString("dimcontroltype");
                    if (StringUtils.isEmpty(threshold)) {
                        String msg = ResManager.loadKDString("商品信息变动监控规则分录第“{0}”行阈值不能为空。", "PmmMonitorRuleSettingPlugin_7", "scm-pmm-formplugin", row.getInt("seq"));
                        msgBuilder.append(msg).append("\n");
                    }
                    if (StringUtils.isEmpty(controltype)) {
                        String msg = ResManager.loadKDString("商品信息变动监控规则分录第“{0}”行控制方式不能为空。", "PmmMonitorRuleSettingPlugin_8", "scm-pmm-formplugin", row.getInt("seq"));
                        msgBuilder.append(msg).append("\n");
                    }
                    // With a price range, an end price of zero means no upper limit: start 100
                    // with end 80 or 100 is an error, start 100 with end 0 passes; a missing start
                    // counts as 0.
                    if (isPriceRange) {// 启用价格范围
                        BigDecimal startprice = BigDecimal.ZERO;
                        if (null != row.getBigDecimal("dimstartprice")) {
                            startprice = row.getBigDecimal("dimstartprice");
                        }
                        BigDecimal endprice = CommonUtil.getBigDecimalPro(row.get("dimendprice"));
                        if (null != endprice && endprice.compareTo(BigDecimal.ZERO) != 0 && endprice.compareTo(startprice) <= 0) {
                            String msg = ResManager.loadKDString("商品信息变动规则中，分录第“{0}”行价格上限小于等于价格下限。", "PmmMonitorRuleSettingPlugin_9", "scm-pmm-formplugin", row.getInt("seq"));
                            msgBuilder.append(msg).append("\n");
                        }
                        StringBuilder stringBuilder = new StringBuilder();
                        // Each row is compared with every other row that uses the same rule id,
                        // skipping itself by seq; conflicting seq numbers are collected as "2,3,".
                        for (DynamicObject tarRow : entryCols) {
                            if (null != row.get("dimrule") && null != tarRow.get("dimrule")) {
                                if (row.getInt("seq") == tarRow.getInt("seq")) {
                                    continue;
                                }
                                if (null != row.get("dimrule") && null != tarRow.get("dimrule")) {
                                    long srcRuleId = row.getLong("dimrule.id");
                                    long tarRuleId = tarRow.getLong("dimrule.id");
                                    if (srcRuleId != tarRuleId) {
                                        continue;
                                    }
                                    BigDecimal tarStartPrice = BigDecimal.ZERO;
                                    if (null != tarRow.getBigDecimal("dimstartprice")) {
                                        tarStartPrice = tarRow.getBigDecimal("dimstartprice");
                                    }
                                    BigDecimal tarEndPrice = CommonUtil.getBigDecimalPro(tarRow.get("dimendprice"));
                                    // Unbounded row, e.g. [100, no limit]: a row [150, 300]
                                    // conflicts since 100 <= 150, [50, 200] conflicts since 100 <
                                    // 200, and [0, 80] does not.
                                    if (endprice.compareTo(BigDecimal.ZERO) == 0) {// 无上限
                                        if (startprice.compareTo(tarStartPrice) <= 0 || (startprice.compareTo(tarStartPrice) > 0 && (tarEndPrice.compareTo(BigDecimal.ZERO) == 0 || startprice.compareTo(tarEndPrice) < 0))) {
                                            stringBuilder.append(tarRow.getInt("seq")).append(",");
                                        }
                                    } else {// 有上限
                                        // Bounded row, e.g. [0, 100]: a row [50, 200] conflicts
                                        // since its start 50 is below 100 and 100 <= 200. For [60,
                                        // 300] against [100, 200] this test fails, but the pair is
                                        // caught when the outer loop reaches [100, 200], whose end
                                        // 200 lies in (60, 300].
                                        if (endprice.compareTo(BigDecimal.ZERO) != 0 && ((tarEndPrice.compareTo(BigDecimal.ZERO) == 0 && endprice.compareTo(tarStartPrice) > 0) || (endprice.compareTo(tarStartPrice) > 0 && endprice.compareTo(tarEndPrice) <= 0))) {
                                            stringBuilder.append(tarRow.getInt("seq")).append(",");
                                        }
                                    }
                                }
                            }
                        }
                        // Any appended seq leaves at least "n," so the length exceeds 1, and
                        // substring drops the trailing comma. Because each row is checked against
                        // all others, one overlapping pair can be reported from both of its rows.
                        if (stringBuilder.length() > 1) {
                            String substring = stringBuilder.substring(0, stringBuilder.toString().length() - 1);
                            String msg = ResManager.loadKDString("商品信息变动监控规则分录第“{0}”行与第“{1}”行存在价格范围冲突。", "PmmMonitorRuleSettingPlugin_10", "scm-pmm-formplugin", row.getInt("seq"), substring);
                            msgBuilder.append(msg).append("\n");
                        }
                    }
                }
            }
        }
        // All collected errors are shown in one message box titled as a failed confirm, and the
        // operation is cancelled.
        if (msgBuilder.length() > 0) {
            String msg = ResManager.loadKDString("确认失败", "PmmMonitorRuleSettingPlugin_11", "scm-pmm-formplugin");
            this.getView().showMessage(msg, msgBuilder.toString(), MessageTypes.Default);
            evt.setCancel(true);
        }
    }


    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both rule and dimension fields share beforeF7Select, which tells them apart by property
        // name.
        EntryGrid dimensionentry = this.getControl("entryentity");
        dimensionentry.addRowClickListener(this);
        BasedataEdit dimrule = this.getControl("dimrule");
        dimrule.addBeforeF7SelectListener(this);
        BasedataEdit monitordim = this.getControl("monitordim");
        monitordim.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if ("dimrule".equals(fieldKey)) {
            doDimRuleBeforeF7Select(beforeF7SelectEvent);
        }
        if ("monitordim".equals(fieldKey)) {// 过滤清单监控维度
            doMonitorDimBeforeF7Select(beforeF7SelectEvent);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // The row index is taken from the first change before the switch, so each entry handler
        // works on the changed row. Handlers that revert a value call setValue, which raises
        // propertyChanged again for the same field with the restored value.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (name) {
            case "pricerange":
                doPriceRangeChange(name);
                break;
            case "dimcontroltype":
                doControlChange(name, rowIndex);
                break;
            case "dimstartprice":
                doStartPriceChange(name, rowIndex, e.getChangeSet()[0].getOldValue());
                break;
            case "dimendprice":
                doEndPriceChange(name, rowIndex, e.getChangeSet()[0].getOldValue());
                break;
            case "dimthreshold":
                doDimThresoldChange(name, rowIndex, e.getChangeSet()[0].getOldValue());
                break;
            case "dimrule":
                doDimRuleChange(name, rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * 如果阀值策略为无限制，阀值置空
     */
    private void doDimRuleChange(String name, int rowIndex) {
        // Clearing the threshold raises propertyChanged for dimthreshold with null, which
        // doDimThresoldChange ignores.
        Object value = this.getModel().getValue(name, rowIndex);
        if (null != value) {
            DynamicObject dim = (DynamicObject) value;
            if ("1".equals(dim.getString("thresholdtype"))) {
                this.getModel().setValue("dimthreshold", null, rowIndex);
            }
        }
    }

    /**
     * 限值1.非负数2.如果百分比选中，限制加%
     */
    private void doDimThresoldChange(String name, int rowIndex, Object oldValue) {
        Object pricerule = this.getModel().getValue("dimrule", rowIndex);
        Object val = this.getModel().getValue(name, rowIndex);
        if (null != val) {
            if (StringUtils.isEmpty(String.valueOf(val))) {
                return;
            }
            DynamicObject priceruleDyn = (DynamicObject) pricerule;
            // This early return also ends the re-entry caused by appending "%" below: setting "5%"
            // calls this handler again, which stops here instead of adding a second suffix.
            if (String.valueOf(val).contains("%")) {// 如果已经包含百分号
                return;
            }
            // The pattern takes an optional minus, digits and an optional fraction: "12", "-3" and
            // "2.5" pass, while ".5", "1e3" and "5." go to the else branch and are reverted.
            if (String.valueOf(val).matches("-?\\d+(\\.\\d+)?")) {// 是数字
                // Negative values are put back to the previous value; zero passes.
                BigDecimal valBigDeximal = new BigDecimal(String.valueOf(val));
                // 0阀值~~正无穷
                if (valBigDeximal.compareTo(BigDecimal.ZERO) < 0) {
                    this.getModel().setValue(name, oldValue, rowIndex);
                    String msg = ResManager.loadKDString("只能输入正数", "PmmMonitorRuleSettingPlugin_0", "scm-pmm-formplugin");
                    this.getView().showErrorNotification(msg);
                    return;
                }
                // With no rule chosen the type is null and the number stays as typed; only type
                // "2" adds the suffix, so "5" becomes "5%".
                String thresholdtype = null == priceruleDyn ? null : priceruleDyn.getString("thresholdtype");//阈值类型：1.无限制2.百分比3.绝对值
                if ("2".equals(thresholdtype)) {
                    this.getModel().setValue(name, val + "%", rowIndex);
                }
            } else {// 不是数字
                this.getModel().setValue(name, oldValue, rowIndex);
                String msg = ResManager.loadKDString("只能输入数字", "PmmMonitorRuleSettingPlugin_1", "scm-pmm-formplugin");
                this.getView().showErrorNotification(msg);
            }
        }
    }

    /**
     * 价格上限不能小于等于价格下限
     */
    private void doEndPriceChange(String name, int rowIndex, Object oldValue) {
        Object value = this.getModel().getValue(name, rowIndex);
        if (null == value) {
            return;
        }
        Object startpriceValue = this.getModel().getValue("dimstartprice", rowIndex);
        // With start 100, an end of 80 or 100 is reverted and an end of 0 is kept as no upper
        // limit; a missing start counts as 0.
        BigDecimal endprice = new BigDecimal(String.valueOf(value));
        BigDecimal startprice = BigDecimal.ZERO;
        if (null != startpriceValue) {
            startprice = new BigDecimal(String.valueOf(startpriceValue));
        }
        String msg = ResManager.loadKDString("价格上限不能小于等于价格下限。", "PmmMonitorRuleSettingPlugin_2", "scm-pmm-formplugin");
        if (endprice.compareTo(startprice) <= 0 && endprice.compareTo(BigDecimal.ZERO) != 0) {
            this.getModel().setValue(name, oldValue, rowIndex);
            this.getView().showErrorNotification(msg);
        }
    }

    /**
     * 价格下限不能大于等于价格上限
     */
    private void doStartPriceChange(String name, int rowIndex, Object oldValue) {
        Object value = this.getModel().getValue(name, rowIndex);
        if (null == value) {
            return;
        }
        Object endpriceValue = this.getModel().getValue("dimendprice", rowIndex);
        // Without an end price there is nothing to compare against, so any start is kept.
        if (null == endpriceValue) {
            return;
        }
        BigDecimal startprice = new BigDecimal(String.valueOf(value));
        BigDecimal endprice = new BigDecimal(String.valueOf(endpriceValue));
        String msg = ResManager.loadKDString("价格下限不能大于等于价格上限。", "PmmMonitorRuleSettingPlugin_3", "scm-pmm-formplugin");
        // With end 100, a start of 100 or more is reverted; an end of 0 never blocks a start.
        if (startprice.compareTo(endprice) >= 0 && endprice.compareTo(BigDecimal.ZERO) != 0) {//价格上限为0时不限制
            this.getModel().setValue(name, oldValue, rowIndex);
            this.getView().showErrorNotification(msg);
        }
    }

    /**
     * 控制方式不为2时，自动下架置为否
     */
    private void doControlChange(String name, int rowIndex) {
        Object value = this.getModel().getValue(name, rowIndex);
        // Any control type other than "2", including a cleared one, forces dimautodown off.
        if (!"2".equals(value)) {
            this.getModel().setValue("dimautodown", false, rowIndex);
        }
    }

    /**
     * 切换价格范围时，分录已有数据则提示是否清空分录
     *
     * @param name
     */
    private void doPriceRangeChange(String name) {
        // The flag is set by confirmCallBack when the user declines; flipping the switch back
        // raises this handler again, and the flag makes it skip once without a second prompt.
        if (null != getPageCache().get("priceentrychange")) {
            getPageCache().remove("priceentrychange");
            return;
        }
        DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (entryentity.size() > 0) {
            // The callback id equals the property name "pricerange", which confirmCallBack
            // matches; the switch value has already changed when the prompt appears.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(name, this);
            String confirmTip = ResManager.loadKDString("切换参数状态，同时会清除表格已有数据，是否继续？", "PmmMonitorRuleSettingPlugin_4", "scm-pmm-formplugin");
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        } else {
            // With an empty grid no prompt is needed, so only the price columns are shown or
            // hidden.
            setEntryPriceVisible();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (callBackId.equals("pricerange")) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // All rows are removed, so no row keeps prices or rule pairings from the other
                // mode.
                getModel().deleteEntryData("entryentity");
                setEntryPriceVisible();
            } else {
                // The flag must be in the cache before the setValue that raises the pricerange
                // change again.
                getPageCache().put("priceentrychange", "true");
                Object pricerange = getModel().getValue("pricerange");
                // Inverting the current value puts the switch back to its state before the toggle,
                // and the columns are shown or hidden to match.
                if (null != pricerange && Boolean.parseBoolean(String.valueOf(pricerange))) {
                    getModel().setValue("pricerange", false);
                } else {
                    getModel().setValue("pricerange", true);
                }
                setEntryPriceVisible();
            }
        }
    }


    /**
     * 是否启用价格范围，价格下限和价格上限是否显示
     */
    private void setEntryPriceVisible() {
        Object value = this.getModel().getValue("pricerange");
        // The String form is parsed, so both Boolean true and the string "true" show the columns,
        // while null or any other value hides them.
        if (null != value && Boolean.parseBoolean(String.valueOf(value))) {
            this.getView().setVisible(Boolean.TRUE, "dimstartprice", "dimendprice");
        } else {
            this.getView().setVisible(Boolean.FALSE, "dimstartprice", "dimendprice");
        }
    }

    /**
     * 过滤清单监控维度
     *
     * @param e
     */
    private void doMonitorDimBeforeF7Select(BeforeF7SelectEvent e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // dimIds comes from the opener and lists dimension ids to leave out of the lookup.
        Object dimIds = customParams.get("dimIds");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // The lookup is always limited to dimensions whose type is "4".
        QFilter qFilter = new QFilter("type", "=", "4");//只取类型为4的维度
        if (null != dimIds) {
            List<Long> dimIdList = (List) dimIds;
            // An empty list adds no "not in" filter, so only the type filter applies.
            if (dimIdList.size() > 0) {
                qFilter.and(new QFilter("id", "not in", dimIdList));
            }
        }
        // The filter is added to the list's existing filters rather than replacing them.
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
    }

    /**
     * 过滤分录中已选商品监控规则
     *
     * @param beforeF7SelectEvent
     */
    private void doDimRuleBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        Object pricerange = getModel().getValue("pricerange");
        Set<Long> ruleIds = new HashSet<>(16);
        // With a price range, a rule is excluded only if another row using it has a range that
        // overlaps this row's range, including one that this row's range contains. Without a
        // price range, every rule already used in the entry is excluded, so each rule appears at
        // most once.
        if (Boolean.parseBoolean(String.valueOf(pricerange))) {//启用价格范围
            DynamicObjectCollection entryCols = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // The row being edited is compared with the other rows using its own start and end,
            // with null read as 0; checkConfirm repeats an overlap test over all rows at confirm
            // time.
            int rowIndex = beforeF7SelectEvent.getRow();
            Object startpriceObj = this.getModel().getValue("dimstartprice", rowIndex);//价格下限
            Object endpriceObj = this.getModel().getValue("dimendprice", rowIndex);//价格上限
            BigDecimal startprice = BigDecimal.ZERO;
            BigDecimal endprice = BigDecimal.ZERO;
            if (null != startpriceObj) {
                startprice = new BigDecimal(String.valueOf(startpriceObj));
            }
            if (null != endpriceObj) {
                endprice = new BigDecimal(String.valueOf(endpriceObj));
            }
            for (DynamicObject row : entryCols) {
                // seq counts from 1 and the row index from 0, so this skips the row being edited.
                if (row.getInt("seq") - 1 == rowIndex) {
                    continue;
                }
                BigDecimal tarEndPrice = CommonUtil.getBigDecimalPro(row.get("dimendprice"));
                BigDecimal tarStartPrice = CommonUtil.getBigDecimalPro(row.get("dimstartprice"));
                // Current row [100, no limit]: another row [0, 80] keeps its rule offered, while
                // [0, no limit] or [120, 200] excludes it.
                if (endprice.compareTo(BigDecimal.ZERO) == 0) {// 无上限
                    if (startprice.compareTo(tarStartPrice) <= 0 || (startprice.compareTo(tarStartPrice) > 0 && (tarEndPrice.compareTo(BigDecimal.ZERO) == 0 || startprice.compareTo(tarEndPrice) < 0))) {
                        ruleIds.add(row.getLong("dimrule.id"));
                    }
                } else {// 有上限
                    // Current row [0, 100]: another row [50, 200] excludes its rule since 100 > 50
                    // and 0 < 200, while [100, 200] does not, so ranges that only touch at 100 may
                    // share a rule.
                    if (endprice.compareTo(BigDecimal.ZERO) != 0 && ((tarEndPrice.compareTo(BigDecimal.ZERO) == 0 && endprice.compareTo(tarStartPrice) > 0) || (endprice.compareTo(tarStartPrice) > 0 && startprice.compareTo(tarEndPrice) < 0))) {
                        ruleIds.add(row.getLong("dimrule.id"));
                    }
                }
            }
        } else {
            DynamicObjectCollection entryCols = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // Rows without a rule add nothing, so an empty grid leaves every rule selectable.
            for (DynamicObject row : entryCols) {
                if (null != row.get("dimrule")) {
                    ruleIds.add(row.getLong("dimrule.id"));
                }
            }
        }
        // No filter is added when no rule needs excluding.
        if (ruleIds.size() > 0) {
            QFilter qFilter = new QFilter("id", "not in", ruleIds);
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }
}
