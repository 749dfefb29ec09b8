/*
 * Supplies the package selection list by adding the filters from
 * PmmFilterService.buildPackageSelectionFilter to the list's query filters. It also replaces the
 * list's data provider with PackageSelectionListDataProvider.
 */
package kd.scm.pmm.formplugin.list;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.pmm.business.service.PmmFilterService;

public class PackageSelectionList extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 公共的过滤
        for (QFilter qf : PmmFilterService.buildPackageSelectionFilter()) {
            e.getQFilters().add(qf);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 使用自定义ListDataProvider
        args.setListDataProvider(new PackageSelectionListDataProvider());
    }
}
