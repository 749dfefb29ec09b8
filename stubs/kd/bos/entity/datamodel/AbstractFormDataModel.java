// Stand-in for the host platform: the data model of an open form; value changes fire the plug-ins' events.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.stub.Host;

public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private final Iterable<AbstractFormPlugin> plugins;
    private DynamicObject dataEntity;
    private int init;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();
    /** The parent rows of the rows inserted into tree entries. */
    private final Map<DynamicObject, DynamicObject> treeParents = new java.util.IdentityHashMap<>();

    protected AbstractFormDataModel(MainEntityType type, Iterable<AbstractFormPlugin> plugins) {
        this.type = type;
        this.plugins = plugins;
        this.dataEntity = new DynamicObject(type);
    }

    @Override
    public void createNewData() {
        dataEntity = new DynamicObject(type);
        String statusField = kd.bos.stub.Meta.statusField(type.getName());
        if (dataEntity.containsProperty(statusField)) {
            dataEntity.set(statusField, "A");
        }
        currentRows.clear();
        dataChanged = false;
    }

    /** Shows a stored record (a copy of it). */
    public void load(DynamicObject record) {
        dataEntity = record;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry argument is ignored in this stub, which always gives the whole entity with
     * every entry row, unlike the host, where it decides whether entry rows are loaded.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The entry that holds a field, or null for a header field. */
    private EntityType ownerOf(String name) {
        if (dataEntity.containsProperty(name) || type.isOpen()) {
            return null;
        }
        for (EntityType e : type.getAllEntities().values()) {
            if (e != type && (e.getProperty(name) != null || name.endsWith("_id") && e.getProperty(name.substring(0, name.length() - 3)) != null)) {
                return e;
            }
        }
        throw new IllegalArgumentException("form " + type.getName() + " has no field " + name);
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        EntityType owner = ownerOf(name);
        EntityType t = owner == null ? type : owner;
        IDataEntityProperty p = t.property(name);
        return p == null && name.endsWith("_id") ? t.getProperty(name.substring(0, name.length() - 3)) : p;
    }

    private DynamicObject row(String name, int row) {
        EntityType owner = ownerOf(name);
        if (owner == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(owner.getName());
        int r = row < 0 ? getEntryCurrentRowIndex(owner.getName()) : row;
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int row) {
        DynamicObject o = row(name, row);
        return o == null ? null : o.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        DynamicObject o = row(name, row);
        if (o == null) {
            return;
        }
        Object old = o.get(name);
        o.set(name, value);
        Object now = o.get(name);
        EntityType owner = ownerOf(name);
        int index = owner == null ? 0 : row < 0 ? getEntryCurrentRowIndex(owner.getName()) : row;
        if (same(old, now)) {
            return;
        }
        Host.print("value " + name + (owner == null ? "" : "[" + index + "]") + " = " + Host.show(now));
        dataChanged = true;
        if (init == 0) {
            PropertyChangedArgs e = new PropertyChangedArgs(getProperty(name),
                    new ChangeData[] {new ChangeData(o, index, old, now)});
            for (AbstractFormPlugin p : plugins) {
                p.propertyChanged(e);
            }
        }
    }

    @Override
    public void setValue(String name, Object value, int row, int parentRow) {
        for (EntityType e : type.getAllEntities().values()) {
            if (e instanceof kd.bos.entity.SubEntryType && (e.getProperty(name) != null
                    || name.endsWith("_id") && e.getProperty(name.substring(0, name.length() - 3)) != null)) {
                setEntryCurrentRowIndex(e.getParent().getName(), parentRow);
                if (ownerOf(name) == e) {
                    setValue(name, value, row);
                } else if (getEntryRowEntity(e.getName(), row) != null) {
                    getEntryRowEntity(e.getName(), row).set(name, value);
                }
                return;
            }
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init = Math.max(0, init - 1);
    }

    @Override
    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    private EntryProp entryProp(String entry) {
        for (EntityType e : type.getAllEntities().values()) {
            IDataEntityProperty p = e.getProperty(entry);
            if (p instanceof EntryProp) {
                return (EntryProp) p;
            }
        }
        throw new IllegalArgumentException("form " + type.getName() + " has no entry " + entry);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        DynamicObjectType parent = entryProp(entry).getItemType().getParent();
        if (parent == type) {
            return dataEntity.getDynamicObjectCollection(entry);
        }
        DynamicObject parentRow = getEntryRowEntity(parent.getName(), getEntryCurrentRowIndex(parent.getName()));
        return parentRow == null ? new DynamicObjectCollection(entryProp(entry).getItemType(), null)
                : parentRow.getDynamicObjectCollection(entry);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        int size = getEntryRowCount(entry);
        int r = currentRows.getOrDefault(entry, 0);
        return size == 0 ? -1 : Math.min(r, size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        return insertEntryRow(entry, getEntryRowCount(entry));
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entry);
        }
        return rows;
    }

    /** New rows with the setter's values, set without change events, as the host does. */
    public void batchCreateNewEntryRow(String entry, TableValueSetter values) {
        for (java.util.Map<String, Object> row : values.getRows()) {
            DynamicObject added = getEntryEntity(entry).get(createNewEntryRow(entry));
            row.forEach(added::set);
        }
    }

    @Override
    public int appendEntryRow(String entry, int row) {
        return createNewEntryRow(entry);
    }

    @Override
    public int insertEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject added = new DynamicObject(rows.getDynamicObjectType());
        int at = Math.max(0, Math.min(row, rows.size()));
        Object type = getDataEntityType().getAllEntities().get(entry);
        if (type instanceof kd.bos.entity.EntryType && ((kd.bos.entity.EntryType) type).isTree() && row >= 0 && row < rows.size()) {
            DynamicObject parent = rows.get(row);
            for (at = row + 1; at < rows.size() && under(rows.get(at), parent); at++) {
                continue;
            }
            treeParents.put(added, parent);
        }
        rows.add(at, added);
        added.setParent(rows.getParent());
        renumber(rows);
        currentRows.put(entry, at);
        dataChanged = true;
        Host.print("row added " + entry + "[" + at + "]");
        AfterAddRowEventArgs e = new AfterAddRowEventArgs(entryProp(entry), new int[] {at});
        for (AbstractFormPlugin p : plugins) {
            p.afterAddRow(e);
        }
        return at;
    }

    private boolean under(DynamicObject row, DynamicObject ancestor) {
        for (DynamicObject p = treeParents.get(row); p != null; p = treeParents.get(p)) {
            if (p == ancestor) {
                return true;
            }
        }
        return false;
    }

    private static void renumber(DynamicObjectCollection rows) {
        if (!rows.isEmpty() && rows.get(0).containsProperty("seq")) {
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        EntryProp prop = entryProp(entry);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(prop, rows);
        for (AbstractFormPlugin p : plugins) {
            p.beforeDeleteRow(before);
        }
        if (before.isCancel()) {
            return;
        }
        DynamicObjectCollection all = getEntryEntity(entry);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < all.size()) {
                all.remove(sorted[i]);
            }
        }
        renumber(all);
        dataChanged = true;
        Host.print("rows deleted " + entry + Arrays.toString(sorted));
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(prop, rows);
        for (AbstractFormPlugin p : plugins) {
            p.afterDeleteRow(after);
        }
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        currentRows.remove(entry);
        Host.print("entry cleared " + entry);
        AfterDeleteEntryEventArgs e = new AfterDeleteEntryEventArgs(entryProp(entry));
        for (AbstractFormPlugin p : plugins) {
            p.afterDeleteEntry(e);
        }
    }

    /**
     * An empty body in this stub, whereas on the host this writes the model's state to the page
     * cache.
     */
    @Override
    public void updateCache() {
    }
}
