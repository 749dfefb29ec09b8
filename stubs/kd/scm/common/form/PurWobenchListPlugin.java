// Replacement of the maker's shared library: kd.scm.common.form.PurWobenchListPlugin, the plug-in of a list shown
// inside a workbench tab: it narrows the list by the tab's set-up and tells the workbench which tab it shows.
package kd.scm.common.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scm.common.checkmapping.PurInvoiceCfgUtils;

public class PurWobenchListPlugin extends AbstractListPlugin {

    @Override
    public void initialize() {
        IFormView workbench = getView().getParentView();
        if (workbench != null) {
            workbench.getPageCache().put("currentTabKey", (String) getView().getFormShowParameter().getCustomParam("invoiceCfgNumber"));
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        String tabKey = getView().getFormShowParameter().getCustomParam("invoiceCfgNumber");
        String workbench = getView().getFormShowParameter().getCustomParam("wobenchbill");
        for (DynamicObject tab : PurInvoiceCfgUtils.queryTabs(workbench, tabKey)) {
            e.getQFilters().addAll(java.util.Arrays.asList(PurInvoiceCfgUtils.tabFilters(tab)));
        }
    }
}
