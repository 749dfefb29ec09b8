package kd.scm.pmm.formplugin.list;

import kd.bos.mvc.list.ListDataProvider;

/**
 * The data provider of the package-selection list: the rows of the list's entity that pass the
 * filters the list built.
 */
public class PackageSelectionListDataProvider extends ListDataProvider {
}
