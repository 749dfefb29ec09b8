// Stand-in for the host platform: the home page of an application; it renders the app's navigation menus,
// which are the records of bos_appmenu (and of bos_qingmenu for the analysis menus): id, name, formid.
package kd.bos.portal.plugin;

import java.util.EventObject;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;

public class BizAppHomePlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        renderNavigation(getMenuArray(), getQingMenuArray());
    }

    protected JSONArray getMenuArray() {
        return menus("bos_appmenu");
    }

    protected JSONArray getQingMenuArray() {
        return menus("bos_qingmenu");
    }

    /** Shows the menus (and the analysis menus, when not null) in the navigation. */
    protected void renderNavigation(JSONArray menus, JSONArray qingMenus) {
        Host.print("navigation: " + names(menus) + (qingMenus == null ? "" : " | qing: " + names(qingMenus)));
    }

    private static JSONArray menus(String entity) {
        JSONArray menus = new JSONArray();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,name,formid", null)) {
            JSONObject menu = new JSONObject();
            menu.put("id", row.get("id"));
            menu.put("name", row.get("name"));
            menu.put("formid", row.get("formid"));
            menus.add(menu);
        }
        return menus;
    }

    private static String names(JSONArray menus) {
        StringBuilder names = new StringBuilder();
        for (Object menu : menus) {
            names.append(names.length() == 0 ? "" : ",").append(((JSONObject) menu).getString("name"));
        }
        return names.toString();
    }
}
