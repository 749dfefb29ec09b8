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
            initFilterContainer();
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
        // All matching rows come back in one page here, while the platform's list loads them a
        // page at a time.
        rows = provider.getData(0, Integer.MAX_VALUE);
        // The rows, their non-empty fields and each entry row's visible operations are printed to
        // the host's output, not drawn in a grid as the platform's list does.
        Host.print("list " + getEntityId() + ": " + rows.size() + " rows");
        for (DynamicObject row : rows) {
            StringJoiner line = new StringJoiner(" ", "  row ", "");
            for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
                Object v = row.get(prop.getName());
                // an empty value, a zero amount or an unset basedata field (0) shows nothing
                if (v != null && !"".equals(v) && !(v instanceof java.math.BigDecimal && ((java.math.BigDecimal) v).signum() == 0)
                        && !Long.valueOf(0L).equals(v)) {
                    line.add(prop.getName() + "=" + Host.show(v));
                }
            }
            Host.print(line.toString());
            packageOperationColumn(row);
        }
    }

    /**
     * The operation column (metadata "operationColumn": {"entry", "items"}) of each entry row of a list row:
     * the plug-ins may hide its buttons; the visible ones are shown.
     */
    private void packageOperationColumn(DynamicObject row) {
        com.alibaba.fastjson.JSONObject column = Meta.section(metaId, "operationColumn");
        DynamicObject stored = column.getString("entry") == null ? null : Host.store.get(getEntityId(), row.getPkValue());
        for (DynamicObject entryRow : stored == null ? new DynamicObjectCollection() : stored.getDynamicObjectCollection(column.getString("entry"))) {
            List<kd.bos.form.operatecol.OperationColItem> items = new ArrayList<>();
            for (String key : column.getJSONArray("items").toJavaList(String.class)) {
                items.add(new kd.bos.form.operatecol.OperationColItem(key));
            }
            kd.bos.entity.datamodel.events.PackageDataEvent e = new kd.bos.entity.datamodel.events.PackageDataEvent(
                    new kd.bos.list.column.ListOperationColumnDesc("operatecolumn"), rowData(row, entryRow.getPkValue()), items);
            for (AbstractFormPlugin plugin : plugins) {
                if (plugin instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) plugin).packageData(e);
                }
            }
            StringJoiner shown = new StringJoiner(",", "  operations of entry " + entryRow.getPkValue() + ": ", "");
            items.stream().filter(kd.bos.form.operatecol.OperationColItem::isVisible).forEach(i -> shown.add(i.getOperationKey()));
            Host.print(shown.toString());
        }
    }

    /** The filter panel (metadata "filterColumns": {"common", "scheme"}): plug-ins may drop its fields. */
    private void initFilterContainer() {
        com.alibaba.fastjson.JSONObject def = Meta.section(metaId, "filterColumns");
        if (def.isEmpty()) {
            return;
        }
        List<kd.bos.filter.FilterColumn> common = new ArrayList<>();
        List<kd.bos.filter.FilterColumn> scheme = new ArrayList<>();
        def.getJSONArray("common").toJavaList(String.class).forEach(f -> common.add(new kd.bos.filter.FilterColumn(f)));
        def.getJSONArray("scheme").toJavaList(String.class).forEach(f -> scheme.add(new kd.bos.filter.FilterColumn(f)));
        kd.bos.form.events.FilterContainerInitArgs args = new kd.bos.form.events.FilterContainerInitArgs(this, common, scheme);
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerInit(args);
            }
        }
        Host.print("filter common: " + String.join(", ", common.stream().map(kd.bos.filter.FilterColumn::getFieldName).toArray(String[]::new)));
        Host.print("filter scheme: " + String.join(", ", scheme.stream().map(kd.bos.filter.FilterColumn::getFieldName).toArray(String[]::new)));
    }

    /** The user opens the choices of a filter-panel field ("createorg.name"): the records of its basedata that plug-ins allow. */
    public void filterColumn(String fieldName) {
        SetFilterEvent e = new SetFilterEvent(this, new ArrayList<>());
        e.setFieldName(fieldName);
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterColumnSetFilter(e);
            }
        }
        String base = ((kd.bos.entity.property.BasedataProp) Meta.type(getEntityId()).getProperty(fieldName.split("\\.")[0])).getBaseEntityId();
        listRecords("filter " + fieldName, base, e.getCustomQFilters());
    }

    /** The user opens a picker of a basedata entity from the filter panel. */
    public void filterF7(String refEntityId) {
        kd.bos.form.field.events.BeforeFilterF7SelectEvent e = new kd.bos.form.field.events.BeforeFilterF7SelectEvent(this, refEntityId);
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerBeforeF7Select(e);
            }
        }
        listRecords("filter f7 " + refEntityId, refEntityId, e.getQfilters());
    }

    /** Prints the ids of the entity's records that the filters allow, as a picker or a card shows them. */
    public static void listRecords(String what, String entity, List<QFilter> filters) {
        List<Object> pks = new ArrayList<>();
        kd.bos.stub.Query.records(entity, filters.toArray(new QFilter[0])).forEach(o -> pks.add(o.getPkValue()));
        Host.print(what + " lists " + pks);
    }

    /** The filters of the clicked tree node (a tree list has them). */
    protected List<QFilter> treeFilters() {
        return new ArrayList<>();
    }

    /** Opens a bill from the list: the list plug-ins hear its show parameter first. */
    private void showBill(kd.bos.bill.BillShowParameter bill) {
        kd.bos.list.events.BeforeShowBillFormEvent e = new kd.bos.list.events.BeforeShowBillFormEvent(this, bill);
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeShowBill(e);
            }
        }
        showForm(bill);
    }

    /** The user selects rows by their pks. */
    public void select(List<Object> pks) {
        selected.clear();
        for (Object item : pks) {
            // A row of an entry list is {"id": pk, "entry": entry pk}.
            Object pk = item instanceof java.util.Map ? ((java.util.Map<?, ?>) item).get("id") : item;
            Object entryPk = item instanceof java.util.Map ? ((java.util.Map<?, ?>) item).get("entry") : null;
            // The host's pks are Long.
            ListSelectedRow row = new ListSelectedRow(pk instanceof Number ? Long.valueOf(((Number) pk).longValue()) : pk);
            for (int i = 0; i < rows.size(); i++) {
                if (String.valueOf(rows.get(i).get("id")).equals(String.valueOf(pk))) {
                    row.setRowKey(i);
                    row.setName(rows.get(i).containsProperty("name") ? rows.get(i).getString("name") : null);
                    row.setNumber(rows.get(i).containsProperty("number") ? rows.get(i).getString("number") : null);
                }
            }
            row.setEntryPrimaryKeyValue(entryPk instanceof Number ? Long.valueOf(((Number) entryPk).longValue()) : entryPk);
            selected.add(row);
        }
    }

    /** The user clicks a row: it is selected and the grid's row-click listeners hear it. */
    public void rowClick(Object item) {
        select(java.util.Collections.singletonList(item));
        kd.bos.list.events.ListRowClickEvent e = new kd.bos.list.events.ListRowClickEvent(this, selected.get(0));
        for (kd.bos.list.events.ListRowClickListener l : getControl("billlistap").listeners(kd.bos.list.events.ListRowClickListener.class)) {
            l.listRowClick(e);
        }
    }

    /**
     * A list row as the plug-ins read it: its columns, "field_id" for a basedata column, and for an entry
     * row the fields of that entry row as "entry.field".
     */
    public DynamicObject rowData(DynamicObject listRow, Object entryPk) {
        DynamicObject data = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(getEntityId(), true));
        for (IDataEntityProperty p : listRow.getDataEntityType().getProperties()) {
            data.set(p.getName(), listRow.get(p.getName()));
        }
        DynamicObject stored = kd.bos.stub.Host.store.get(getEntityId(), listRow.getPkValue());
        for (IDataEntityProperty p : Meta.type(getEntityId()).getProperties()) {
            if (p instanceof kd.bos.entity.property.BasedataProp) {
                data.set(p.getName() + "_id", listRow.get(p.getName()));
            } else if (p instanceof EntryProp && stored != null && entryPk != null) {
                for (DynamicObject entryRow : stored.getDynamicObjectCollection(p.getName())) {
                    if (String.valueOf(entryRow.getPkValue()).equals(String.valueOf(entryPk))) {
                        for (IDataEntityProperty f : entryRow.getDataEntityType().getProperties()) {
                            data.set(p.getName() + "." + f.getName(), entryRow.get(f.getName()));
                        }
                    }
                }
            }
        }
        return data;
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
                bill.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
                bill.setBillStatus(kd.bos.bill.BillOperationStatus.ADDNEW);
                showBill(bill);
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
                bill.setBillStatus(kd.bos.bill.BillOperationStatus.EDIT);
                showBill(bill);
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
