/*
 * Runs a product workbench whose tab container "tabap" shows one embedded list per tab. When a tab
 * is selected, a list entity is resolved and opened inside that tab with the workbench list plugin
 * attached. When the form is created it may switch to the tab of products awaiting audit. It also
 * asks the client for an "updateTabCount" callback, and clientCallBack passes the tab counts to
 * PurInvoiceCfgUtils.
 */
package kd.scm.pmm.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.scm.common.checkmapping.PurInvoiceCfgUtils;
import kd.scm.common.checkmapping.PurWobenchListConfig;

public class PmmProdmanageWobenchFormPlugin extends AbstractFormPlugin implements TabSelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getView().getControl("tabap");
        // The listener is added only when the form has a "tabap" control.
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Tab tab = this.getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // The switch to the to-be-audited tab happens only when the container already reports a
        // current tab.
        if (StringUtils.isNotEmpty(currentTab)) {
            tab.activeTab("tobeauditedprods_tab");
        }

        //请求客户端回调以刷新页签计数
        sendAction();
    }

     @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // 获取被选中的tabkey
        String tabKey = tabSelectEvent.getTabKey();
        String isPur = (String) this.getView().getFormShowParameter().getCustomParam("isPur");
        IPageCache pageCache = this.getView().getPageCache();
        String entryKey = (String) this.getView().getFormShowParameter().getCustomParam("entryKey");
        // The metadata key is resolved before the early return below, so it is computed even when
        // the tab is not reloaded.
        String metadataKey=getMetadataKey(tabKey,isPur,entryKey);
        String currentTabKey = pageCache.get("currentTabKey");
        // Reselecting the tab stored as "currentTabKey" in the page cache does not reopen its
        // list.
        if (tabKey != null && tabKey.equals(currentTabKey)) {
            return;
        }
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(metadataKey);
        listShowParameter.setHasRight(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setLookUp(false);
        // The tab key is passed on as invoiceCfgNumber. entryKey receives the resolved metadata
        // key rather than the raw show parameter, so the list plugin sees the final entity.
        listShowParameter.setCustomParam("invoiceCfgNumber", tabKey);
        listShowParameter.setCustomParam("isPur", isPur);
        listShowParameter.setCustomParam("entryKey", metadataKey);
        listShowParameter.setCustomParam("wobenchbill", this.getView().getEntityId());
        listShowParameter.addCustPlugin("kd.scm.common.form.PurWobenchListPlugin");
        // Only the two known entities get a caption and a tree form id; a key taken from the
        // workbench configuration keeps the ListShowParameter defaults.
        if (metadataKey.equals("pmm_prodmanage")) {
            listShowParameter.setCaption(ResManager.loadKDString("自建商品工作台","PmmProdmanageWobenchFormPlugin_0","scm-pmm-formplugin"));
            listShowParameter.setFormId("pmm_prodmanagetree");
        }else if (metadataKey.equals("ent_prodmanage")) {
            listShowParameter.setCaption(ResManager.loadKDString("商品工作台","PmmProdmanageWobenchFormPlugin_1","scm-pmm-formplugin"));
            listShowParameter.setFormId("bos_treelist");
        }
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // 创建样式对象
        StyleCss styleCss = new StyleCss();

        // 设置样式属性
        styleCss.setWidth("100%");// 设置宽度
        styleCss.setHeight("850px");// 设置高度
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // The list renders inside the container whose key equals the tab key, so each tab needs a
        // matching container.
        listShowParameter.getOpenStyle().setTargetKey(tabKey);
        this.getView().showForm(listShowParameter);
    }

    /**
     * Resolves the list entity in priority order: a non-empty entryKey show parameter first, then
     * the workbench configuration's entry for this tab, then isPur. For example, with no entryKey
     * and no configured entry, an isPur of "false" yields ent_prodmanage, while any other value,
     * null included, yields pmm_prodmanage.
     */
    private String getMetadataKey(String tabKey,String isPur,String entryKey){
        String metadataKey = "";
        if (entryKey != null && !"".equals(entryKey)) {
            metadataKey = entryKey;
        } else {
            PurWobenchListConfig wobenchListConfig = PurInvoiceCfgUtils.findPurWobenchListConfig(this.getView().getEntityId());
            if (wobenchListConfig != null) {
                Map<String, String> entryEntityMap = wobenchListConfig.getEntryEntityMap();
                if (!CollectionUtils.isEmpty(entryEntityMap)) {
                    String configEntryKey = entryEntityMap.get(tabKey);
                    if (StringUtils.isNotEmpty(configEntryKey)) {
                        metadataKey = configEntryKey;
                    }
                }
            }
            if (StringUtils.isEmpty(metadataKey)) {
                if("false".equals(isPur)){
                    metadataKey = "ent_prodmanage";
                }else{
                    metadataKey = "pmm_prodmanage";
                }
            }
        }
        return metadataKey;
    }

    /**
     * Queues a client action that calls back the server under the name "updateTabCount"
     * immediately and asynchronously; clientCallBack handles the reply.
     */
    private void sendAction() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class); // 获得视图代理对象
        Map<String, Object> param = new HashMap<>(8);
        param.put("name", "updateTabCount");// 指定函数名
        param.put("duration", 0);// 指定回调间隔时间
        param.put("async", Boolean.TRUE);//指定是否异步返回
        proxy.addAction("addClientCallBack", param);// 发送请求
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // 处理updateTabCount回调
        if (Objects.nonNull(e) && !StringUtils.isEmpty(e.getName()) && e.getName().equals("updateTabCount")) {

            String isPur = (String) this.getView().getFormShowParameter().getCustomParam("isPur");
            String entityKey = this.getView().getEntityId();
            IPageCache pageCache = this.getPageCache();
            IFormView view = this.getView();
            // Counting and tab updates are delegated, using the isPur flag, the page cache and
            // this form's entity id.
            PurInvoiceCfgUtils.updateTabCount(view, pageCache, isPur, entityKey);
        }
    }
}
