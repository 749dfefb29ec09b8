/*
 * Drives the product management list page: it checks the license before opening, shows a left tree
 * in one of two dimensions, limits the listed products, and runs the toolbar operations. The tree
 * dimension lives in the page cache under TREEDIMENSION ("class" or "sup"). propertyChanged and
 * the switchtree operation change it, and refreshNode and buildTreeListFilter read it to build the
 * root's children and the node filter. beforeDoOperation validates an operation and may cancel it;
 * afterDoOperation then acts on the selected rows. Confirm dialogs come back through
 * confirmCallBack and child forms through closedCallBack. The page cache carries state between
 * those steps: "select", "entryid", "nodeId", "toMaterialMappingId", "infoChangId", "pakage_org"
 * and "pakage_prodlist".
 */
package kd.scm.pmm.formplugin.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.DefaultBillFormOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.ecapi.util.EmalParamsUtil;
import kd.scm.common.fulltext.utils.PbdMalElasticSearchUtils;
import kd.scm.common.parent.TreeListBuildTreePlugin;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalLicenseUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.MutexUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.StringConversionUtil;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.malcore.domain.Sku;
import kd.scm.malcore.util.MalConfigUtil;
import kd.scm.pmm.business.service.IPmmProdManageAuditService;
import kd.scm.pmm.business.service.impl.PmmProdManageAuditServiceImpl;

/**
 * 商品管理列表插件
 */
public class GoodsManageList extends TreeListBuildTreePlugin implements ListRowClickListener {
    /**
     * Only closedCallBack uses this logger, to record the error text of a failed product-material
     * mapping save.
     */
    private static Log log = LogFactory.getLog(GoodsManageList.class);
    /**
     * Close-callback action id for the label picker that setProdLabel opens; closedCallBack
     * matches on it to apply the chosen labels to the selected products' pools.
     */
    private static final String CB_SET_PROD_LABEL = "CB_SET_PROD_LABEL";
    private static final String KEY_TREEVIEW = "treeview";
    private static final String KEY_TREEBUTTONPANEL = "flexpanel_treebtn";
    /**
     * Key under which selected product ids are passed on: as a list of strings to the adjust tool,
     * and as one comma-joined string to the new ent_prodrequest bill.
     */
    private static final String ALLPROD = "allProd";
    private static final String MAL_PRODUCTDETAIL = "mal_productdetail";
    /**
     * Page-cache key for the tree dimension. It holds "class" or "sup", and every reader treats a
     * missing value as "class".
     */
    private static final String TREEDIMENSION = "treedimension";
    /**
     * Used twice: as the field name matched case-insensitively in propertyChanged, and as a
     * page-cache key holding the shown dimension as "1" (class) or "2" (supplier).
     */
    private static final String CHANGETREE = "CHANGETREE";
    /**
     * Focus-node id that beforeDoOperation ("new") and selectTreeCheck treat as the tree root, so
     * no class node is taken as selected.
     */
    private static final String FINALROOTID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    /**
     * Confirm callback id; on Yes, confirmCallBack opens a new ent_prodrequest bill with the ids
     * cached under "select".
     */
    private static final String CONFIRMUP = "confirmup";
    public static final String PMM_PRODMATMAPPING = "pmm_prodmatmapping";
    /**
     * Callback id of the notice shown when the product to change already has orders;
     * confirmCallBack then opens the info-change page with hasOrder set.
     */
    private static final String INFO_CHANGE_CONFIRM = "infoChangeConfirm";
    private static final String OP_DELETE = "delete";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The license is checked against the bill form id of the list being opened. A failure
        // cancels the open and shows the license message.
        LicenseCheckResult checkResult = MalLicenseUtil.check(((ListShowParameter) e.getFormShowParameter()).getBillFormId());
        if (!checkResult.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(checkResult.getMsg());
        }
        // This runs even when the license check has already cancelled. A KDBizException from the
        // self-opened check cancels too, with the exception text as the message.
        try {
            EmalParamsUtil.checkIsSelfOpened();
        } catch (KDBizException exception) {
            e.setCancel(true);
            e.setCancelMessage(exception.getMessage());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // When the default mall version flag is false, the add-to-package button is hidden, so the
        // addtopackege operation cannot be started from it.
        if (!MalOrderUtil.getDefaultMalVersion()) {
            getView().setVisible(false, new String[] {"btn_addtopackege"});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Listens to row clicks on the bill list so that listRowClick can record which entry row
        // was clicked.
        super.registerListener(e);
        BillList billList = (BillList)this.getView().getControl("billlistap");
        billList.addListRowClickListener(this);
    }

    public void listRowClick(ListRowClickEvent evt) {
        // The clicked row's entry key is cached as "entryid" for showRegion and
        // showLadDerPriceForm. Each of them uses it in place of the first selected row's entry key
        // and then removes it, so one click serves one later operation.
        if (null != evt.getCurrentListSelectedRow()) {
            Object entryPrimaryKeyValue = evt.getCurrentListSelectedRow().getEntryPrimaryKeyValue();
            this.getPageCache().put("entryid",String.valueOf(entryPrimaryKeyValue));
        }
    }

    /*
     * 切换树形根节点
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Handles the tree-dimension switch made through the changetree field. It applies the
        // switch only while no node or the root is focused; otherwise it puts the old value back.
        super.propertyChanged(e);
        String property = e.getProperty().getName();
        if (StringUtils.equalsIgnoreCase(property, CHANGETREE)) {
            TreeView treeView = (TreeView)this.getView().getControl("treeview");
            IFormView view = this.getView();
            TreeView.TreeState ts = treeView.getTreeState();
            // Only the first entry of the change set is read, as the field has a single value.
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            IPageCache cache = this.getPageCache();

            // When the new value equals the cached CHANGETREE, that dimension is already shown, so
            // nothing is rebuilt. This also ends the second event raised when the else branch
            // resets the field.
            if (newValue.equals(cache.get("CHANGETREE"))) {
                return;
            }
            // A focused child node belongs to the current dimension's nodes, so switching is
            // refused unless no node or the root is focused.
            if (null == ts.getFocusNodeId()
                || ts.getFocusNodeId().equals(this.getTreeModel().getRoot().getId())) {
                TreeNode RootNode = getTreeModel().getRoot();
                treeView.focusNode(RootNode);
                // "2" selects the supplier tree; any other value, including "1", selects the class
                // tree. Both cache entries are written together so refreshNode and the next change
                // event agree.
                if ("2".equals(newValue)) {// 供应商
                    cache.put(TREEDIMENSION, "sup");
                    cache.put(CHANGETREE, "2");
                } else {// 标准品
                    cache.put(TREEDIMENSION, "class");
                    cache.put(CHANGETREE, "1");
                }

                // The refresh rebuilds the root's children through refreshNode, which reads the
                // dimension just cached.
                view.invokeOperation("refresh");
            } else {
                // The old value is the shown dimension again, so the change event of the reset returns at once.
                cache.put(CHANGETREE, String.valueOf(oldValue));
                this.getModel().setValue("changetree", oldValue);
                view.showMessage(ResManager.loadKDString("请先选择根节点再进行切换。", "GoodsManageList_0",
                    "scm-pmm-formplugin", new Object[] {}));
            }

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // This checks the fixed "pmm_prodmanage" form, not the opened form id, and only shows the
        // message; the page still opens.
        LicenseCheckResult checkResult = MalLicenseUtil.check("pmm_prodmanage");
        if (!checkResult.getHasLicense()) {
            this.getView().showMessage(checkResult.getMsg());
        }
    }

    public void initializeTree(EventObject e) {
        // Loads the tree node for the fixed standard id that the comment calls the root node id;
        // the same id is used as the standard filter in refreshNode and setFilter.
        TreeNode Node = this.getCloudData("944841720602823680");  // 此为根节点id
        ITreeModel treeModel = this.getTreeModel();
        TreeView treeView = (TreeView)this.getView().getControl(KEY_TREEVIEW);
        // The root is replaced only when there is none or when it still carries the localized "全部"
        // text. A root already set for this page is kept.
        if (null == treeModel.getRoot() || treeModel.getRoot().getText()
            .equals(ResManager.loadKDString("全部", "GoodsManageList_1", "scm-pmm-formplugin", new Object[] {}))) {
            treeModel.setRoot(Node);
            treeView.addNode(Node);
        }

        // The tree's own button panel is hidden; the dimension is switched only through the
        // changetree field or the switchtree operation.
        this.getView().setVisible(Boolean.FALSE, new String[] {KEY_TREEBUTTONPANEL});// 隐藏树的刷新选择树维度按钮

    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {

        // Builds the children of the node being expanded. The root is handled by dimension; any
        // other node uses the children already in the model.
        TreeNode rootnode = getTreeModel().getRoot();
        if (!e.getNodeId().toString().equals(rootnode.getId())) {
            // Searches the loaded tree up to depth 20 for the expanded node. When it has no
            // children, an empty list is set so the node shows as a leaf instead of loading more.
            TreeNode currentNode = getTreeModel().getRoot().getTreeNode(e.getNodeId().toString(), 20);// 全量获取子节点
            if (null == currentNode.getChildren()) {
                e.setChildNodes(new ArrayList<TreeNode>());

            }
            // A non-root node returns here, so the dimension logic below applies to the root only.
            return;
        }

        IPageCache cache = this.getPageCache();
        String treedim = cache.get(TREEDIMENSION);

        if (null == treedim || treedim.equals("class")) {// 标准品
            // In the class dimension the fixed standard id is cached under "standard" and the root
            // is renamed. The class tree then comes from the tree filter and not from
            // setChildNodes.
            cache.put("standard", "944841720602823680");
            rootnode.setText(ResManager.loadKDString("商品分类", "GoodsManageList_2", "scm-pmm-formplugin", new Object[] {}));

            List<QFilter> filter = getTreeModel().getTreeFilter();
            // The model's filter list is cleared first, so filters from an earlier dimension or
            // refresh do not pile up.
            filter.clear();
            QFilter sourceFilter = new QFilter("standard", "=", Long.valueOf("944841720602823680"));
            // Only enabled classes of the fixed standard appear as tree nodes.
            sourceFilter.and(new QFilter("enable", "=", "1"));
            filter.add(sourceFilter);

        } else {
            buildSupplierTree(e);// 供应商
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Adds one filter to the list query: fixed standard AND (status C OR (origin 2 AND status
        // not C)).
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();// 数据过滤
        QFilter qfilter = new QFilter("standard", "=", Long.valueOf("944841720602823680"));
        QFilter originFilter = new QFilter("origin", "=", "2").and(new QFilter("status", "!=", "C"));
        // Example: status C with origin 1 is shown; status A with origin 2 is shown; status A with
        // origin 1 is hidden.
        QFilter cfmStatus = new QFilter("status", "=", "C").or(originFilter);
        qfilter.and(cfmStatus);
        qFilters.add(qfilter);

    }

    /**
     * 构建供应商树
     *
     * @param e
     */
    private void buildSupplierTree(RefreshNodeEvent e) {
        // Builds a flat supplier tree: every bd_supplier with mallstatus B becomes one child of
        // the root, using its id as node id and its name as text.
        ArrayList<TreeNode> treenodes = new ArrayList<TreeNode>();
        TreeNode RootNode = getTreeModel().getRoot();
        RootNode.setText(ResManager.loadKDString("供应商", "GoodsManageList_3", "scm-pmm-formplugin", new Object[] {}));

        QFilter enterFilter = new QFilter("mallstatus", "=", "B");
        // The DataSet is opened in try-with-resources, so it is closed even if building a node
        // throws.
        try (DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_supplier", "id,name,number",
            new QFilter[] {enterFilter}, null)) {
            for (Row sup : rows) {
                TreeNode node = new TreeNode(RootNode.getId(), sup.getString("id"), sup.getString("name"));
                treenodes.add(node);

            }
        }
        // The children are set once for the root; supplier nodes have none of their own, so
        // expanding one goes to the non-root branch of refreshNode.
        e.setChildNodes(treenodes);
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        // The parent class builds the default filter first; this method changes it only for
        // supplier nodes.
        super.buildTreeListFilter(e);
        List<QFilter> filters = e.getFilters();
        IPageCache cache = getPageCache();

        String treedim = cache.get(TREEDIMENSION);
        // In the class dimension, and for the root in either dimension, the filter built by the
        // parent class stays as it is.
        if (null != treedim && treedim.equals("sup")) {// 供应商树
            if (!e.getNodeId().toString().equals(getTreeModel().getRoot().getId())) {
                // The supplier node id is the bd_supplier id, so it is parsed as a Long and
                // matched against the product's supplier field.
                QFilter supfilter = new QFilter("supplier", "=", Long.valueOf(e.getNodeId().toString()));
                e.addQFilter(supfilter);
                // Any filter the parent class placed on "category" is moved to "supplier". A
                // category condition built from a supplier id would not match the products.
                for (QFilter filter : filters) {
                    if (filter.getProperty().equals("category")) {
                        filter.__setProperty("supplier");
                    }
                }
                // Cancelling keeps the platform from adding its default tree-node filter on top of
                // the supplier filter set here.
                e.setCancel(true);
            }
        }
    }

    /*
     * 树上工具栏按钮事件
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        // Checks toolbar clicks before they run; cancelling the event stops the operation behind
        // the button.
        String clickKey = evt.getItemKey();

        switch (clickKey) {
            // tblswitchtree is refused while a child node is focused, as in propertyChanged; no
            // focus or the root lets it through.
            case "tblswitchtree":
                TreeView treeView = (TreeView)this.getView().getControl(KEY_TREEVIEW);

                IFormView view = this.getView();
                TreeView.TreeState ts = treeView.getTreeState();
                if (null != ts.getFocusNodeId()
                    && !ts.getFocusNodeId().equals(getTreeModel().getRoot().getId())) {
                    view.showMessage(ResManager.loadKDString("请先选择根节点再进行切换。", "GoodsManageList_0",
                        "scm-pmm-formplugin", new Object[] {}));
                    evt.setCancel(true);
                }
                break;
            case "tblinfochange":
                // Only the count of selected rows is checked here; the order check and the opening
                // of the change page happen after the operation, in prodInfoChangeOp.
                infoChangeClick(evt);

                break;
            case "tblmapping":
                treeView = (TreeView)this.getView().getControl(KEY_TREEVIEW);
                view = this.getView();
                ts = treeView.getTreeState();
                // With no class node picked (none or the root), the click goes on to the selected rows.
                if (null == ts.getFocusNodeId() || ts.getFocusNodeId().equals(getTreeModel().getRoot().getId())) {
                    break;
                }

                // Loads the focused goods class by id through the filter map form {field:
                // {operator: value}}, here {"id": {"=": nodeId}}.
                Map<String, Object> goodclassMap = new HashMap<String, Object>(1);
                Map<String, Map<String, Object>> FilterClassMap = new HashMap<String, Map<String, Object>>();
                goodclassMap.put("=", Long.valueOf(ts.getFocusNodeId()));
                FilterClassMap.put("id", goodclassMap);
                String selectFields = "number,isleaf";
                DynamicObject[] goodsclass = ORMUtil.load("mdr_goodsclass", selectFields, FilterClassMap);

                // The click goes on only when the focused node is an existing leaf class; an
                // unknown id or a class with children shows a tip and cancels.
                if (goodsclass.length == 0 || (!goodsclass[0].getBoolean("isleaf"))) {
                    view.showTipNotification(ResManager.loadKDString("请选择叶子节点。", "GoodsManageList_4",
                        "scm-pmm-formplugin", new Object[] {}));

                    evt.setCancel(true);
                }
                break;
            default:
                break;

        }
    }

    private void infoChangeClick(BeforeItemClickEvent evt) {
        // With nothing selected the click passes, and the later steps stop on the empty selection.
        // With two or more selected it is cancelled, because the change page edits one product.
        IListView listview = (IListView)this.getView();
        Object[] primaryKeyValues = listview.getSelectedRows().getPrimaryKeyValues();
        if (primaryKeyValues.length == 0) {
            return;
        }
        if (primaryKeyValues.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("仅支持同时对一个商品进行信息变更。", "GoodsManageList_35",
                    "scm-pmm-formplugin", new Object[] {}));
            evt.setCancel(true);
        }

    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // On a new bill, the bill form gets the class node chosen before "new" and the create-org
        // values from the list's filter.
        super.beforeShowBill(e);
        String s = e.getParameter().getBillStatus().toString();
        Map<String, Object> customParams = e.getParameter().getCustomParams();
        Object iscopy = customParams.get("iscopy");

        // 创建组织过滤
        ControlFilter controlFilter = (ControlFilter)((IListView)this.getView()).getControlFilters().getFilters().get("createorg.id");

        if ("ADDNEW".equalsIgnoreCase(s)) {
            String nodeId = getPageCache().get("nodeId");
            // The node is not passed when "iscopy" is present, so a copied product keeps its own
            // class. nodeId is only cached by beforeDoOperation for a level-3 class.
            if (null != nodeId&&iscopy == null) {
                e.getParameter().setCustomParam("node", nodeId);
            }
            if(controlFilter!=null){
                e.getParameter().setCustomParam("createOrgFilterValueList", controlFilter.getValue());
            }
            e.getParameter().setCaption(ResManager.loadKDString("新增商品",
                "GoodsManageList_46", "scm-pmm-formplugin", new Object[] {}));
        }
    }

    private void syncSpu(List<Object> prodIds) {
        // After an audit, the audited products are written back to their SPUs. A "msg" entry in
        // the result is shown as details under the failure title.
        IPmmProdManageAuditService prodManageAuditService = new PmmProdManageAuditServiceImpl();
        List<Sku> skus = initSku(prodIds);
        Map<String, Object> res = prodManageAuditService.writeBackSpu(skus);
        if(res.get("msg")!=null){
            // The service's "msg" value is cast to a StringBuilder, so the details are whatever
            // text it collected.
            StringBuilder msg = (StringBuilder)res.get("msg");
            this.getView().showMessage(ResManager.loadKDString("商品关联SPU失败。", "GoodsManageList_41", "scm-pmm-formplugin",
                    new Object[] {}),msg.toString(), MessageTypes.Default);
        }
    }

    private List<Sku>  initSku(List<Object> prodIds){
        // Products with a null SPU number or one of a single space are left out, so only products
        // linked to an SPU are written back.
        QFilter qFilter = new QFilter("id","in",prodIds);
        qFilter.and("spunumber", "is not null", " ").and("spunumber", "!=", " ");
        Map<Long,Sku> skuIdAndSku = new HashMap<>(prodIds.size() * 2);
        // The query returns one row per attribute entry of a product, so a product id can occur on
        // several rows. The rows are merged by id into one Sku.
        try (DataSet rows = QueryServiceHelper.queryDataSet(getPluginName(),"pmm_prodmanage",
                "id,number,spunumber,createorg,supplier,prodattributeentry.prodattribute.attributetype,prodattributeentry.prodattributevalue",
                qFilter.toArray(), null)) {
            for (Row row : rows) {
                // Example: product 10 with rows of attribute type 1 (value 7) and type 2 (value 9)
                // gives one Sku with base values {7} and sale values {9}. Rows of other types add
                // neither.
                Sku sku = skuIdAndSku.computeIfAbsent(row.getLong("id"), key -> new Sku());
                sku.setId(row.getLong("id"));
                sku.setCreateOrg(row.getLong("createorg"));
                sku.setNumber(row.getString("number"));
                sku.setSpu(row.getString("spunumber"));
                sku.setSupplier(row.getLong("supplier"));
                // The sets stored on the Sku by earlier rows are reused, so values from all of a
                // product's rows add up.
                Set<Long> baseAttributeValues = sku.getBaseAttributeValues() != null ? sku.getBaseAttributeValues() : new HashSet<>();
                Set<Long> saleAttributeValues = sku.getSaleAttributeValues() != null ? sku.getSaleAttributeValues() : new HashSet<>();

                if ("1".equals(row.getString("prodattributeentry.prodattribute.attributetype"))) {
                    baseAttributeValues.add(row.getLong("prodattributeentry.prodattributevalue"));
                } else if ("2".equals(row.getString("prodattributeentry.prodattribute.attributetype"))) {
                    saleAttributeValues.add(row.getLong("prodattributeentry.prodattributevalue"));
                }
                sku.setBaseAttributeValues(baseAttributeValues);
                sku.setSaleAttributeValues(saleAttributeValues);
            }
        }
        return new ArrayList<>(skuIdAndSku.values());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Failed or missing results stop here, so none of the follow-up actions run after a failed
        // operation.
        OperationResult result = args.getOperationResult();
        if (null == result || !result.isSuccess()) {
            return;
        }

        IPageCache cache = this.getPageCache();
        IListView listview = (IListView)this.getView();
        List<Long> idList = new ArrayList<>();
        String key = ((AbstractOperate)args.getSource()).getOperateKey();

        // Only ids that passed the audit go to syncSpu; if none passed, nothing is written back.
        if("audit".equals(key)){
            if (!args.getOperationResult().getSuccessPkIds().isEmpty()) {
                syncSpu(args.getOperationResult().getSuccessPkIds());
            }
        }
        // Mapping, import, export, switching the tree, refreshing and new can run without a list selection,
        // so they skip the selection check. Every other operation returns here when nothing is selected.
        if (!Arrays.asList("setmaterialmapping", "importdata", "exportlist_expt", "exportlistbyselectfields", "exportlist",
                "switchtree", "refresh", "new")
                .contains(key)) {
            ArrayList<String> selectList;
            // Preview needs exactly one selected row; any other count shows a tip and returns an
            // empty list. Other operations need at least one row. In both cases the empty list
            // ends the method.
            if ("preview".equals(key)) {

                selectList = selectCheck(false);
            } else {
                selectList = selectCheck(true);
            }
            if (null == selectList || selectList.size() < 1) {
                return;
            }
            // idList is filled only for operations that checked the selection; it stays empty for
            // the skipped keys.
            for (String prodId : selectList) {
                idList.add(Long.parseLong(prodId));

            }
        }
        switch (key) {
            case "switchtree":// 切换树维度

                // The root is focused before the dimension flips, so no node of the old dimension
                // stays focused.
                TreeView treeView = (TreeView)this.getView().getControl(KEY_TREEVIEW);
                TreeNode RootNode = getTreeModel().getRoot();
                treeView.focusNode(RootNode);

                // The dimension flips between "class" and "sup", with missing treated as "class".
                // CHANGETREE is not updated here.
                String treedim = cache.get(TREEDIMENSION);
                if (null == treedim || treedim.equals("class")) {// 标准品
                    cache.put(TREEDIMENSION, "sup");
                } else {// 供应商
                    cache.put(TREEDIMENSION, "class");
                }

                this.getView().invokeOperation("refresh");

                break;

            case "setcentral":// 设为采购签约商品
                // The second argument 0 makes this the first, validating pass; confirmCallBack
                // calls again with 1 after the user agrees.
                setCentral(true, 0);
                break;

            case "setuncentral":// 设为采购非签约商品
                setCentral(false, 0);
                break;
            // 预览
            case "preview":
                // getProductId returns null for none or for several rows. selectCheck has already
                // shown the tip, so this only skips the preview.
                Long productId = getProductId();
                if (null == productId) {
                    return;
                }
                showDetailPage(productId);
                break;
            case "batchimportimage":
                // At most 100 products are sent; example: 101 selected gives the tip and no form.
                if (idList.size() > 100) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择的商品数量超过100个，请重新选择。", "GoodsManageList_30",
                            "scm-pmm-formplugin", new Object[] {}));
                    return;
                }
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("pmm_importpicture");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                Map<String, Object> detailParamMap = new HashMap<>();
                // The selected ids go as a List<Long> together with origin "pmm" to the picture
                // import page in a new tab.
                detailParamMap.put("goodsIds", idList);
                detailParamMap.put("origin", "pmm");
                showParameter.setCustomParams(detailParamMap);
                this.getView().showForm(showParameter);
                break;
            case "adjust":
                Map<String, Object> param = new HashMap<>();
                ArrayList<String> allProdId = new ArrayList<>();
                // The selected keys are read again here, as strings, not taken from idList.
                ListSelectedRowCollection selectCol = listview.getSelectedRows();
                for (ListSelectedRow listSelectedRow : selectCol) {
                    allProdId.add(String.valueOf(listSelectedRow.getPrimaryKeyValue()));
                }
                param.put(ALLPROD, allProdId);
                this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("pmm_prodadjusttool", param, null, ShowType.Modal));
                break;

            case "setmaterialmapping":
                setmaterialmapping();
                break;

            case "infochange":
                prodInfoChangeOp();
                break;
            case OP_DELETE:
                // When the search version is not V1, the deleted products are synced to the search
                // index, using the full selection read again.
                if(!MalConfigUtil.isSearchV1()){
                    ListSelectedRowCollection deleteSelectCol = listview.getSelectedRows();
                    idList = new ArrayList<>(deleteSelectCol.size());
                    for (ListSelectedRow selectedRow : deleteSelectCol) {
                        idList.add(Long.parseLong(String.valueOf(selectedRow.getPrimaryKeyValue())));
                    }

                    // Keeps the selected ids whose products still exist with status A. Example:
                    // three selected with one left in status A syncs only that one; with none
                    // left, all three are synced.
                    DynamicObjectCollection dyn = QueryServiceHelper.query("pmm_prodmanage", "id,number,status", new QFilter[] {
                            new QFilter("id", "in", idList).and(new QFilter("status", "=", "A"))});
                    if(dyn.size() > 0){
                        idList.clear();
                        for (DynamicObject dynamicObject : dyn) {
                            idList.add(dynamicObject.getLong("id"));
                        }
                    }
                    if(idList.size() > 0){
                        PbdMalElasticSearchUtils.MalGoodsBatchSync("pmm_prodmanage", idList);
                    }
                }
                break;
            case "addtopackege":
                // Only audited products may join a package; checkAddtopackege filters them and may
                // ask first.
                checkAddtopackege(args);
                break;
            case "setmulsku":
                doSetMulSku();
                break;
            case "set_prodlabel":
                setProdLabel();
                break;
            default:
                break;
        }
    }

    private void setProdLabel() {
        // Opens the label list with multiple selection. The labels that every selected product
        // already has are pre-selected.
        ListShowParameter listShowParameter = (ListShowParameter)CoreShowFormHelper.createShowListForm("pmm_prodlabel", true);
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // The query result holds one row per selected list row, including its product pool and
        // supplier, which both helpers read.
        QueryResult queryResult = billList.queryDataBySelectedRows(selectedRows);
        Set<Object> selectedProdLabels = this.getCommonProdLabelByQueryOject(queryResult);
        listShowParameter.setSelectedRows(selectedProdLabels.toArray());
        CloseCallBack closeCallBack = new CloseCallBack(this, CB_SET_PROD_LABEL);
        listShowParameter.setCloseCallBack(closeCallBack);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        Set<Long> supplierIdSet = this.getSelectedSupplierIdSet(queryResult);
        // Adding 0 also shows labels whose supplier is empty, next to the labels of the selected
        // products' suppliers.
        supplierIdSet.add(0L);
        listFilterParameter.setFilter(new QFilter("supplier.id", "in", supplierIdSet));
        listShowParameter.setListFilterParameter(listFilterParameter);
        // These custom parameters are passed to the label list's own form; they are not read here.
        listShowParameter.setCustomParam("skipCheckSelectRows", true);
        listShowParameter.setCustomParam("defaultFocus", true);
        listShowParameter.setCustomParam("downKeyFocus", "billlistap");
        this.getView().showForm(listShowParameter);
    }

    private Set<Long> getSelectedSupplierIdSet(QueryResult queryResult) {
        // Collects the distinct supplier ids of the queried rows; duplicates collapse in the set.
        DynamicObjectCollection collection = queryResult.getCollection();
        Set<Long> res = new HashSet<>();
        for (DynamicObject entry : collection) {
            res.add(entry.getLong("supplier_id"));
        }
        return res;
    }

    private Set<Object> getCommonProdLabelByQueryOject(QueryResult queryResult) {
        // Returns the labels shared by every queried row's product pool. The first row seeds the
        // set and each later row with a pool intersects it.
        DynamicObjectCollection collection = queryResult.getCollection();
        Set<Object> selectedProdLabels = new HashSet<>(collection.size());
        Set<Object> tempSelectedProdLabels = new HashSet<>(collection.size());
        int index = 0;
        for (DynamicObject entry : collection) {
            DynamicObject prodpoolDyn = entry.getDynamicObject("protocolentry.prodpool");
            if (prodpoolDyn != null) {
                DynamicObjectCollection prodlabelCol = prodpoolDyn.getDynamicObjectCollection("prodlabel");
                tempSelectedProdLabels.clear();
                for (DynamicObject prodLabelEntry : prodlabelCol) {
                    // index counts every row, including rows without a pool. If the first row has
                    // no pool, the set is never seeded and the result stays empty.
                    if (index == 0) {
                        selectedProdLabels.add(prodLabelEntry.get("fbasedataid_id"));
                    } else {
                        tempSelectedProdLabels.add(prodLabelEntry.get("fbasedataid_id"));
                    }
                }
                // Example: pools with labels {1,2} then {2,3} give {2}. A later pool with no
                // labels empties the result.
                if (index > 0) {
                    selectedProdLabels.retainAll(tempSelectedProdLabels);
                }
            }
            index++;
        }
        return selectedProdLabels;
    }

    private void doSetMulSku() {
        // Opens the first selected product in edit mode in a new tab with operate=setmulsku.
        // checkSetMulSku has already required a single product.
        ListSelectedRowCollection selectCol = ((IListView)this.getView()).getSelectedRows();
        if(selectCol.size() > 0){
            ListSelectedRow listSelectedRow = selectCol.get(0);
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            long id = Long.parseLong(String.valueOf(primaryKeyValue));
            Map<String,Object> paramMap = new HashMap<>(16);
            paramMap.put("operate", "setmulsku");
            BillShowParameter billShowParameter = BillFormUtil.assembleShowBillFormParam("pmm_prodmanage", ShowType.MainNewTabPage, OperationStatus.EDIT, id, paramMap, null);
            this.getView().showForm(billShowParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The key checks below are independent ifs; only the ones that cancel and return stop the
        // others.
        super.beforeDoOperation(args);
        String key = ((AbstractOperate)args.getSource()).getOperateKey();
        ListSelectedRowCollection selectCol = ((IListView)this.getView()).getSelectedRows();
        // 修改时以商品名称作为页面标题
        if ("modify".equals(key)) {
            // For modify, the current row's product name, cut to 15 characters, becomes the
            // caption of the opened bill through a before-show listener.
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
            selectedRows.add(billList.getCurrentSelectedRowInfo());
            QueryResult queryResult = billList.queryDataBySelectedRows(selectedRows);
            if(!queryResult.getCollection().isEmpty()) {
                ((DefaultBillFormOperate)args.getSource()).addBeforeShowBillListener(formShowParameter -> formShowParameter.setCaption(StringUtils.substring(queryResult.getCollection().get(0).getString("name"), 0, 15)));
            }
        }

        if ("uploadvideo".equals(key)) {
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // 校验仅选择一条商品数据
            if (selectedRows.getPrimaryKeyValues().length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持对单个商品上传视频。", "GoodsManageList_50",
                        "scm-pmm-formplugin", new Object[] {}));
                args.setCancel(true);
                return;
            }
        }

        if (OP_DELETE.equalsIgnoreCase(key)) {
            // Delete with nothing selected is cancelled without a message.
            if(selectCol.size() == 0){
                args.setCancel(true);
                return;
            }
            FormOperate source = (FormOperate)args.getSource();
            OperateOption option = source.getOption();
            // The delete operation gets the option variable "ignorerefentityids" set to the
            // pmm_spu and ent_spu entity ids.
            option.setVariableValue("ignorerefentityids","pmm_spu,ent_spu");
            source.setOption(option);
        }

        if (key.equalsIgnoreCase("new")) {
            TreeView treeView = (TreeView)this.getView().getControl(KEY_TREEVIEW);

            // For "new", the focused node is cached as "nodeId" only when it is an existing
            // level-3 goods class. Otherwise the cache entry is removed, so beforeShowBill never
            // passes a node left over from an earlier click.
            String nodeId = treeView.getTreeState().getFocusNodeId();
            if (StringUtils.isBlank(nodeId) || nodeId.equals(FINALROOTID)) {
                getPageCache().remove("nodeId");
                return;
            } else {
                QFilter filters = new QFilter("level", "=", Integer.parseInt("3"))
                    .and(new QFilter("id", "=", Long.parseLong(nodeId)));

                boolean exists = QueryServiceHelper.exists("mdr_goodsclass", new QFilter[] {filters});
                if (!exists) {
                    getPageCache().remove("nodeId");
                } else {
                    getPageCache().put("nodeId", nodeId);

                }

            }
        }
        // 查看阶梯价格
        if (key.equalsIgnoreCase("viewladdderprice")) {
            showLadDerPriceForm(args);
        }
        if (key.equalsIgnoreCase("infochange")) {
            // Info change needs the add permission, given by the fixed permission item id, on
            // pmm_prodchange_manage in the pmm app for the current user; without it the operation
            // is cancelled.
            boolean hasPermResult =
                PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(),
                    AppMetadataCache.getAppInfo("pmm").getId(), "pmm_prodchange_manage", "47156aff000000ac");
            if (!hasPermResult) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“商品变更管理”的“新增”权限，请联系管理员。", "GoodsManageList_32",
                        "scm-pmm-formplugin", new Object[] {}));
                args.setCancel(true);
            }
        }
        if (key.equalsIgnoreCase("setmulsku")) {
            checkSetMulSku(args);
        }
        if ("viewregion".equals(key)) {
            showRegion();
        }
    }

    private void showRegion(){
        // Opens the region settings of the product pool behind one product entry. It uses the
        // entry key cached by the last row click if there is one, else the first selected row's.
        ListSelectedRowCollection selectCol = ((IListView)this.getView()).getSelectedRows();
        Object entryPrimaryKeyValue = selectCol.get(0).getEntryPrimaryKeyValue();
        if (null != this.getPageCache().get("entryid")) {
            entryPrimaryKeyValue = this.getPageCache().get("entryid");
            this.getPageCache().remove("entryid");
        }
        QFilter qFilter = new QFilter("protocolentry.id", "=", Long.parseLong(String.valueOf(entryPrimaryKeyValue)));
        DynamicObject entry = QueryServiceHelper.queryOne("pmm_prodmanage", "protocolentry.prodpool", qFilter.toArray());
        if(entry != null) {
            qFilter = new QFilter("id", "=", entry.getLong("protocolentry.prodpool"));
            DynamicObjectCollection pmm_prodpools = QueryServiceHelper.query("pmm_prodpool",
                "regionrestriction,addressentry.address", qFilter.toArray());
            // Each query row stands for one address entry of the pool; rows with address 0,
            // meaning no address entry, are dropped before the ids go to the form as JSON.
            List<Long> addressIds = pmm_prodpools.stream().filter(pool -> pool.getLong("addressentry.address") != 0).map(pool -> pool.getLong("addressentry.address")).collect(Collectors.toList());
            FormShowParameter showParameter = new FormShowParameter();
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("addressIds", SerializationUtils.toJsonString(addressIds));
            // regionrestriction is read from the first row, as all rows of the query belong to the
            // same pool.
            paramMap.put("regionrestriction", pmm_prodpools.get(0).getString("regionrestriction"));
            paramMap.put("status", "1");
            showParameter.setFormId("pbd_goodsregionsetting");
            showParameter.setCustomParams(paramMap);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    private void checkSetMulSku(BeforeDoOperationEventArgs args) {
        // Allows setting multiple SKUs only for a single product that has status A and no matching
        // pmm_spu link. The checks run in that order and each failure cancels with its own error.
        ListSelectedRowCollection selectCol = ((IListView)this.getView()).getSelectedRows();

        Set<Long> idSet = new HashSet<>(16);

        // Rows are collapsed by product id, so several entry rows of one product still count as
        // one product.
        for (ListSelectedRow row : selectCol) {
            idSet.add(Long.parseLong(String.valueOf(row.getPrimaryKeyValue())));
        }
        if(idSet.size() > 1){
            this.getView().showErrorNotification(ResManager.loadKDString("不支持批量维护多个SKU，请选择一个商品。", "GoodsManageList_39",
                    "scm-pmm-formplugin", new Object[] {}));
            args.setCancel(true);
            return;
        }
        // 当前商品关联SPU的发起方为供应商时，不支持维护多个SKU
        QFilter qFilter = new QFilter("spuskumapentry.goods.id", "=", Long.parseLong(String.valueOf(selectCol.get(0).getPrimaryKeyValue())));
        qFilter.and(new QFilter("spuskumapentry.confirmstatus", "!=", "D"));

        qFilter.and(new QFilter("origin", "=", "1"));
        qFilter.and(new QFilter("status", "!=", "E"));
        boolean isExistSpu = QueryServiceHelper.exists("pmm_spu", qFilter.toArray());
        if(isExistSpu){
            this.getView().showErrorNotification(ResManager.loadKDString("当前商品关联SPU的发起方为供应商，不支持维护多个SKU。", "GoodsManageList_40",
                    "scm-pmm-formplugin", new Object[] {}));
            args.setCancel(true);
            return;
        }

        QFilter qFilter1 = new QFilter("id", "=", Long.parseLong(String.valueOf(selectCol.get(0).getPrimaryKeyValue())));
        // Only a product whose status is A passes; any other status, or a missing product,
        // cancels.
        qFilter1.and(new QFilter("status", "=", "A"));
        boolean isSaved = QueryServiceHelper.exists("pmm_prodmanage", qFilter1.toArray());
        if(!isSaved){
            this.getView().showErrorNotification(ResManager.loadKDString("不支持对数据状态为“已提交或已审核”的商品维护多个SKU。", "GoodsManageList_45",
                    "scm-pmm-formplugin", new Object[] {}));
            args.setCancel(true);
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        // Only the operation column is changed; other cells go straight to the parent.
        if (e.getSource() instanceof ListOperationColumnDesc) {
            DataEntityPropertyCollection dataModelProperties = e.getRowData().getDataEntityType().getProperties();
            boolean isContain = false;
            // Rows whose type has no property named with "protocolentry" keep their operation
            // items as they are.
            for (IDataEntityProperty iDataEntityProperty : dataModelProperties) {
                if (iDataEntityProperty.getName().contains("protocolentry")) {
                    isContain = true;
                }
            }
            if (!isContain) {
                return;
            }
            List<OperationColItem> operationColItems = (List)e.getFormatValue();
            // The ladder-price action is shown only when the row's product pool has pricetype "B".
            // A row without a pool keeps the default "A" and hides it.
            String pricetype = "A";
            if (null != e.getRowData().get("protocolentry.prodpool")) {
                pricetype = ((DynamicObject)e.getRowData().get("protocolentry.prodpool"))
                    .getString("pricetype");
            }
            for (OperationColItem operationColItem : operationColItems) {
                if ("viewladdderprice".equalsIgnoreCase(operationColItem.getOperationKey())) {
                    operationColItem.setVisible("B".equals(pricetype));
                }
            }
        }
        super.packageData(e);
    }

    /**
     * 查看商品的阶梯价
     *
     * @param args
     */
    private void showLadDerPriceForm(BeforeDoOperationEventArgs args) {
        // Opens a modal view of the ladder prices of one product entry's pool, sorted by starting
        // quantity. As in showRegion, the entry key from the last row click comes before the first
        // selected row's.
        ListSelectedRowCollection selectCol = ((IListView)this.getView()).getSelectedRows();
        Object entryPrimaryKeyValue = selectCol.get(0).getEntryPrimaryKeyValue();
        if (null != this.getPageCache().get("entryid")) {
            entryPrimaryKeyValue = this.getPageCache().get("entryid");
            this.getPageCache().remove("entryid");
        }
        QFilter qFilter = new QFilter("protocolentry.id", "=", Long.parseLong(String.valueOf(entryPrimaryKeyValue)));
        DynamicObjectCollection pools  = QueryServiceHelper.query("pmm_prodmanage", "protocolentry.prodpool" + ","
            + "protocolentry.prodpool.priceentry" ,qFilter.toArray());
        // One row with price entry id 0 means the pool has no price entries, so an error is shown
        // and the operation cancelled.
        if (pools.size() == 1 && pools.get(0).getLong("protocolentry.prodpool.priceentry") == 0L){
            String msg = ResManager.loadKDString("商品未录阶梯价。", "GoodsManageList_33",
                    "scm-pmm-formplugin", new Object[] {});
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
            return;
        }
        qFilter = new QFilter("id", "=", pools.get(0).getLong("protocolentry.prodpool"));
        // The pool query returns one row per price entry, each with the goods currency.
        DynamicObjectCollection pmm_prodpools = QueryServiceHelper.query("pmm_prodpool",
            "goods.curr,priceentry.qtyto,priceentry.qtyfrom,priceentry.ladprice", qFilter.toArray());

        //组装参数
        List<LadderPriceInfo> ladderPriceInfos = new ArrayList<>(1024);
        for (DynamicObject info : pmm_prodpools) {
            BigDecimal qtyto = info.getBigDecimal("priceentry.qtyto");
            BigDecimal qtyfrom = info.getBigDecimal("priceentry.qtyfrom");
            BigDecimal ladprice = info.getBigDecimal("priceentry.ladprice");
            ladderPriceInfos.add(new LadderPriceInfo(qtyfrom, qtyto, ladprice,info.getLong("goods.curr")));
        }
        //排序
        ladderPriceInfos = ladderPriceInfos.stream().sorted(Comparator.comparing(LadderPriceInfo::getQtyfrom)).collect(Collectors.toList());
        //跳转界面
        FormShowParameter showParameter = new FormShowParameter();

        showParameter.setFormId("pbd_ladderprice");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> detailParamMap = new HashMap<>();
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "setladderprice"));
        // The prices go as one JSON string under "ladderPrices", with status "1".
        detailParamMap.put("status", "1");
        detailParamMap.put("ladderPrices", SerializationUtils.toJsonString(ladderPriceInfos));
        showParameter.setCustomParams(detailParamMap);
        this.getView().showForm(showParameter);
    }

    /**
     * 打开信息变更界面
     */
    private void prodInfoChangeOp() {

        // Opens the info-change page for the first selected product after the order check. If the
        // product has orders, the page opens later, from confirmCallBack, instead.
        IListView listview = (IListView)this.getView();
        Object[] primaryKeyValues = listview.getSelectedRows().getPrimaryKeyValues();
        if(primaryKeyValues.length == 0){
            return;
        }
        // The id is cached before the check because the confirm path reads it back from
        // "infoChangId" in confirmCallBack.
        getPageCache().put("infoChangId", primaryKeyValues[0].toString());

        if (!prodInfoChangeValid(primaryKeyValues)) {
            return;
        }
        OpenFormUtil.openBasePage(this.getView(), "pmm_prodinfochange", primaryKeyValues[0], BillOperationStatus.EDIT,
                ShowType.MainNewTabPage, null, null);

    }

    private boolean prodInfoChangeValid(Object[] primaryKeyValues) {
        // Any mal_order entry that references the product counts. The notice offers OK only, and
        // confirmCallBack opens the page with hasOrder=true.
        QFilter qFilter = new QFilter("entryentity.goods", "=", primaryKeyValues[0]);
        boolean exists = QueryServiceHelper.exists("mal_order", qFilter.toArray());
        if (exists) {
            this.getView().showConfirm(ResManager.loadKDString("商品已关联订单，商品名称、规格型号、税率编码字段无法修改。", "GoodsManageList_37",
                            "scm-pmm-formplugin", new Object[] {}), MessageBoxOptions.OK,
                    new ConfirmCallBackListener(INFO_CHANGE_CONFIRM, this));
            return false;
        }
        return true;
    }

    private ArrayList<String> selectCheck(boolean ismulti) {
        // Returns the selected ids as strings and caches them comma-joined under "select", which
        // the CONFIRMUP callback reads. Returns null only when no key array comes back.
        IListView listview = (IListView)this.getView();
        Object[] selectCol = listview.getSelectedRows().getPrimaryKeyValues();
        if (null != selectCol) {
            // In multi mode, an empty selection gives a tip and an empty list.
            if (ismulti && selectCol.length < 1) {
                listview.showTipNotification(ResManager.loadKDString("请至少选择一件商品。", "GoodsManageList_12",
                    "scm-pmm-formplugin", new Object[] {}));

            }
            // In single mode, any count other than 1 gives a tip and an empty list, which
            // afterDoOperation treats as a stop.
            if (!ismulti && selectCol.length != 1) {

                listview.showTipNotification(ResManager.loadKDString("只能选择一件商品预览。", "GoodsManageList_13",
                    "scm-pmm-formplugin", new Object[] {}));
                selectCol = null;
            }
            ArrayList<String> list = new ArrayList<String>();
            if (null != selectCol) {
                for (Object s : selectCol) {
                    list.add(s.toString());
                }
            }
            IPageCache cache = this.getPageCache();
            cache.put("select", String.join(",", list));
            return list;

        }
        return null;
    }

    /**
     * 设置或取消采购签约商品
     *
     * @param central
     *            true为设置，false为取消
     * @param i
     *            1为二次确认
     */
    private void setCentral(boolean central, int i) {
        // Type 2 skips the preview limit, so every selected row is used.
        ListSelectedRowCollection selectCol = selectCheck((byte)2);
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow row : selectCol) {
            String id = row.getPrimaryKeyValue().toString();
            ids.add(Long.parseLong(id));
        }

        QFilter idfilter = new QFilter("id", "in", ids);
        // The products are loaded in full, so the changed centralpurtype can be saved with
        // SaveServiceHelper.
        DynamicObject[] prods = BusinessDataServiceHelper.load("pmm_prodmanage", "id,centralpurtype", new QFilter[] {idfilter});
        StringBuilder sb = new StringBuilder();
         for (DynamicObject prod : prods) {
            Long pk = Long.parseLong(prod.getPkValue().toString());
            String centralpurtype = (String)prod.get("centralpurtype");
            // On the first pass (0), products already in the target state are reported and removed
            // from ids: "1" when setting, blank when cancelling. On the second pass, every loaded
            // product is set.
            if (i == 0) {
                if (central) {// 标记为集采商品
                    // 校验重复添加
                    if ("1".equals(centralpurtype)) {
                        String msg = ResManager.loadKDString("商品编码等于{0}的商品已经是签约商品。", "GoodsManageList_15",
                                "scm-pmm-formplugin", new Object[] {prod.getString("number")});
                        sb.append(msg).append('\n');
                        // pk is a Long object, so remove drops that id by value and not by
                        // position.
                        ids.remove(pk);
                        continue;
                    } else {
                        prod.set("centralpurtype", "1");
                    }

                } else {// 取消
                    // 校验非集采商品
                    if (StringUtils.isBlank(centralpurtype)) {
                        String msg = ResManager.loadKDString("商品编码等于{0}的商品不是签约商品。", "GoodsManageList_14",
                            "scm-pmm-formplugin", new Object[] {prod.getString("number")});
                        sb.append(msg).append('\n');
                        ids.remove(pk);
                    } else {
                        prod.set("centralpurtype", " ");

                    }
                }
            } else {// 二次确认
                if (central) {
                    prod.set("centralpurtype", "1");
                } else {
                    prod.set("centralpurtype", " ");
                }

            }

        }

        // 所选商品都不符合规则
        if (sb.length() > 0 && ids.size() == 0) {

            this.getView().showMessage(ResManager.loadKDString("所选商品均不符合规则。", "GoodsManageList_10", "scm-pmm-formplugin",
                new Object[] {}), String.valueOf(sb), MessageTypes.Default);
            return;
        }

        // 部分商品不符合
        if (sb.length() > 0 && i == 0) {

            // If only some failed on the first pass, nothing is saved. The confirm callback id is
            // "true" or "false", and on Yes confirmCallBack reruns this with pass 1, which reloads
            // and sets all selected products. Example: three selected, one already "1" lists one
            // product and asks.
            this.getView().showConfirm(ResManager.loadKDString("以下商品不符合条件，请确认是否继续？", "GoodsManageList_17",
                "scm-pmm-formplugin", new Object[] {}), String.valueOf(sb), MessageBoxOptions.OKCancel,
                ConfirmTypes.Default, new ConfirmCallBackListener(String.valueOf(central)));
            return;
        }

        // Reached when the first pass found no problem, or on the second pass.
        SaveServiceHelper.save(prods);
        String centralInfo = central
            ? ResManager.loadKDString("设置", "GoodsManageList_18", "scm-pmm-formplugin", new Object[] {})
            : ResManager.loadKDString("取消", "GoodsManageList_19", "scm-pmm-formplugin", new Object[] {});
        String msg = ResManager.loadKDString("签约商品成功。", "GoodsManageList_20", "scm-pmm-formplugin", new Object[] {});
        this.getView().showSuccessNotification(centralInfo + msg);

        // Each product left in ids is synced to the search index one by one, then the list is
        // refreshed.
        if (ids.size() > 0) {
            int j = 0;
            for (; j < ids.size(); j++) {
                PbdMalElasticSearchUtils.MalGoodsIncrSyn("pmm_prodmanage", ids.get(j));
            }
        }
        getView().invokeOperation("refresh");

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Each callback id is checked in its own if; the Yes tests use compareTo equal to 0 on the
        // result.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("true".equals(callBackId)
            && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {// 设置采购签约商品
            setCentral(true, 1);

        }

        if ("false".equals(callBackId)
            && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {// 取消采购签约商品
            setCentral(false, 1);

        }

        if (CONFIRMUP.equals(callBackId)
                && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            // 将选择的商品传递至新增的ent_prodrequest单据

            Map<String, Object> malParam = new HashMap<>();
            // Reads back the ids that selectCheck cached under "select" and passes them
            // comma-joined to a new ent_prodrequest bill.
            ArrayList<String> selectCol = StringConversionUtil.conversion(getPageCache().get("select"));
            String selectcols = String.join(",", selectCol);
            malParam.put(ALLPROD, selectcols);
            malParam.put("new", "new");
            this.getView().showForm(BillFormUtil.assembleShowBillFormParam("ent_prodrequest", ShowType.MainNewTabPage, OperationStatus.ADDNEW, 0L, malParam, null));

        }

        // Read before any branch, because it must be removed below whatever the callback id, so a
        // mapping id from an unanswered dialog is not reused.
        String toMaterialMappingId = getPageCache().get("toMaterialMappingId");
        if ("setMultipleMaterialMappingDynConfirm".equals(callBackId)
                && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            showF7Form();
        }
        if (StringUtils.isNotBlank(toMaterialMappingId)) {
            // The edit opens only on Yes, for the mapping id that checkTreeNodeMapping cached,
            // with the focused node as the target.
            if ("setMaterialMappingTreeConfirm".equals(callBackId)
                    && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
                HashMap<String, Object> customParams = new HashMap<>();
                TreeView treeView = (TreeView)this.getView().getControl(KEY_TREEVIEW);
                String nodeId = treeView.getTreeState().getFocusNodeId();
                customParams.put("openStyle", "setmaterialmapping");
                customParams.put("selectType", "treeNode");
                customParams.put("id", nodeId);
                toSetMaterialMappingEdit(customParams, Long.valueOf(toMaterialMappingId));
            }
        }
        if (toMaterialMappingId != null) {
            getPageCache().remove("toMaterialMappingId");
        }
        // The order notice has only OK, so the result is not checked; the cached "infoChangId" is
        // opened with hasOrder=true.
        if (INFO_CHANGE_CONFIRM.equals(callBackId)) {
            Map<String, Object> customParams = new HashMap<>(8);
            String infoChangId = getPageCache().get("infoChangId");
            customParams.put("hasOrder", "true");
            OpenFormUtil.openBasePage(this.getView(), "pmm_prodinfochange", Long.valueOf(infoChangId), BillOperationStatus.EDIT,
                    ShowType.MainNewTabPage, customParams, null);
        }
        if ("addtopackege".equals(callBackId)
                && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0){
            // addPackege reads the org and ids cached by checkAddtopackege before the dialog.
            addPackege();
        }
    }

    private void showF7Form() {
        // Opens a modal, single-select lookup of bd_material in a tree list of 1200 by 600 px; the
        // pick returns to closedCallBack as "multipleMaterialMatMapping".
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bd_material"); // 单据标识
        parameter.setFormId("bos_basedatatreelistf7");
        parameter.getOpenStyle().setShowType(ShowType.Modal); // 弹出方式
        parameter.setMultiSelect(Boolean.FALSE); // 设置为单选
        parameter.setLookUp(Boolean.TRUE);
        // 弹窗尺寸
        StyleCss css = new StyleCss();
        css.setWidth("1200px");
        css.setHeight("600px");
        parameter.getOpenStyle().setInlineStyleCss(css);
        parameter.setCloseCallBack(new CloseCallBack(this, "multipleMaterialMatMapping"));
        getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Closing the mapping form opened from the tree refreshes the list so new mappings show.
        if (StringUtils.equals(actionId, "setmaterialmapping")) {
            BillList billList = (BillList)this.getControl("billlistap");
            billList.refresh();
        }
        // 商品批量设置物料
        if (StringUtils.equals(actionId, "multipleMaterialMatMapping")
                && closedCallBackEvent.getReturnData() != null) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            // Single select, so the first returned row is the chosen material.
            Object materialId = returnData.get(0).getPrimaryKeyValue();

            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            QueryResult queryResult = billList.queryDataBySelectedRows(selectedRows);
            DynamicObjectCollection selectedGoodsCollection = queryResult.getCollection();
            Object[] primaryKeyValues = billList.getSelectedRows().getPrimaryKeyValues();
            // Maps goods id to existing mapping and goods id to selected list row, so each
            // selected product can update its mapping or create one.
            Map<Long, DynamicObject> goodsIdMatMappingDyn = new HashMap<>();
            Map<Long, DynamicObject> goodsIdMatGoodsDyn = new HashMap<>();
            for (DynamicObject selectedGoods : selectedGoodsCollection) {
                goodsIdMatGoodsDyn.putIfAbsent(selectedGoods.getLong("id"), selectedGoods);
            }
            DynamicObject[] prodMatMappingDyns = new DynamicObject[primaryKeyValues.length];
            QFilter qFilter = new QFilter("goods", "in", primaryKeyValues);
            // Loads every mapping of the selected goods. If a product has more than one, the last
            // loaded replaces the earlier ones in the map, and only that one is updated.
            List<Object> list = QueryServiceHelper.queryPrimaryKeys(PMM_PRODMATMAPPING, qFilter.toArray(), null, Integer.MAX_VALUE);
            DynamicObject[] existingProdMatMappings = BusinessDataServiceHelper.load(list.toArray(),
                    BusinessDataServiceHelper.newDynamicObject(PMM_PRODMATMAPPING).getDynamicObjectType());
            if (existingProdMatMappings.length > 0) {
                for (DynamicObject prodMatMappingDyn : existingProdMatMappings) {
                    goodsIdMatMappingDyn.put(prodMatMappingDyn.getLong("goods.id"), prodMatMappingDyn);
                }
            }
            // The array runs parallel to the selected keys, one mapping per product, so its length
            // equals the selection.
            for (int i = 0; i < primaryKeyValues.length; i++) {
                Long goodsId = (Long)primaryKeyValues[i];
                if (goodsIdMatMappingDyn.containsKey(goodsId)) {
                    DynamicObject prodMatMappingDyn = goodsIdMatMappingDyn.get(goodsId);
                    prodMatMappingDyn.set("material_id", materialId);
                    prodMatMappingDyns[i] = prodMatMappingDyn;
                } else {
                    DynamicObject newProdMatMappingDyn =
                            BusinessDataServiceHelper.newDynamicObject(PMM_PRODMATMAPPING);
                    newProdMatMappingDyn.set("radiogroupfield", "1");
                    newProdMatMappingDyn.set("platform", "1");
                    newProdMatMappingDyn.set("goods_id", goodsId);
                    newProdMatMappingDyn.set("goods", goodsIdMatGoodsDyn.get(goodsId));
                    newProdMatMappingDyn.set("material_id", materialId);
                    newProdMatMappingDyn.set("creator_id", RequestContext.get().getCurrUserId());
                    prodMatMappingDyns[i] = newProdMatMappingDyn;
                }
            }
            // The save runs as the "save" operation with isStrict "false" and ishasright "true";
            // errors are counted and shown with their details.
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", "false");
            option.setVariableValue("ishasright", "true");
            OperationResult saveResult =
                    OperationServiceHelper.executeOperate("save", "pmm_prodmatmapping", prodMatMappingDyns, option);
            if (!saveResult.isSuccess()) {
                List<IOperateInfo> errorInfoList = saveResult.getAllErrorOrValidateInfo();
                String errorMsg = ExceptionUtil.getErrorInfoDetails(errorInfoList);
                this.getView().showErrorNotification(ResManager.loadKDString("物料关系设置失败{0}条，失败原因：{1}",
                                "GoodsManageList_49", "scm-pmm-formplugin", new Object[] {errorInfoList.size(), errorMsg}));
                log.error(errorMsg);
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("已成功设置物料关系。",
                                "GoodsManageList_48", "scm-pmm-formplugin", new Object[] {}));
                billList.refresh();
            }
        }
        if (StringUtils.equals(actionId, CB_SET_PROD_LABEL)
                && closedCallBackEvent.getReturnData() != null) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            // The ids of the labels chosen in the picker.
            Set<Object> returnLabelIdSet = new HashSet<>(returnData.size());
            for (ListSelectedRow row : returnData) {
                returnLabelIdSet.add(row.getPrimaryKeyValue());
            }
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            QueryResult queryResult = billList.queryDataBySelectedRows(selectedRows);
            DynamicObjectCollection collection = queryResult.getCollection();
            Set<Object> prodpoolDynIdSet = new HashSet<>();
            for (DynamicObject entry : collection) {
                DynamicObject prodpoolDyn = entry.getDynamicObject("protocolentry.prodpool");
                if (prodpoolDyn != null) {
                    prodpoolDynIdSet.add(prodpoolDyn.getPkValue());
                }
            }
            DynamicObject[] prodPoolDyns = BusinessDataServiceHelper.load("pmm_prodpool",
                    "prodlabel,goods.supplier.id", new QFilter[] {new QFilter("id", "in", prodpoolDynIdSet)});
            // Labels the user deselected from the shared set are removed from every pool. Example:
            // shared {1,2}, returned {2,3} makes the delete set {1}.
            Set<Object> commonProdLabelIdSet = getCommonProdLabelByQueryOject(queryResult);
            Set<Object> deleteLabelIdSet = new HashSet<>(commonProdLabelIdSet);
            deleteLabelIdSet.removeAll(returnLabelIdSet);
            // Collects the returned labels and every label already on the pools, so a single cache
            // load covers all supplier lookups below.
            Set<Object> allLabelIdSet = new HashSet<>(returnLabelIdSet);

            for (DynamicObject prodPoolDyn : prodPoolDyns) {
                DynamicObjectCollection mulProdLabelCol = prodPoolDyn.getDynamicObjectCollection("prodlabel");
                for (DynamicObject mulProdLabelDyn : mulProdLabelCol) {
                    allLabelIdSet.add(mulProdLabelDyn.get("fbasedataid.id"));
                }
            }
            Map<Object, DynamicObject> prodLabelDynMap = BusinessDataServiceHelper.loadFromCache(allLabelIdSet.toArray(), "pmm_prodlabel");
            for (DynamicObject prodPoolDyn : prodPoolDyns) {
                DynamicObjectCollection mulProdLabelCol = prodPoolDyn.getDynamicObjectCollection("prodlabel");
                // Per pool: returned labels it lacks are appended, and deselected labels are
                // removed. Labels tied to another supplier are removed or not added; a label
                // supplier of 0 fits any product.
                Set<Object> appendProdLabelIdSet = new HashSet<>(returnLabelIdSet);
                Set<Object> tempDeleteLabelIdSet = new HashSet<>(deleteLabelIdSet);
                long prodSupplierId = prodPoolDyn.getLong("goods.supplier.id");
                for (DynamicObject mulProdLabelDyn : mulProdLabelCol) {
                    // Existing labels are matched by their string id, so only missing returned
                    // labels are appended.
                    appendProdLabelIdSet.removeIf(labelId -> StringUtils.equals(String.valueOf(labelId), mulProdLabelDyn.getString("fbasedataid.id")));
                    long labelSupplierId = prodLabelDynMap.get(mulProdLabelDyn.get("fbasedataid.id")).getLong("supplier.id");
                    if (labelSupplierId != 0L && labelSupplierId != prodSupplierId) {
                        tempDeleteLabelIdSet.add(mulProdLabelDyn.get("fbasedataid.id"));
                    }
                }
                // Example: pool {1,2,4} whose supplier matches label 3 ends as {2,4,3}; if label 3
                // belongs to another supplier, it is not appended.
                for (Object appendLabelId : appendProdLabelIdSet) {
                    long labelSupplierId = prodLabelDynMap.get(appendLabelId).getLong("supplier.id");
                    if (labelSupplierId != 0L && labelSupplierId != prodSupplierId) {
                        continue;
                    }
                    DynamicObject appendMulProdLabelDyn = new DynamicObject(mulProdLabelCol.getDynamicObjectType());
                    appendMulProdLabelDyn.set("fbasedataid_id", appendLabelId);
                    mulProdLabelCol.add(appendMulProdLabelDyn);
                }
                // Removal runs after appending, on the whole collection.
                mulProdLabelCol.removeIf(mulProdLabelDyn -> tempDeleteLabelIdSet.contains(mulProdLabelDyn.get("fbasedataid_id")));
            }
            // All changed pools are saved together and the list is refreshed.
            SaveServiceHelper.save(prodPoolDyns);
            this.getView().invokeOperation("refresh");
        }
    }

    private ListSelectedRowCollection selectCheck(byte type) {

        IListView listview = (IListView)this.getView();
        ListSelectedRowCollection selectCol = listview.getSelectedRows();
        // type=1表示预览用
        if (type == 1 && selectCol.size() > 1) {
            listview.showTipNotification(ResManager.loadKDString("只能选择一件商品预览。", "GoodsManageList_13",
                "scm-pmm-formplugin", new Object[] {}));
            selectCol = null;
        }
        return selectCol;

    }

    /**
     * 跳转到预览页
     *
     * @param productId
     */
    private void showDetailPage(Long productId) {
        FormShowParameter showParameter = new FormShowParameter();
        // The preview page is chosen by the default mall version flag; the product id goes as a
        // string with origin "pur" in a new tab.
        if (MalOrderUtil.getDefaultMalVersion()) {
            showParameter.setFormId("mal_newproductdetail"); // 单据标识
        } else {
            showParameter.setFormId("mal_productdetail"); // 单据标识
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> detailParamMap = new HashMap<>();
        detailParamMap.put("productSelfId", String.valueOf(productId));
        detailParamMap.put("origin","pur");

        showParameter.setCaption(ResManager.loadKDString("商品预览", "GoodsManageList_22", "scm-pmm-formplugin",
            new Object[] {}));
        showParameter.setCustomParams(detailParamMap);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取商品id
     *
     * @return 商品id
     */
    private Long getProductId() {
        IListView listview = (IListView)this.getView();
        ListSelectedRowCollection selectCol = listview.getSelectedRows();
        // No selection shows a message and null; several selected return null without a message,
        // because selectCheck has already shown one.
        if (selectCol.size() < 1) {
            listview.showMessage(ResManager.loadKDString("请至少选择一件商品。", "GoodsManageList_12",
                "scm-pmm-formplugin", new Object[] {}));
            return null;
        }
        Object[] productIds = listview.getSelectedRows().getPrimaryKeyValues();
        if (productIds.length > 1) {
            return null;
        }
        // The primary key is cast to Long, so a list with keys of another type would throw here.
        return (Long)productIds[0];
    }

    /**
     * 设置物料关系
     */
    private void setmaterialmapping() {
        // With rows selected, all selected products get one material. With none, the focused tree
        // class gets a mapping instead.
        IListView listview = (IListView)this.getView();
        ListSelectedRowCollection selectCol = listview.getSelectedRows();
        if (selectCol.size() != 0) {
            Set<Object> idSet = new HashSet<>();
            for (ListSelectedRow selectedRow : selectCol) {
                idSet.add(selectedRow.getPrimaryKeyValue());
            }
            QFilter qFilter = new QFilter("goods", "in", idSet);
            DynamicObjectCollection prodMatMappings = QueryServiceHelper.query(PMM_PRODMATMAPPING, "id", qFilter.toArray());
            // If none of the products has a mapping, the lookup opens at once. Otherwise a confirm
            // is shown, worded by whether one or several rows are selected, and its Yes opens the
            // lookup.
            if (prodMatMappings.size() == 0) {
                showF7Form();
            } else {
                String confirmTip;
                if (selectCol.size() > 1) {
                    confirmTip = ResManager.loadKDString("部分商品已关联了物料，重新关联将覆盖更新，是否继续？", "GoodsManageList_47",
                                    "scm-pmm-formplugin", new Object[] {});
                } else {
                    confirmTip = ResManager.loadKDString("已存在物料对应关系，确认要更新吗？", "GoodsManageList_27",
                                    "scm-pmm-formplugin", new Object[] {});
                }
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("setMultipleMaterialMappingDynConfirm", this));
            }
        } else {
            HashMap<String, Object> customParams = new HashMap<>();

            customParams.put("openStyle", "setmaterialmapping");
            // selectTreeCheck fills "selectType" and "id" when it returns true; a false return has
            // already shown a tip or a confirm.
            boolean isEndTree = selectTreeCheck(customParams);
            if (isEndTree) {
                toSetMaterialMapping(customParams);
            }
        }

    }

    /***
     * 检查选中树节点
     * 
     * @param customParams
     * @return
     */
    private boolean selectTreeCheck(HashMap<String, Object> customParams) {
        // The focused node must exist, must not be the root id, and must be a level-3 goods class
        // without a mapping. An existing mapping hands off to a confirm and returns false.
        TreeView treeView = (TreeView)this.getView().getControl(KEY_TREEVIEW);
        String nodeId = treeView.getTreeState().getFocusNodeId(); // 当前选中的树节点
        if (null != nodeId) {
            if (nodeId.equals(FINALROOTID)) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持对末级分类设置物料对应关系。", "GoodsManageList_24",
                    "scm-pmm-formplugin", new Object[] {}));

                return false;
            }

            // Same level-3 test as for "new" in beforeDoOperation; the level is parsed from the
            // string "3".
            QFilter filters = new QFilter("level", "=", Integer.parseInt("3"))
                .and(new QFilter("id", "=", Long.parseLong(nodeId)));

            boolean exists = QueryServiceHelper.exists("mdr_goodsclass", new QFilter[] {filters});
            if (!exists) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持对末级分类设置物料对应关系。", "GoodsManageList_24",
                        "scm-pmm-formplugin", new Object[] {}));


                return false;
            }

            boolean isMapping = checkTreeNodeMapping(nodeId);
            // A true result means a confirm is already shown; on Yes, confirmCallBack opens the
            // existing mapping for editing.
            if (isMapping) {
                return false;
            }
            customParams.put("selectType", "treeNode");
            customParams.put("id", nodeId);
            return true;

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个商品或商品分类。", "GoodsManageList_25",
                    "scm-pmm-formplugin", new Object[] {}));
            return false;
        }

    }

    /**
     * 判断是否设置了物料关系
     * 
     * @return
     */
    private boolean checkTreeNodeMapping(String nodeId) {
        IFormView listview = this.getView();
        // Finds a mapping by category equal to the node id. Its id is cached as
        // "toMaterialMappingId" for confirmCallBack before the confirm is shown.
        DynamicObject mapping =
            QueryServiceHelper.queryOne(PMM_PRODMATMAPPING, "id", new QFilter[] {new QFilter("category", "=", Long.valueOf(nodeId))});
        if (mapping != null) {
            getPageCache().put("toMaterialMappingId", mapping.getString("id"));
            String confirmTip = ResManager.loadKDString("已存在物料对应关系，确认要更新吗？", "GoodsManageList_27",
                    "scm-pmm-formplugin", new Object[] {});
            listview.showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener("setMaterialMappingTreeConfirm", this));
            return true;
        }
        return false;
    }

    /**
     * 树节点跳转到树节点关联物料页
     * 
     * @param customParams
     */
    private void toSetMaterialMapping(HashMap<String, Object> customParams) {
        // Takes a mutex keyed by the node id for pmm_prodmanage and "tblquickset". If another user
        // holds it, a KDBizException stops the open.
        boolean request = MutexUtil.request(customParams.get("id").toString(), "pmm_prodmanage", "tblquickset");
        if (!request) {
            throw new KDBizException(ResManager.loadKDString("打开商品对应表失败，其他用户正在编辑。", "GoodsManageList_26",
                "scm-pmm-formplugin", new Object[] {}));
        }
        BillShowParameter param = new BillShowParameter();
        param.setFormId(PMM_PRODMATMAPPING);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setStatus(OperationStatus.ADDNEW);
        param.setCustomParams(customParams);
        // Closing the form returns "setmaterialmapping", which refreshes the list in
        // closedCallBack.
        param.setCloseCallBack(new CloseCallBack(this, "setmaterialmapping"));

        getView().showForm(param);
    }

    /**
     * 树节点跳转修改树节点关联物料页
     * 
     * @param customParams
     */
    private void toSetMaterialMappingEdit(HashMap<String, Object> customParams, Long id) {
        // Takes the same mutex as toSetMaterialMapping, then opens the existing mapping with the
        // given id in edit mode.
        boolean request = MutexUtil.request(customParams.get("id").toString(), "pmm_prodmanage", "tblquickset");
        if (!request) {
            throw new KDBizException(ResManager.loadKDString("打开商品对应表失败，其他用户正在编辑。", "GoodsManageList_26",
                "scm-pmm-formplugin", new Object[] {}));
        }
        BillShowParameter formShowParameter = BillFormUtil.assembleShowBillFormParam(PMM_PRODMATMAPPING,ShowType.Modal, OperationStatus.EDIT,
            id, customParams, new CloseCallBack(this, "setmaterialmapping"));
        getView().showForm(formShowParameter);
    }

    public void search(SearchEnterEvent evt) {
    }

    /**
     *
     * 加入采购套餐前校验，未审核的商品不允许加入。
     *
     */
    private void checkAddtopackege(AfterDoOperationEventArgs e) {
        // An empty selection returns here before any query.
        IListView listview = (IListView)this.getView();
        Object[] selectCol = listview.getSelectedRows().getPrimaryKeyValues();
        if (selectCol.length == 0) {
            return;
        }
        if (null != selectCol) {
            ArrayList<Long> proIds = new ArrayList<>(selectCol.length);
            for (Object s : selectCol) {
                proIds.add(Long.parseLong(s.toString()));
            }
            QFilter idFilter = new QFilter("id", "in", proIds);
            QFilter[] filters = {idFilter};
            String selectFields = "id,number,name,createorg,status";
            // Products not in status C are listed in the message and kept out of prodList; the id
            // check stops one product being reported twice.
            DynamicObjectCollection col = QueryServiceHelper.query("pmm_prodmanage", selectFields, filters);
            StringBuilder msg = new StringBuilder(64);
            Set<String> prodList = new HashSet<>(col.size());

             List<Long> errorids = new ArrayList<>(selectCol.length);
             for (DynamicObject prod : col) {
                 Long proid = prod.getLong("id");

                 if (!"C".equals(prod.getString("status")) && !errorids.contains(proid)) {
                     errorids.add(proid);
                     msg.append(ResManager.loadKDString("商品{0}未审核，不允许加入采购套餐。",
                             "GoodsManageList_42", "scm-pmm-formplugin", new Object[] {prod.getString("number")+prod.getString("name")}))
                             .append(System.lineSeparator());
                 } else {
                     prodList.add(String.valueOf(prod.getLong("id")));
                 }
             }
            // 当前操作人在当前用户组织下无采购套餐维护权限则提示
            String appId = AppMetadataCache.getAppInfo("pmm").getId();
            // Looks up the orgs where the current user may add pmm_packageselection; with neither
            // all-org rights nor any org, a tip ends the check.
            HasPermOrgResult hasPermOrgResult =
                    PermissionServiceHelper.getAllPermOrgs(UserServiceHelper.getCurrentUserId(), "04", true, appId, "pmm_packageselection", "47156aff000000ac");
            List<Long> orgids = hasPermOrgResult.getHasPermOrgs();
            if (!hasPermOrgResult.hasAllOrgPerm() && orgids.size() == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("您没有“采购套餐”的“新增”权限，请联系管理员。", "GoodsManageList_43", "scm-pmm-formplugin", new Object[] {}));
                return;
            }

            // Picks the package org. With all-org rights: the current org if it exists in bos_org,
            // else the first org with fispurchase "1", else 0. Otherwise: the current org if
            // permitted, else the first permitted org.
            Long org = 0L;
            long curOrg = RequestContext.get().getOrgId();
            if (hasPermOrgResult.hasAllOrgPerm()) {
                DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "id,fispurchase", new QFilter[] {
                            new QFilter("id", "=", curOrg)});

                if (orgDyn == null) {
                    DynamicObjectCollection orgDyncol = QueryServiceHelper.query("bos_org", "id,fispurchase", new QFilter[] {
                                new QFilter("fispurchase", "=", "1")});
                    if (orgDyncol.size() > 0) {
                        org = orgDyncol.get(0).getLong("id");
                    }
                } else {
                    org = curOrg;
                }
            } else {
                if (!orgids.contains(curOrg)) {
                    org = orgids.get(0);
                } else {
                    org = curOrg;
                }
            }
            // If every selected product failed, only the reasons are shown.
            if (prodList.size() == 0 && msg.length() > 0) {
                this.getView().showTipNotification(msg.toString());
            } else {

                // The org and eligible ids are cached first, so addPackege works both from the
                // confirm callback and when called directly.
                this.getPageCache().put("pakage_org", String.valueOf(org));
                this.getPageCache().put("pakage_prodlist", String.join(",", prodList));
                if (msg.length() > 0) {
                    // Example: five selected with two unaudited asks about five selected and three
                    // eligible. Yes returns through confirmCallBack as "addtopackege".
                    String error = String.format(
                            ResManager.loadKDString("已选 %1$s条数据加入采购套餐，符合条件的%2$s条，是否继续？", "GoodsManageList_44",
                                    "scm-pmm-formplugin", new Object[] {}),
                            selectCol.length, prodList.size());

                    this.getView().showConfirm(error, msg.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("addtopackege"));
                } else {
                    addPackege();
                }
            }
        }
    }
    /**
     *
     * 加入套餐
     *
     */
    private void addPackege() {
        // Reads and clears the cached ids and org, so a later call without a new check passes
        // nulls. It then opens a new pmm_packageselection bill in a new tab.
        String prodliststr = this.getPageCache().get("pakage_prodlist");
        Map<String,Object> param = new HashMap<>();
        param.put("source","pmm_prodmanage");
        param.put("allprodids",prodliststr);
        param.put("cur_org",this.getPageCache().get("pakage_org"));
        this.getPageCache().remove("pakage_org");
        this.getPageCache().remove("pakage_prodlist");
        this.getView().showForm(BillFormUtil.assembleShowBillFormParam(
                "pmm_packageselection", ShowType.MainNewTabPage, OperationStatus.ADDNEW, 0L, param, null));

    }
}
