// Stand-in for the host platform: a list plug-in that also filters the rows of a portal card.
package kd.bos.portal.plugin;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface ICardCustomFilter {
    QFilter getCustomFilter();

    List<QFilter> getCustomFilterList();
}
