/*
 * Drives a component list whose left tree holds component groups and whose right grid holds the
 * components in them. The tree-toolbar delete is blocked for preset groups. The new and modify
 * items and the number hyperlink are handled here instead of by the platform. They open a
 * maintenance page whose entity comes from the group's compobject, and closing that page refreshes
 * the list through the shared callback id "callbackid". The grid and the tree are both filtered to
 * records with isnew set. When the enableMainPage_v1 parameter is Y, three fixed group ids are
 * also excluded.
 */
package kd.scm.pmm.formplugin.list;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;

/**
 * 组件维护列表插件
 *
 */
public class PmmComponentListNew extends StandardTreeListPlugin {

    private static final String KEY_TREEBUTTONPANEL = "flexpanel_treebtn";

    /**
     * Tip asking the user to pick a leaf group first. It is shown when no non-root node is
     * selected, or when the group lookup in openComponentPage finds nothing.
     */
    private String getInfo(){
        return ResManager.loadKDString("请在左树选择合适的组件类型(叶节点)，再“新增”或“修改”组件。", "PmmComponentListNew_0", "scm-pmm-formplugin", new Object[0]);
    }

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);
    }

    /**
     * Only btndel with a selected non-root node is checked. Returning before super stops the
     * delete of a preset group, while every other button falls through to the default handling.
     */
    @Override
    public void treeToolbarClick(EventObject e) {
        Object currentNodeIdObj = getTreeModel().getCurrentNodeId();
        String RootId = getTreeModel().getRoot().getId();
        Control ctl = (Control) e.getSource();
        if(currentNodeIdObj != null && !RootId.equals(currentNodeIdObj)) {
            if (ctl.getKey().equals("btndel")) {
                String currentNodeId = (String) getTreeModel().getCurrentNodeId();
                // The node id is parsed as a long, so a non-numeric id string throws here.
                QFilter filters = new QFilter("id", "=", Long.parseLong(currentNodeId));
                filters.and(new QFilter("ispreset", "=", true));
                boolean ispreset = QueryServiceHelper.exists("pmm_compgroup", filters.toArray());
                if (ispreset) {
                    getView().showTipNotification(ResManager.loadKDString("禁止删除预置组件类型。", "PmmComponentListNew_2", "scm-pmm-formplugin", new Object[0]));
                    return;
                }
            }
        }
        super.treeToolbarClick(e);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String opKey = evt.getOperationKey();
        switch (opKey) {
            case "new": {
                newComponent();
                evt.setCancel(true);
                break;
            }
            case "modify": {
                BillList billList = this.getControl("billlistap");
                long billId = SrmCommonUtil.getBillSelectedId(getView(), billList);
                // A zero id opens nothing, but the default modify is still cancelled.
                if(billId != 0){
                    editComponent(billId);
                }
                evt.setCancel(true);
                break;
            }
        }
    }



    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if (StringUtils.equals("number",args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            BillList list = (BillList) getView().getControl("billlistap");
            long billId = (long) list.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            editComponent(billId);
        }
    }

    /**
     * 新增组件
     */
    private void newComponent(){
        // Adds into the selected tree group. With no selection or the root selected, the tip is
        // shown instead.
        IListView listView = (IListView)this.getView();
        //获取树列表的对象
        ITreeListView treeListView = listView.getTreeListView();
        //获取树列表根节点的id
        Object rootId = treeListView.getTreeModel().getRoot().getId();
        Object groupId = treeListView.getTreeModel().getCurrentNodeId();
        if(groupId != null && !groupId.equals(rootId)){
            openComponentPage(Long.parseLong(groupId.toString()),null, BillOperationStatus.ADDNEW);
        }else{
            getView().showTipNotification(getInfo());
        }
    }

    /**
     * 修改组件
     */
    private void editComponent(Object billId){
        //通过组件来源单据pmm_component查询对应的组件类型compgroup
        DynamicObject obj = QueryRecordUtil.queryRecordSet("pmm_component","group",
                "id",billId,null,null,
                null,null,null,
                null,null,"loadOne",null);
        // The component record is gone, so nothing is opened.
        if(obj == null){
            getView().showTipNotification(ResManager.loadKDString("没有符合条件的记录，不能处理。", "PmmComponentListNew_1", "scm-pmm-formplugin", new Object[0]));
            return;
        }
        DynamicObject group = obj.getDynamicObject("group");
        long groupId = 0l;
        // A component without a group keeps groupId 0, which the leaf lookup in openComponentPage
        // will not find, so the tip is shown.
        if(group != null) groupId = (long)obj.getDynamicObject("group").getPkValue();
        openComponentPage(groupId, billId,BillOperationStatus.EDIT);
    }

    /**
     * 新增和修改时,基于组件类型打开组件维护页面
     */
    private void openComponentPage(long groupId, Object billId,BillOperationStatus openStatus){
        // The group must exist and have isleaf "1". Otherwise the user is told to choose a leaf
        // group.
        DynamicObject obj = QueryRecordUtil.queryRecordSet("pmm_compgroup","compobject",
                "id",groupId,"isleaf","1",
                null,null,null,
                null,null,"loadOne",null);
        if(obj == null){
            getView().showTipNotification(getInfo());
            return;
        }
        String entityName = null;
        DynamicObject object = obj.getDynamicObject("compobject");
        // The entity to open is the number of the group's compobject, falling back to
        // pmm_component. For example, a compobject numbered pmm_floor opens pmm_floor in a new
        // main tab, while a group with no compobject opens pmm_component modally.
        if(object == null){
            entityName = "pmm_component";
        }else{
            entityName = object.getString("number");
        }
        Map<String, Object> paramMap = new HashMap<>();
        // group_id is passed to the opened page so it knows the group. For an add, billId is null.
        paramMap.put("group_id", groupId);
        ShowType showType = ShowType.Modal;
        if ("pmm_floor".equals(entityName) || "pmm_carousel".equals(entityName)) {
            showType = ShowType.MainNewTabPage;
        }
        OpenFormUtil.openBasePage(this.getView(), entityName,
                billId,openStatus , showType, paramMap, new CloseCallBack(this, "callbackid"));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only pages opened by openComponentPage carry this id, so only their closing triggers a
        // refresh.
        if(closedCallBackEvent.getActionId().equals("callbackid")) {
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // Every list query is limited to isnew records. The group exclusion is added to this same
        // filter only when the parameter row with value Y exists.
        QFilter qfilter = new QFilter("isnew", "=", Boolean.TRUE);
        // 判断是否开启新版首页
        if (QueryServiceHelper.exists("pur_updateparamconfig",new QFilter("paramkey", "=", "enableMainPage_v1").and("paramvalue", "=", "Y").toArray())) {
            // 排除指定的组件类型
            qfilter.and("group.id","not in", new Long[]{986214218145516544L,986214884477814784L,986215083724033024L});
        }
        qFilters.add(qfilter);

    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        List<QFilter> filter = getTreeModel().getTreeFilter();
        // The tree filter list is reused across refreshes, so it is cleared first. Otherwise the
        // filters would be added again on every refresh.
        filter.clear();
        QFilter enableFilter = new QFilter("isnew", "=", Boolean.TRUE).and("enable", "=", true);
        // 判断是否开启新版首页
        if (QueryServiceHelper.exists("pur_updateparamconfig",
                new QFilter("paramkey", "=", "enableMainPage_v1").and("paramvalue", "=", "Y").toArray())) {
            // These are the same ids excluded from the grid in setFilter, but here they are
            // matched on the group's own id.
            filter.add(new QFilter("id", "not in", new Long[]{986214218145516544L, 986214884477814784L, 986215083724033024L}));
        }
        filter.add(enableFilter);
    }
}
