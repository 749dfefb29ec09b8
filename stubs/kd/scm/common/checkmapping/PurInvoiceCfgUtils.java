// Replacement of the maker's shared library: kd.scm.common.checkmapping.PurInvoiceCfgUtils. A workbench's tabs are
// set up in pur_wobenchlistcfg rows: wobenchbill (the workbench form), tabkey, name (caption), entrykey (the list
// entity) and an optional filterfield = filtervalue that narrows the tab's list.
package kd.scm.common.checkmapping;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PurInvoiceCfgUtils {

    /** The set-up rows of a workbench's tabs (or of one tab). */
    public static DynamicObjectCollection queryTabs(String workbenchFormId, String tabKey) {
        QFilter filter = new QFilter("wobenchbill", "=", workbenchFormId);
        if (tabKey != null) {
            filter.and(new QFilter("tabkey", "=", tabKey));
        }
        return QueryServiceHelper.query("pur_wobenchlistcfg", "tabkey,name,entrykey,filterfield,filtervalue",
                filter.toArray());
    }

    /** The list filter of a tab's set-up row; empty when it has none. */
    public static QFilter[] tabFilters(DynamicObject tab) {
        String field = tab.getString("filterfield");
        return field == null || field.isEmpty() ? new QFilter[0]
                : new QFilter(field, "=", tab.getString("filtervalue")).toArray();
    }

    /** Which list entity each tab of the workbench shows; null when the workbench has no set-up. */
    public static PurWobenchListConfig findPurWobenchListConfig(String workbenchFormId) {
        DynamicObjectCollection tabs = queryTabs(workbenchFormId, null);
        if (tabs.isEmpty()) {
            return null;
        }
        PurWobenchListConfig config = new PurWobenchListConfig();
        for (DynamicObject tab : tabs) {
            config.getEntryEntityMap().put(tab.getString("tabkey"), tab.getString("entrykey"));
        }
        return config;
    }

    /** Counts the records behind each set-up tab and shows the count in the tab's caption. */
    public static void updateTabCount(IFormView view, IPageCache pageCache, String isPur, String entityKey) {
        for (DynamicObject tab : queryTabs(entityKey, null)) {
            String entity = tab.getString("entrykey");
            if (entity == null || entity.isEmpty()) {
                entity = "false".equals(isPur) ? "ent_prodmanage" : "pmm_prodmanage";
            }
            int count = QueryServiceHelper.query(entity, "id", tabFilters(tab)).size();
            pageCache.put(tab.getString("tabkey") + "_count", String.valueOf(count));
            Map<String, Object> props = new HashMap<>();
            props.put("text", tab.getString("name") + "(" + count + ")");
            view.updateControlMetadata(tab.getString("tabkey"), props);
        }
    }
}
