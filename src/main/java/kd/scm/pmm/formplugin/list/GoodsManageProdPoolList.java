/*
 * A list plugin with a tree panel that tailors its filters and columns to
 * MalOrderUtil.getDefaultMalVersion() and runs the upload, download, organisation-scope,
 * protocol-link and entry-edit actions on the selected rows. Upload and download pass through
 * beforeDoOperation, which writes the selected prod pool ids into the operation option and, for
 * upload, into the page cache. They then pass through afterDoOperation, which asks the user to
 * confirm when the result is only partly successful and otherwise opens an audit bill or refreshes
 * the list. Linking a protocol validates the rows, checks permission, opens a protocol lookup and
 * re-runs upload with the chosen protocol id. The page cache and modal close callbacks carry state
 * between these steps.
 */
package kd.scm.pmm.formplugin.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.parent.TreeListBuildTreePlugin;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.malcore.enums.SaleStatusEnum;
import kd.scm.pmm.business.prodaudit.enums.PmmBizTypeEnum;

/**
 * 商品池列表
 */
public class GoodsManageProdPoolList extends TreeListBuildTreePlugin {

    /**
     * Close-callback action id for the organisation-scope setting form; when that form closes,
     * closedCallBack refreshes the list.
     */
    private static final String ACTION_ORGSCPOESETTINE = "action_orgscpoesettine";
    private static final String RELATE_PROTOCOL_CONFIRM = "relateProtocolConfirm";
    /**
     * Close-callback action id for the protocol lookup, routed by closedCallBack to
     * protocolF7CallBack.
     */
    private static final String OPEN_PROTOCOL_F7_CALL_BACK = "openProtocolF7CallBack";
    private static final String KEY_TREEBUTTONPANEL = "flexpanel_treebtn";

    /**
     * Page-cache key for the comma-joined prod pool ids written by uploadOp and read after upload
     * succeeds; afterUploadOp also uses it as the custom-parameter key for the audit form.
     */
    private static final String CACHE_ALL_PROD = "allProd";
    /**
     * Page-cache key for the supplier id of the first selected row, written by uploadOp and
     * forwarded by afterUploadOp.
     */
    private static final String CACHE_SUPPLIER = "supplier";

    private static final String OP_UPLOAD = "upload";
    private static final String OP_DOWNLOAD = "download";
    /**
     * Page-cache key for the JSON list of primary keys that succeeded in a partly failed upload or
     * download; confirmCallBack reads it back.
     */
    private static final String UPDOWNLOAD_SUCCESS_PKS = "updownload_success_pks";
    /**
     * Option variable set by protocolF7CallBack. When it is present, upload skips the
     * partial-success confirmation and forwards the protocol id to the audit form.
     */
    private static final String OPTION_PROTOCOL_ID = "protocolId";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The parent builds the filter columns first, and this method then removes entries from
        // the lists it passed in.
        super.filterContainerInit(args);

        hideFilterColumn(args.getCommonFilterColumns(), getHideCommonColumn());
        hideFilterColumn(args.getSchemeFilterColumns(), getHideSchemeColumn());
    }

    /**
     * Chooses the common-filter keys to drop. In the non-default mall version only isprotocolprod
     * is dropped; in the default version centralpurtype and mallstatus are dropped.
     */
    private Set<String> getHideCommonColumn() {
        Set<String> hideColumnsKey = new HashSet<>(8);
        if (!MalOrderUtil.getDefaultMalVersion()) {
            hideColumnsKey.add("isprotocolprod");
        } else {
            hideColumnsKey.add("centralpurtype");
            hideColumnsKey.add("mallstatus");
        }
        return hideColumnsKey;
    }

    /**
     * Scheme-filter keys differ from the common ones. In the non-default version they use the
     * prodpool. prefix and also include barcode, because matching against field names is exact.
     */
    private Set<String> getHideSchemeColumn() {
        Set<String> hideColumnsKey = new HashSet<>(8);
        if (!MalOrderUtil.getDefaultMalVersion()) {
            hideColumnsKey.add("prodpool.mallstatus");
            hideColumnsKey.add("prodpool.centralpurtype");
            hideColumnsKey.add("isprotocolprod");
            hideColumnsKey.add("barcode");
        } else {
            hideColumnsKey.add("centralpurtype");
            hideColumnsKey.add("mallstatus");

        }
        return hideColumnsKey;
    }

    /**
     * 根据传入字段，隐藏相关列
     *
     * @param filterColumns     FilterColumn集合
     * @param hideCommonColumn 对应的要隐藏的Column key
     */
    private void hideFilterColumn(List<FilterColumn> filterColumns, Set<String> hideCommonColumn) {
        // Removes the columns through the iterator, because removing from the list inside a
        // for-each loop would throw ConcurrentModificationException. The list is changed in place,
        // and that change is what hides the columns. An empty key set leaves the list untouched.
        Iterator<FilterColumn> iterator = filterColumns.iterator();
        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            String fieldName = filterColumn.getFieldName();
            if (hideCommonColumn.contains(fieldName)) {
                iterator.remove();
            }
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // Only the creating-organisation filter is narrowed, to organisations the user may view
        // for pmm_prodmanage.
        if ("createorg.name".equals(args.getFieldName())) {
            args.addCustomQFilter(new QFilter("id", "in", OrgUtil.getAllPurViewPermissionOrgs("pmm_prodmanage")));
        }
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // The tree button panel is made visible, while the tree's own new, edit and delete buttons
        // are hidden.
        getView().setVisible(Boolean.TRUE, KEY_TREEBUTTONPANEL);
        getView().setVisible(Boolean.FALSE, "btnnew", "btnedit", "btndel");
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Any bos_org lookup opened from the filter panel gets the same permitted-organisation
        // restriction as the createorg.name column.
        if ("bos_org".equals(args.getRefEntityId())) {
            args.getQfilters().add(new QFilter("id", "in", OrgUtil.getAllPurViewPermissionOrgs("pmm_prodmanage")));
        }
    }

    /**
     * Runs before the list columns are created, so visibility, freezing and captions apply from
     * the first render.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        malVersionView(args);
    }

    /**
     * Builds four rule sets from the same version flag and applies them to every column. Only
     * ListColumn instances are touched. Hiding runs before showing, so a key present in both sets
     * ends up visible. A key with no rule keeps its designed settings.
     */
    private void malVersionView(BeforeCreateListColumnsArgs args) {
        boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();
        // 隐藏/展示的列
        Set<String> hideColumns = malVersionHideColumns(defaultMalVersion);
        Set<String> showColumns = malVersionShowColumns(defaultMalVersion);
        //冻结字段
        Set<String> fixedColumns = malVersionFixedColumns(defaultMalVersion);

        //列重命名
        Map<String, String> columnsCaption = malVersionColumnsCaption(defaultMalVersion);

        List<IListColumn> listColumns = args.getListColumns();
        for (IListColumn listColumn : listColumns) {
            if (listColumn instanceof ListColumn) {
                String listFieldKey = listColumn.getListFieldKey();
                if(fixedColumns.contains(listFieldKey)){
                    ListColumn fixedColumn = (ListColumn) listColumn;
                    fixedColumn.setFixed(true);
                }
                if (hideColumns.contains(listFieldKey)) {
                    listColumn.setVisible(0);
                }
                if (showColumns.contains(listFieldKey)) {
                    listColumn.setVisible(1);
                }
                // The caption's LocaleString is edited in place. The new text is set for the
                // current locale only.
                if (columnsCaption.get(listFieldKey) != null) {
                    LocaleString caption = listColumn.getCaption();
                    caption.setLocaleValue(columnsCaption.get(listFieldKey));
                }
            }
        }
    }

    /**
     * Freezes number, name and thumbnail only when the flag is true; otherwise the set stays empty
     * and nothing is frozen.
     */
    private Set<String> malVersionFixedColumns(boolean isNewMalVersion){
        Set<String> fixedColumns = new HashSet<>(16);
        if(isNewMalVersion){
            fixedColumns.add("number");
            fixedColumns.add("name");
            fixedColumns.add("thumbnail");
        }
        return fixedColumns;
    }

    /**
     * When the flag is false, the hidden columns are a fixed list of prodpool, protocol, brand and
     * barcode fields. When it is true, they come only from the caller's hideFields custom
     * parameter.
     */
    private Set<String> malVersionHideColumns(boolean isNewMalVersion) {
        Set<String> hideColumns = new HashSet<>(16);
        if (!isNewMalVersion) {
            hideColumns.add("isprotocolprod");
            hideColumns.add("prodpool.mallstatus");
            hideColumns.add("prodpool.salestatus");
            hideColumns.add("prodpool.taxprice");
            hideColumns.add("prodpool.priceeffectdate");
            hideColumns.add("prodpool.priceinvaliddate");
            hideColumns.add("prodpool.effectstatus");
            hideColumns.add("protocol.protocolname");
            hideColumns.add("protocol.protocolstatus");
            hideColumns.add("prodpool.centralpurtype");
            hideColumns.add("brand.name");
            hideColumns.add("prodpool.minorderqty");
            hideColumns.add("prodpool.leadtime");
            hideColumns.add("barcode");
            hideColumns.add("prodpool.purplan.name");
        }else{
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            Object hideFieldJson = customParams.get("hideFields");
            if (hideFieldJson != null) {
                // The hideFields parameter is a JSON string that replaces the empty set. When the
                // parameter is absent, no column is hidden in this version.
                hideColumns = (Set<String>) SerializationUtils.fromJsonString((String)hideFieldJson, Set.class);
            }
        }

        return hideColumns;
    }

    /**
     * Columns forced visible in the non-default version: tax price, mall status, central purchase
     * type, material mapping, tax rate and surcharge fields. The default version forces none.
     */
    private Set<String> malVersionShowColumns(boolean isNewMalVersion) {
        Set<String> showColumns = new HashSet<>(16);
        if (!isNewMalVersion) {
            showColumns.add("taxprice");
            showColumns.add("mallstatus");
            showColumns.add("centralpurtype");
            showColumns.add("prodmatmapping.materielfield.number");
            showColumns.add("prodmatmapping.materielfield.name");
            showColumns.add("taxrate");
            showColumns.add("surchargename");
            showColumns.add("surchargeamount");
        }
        return showColumns;
    }

    /**
     * Only the non-default version renames a column, supplier.name, using a localized resource
     * string. The default version returns an empty map, so no caption changes.
     */
    private Map<String, String> malVersionColumnsCaption(boolean isNewMalVersion) {
        Map<String, String> columnsCation = new HashMap<>(16);
        if (!isNewMalVersion){
            columnsCation.put("supplier.name", ResManager.loadKDString("所属商家",
                "GoodsManageProdPoolList_37", "scm-pmm-formplugin", new Object[0]));
            return columnsCation;
        }

        return columnsCation;
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Each version hides the toolbar items that belong to the other, so the two lists of item
        // keys do not overlap.
        if (!MalOrderUtil.getDefaultMalVersion()) {
            getView().setVisible(Boolean.FALSE, "tblrelateprotocol", "tblsetorgscope", "tblimportimage", "tblinfochange",
                    "materialmapping1", "setting", "tbledtientry");
        } else {
            getView().setVisible(Boolean.FALSE, "tbladjust", "tblquickset");
        }

        String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK","latestladderprice");
        // Boolean.parseBoolean returns false for null or any text other than true (case ignored),
        // so a missing system parameter hides the ladderprice item.
        boolean show = Boolean.parseBoolean(param);
        if(show){
            getView().setVisible(Boolean.TRUE, "ladderprice");
        }else{
            getView().setVisible(Boolean.FALSE, "ladderprice");
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (OP_UPLOAD.equals(operateKey)) {
            // An empty id set means no filtering, so the option receives the prod pool ids of
            // every selected row.
            setOpParam(operate.getOption(), new HashSet<>());

            Boolean directUpload = (Boolean) SystemParamServiceHelper
                    .getBillParameter("pmm_prodmanage", "directupload");
            // The parameter is stored as text, so String.valueOf turns a null parameter into the
            // string null.
            operate.getOption().setVariableValue("option_directupload", String.valueOf(directUpload));
            // Also caches the ids and supplier that afterDoOperation uses to open the audit bill
            // once upload succeeds.
            uploadOp();
        }
        if (OP_DOWNLOAD.equals(operateKey)) {
            // Download only records the ids in its option; afterDoOperation reads them from there
            // rather than from the page cache.
            setOpParam(operate.getOption(), new HashSet<>());

            Boolean directDownload = (Boolean) SystemParamServiceHelper
                    .getBillParameter("pmm_prodmanage", "directdownload");
            operate.getOption().setVariableValue("option_directdownload", String.valueOf(directDownload));
        }
        if ("editentry".equals(operateKey)) {
            // Cancelling here stops editentry before it runs, so editEntryOp only ever sees a
            // selection that passed this check.
            if (!checkIsChooseOne()) {
                args.setCancel(true);
            }
        }
    }

    /**
     * Fails only when more than one primary key is selected, and shows a tip in that case. An
     * empty selection passes.
     */
    private boolean checkIsChooseOne() {
        IListView listview = ((IListView) this.getView());
        ListSelectedRowCollection selectCol = listview.getSelectedRows();
        Object[] primaryKeyValues = selectCol.getPrimaryKeyValues();
        if (primaryKeyValues.length > 1) {
            getView().showTipNotification(ResManager.loadKDString(
                    "仅支持对一个商品进行操作。", "GoodsManageProdPoolList_47",
                    "scm-pmm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Joins the prod pool ids with commas, so ids 101 and 102 become the text 101,102.
     * getProdPoolIdsFromOption and confirmCallBack read the value back under the
     * selectedProdPoolIds name.
     */
    private void setOpParam(OperateOption option, Set<Object> validateSuccessGoodsIds) {
        List<String> selectedProdPoolIds = getSelectedProdPoolIds(validateSuccessGoodsIds);
        // 操作成功的主键id集合
        option.setVariableValue("selectedProdPoolIds", StringUtils.join(selectedProdPoolIds.toArray(), ","));
    }

    /**
     * 查询选中的商品池id
     * @param validateSuccessGoodsIds validateSuccessGoodsIds是否为空，若不为空，仅选取校验后的id集合
     */
    private List<String> getSelectedProdPoolIds(Set<Object> validateSuccessGoodsIds) {
        // Loads the selected rows through the list control and takes the protocolentry.prodpool id
        // of each row. Rows without a prod pool are skipped. When the given set is empty, every
        // row qualifies; otherwise only rows whose primary key is in the set are kept. For
        // example, selected rows 1, 2 and 3 with the set {1, 3} yield the prod pool ids of rows 1
        // and 3.
        BillList billList = (BillList) getControl("billlistap");

        QueryResult queryResult = billList.queryDataBySelectedRows(billList.getSelectedRows());
        DynamicObjectCollection col = queryResult.getCollection();
        List<String> selectedProdPoolIds = new ArrayList<>(col.size());


        for (DynamicObject selectedRowDyn : col) {
            if (ObjectUtils.isEmpty(validateSuccessGoodsIds) || validateSuccessGoodsIds.contains(selectedRowDyn.getPkValue())) {
                DynamicObject prodPoolDyn = selectedRowDyn.getDynamicObject("protocolentry.prodpool");
                if (prodPoolDyn != null) {
                    selectedProdPoolIds.add(prodPoolDyn.getString("id"));
                }
            }
        }
        return selectedProdPoolIds;
    }

    /**
     * Records the upload's prod pool ids and supplier in the page cache for afterUploadOp. With no
     * rows returned, nothing is written, so any earlier cached values stay in place.
     */
    private void uploadOp(){
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        BillList billList = (BillList) getControl("billlistap");
        QueryResult queryResult = billList.queryDataBySelectedRows(selectedRows);
        DynamicObjectCollection queryResultCollection = queryResult.getCollection();
        List<String> prodPoolIdList = new ArrayList<>(queryResultCollection.size());
        if (queryResultCollection.size() > 0) {
            for (DynamicObject dynamicObject : queryResultCollection) {
                DynamicObject prodPoolDyn = dynamicObject.getDynamicObject("protocolentry.prodpool");
                if (prodPoolDyn != null) {
                    prodPoolIdList.add(prodPoolDyn.getString("id"));
                }
            }
            // The supplier comes from the first row only. Mixed suppliers in one selection are not
            // checked here.
            Long supplierId = queryResultCollection.get(0).getLong("supplier_id");

            // 用于打开商品审核单
            String selectCols = String.join(",", prodPoolIdList);
            getPageCache().put(CACHE_ALL_PROD,selectCols);
            getPageCache().put(CACHE_SUPPLIER,String.valueOf(supplierId));
        }
    }

    /**
     * Runs once an operation on this list finishes. Upload and download can branch into a
     * confirmation; every other key dispatches only on full success.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        String key = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        AbstractOperate source = (AbstractOperate)afterDoOperationEventArgs.getSource();

        // 上架/下架 二次确认的操作
        if (result != null && (OP_UPLOAD.equals(key) || OP_DOWNLOAD.equals(key))
                && !source.getOption().containsVariable(OPTION_PROTOCOL_ID)) {
            // Example: of five selected rows three succeed, so isSuccess is false and there are
            // three success keys, which triggers the confirmation. If none succeed, the else
            // branch handles the result. The default message is suppressed because the confirm
            // dialog shows the error details.
            if (!result.isSuccess() && result.getSuccessPkIds().size() > 0) {
                result.setShowMessage(false);
                ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(key, this);
                // The keys are cached because confirmCallBack runs in a later request and re-runs
                // the operation on these keys only.
                getPageCache().put(UPDOWNLOAD_SUCCESS_PKS, SerializationUtils.toJsonString(result.getSuccessPkIds()));
                String msg = ResManager.loadKDString("存在部分无法上架或下架的商品，是否忽略这些商品？", "GoodsManageProdPoolList_42",
                        "scm-pmm-formplugin", new Object[0]);
                // The operation key is used as the callback id, so confirmCallBack can tell upload
                // from download.
                getView().showConfirm(msg, ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo()), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBack);
                return;
            } else {
                CommonUtil.check(result);
            }
        }

        // Failed results stop here. Partial success has already returned above, so only fully
        // successful operations reach the dispatch.
        if (null == result || !result.isSuccess()) {

            return;
        }
        switch (key) {
            case OP_UPLOAD:
                String allProd = getPageCache().get(CACHE_ALL_PROD);
                // Stays 0 when the upload was not started from the protocol lookup or the id is
                // blank; afterUploadOp treats 0 as meaning no protocol.
                long protocolId = 0L;
                if (source.getOption().containsVariable(OPTION_PROTOCOL_ID)) {
                    String protocolIdStr = source.getOption().getVariableValue(OPTION_PROTOCOL_ID);
                    if(StringUtils.isNotBlank(protocolIdStr)) {
                        protocolId = Long.parseLong(protocolIdStr);
                    }
                }
                afterUploadOp(allProd, protocolId);
                break;
            case "setorgscope":
                setOrgScopeOp();
                break;
            case "relateprotocol":
                relateProtocolOp();
                break;
            case OP_DOWNLOAD:
                // Download takes its ids from the option its own beforeDoOperation filled, not
                // from the page cache.
                afterDownloadOp(result, getProdPoolIdsFromOption(source.getOption()));
                break;
            case "editentry":
                editEntryOp();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the first selected product in edit mode in a new main tab and passes editEntry=true.
     * The cast requires the primary key to be a Long.
     */
    private void editEntryOp() {
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectCol = listview.getSelectedRows();
        Object primaryKeyValue = selectCol.getPrimaryKeyValues()[0];
        Map<String, Object> params = new HashMap<>();
        params.put("editEntry", "true");
        getView().showForm(BillFormUtil.assembleShowBillFormParam(
                "pmm_prodmanage", ShowType.MainNewTabPage,
                OperationStatus.EDIT, (Long) primaryKeyValue, params, null));
    }

    /**
     * Parses the comma-joined option value back into Long ids, for example 101,102 into [101,
     * 102]. A blank value gives an empty list, and a non-numeric part makes Long.valueOf throw
     * NumberFormatException.
     */
    private List<Object> getProdPoolIdsFromOption(OperateOption option) {
        List<Object> res = new ArrayList<>(64);
        String prodPoolIdsStr = option.getVariableValue("selectedProdPoolIds");
        if (StringUtils.isNotBlank(prodPoolIdsStr)) {
            String[] prodPoolIdArr = prodPoolIdsStr.split(",");
            for (String prodPoolId : prodPoolIdArr) {
                res.add(Long.valueOf(prodPoolId));
            }
        }
        return res;
    }

    /**
     * Without direct download, the download continues through downloadOp and the operation's own
     * message is hidden. With direct download, the list is only refreshed.
     */
    private void afterDownloadOp(OperationResult result, List<Object> prodPoolIds) {
        boolean directDownload = (Boolean) SystemParamServiceHelper
                .getBillParameter("pmm_prodmanage", "directdownload");
        if (!directDownload) {
            downloadOp(prodPoolIds);
            result.setShowMessage(false);
        } else {
            getView().invokeOperation("refresh");
        }
    }

    /**
     * Without direct upload, opens a new pmm_prodaudit bill seeded with the prod pool ids, the
     * cached supplier and, when present, the protocol id. An empty id string opens nothing. With
     * direct upload, the list is only refreshed.
     */
    private void afterUploadOp(String prodPoolIdsStr, long protocolId) {
        boolean directUpload = (Boolean) SystemParamServiceHelper
                .getBillParameter("pmm_prodmanage", "directupload");

        if (!directUpload) {
            Map<String, Object> param = new HashMap<>(8);
            if (StringUtils.isNotEmpty(prodPoolIdsStr)) {
                param.put(CACHE_ALL_PROD, prodPoolIdsStr);
                String supplierId = getPageCache().get(CACHE_SUPPLIER);
                if (StringUtils.isNotEmpty(supplierId)) {
                    // The supplier was cached as text by uploadOp and is converted back to a Long
                    // for the form parameter.
                    param.put(CACHE_SUPPLIER, Long.valueOf(supplierId));
                }
                // The protocol id is wrapped in a one-element list under protocolIds.
                // confirmCallBack always passes 0, so the confirmed path never sends a protocol.
                if (protocolId != 0) {
                    param.put("protocolIds", Collections.singletonList(protocolId));
                }
                getView().showForm(BillFormUtil.assembleShowBillFormParam(
                        "pmm_prodaudit", ShowType.MainNewTabPage,
                        OperationStatus.ADDNEW, 0L, param, null));
            }

        } else {
            getView().invokeOperation("refresh");
        }
    }

    private void downloadOp(List<Object> prodPoolIds) {
        //下架操作
        if (MalOrderUtil.getDefaultMalVersion()) {
            downloadToProdRequest(prodPoolIds);
        } else if (downloadProdPool(prodPoolIds)) {
            getView().showSuccessNotification(ResManager.loadKDString("下架成功",
                    "GoodsManageProdPoolList_16", "scm-pmm-formplugin", new Object[0]));
        }
    }

    /**
     * 下架生成商品审核请求单并跳转到请求单界面
     *
     * @param prodPoolIds 下架商品id
     */
    private void downloadToProdRequest(List<Object> prodPoolIds) {
        // With no ids, no empty request bill is opened.
        if (prodPoolIds.isEmpty()) {
            return;
        }
        Map<String, Object> params = new HashMap<>(8);
        params.put("biztype", PmmBizTypeEnum.DOWNLOAD.getVal());
        // Ids are joined into the same comma format that afterUploadOp sends under allProd, with
        // download marked in biztype.
        params.put("allProd", prodPoolIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        getView().showForm(BillFormUtil.assembleShowBillFormParam(
                "pmm_prodaudit", ShowType.MainNewTabPage,
                OperationStatus.ADDNEW, 0L, params, null));
    }

    /**
     * Runs download on pmm_prodpool with the permission check marked as passed, non-strict mode
     * and the framework message turned off, so this method reports the outcome itself. On failure,
     * each message is joined with a newline and tab, and the title depends on whether any key
     * succeeded. It then returns false without refreshing. On success, the list is refreshed and
     * true is returned.
     */
    private boolean downloadProdPool(List<Object> prodPoolIdList) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("isshowmessage", String.valueOf(false));
        OperationResult operationResult = OperationServiceHelper.executeOperate("download", "pmm_prodpool", prodPoolIdList.toArray(new Object[0]), option);
        //优化处理提示信息
        if (!operationResult.isSuccess()) {
            StringBuilder messageError = new StringBuilder();
            operationResult.getAllErrorOrValidateInfo()
                    .forEach(row -> messageError.append(row.getMessage()).append("\n\t"));
            if (operationResult.getSuccessPkIds().size() > 0) {
                getView().showMessage(ResManager.loadKDString("部分商品下架失败。",
                        "GoodsManageProdPoolList_41", "scm-pmm-formplugin", new Object[0]),
                        messageError.toString(), MessageTypes.Default);
            } else {
                getView().showMessage(ResManager.loadKDString("下架失败",
                        "GoodsManageProdPoolList_6", "scm-pmm-formplugin", new Object[0]),
                        messageError.toString(), MessageTypes.Default);
            }
            return false;
        }
        BillList billList = (BillList) getControl("billlistap");
        billList.refresh();
        return true;
    }

    /**
     * Loads the selected rows, at entry level when entry keys exist. The setting form opens only
     * if every validation rule passes.
     */
    private void setOrgScopeOp() {
        DynamicObjectCollection prodDynColl = querySelectedProdDynColl();
        if (checkRelateProtocolOpValid(prodDynColl)) {
            jumpToOrgScopeSetting(prodDynColl);
        }
    }

    /**
     * The first loop records the first row's sale status and protocol (null becomes -1) and
     * rejects nothing for that row. Any later row is rejected if the first or current row is not
     * saleable, or if its protocol does not match the first row's. A single selected non-saleable
     * row therefore passes. The second loop rejects a goods-and-protocol pair that repeats unless
     * the protocol is 0. It also requires every row to share one protocol-and-plan combination.
     */
    private boolean checkRelateProtocolOpValid(DynamicObjectCollection prodDynColl) {
        String protocolID = null;
        boolean nonSaleFound = false;

        for (DynamicObject prodDyn : prodDynColl) {
            String saleStatus = prodDyn.getString("salestatus");
            String protocol = prodDyn.getString("protocol");
            String prodPool = prodDyn.getString("prodpool");
            if (!nonSaleFound) {
                if (!SaleStatusEnum.SALE.getVal().equals(saleStatus)) {
                    nonSaleFound = true;
                }
                if (protocolID == null) {
                    if (protocol == null) {
                        protocolID = "-1";
                    } else {
                        protocolID = protocol;
                    }
                } else {
                    // nonSaleFound can only be true here if the current row set it, since a flag
                    // set by an earlier row sends control to the outer else branch instead.
                    if (nonSaleFound) {
                        getView().showTipNotification(ResManager.loadKDString(
                                "仅支持对可售状态为可售的商品，进行批量组织范围及可售设置。", "GoodsManageProdPoolList_0",
                                "scm-pmm-formplugin", new Object[0]));
                        return false;
                    } else {
                        // A row without a prod pool is accepted only when the first row had no
                        // protocol, recorded as -1.
                        if (StringUtils.isBlank(prodPool) && !"-1".equals(protocolID)) {
                            getView().showTipNotification(ResManager.loadKDString(
                                    "仅支持对无协议商品或协议号相同的商品，进行组织范围及可售设置。", "GoodsManageProdPoolList_7",
                                    "scm-pmm-formplugin", new Object[0]));
                            return false;
                        }
                        if (StringUtils.isNotBlank(prodPool) && !protocolID.equals(protocol)) {
                            getView().showTipNotification(ResManager.loadKDString(
                                    "仅支持对无协议商品或协议号相同的商品，进行组织范围及可售设置。", "GoodsManageProdPoolList_7",
                                    "scm-pmm-formplugin", new Object[0]));
                            return false;
                        }
                    }
                }
            } else {
                getView().showTipNotification(ResManager.loadKDString(
                        "仅支持对可售状态为可售的商品，进行批量组织范围及可售设置。", "GoodsManageProdPoolList_0",
                        "scm-pmm-formplugin", new Object[0]));
                return false;
            }
        }
        List<String> goodsIdProtocols = new ArrayList<>(1024);
        List<String> protocolsPurPlanIds = new ArrayList<>(1024);

        for (DynamicObject prodDyn : prodDynColl) {
            String goodsId = prodDyn.getString("id");
            String protocol = prodDyn.getString("protocol");
            String purplanid = prodDyn.getString("purplanid");
            // Keys are plain string concatenations. For example, goods 5 with protocol 7 gives 57,
            // and protocol 7 with plan 3 gives 73.
            String key = goodsId + protocol;
            String entryKey = protocol + purplanid;
            if (goodsIdProtocols.contains(key) && (!"0".equals(protocol))) {
                getView().showTipNotification(
                        ResManager.loadKDString("同一商品仅支持对不同协议进行采购组织设置。", "GoodsManageProdPoolList_35",
                                "scm-pmm-formplugin", new Object[]{}));
                return false;
            }
            goodsIdProtocols.add(key);
            if (!protocolsPurPlanIds.contains(entryKey)) {
                protocolsPurPlanIds.add(entryKey);
            }
        }
        // Example: two rows with protocol 7 and plan 3 both give 73, so the list holds one entry
        // and the rows pass. A second plan makes the size 2 and rejects the selection.
        if (protocolsPurPlanIds.size() > 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("所选商品的采购组织范围不同，不允许批量设置。", "GoodsManageProdPoolList_36",
                            "scm-pmm-formplugin", new Object[]{}));
            return false;
        }
        return true;
    }

    /**
     * Collects every row's prod pool and goods id. The protocol entry, protocol and differentarea
     * values come from the first row only, which relies on the validation above having made those
     * rows consistent. The form opens as a modal, and its close callback refreshes the list.
     */
    private void jumpToOrgScopeSetting(DynamicObjectCollection prodDynColl) {
        List<Long> prodPoolIds = new ArrayList<>(prodDynColl.size());
        List<Long> goodsIds = new ArrayList<>(1024);

        for (DynamicObject dynamicObject : prodDynColl) {
            prodPoolIds.add(dynamicObject.getLong("prodpool"));
            goodsIds.add(dynamicObject.getLong("id"));
        }
        DynamicObject dynamicObject = prodDynColl.get(0);

        Map<String, Object> detailParamMap = new HashMap<>();
        FormShowParameter showParameter = new FormShowParameter();
        detailParamMap.put("protocolentryid", dynamicObject.getLong("protocolentry"));
        detailParamMap.put("protocolid", dynamicObject.getLong("protocol"));
        detailParamMap.put("goodsid", goodsIds);
        detailParamMap.put("prodPoolIds", prodPoolIds);
        detailParamMap.put("status", "1");
        detailParamMap.put("differentarea", dynamicObject.getBoolean("differentarea"));

        showParameter.setFormId("pmm_orgscopesetting");
        showParameter.setCustomParams(detailParamMap);
        // The callback is registered by class name with the action id that closedCallBack matches
        // to refresh the list.
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), ACTION_ORGSCPOESETTINE));
        showParameter.setCaption(ResManager.loadKDString("采购组织设置",
                "GoodsManageProdPoolList_34", "scm-pmm-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * Checks run in order: audit status and single supplier, then protocol view permission, then
     * whether any selected prod pool already has a protocol. Only when all pass is the protocol
     * lookup opened. Each failure shows its own message and stops.
     */
    private void relateProtocolOp() {
        DynamicObjectCollection prodDynColl = queryProdDynCollByPKId();
        // 检查商品的审核状态和供应商一致性
        if (!relateProtocolConsistencyValid(prodDynColl)) {
            return;
        }

        if (!checkHasProtocolViewPermission()) {
            return;
        }

        List<String> selectedProdPoolIds = getSelectedProdPoolIds(new HashSet<>());
        Set<Long> selectedProdPoolIdSet = selectedProdPoolIds.stream().map(Long::valueOf).collect(Collectors.toSet());
        QFilter filter = new QFilter("id", "in", selectedProdPoolIdSet)
                .and("protocol.id", "!=", 0);
        Set<String> relatedProtocolGoodsNumbers = new HashSet<>(selectedProdPoolIds.size());
        // Try-with-resources closes the DataSet even if iteration throws. Rows with protocol.id
        // other than 0 are the ones already linked.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                "pmm_prodpool", "id,goods.number,protocol.id", filter.toArray(), null)) {
            for (Row row : dataSet) {
                relatedProtocolGoodsNumbers.add(row.getString("goods.number"));
            }
        }
        if (!relatedProtocolGoodsNumbers.isEmpty()) {
            String msg = ResManager.loadKDString("商品（编码：{0}）已关联协议，请重新选择。", "GoodsManageProdPoolList_45", "scm-pmm-formplugin",
                    new Object[]{StringUtils.join(relatedProtocolGoodsNumbers.toArray(), "，")});
            getView().showTipNotification(msg);
            return;
        }
        openProtocolF7();
    }

    /**
     * Every row must have audit status, and all rows must share one supplier. The first row's
     * supplier becomes the reference. The shared supplier is cached as text for openProtocolF7,
     * which reads it to filter protocols.
     */
    private boolean relateProtocolConsistencyValid(DynamicObjectCollection prodDynArray) {
        Long supplierId = null;

        for (DynamicObject prodDyn : prodDynArray) {
            if (!BillStatusEnum.AUDIT.getVal().equals(prodDyn.getString("status"))) {
                getView().showTipNotification(ResManager.loadKDString(
                        "商品还未审核，不允许关联商城协议。", "GoodsManageProdPoolList_44",
                        "scm-pmm-formplugin", new Object[0]));
                return false;
            }
            long prodSupplierId = prodDyn.getLong("supplier");
            if (supplierId == null) {
                supplierId = prodSupplierId;
            } else {
                // Comparing the Long with a long unboxes it, so this is a numeric comparison and
                // not a reference comparison.
                if (supplierId != prodSupplierId) {
                    getView().showTipNotification(ResManager.loadKDString(
                            "仅支持对同一个供应商的商品进行关联商城协议。", "GoodsManageProdPoolList_13",
                            "scm-pmm-formplugin", new Object[0]));
                    return false;
                }
            }
        }
        getPageCache().put("supplierId", String.valueOf(supplierId));
        return true;
    }

    /**
     * Runs after the partial-success confirmation closes. On Yes for upload or download, the
     * operation is re-run on pmm_prodmanage for the cached successful keys only. The prod pool ids
     * are narrowed to those keys as well. The same follow-up steps as afterDoOperation are then
     * called directly with those ids. Any other answer does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0
                && (OP_UPLOAD.equals(callBackId) || OP_DOWNLOAD.equals(callBackId))) {
            // The set was serialised by afterDoOperation under UPDOWNLOAD_SUCCESS_PKS during the
            // earlier request.
            Set<Object> updownloadSuccessPks = (Set<Object>) SerializationUtils.fromJsonString(
                    getPageCache().get(UPDOWNLOAD_SUCCESS_PKS), Set.class);
            OperateOption operateOption = OperateOption.create();
            setOpParam(operateOption, updownloadSuccessPks);
            OperationResult operationResult = OperationServiceHelper.executeOperate(callBackId, "pmm_prodmanage",
                    updownloadSuccessPks.toArray(new Object[0]), operateOption);

            CommonUtil.check(operationResult);

            if (OP_UPLOAD.equals(callBackId)) {
                // Upload passes the ids from the new option instead of the page cache, and passes
                // protocol id 0.
                afterUploadOp(operateOption.getVariableValue("selectedProdPoolIds"), 0L);
            }

            if (OP_DOWNLOAD.equals(callBackId)) {
                afterDownloadOp(operationResult, getProdPoolIdsFromOption(operateOption));
            }
        }
    }

    /**
     * Lists protocols whose partyb is the cached supplier, with protocolstatus A or B and
     * confirmstatus C or A, and whose entryentity1 equals null. Users without permission on every
     * organisation are limited to their permitted ones. The lookup is a single-select modal of 960
     * by 580 pixels, and its result returns through OPEN_PROTOCOL_F7_CALL_BACK.
     */
    private void openProtocolF7() {
        String supplierId = getPageCache().get("supplierId");
        QFilter protocolQFilter = new QFilter("partyb", "=",
                Long.valueOf(supplierId));
        protocolQFilter.and(new QFilter("protocolstatus", "=", "A").or("protocolstatus", "=", "B"));
        protocolQFilter.and(new QFilter("confirmstatus", "=", "C").or(new QFilter("confirmstatus", "=", "A")));
        protocolQFilter.and(new QFilter("entryentity1", "=", null));

        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(
                RequestContext.get().getCurrUserId(), null, null, "pmm_protocol",
                "47150e89000000ac");
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            List<Long> permOrgs = hasPermOrgResult.getHasPermOrgs();
            protocolQFilter.and(new QFilter("org", "in", permOrgs));
        }
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setLookUp(true);
        listShowParameter.getListFilterParameter().setFilter(protocolQFilter);
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("pmm_protocol_bd");
        listShowParameter.setCaption(ResManager.loadKDString(
                "商城协议", "GoodsManageProdPoolList_2",
                "scm-pmm-formplugin", new Object[0]));
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setCloseCallBack(new CloseCallBack(this,
                OPEN_PROTOCOL_F7_CALL_BACK));
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setHasRight(true);
        getView().showForm(listShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The two action ids are checked separately. The protocol lookup leads into an upload,
        // while the organisation-scope form only triggers a refresh.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals(actionId, OPEN_PROTOCOL_F7_CALL_BACK)) {
            protocolF7CallBack(closedCallBackEvent);
        }
        if(StringUtils.equals(actionId,ACTION_ORGSCPOESETTINE)){
            BillList billList = (BillList) getControl("billlistap");
            billList.refresh();
        }
    }

    /**
     * A null return means the lookup closed without a choice, so nothing happens. Otherwise the
     * first selected protocol's key (multi-select is off) goes into the protocolId option and
     * upload is invoked. beforeDoOperation then refills the ids, and afterDoOperation forwards the
     * protocol to the audit bill.
     */
    private void protocolF7CallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData != null) {
            Object protocolId = ((ListSelectedRowCollection) returnData).get(0)
                    .getPrimaryKeyValue();
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("protocolId", String.valueOf(protocolId));
            getView().invokeOperation("upload", operateOption);
        }
    }

    /**
     * An empty selection returns an empty collection without querying. By default it filters on
     * the header keys. When the first entry key is present, it filters on protocolentry.id
     * instead, so only the chosen entry rows are returned. The aliases protocol, prodpool,
     * salestatus, protocolentry and purplanid are the names the validation code reads.
     */
    private DynamicObjectCollection querySelectedProdDynColl() {
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectCol = listview.getSelectedRows();
        if (selectCol.isEmpty()) {
            return new DynamicObjectCollection();
        } else {
            Object[] entryPrimaryKeyValues = selectCol.getPrimaryKeyValues();
            QFilter qFilter = new QFilter("id", "in", entryPrimaryKeyValues);

            if (selectCol.getEntryPrimaryKeyValues().length > 0 && selectCol.getEntryPrimaryKeyValues()[0] != null) {
                entryPrimaryKeyValues = selectCol.getEntryPrimaryKeyValues();
                qFilter = new QFilter("protocolentry.id", "in", entryPrimaryKeyValues);
            }

            return QueryServiceHelper.query("pmm_prodmanage",
                    "id,unit,status,taxprice,taxrateid,taxrate,price,supplier,protocolentry.protocol.id protocol," +
                            "protocolentry.protocol.differentarea differentarea,protocolentry.protocol.protocolstatus protocolstatus," +
                            "protocolentry.prodpool.id prodpool,protocolentry.prodpool.salestatus salestatus," +
                            "protocolentry.prodpool.mallstatus mallstatus,protocolentry.prodpool.auditorg auditorg," +
                            "protocolentry.prodpool.protocolentry protocolentry," +
                            "protocolentry.prodpool.protocolentry.purplanid purplanid",
                    qFilter.toArray());
        }
    }

    /**
     * Filters on header primary keys only and reads the status, supplier and protocol fields that
     * relateProtocolConsistencyValid checks.
     */
    private DynamicObjectCollection queryProdDynCollByPKId() {
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectCol = listview.getSelectedRows();
        Object[] primaryKeyValues = selectCol.getPrimaryKeyValues();

        return QueryServiceHelper.query("pmm_prodmanage",
                "id,unit,status,taxprice,taxrateid,taxrate,price,supplier,protocolentry.protocol.id protocol," +
                        "protocolentry.protocol.protocolstatus protocolstatus," +
                        "protocolentry.prodpool.id prodpool,protocolentry.prodpool.salestatus salestatus," +
                        "protocolentry.prodpool.mallstatus mallstatus",
                new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
    }

    /**
     * Only a click on the protocol name is handled. The default hyperlink action is cancelled, and
     * the protocol of the clicked entry opens in view mode in a new tab. Clicks on other fields
     * keep their default behaviour.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        BillList list = (BillList) this.getView().getControl("billlistap");
        // The entry key comes from the clicked row, so the protocol of that specific entry is
        // opened.
        Object entryPrimaryKeyValue = list.getCurrentSelectedRowInfo().getEntryPrimaryKeyValue();
        if ("protocol_protocolname".equals(fieldName)) {
            args.setCancel(true);
            DynamicObject prodDyn = QueryServiceHelper.queryOne("pmm_prodmanage",
                    "protocolentry.id,protocolentry.protocol protocol",
                    new QFilter[]{new QFilter("protocolentry.id", "=", entryPrimaryKeyValue)});
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("pmm_protocol");
            showParameter.setPkId(prodDyn.getLong("protocol"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            getView().showForm(showParameter);
        }
    }

    /**
     * 判断是否有'协议签订'界面的'查询'权限
     */
    private boolean checkHasProtocolViewPermission() {
        // Checks the current user against the pmm app id for the pmm_protocol permission item. An
        // error notification is shown and false is returned when the user lacks it.
        String appId = AppMetadataCache.getAppInfo("pmm").getId();
        boolean hasPermResult = PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(),
                appId, "pmm_protocol", "47150e89000000ac");
        if (!hasPermResult) {
            getView().showErrorNotification(ResManager.loadKDString(
                    "无“协议签订”的“查询”权限，请联系管理员。", "GoodsManageProdPoolList_23",
                    "scm-pmm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

}
