// Stand-in for the host platform: an open list: its filters, rows, selection and list operations.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;
import kd.bos.stub.Meta;
import kd.bos.stub.Ops;

public class ListView extends FormView implements IListView {
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private final kd.bos.entity.filter.ControlFilters controlFilters = new kd.bos.entity.filter.ControlFilters();
    private boolean columnsCreated;

    public ListView(FormShowParameter parameter, String metaId, List<AbstractFormPlugin> plugins) {
        super(parameter, metaId, plugins);
    }

    @Override
    public String getBillFormId() {
        return metaId;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** The header fields of the entity: the list's columns. */
    private String columns() {
        StringJoiner select = new StringJoiner(",");
        for (IDataEntityProperty p : Meta.type(getEntityId()).getProperties()) {
            if (!(p instanceof EntryProp) && !(p instanceof MulBasedataProp)) {
                select.add(p.getName());
            }
        }
        return select.length() == 0 ? "id" : select.toString();
    }

    /** Builds the columns once, before the first rows: the metadata's "columns", else the header fields. */
    private void createListColumns() {
        List<String> keys = Meta.list(metaId, "columns");
        if (keys.isEmpty()) {
            keys = java.util.Arrays.asList(columns().split(","));
        }
        List<IListColumn> listColumns = new ArrayList<>();
        for (String key : keys) {
            listColumns.add(new ListColumn(key));
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, listColumns);
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeCreateListColumns(args);
            }
        }
        columnsCreated = true;
    }

    @Override
    public void refresh() {
        if (!columnsCreated) {
            createListColumns();
        }
        ListShowParameter p = (ListShowParameter) parameter;
        List<QFilter> filters = new ArrayList<>(p.getListFilterParameter().getQFilters());
        if (p.getListFilterParameter().getFilter() != null) {
            filters.add(p.getListFilterParameter().getFilter());
        }
        filters.addAll(treeFilters());
        controlFilters.getFilters().forEach((field, f) -> filters.add(new QFilter(field, "in", f.getValue())));
        SetFilterEvent e = new SetFilterEvent(this, filters);
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(e);
            }
        }
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeCreateListDataProvider(args);
            }
        }
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        provider.setQuery(getEntityId(), columns(), all.toArray(new QFilter[0]),
                e.getOrderBy() != null ? e.getOrderBy() : p.getListFilterParameter().getOrderBy());
        rows = provider.getData(0, Integer.MAX_VALUE);
        Host.print("list " + getEntityId() + ": " + rows.size() + " rows");
        for (DynamicObject row : rows) {
            StringJoiner line = new StringJoiner(" ", "  row ", "");
            for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
                Object v = row.get(prop.getName());
                if (v != null && !"".equals(v) && !(v instanceof java.math.BigDecimal && ((java.math.BigDecimal) v).signum() == 0)) {
                    line.add(prop.getName() + "=" + Host.show(v));
                }
            }
            Host.print(line.toString());
        }
    }

    /** The filters of the clicked tree node (a tree list has them). */
    protected List<QFilter> treeFilters() {
        return new ArrayList<>();
    }

    /** The user selects rows by their pks. */
    public void select(List<Object> pks) {
        selected.clear();
        for (Object pk : pks) {
            // The host's pks are Long.
            ListSelectedRow row = new ListSelectedRow(pk instanceof Number ? Long.valueOf(((Number) pk).longValue()) : pk);
            for (int i = 0; i < rows.size(); i++) {
                if (String.valueOf(rows.get(i).get("id")).equals(String.valueOf(pk))) {
                    row.setRowKey(i);
                    row.setName(rows.get(i).containsProperty("name") ? rows.get(i).getString("name") : null);
                    row.setNumber(rows.get(i).containsProperty("number") ? rows.get(i).getString("number") : null);
                }
            }
            selected.add(row);
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selected.isEmpty() ? null : selected.get(0);
    }

    @Override
    public Object getFocusRowPkId() {
        return selected.isEmpty() ? null : selected.get(0).getPrimaryKeyValue();
    }

    /** The filter-panel choices; each narrows the rows to its values. */
    @Override
    public kd.bos.entity.filter.ControlFilters getControlFilters() {
        return controlFilters;
    }

    @Override
    public void clearSelection() {
        selected.clear();
    }

    @Override
    protected ListSelectedRowCollection selectedForOperation() {
        return selected;
    }

    @Override
    protected OperationResult doOperation(String key, String type, OperateOption option) {
        switch (type) {
            case "refresh":
                refresh();
                return new OperationResult();
            case "new": {
                kd.bos.bill.BillShowParameter bill = new kd.bos.bill.BillShowParameter();
                bill.setFormId(getEntityId());
                showForm(bill);
                return new OperationResult();
            }
            case "close":
                close();
                return new OperationResult();
            case "modify": {
                kd.bos.bill.BillShowParameter bill = new kd.bos.bill.BillShowParameter();
                bill.setFormId(getEntityId());
                bill.setPkId(getFocusRowPkId());
                bill.setStatus(kd.bos.bill.OperationStatus.EDIT);
                if (operate instanceof kd.bos.form.operate.DefaultBillFormOperate) {
                    ((kd.bos.form.operate.DefaultBillFormOperate) operate).beforeShowBill(bill);
                }
                showForm(bill);
                return new OperationResult();
            }
            default:
                OperationResult r = Ops.run(key, getEntityId(), selected.getPrimaryKeyValues(), option);
                if (!"donothing".equals(type)) {
                    refresh();
                }
                return r;
        }
    }
}
