/*
 * Builds list filters that depend on the organisation of the current request.
 */
package kd.scm.pmm.business.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;

/**
 * Filters shared by the pmm lists.
 */
public class PmmFilterService {

    /**
     * The common filters of the package-selection list: a user sees the packages of the
     * organisation that he works in.
     */
    public static List<QFilter> buildPackageSelectionFilter() {
        List<QFilter> filters = new ArrayList<>(1);
        // The org id is read from the request context at call time, and each call returns a new
        // list that callers may add to.
        filters.add(new QFilter("org", "=", RequestContext.get().getOrgId()));
        return filters;
    }
}
