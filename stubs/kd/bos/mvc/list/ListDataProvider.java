// Stand-in for the host platform: reads a list's rows from the store; plug-ins may supply their own.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class ListDataProvider {
    private String entity;
    private String select;
    private QFilter[] filters;
    private String orderBy;

    /** What the list asks for (set by the host before getData). */
    public void setQuery(String entity, String select, QFilter[] filters, String orderBy) {
        this.entity = entity;
        this.select = select;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = Query.rows(entity, select, filters, orderBy, -1);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = start; i < all.size() && i - start < limit; i++) {
            page.add(all.get(i));
        }
        return page;
    }
}
