/*
 * Hides part of the mall application's home navigation when the current mall version is not the
 * default one. After the page data is created, it registers a client callback, hides the app
 * feature panel and filters the menu list against a static set of hidden entries before rendering
 * the navigation. The set holds both form identifiers and localized menu captions. A menu is
 * matched by its formid or, when it has none, by its name.
 */
package kd.scm.pmm.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.scm.common.util.MalOrderUtil;

/**
 * 商城主页扩展插件
 */
public class PmmAppHomePlugin extends BizAppHomePlugin implements TreeMenuClickListener {

    /**
     * 商城中隐藏的导航项目
     */
    private static final Set<String> hideMenuNumber = new HashSet<>(32);

    static {
        // 表单标识
        hideMenuNumber.add("pmm_mallgoods");
        hideMenuNumber.add("pmm_ecprodaudit");
        hideMenuNumber.add("pmm_categoryunion");
        hideMenuNumber.add("pmm_protocol");
        hideMenuNumber.add("pmm_prodattributegroup");
        hideMenuNumber.add("pmm_prodattributevalue");
        hideMenuNumber.add("pmm_prodattribute");
        hideMenuNumber.add("pmm_goods_use");
        hideMenuNumber.add("pmm_goods_expense");
        hideMenuNumber.add("pmm_prodchange_manage");
        hideMenuNumber.add("pmm_spu");
        hideMenuNumber.add("pmm_commentlabel");
        hideMenuNumber.add("pmm_commentmanage");
        hideMenuNumber.add("pmm_commentmodule");
        hideMenuNumber.add("pmm_commentstrategy");
        hideMenuNumber.add("pmm_commenttemplate");
        hideMenuNumber.add("pmm_categorymatmapping");
        hideMenuNumber.add("pmm_multidimamountrpt");
        hideMenuNumber.add("pmm_puramountdetail");
        hideMenuNumber.add("pmm_newpricelog");
        hideMenuNumber.add("pmm_samegoodsrule");
        hideMenuNumber.add("pmm_address");
        hideMenuNumber.add("pbd_mallgoods_pricelog");
        hideMenuNumber.add("pmm_scenarioscheme");
        hideMenuNumber.add("pmm_packageselection");
        hideMenuNumber.add("pmm_unitmapping");
        hideMenuNumber.add("mal_statement_rule");
        // 菜单名称
        hideMenuNumber.add(ResManager.loadKDString("采购协议", "PmmAppHomePlugin_0", "scm-pmm-formplugin"));
        // Caption entries only matter for menus without a formid, because menusHideDeal compares
        // the name only in that case; for example, a menu with no formid and the name 商品评价 is
        // dropped.
        hideMenuNumber.add(ResManager.loadKDString("商品属性配置", "PmmAppHomePlugin_3", "scm-pmm-formplugin"));
        hideMenuNumber.add(ResManager.loadKDString("费用项目配置", "PmmAppHomePlugin_4", "scm-pmm-formplugin"));
        hideMenuNumber.add(ResManager.loadKDString("商品评价", "PmmAppHomePlugin_5", "scm-pmm-formplugin"));
        hideMenuNumber.add(ResManager.loadKDString("目录映射", "PmmAppHomePlugin_7", "scm-pmm-formplugin"));
        hideMenuNumber.add(ResManager.loadKDString("商品运营", "PmmAppHomePlugin_8", "scm-pmm-formplugin"));
        hideMenuNumber.add(ResManager.loadKDString("商品规格配置", "PmmAppHomePlugin_9", "scm-pmm-formplugin"));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 非默认商城版本时，隐藏部分商城菜单
        if (!MalOrderUtil.getDefaultMalVersion()) {
            getView().addClientCallBack("handleAppFeature");
            getView().setVisible(Boolean.FALSE, "appfeatureflexpanel");
            // Both the plain menus and the Qing menus are fetched from the base plugin and handed
            // on together, because renderNavigation takes both arrays.
            JSONArray menus = getMenuArray();
            JSONArray qingMenus = getQingMenuArray();
            menusHideDeal(menus, qingMenus);
        }
    }

    /**
     * 隐藏导航项目
     */
    private void menusHideDeal(JSONArray menusAll, JSONArray qingMenus) {
        // Kept menus are collected into a new array, so the source array is not reordered or
        // shrunk; the only change to it is the in-place rename of the pmm_prodaudit entry.
        JSONArray menus = new JSONArray();
        for (Object o : menusAll) {
            JSONObject menu = (JSONObject) o;
            String formId = menu.getString("formid");
            if (formId == null) {
                formId = menu.getString("name");
            }
            // The rename happens before the hide check, and pmm_prodaudit is not in the set, so
            // that entry is kept and shown under the caption loaded for 上架管理.
            if ("pmm_prodaudit".equals(formId)) {
                menu.put("name", ResManager.loadKDString("上架管理", "PmmAppHomePlugin_6", "scm-pmm-formplugin"));
            }
            if (!(hideMenuNumber.contains(formId))) {
                menus.add(menu);
            }
        }
        // Navigation is rendered when at least one menu survives, with the Qing menus passed only
        // if non-empty. If every menu is hidden, it is rendered with just the Qing menus. When
        // those are null or empty too, renderNavigation is not called at all.
        if (!menus.isEmpty()) {
            if (qingMenus != null && !qingMenus.isEmpty()) {
                renderNavigation(menus, qingMenus);
            } else {
                renderNavigation(menus, null);
            }
        } else {
            if (qingMenus != null && !qingMenus.isEmpty()) {
                renderNavigation(menus, qingMenus);
            }
        }
    }

}
