// Stand-in for the host platform: the program's start. Loads a scenario (context, data, the form to open,
// the user's steps), does the host's part and prints one line for each thing the host shows or does.
package kd.bos.stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class FormRunner {
    private FormRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: FormRunner scenario.json");
            System.exit(2);
        }
        Host.echo = true;
        run(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
    }

    /** Runs a scenario and returns the printed lines. */
    public static List<String> run(String scenario) {
        return run(scenario, true);
    }

    /** Without preOpen the form opens without its preOpenForm event (see Forms.open). */
    static List<String> run(String scenario, boolean preOpen) {
        JSONObject s = JSON.parseObject(scenario);
        Host.reset(s.getJSONObject("context"));
        Host.store.load(s.getJSONObject("data"));
        JSONObject open = s.getJSONObject("open");
        if (open != null) {
            attempt(() -> {
                FormShowParameter p = parameter(open);
                if (open.get("parent") != null) {
                    // The form is opened from a parent form (e.g. a list), as the user would open it there.
                    p.setParentPageId(parentView(open.get("parent")).getPageId());
                }
                Forms.open(p, preOpen);
            });
        }
        JSONArray steps = s.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            attempt(() -> step(step));
        }
        return new ArrayList<>(Host.lines);
    }

    /** The parent form: a form id, or an "open" object opened in turn from its own "parent" (pages further up). */
    private static IFormView parentView(Object parent) {
        if (parent instanceof JSONObject) {
            JSONObject p = (JSONObject) parent;
            parentView(p.get("parent")).showForm(parameter(p));
            return newest(p.getString("form"));
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId((String) parent);
        return Forms.open(p);
    }

    private static void attempt(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            Host.print("exception: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        // the work that the request handed on runs after it
        while (!Host.later.isEmpty()) {
            attempt(Host.later.remove(0));
        }
    }

    private static FormShowParameter parameter(JSONObject open) {
        FormShowParameter p;
        if (open.getBooleanValue("list")) {
            ListShowParameter l = new ListShowParameter();
            l.setBillFormId(open.getString("form"));
            p = l;
        } else {
            BillShowParameter b = new BillShowParameter();
            b.setFormId(open.getString("form"));
            b.setPkId(open.get("pk"));
            p = b;
        }
        if (open.getString("status") != null) {
            p.setStatus(OperationStatus.valueOf(open.getString("status")));
        }
        JSONObject params = open.getJSONObject("params");
        if (params != null) {
            p.setCustomParams((java.util.Map<String, Object>) plain(params));
        }
        return p;
    }

    /** Scenario JSON as the plain Java maps and lists that the host hands to plug-ins. */
    @SuppressWarnings("unchecked")
    private static Object plain(Object v) {
        if (v instanceof java.util.Map) {
            java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
            ((java.util.Map<String, Object>) v).forEach((k, x) -> m.put(k, plain(x)));
            return m;
        }
        if (v instanceof java.util.List) {
            List<Object> l = new ArrayList<>();
            ((List<Object>) v).forEach(x -> l.add(plain(x)));
            return l;
        }
        return v;
    }

    /** The newest open form: the user's steps go to it. */
    public static FormView current() {
        FormView last = null;
        for (IFormView v : Host.views.values()) {
            last = (FormView) v;
        }
        if (last == null) {
            throw new IllegalStateException("no open form");
        }
        return last;
    }

    /** The newest open form of the metadata id (a step's "form": the one the user works on). */
    private static FormView newest(String metaId) {
        FormView found = null;
        for (IFormView v : Host.views.values()) {
            if (metaId.equals(((FormView) v).getMetaId())) {
                found = (FormView) v;
            }
        }
        if (found == null) {
            throw new IllegalStateException("no open form " + metaId);
        }
        return found;
    }

    private static void step(JSONObject s) {
        if (s.containsKey("card")) {
            card(s.getString("card"));
            return;
        }
        if (s.containsKey("user")) {
            // another user works on from here, as in a second session of the same page
            Host.context.put("user", s.get("user"));
            Host.print("user " + s.get("user"));
            return;
        }
        // Unless the step names a form, it goes to the newest open view, whereas the platform
        // sends each client request to the view of the page id that the request carries.
        FormView view = s.containsKey("form") ? newest(s.getString("form")) : current();
        if (s.containsKey("set")) {
            view.getModel().setValue(s.getString("set"), s.get("value"), s.containsKey("row") ? s.getIntValue("row") : -1);
        } else if (s.containsKey("op")) {
            view.invokeOperation(s.getString("op"));
        } else if (s.containsKey("item")) {
            item(view, s.getString("item"), s.getString("toolbar"));
        } else if (s.containsKey("click")) {
            click(view, s.getString("click"));
        } else if (s.containsKey("answer")) {
            answer(s.getString("answer"), s.getString("value"));
        } else if (s.containsKey("close")) {
            JSONObject c = s.getJSONObject("close");
            if (c != null && c.containsKey("returnData")) {
                view.returnDataToParent(c.get("returnData"));
            }
            view.close(true);
        } else if (s.containsKey("pick") && !s.containsKey("f7")) {
            ((ListView) view).select(s.getJSONArray("pick"));
            view.returnDataToParent(((ListView) view).getSelectedRows());
            view.close();
        } else if (s.containsKey("select")) {
            ((ListView) view).select(s.getJSONArray("select"));
        } else if (s.containsKey("upload")) {
            Control c = view.getControl(s.getString("upload"));
            UploadEvent e = new UploadEvent(c, s.getJSONArray("urls").toArray(), s.getString("upload"));
            for (UploadListener l : listeners(view, c, UploadListener.class)) {
                l.upload(e);
            }
        } else if (s.containsKey("link") && s.containsKey("grid")) {
            gridClick(view, s.getString("grid"), s.getString("link"), s.getIntValue("row"), true);
        } else if (s.containsKey("cellclick")) {
            gridClick(view, s.getString("grid"), s.getString("cellclick"), s.getIntValue("row"), false);
        } else if (s.containsKey("fuzzy")) {
            fuzzy(view, s.getString("fuzzy"), s.getString("text"));
        } else if (s.containsKey("f7")) {
            f7(view, s.getString("f7"), s.containsKey("row") ? s.getIntValue("row") : -1, s.getJSONArray("pick"), s);
        } else if (s.containsKey("link")) {
            link((ListView) view, s.getString("link"), s.getIntValue("row"), s.get("entry"));
        } else if (s.containsKey("import")) {
            importRows(view, s.getJSONArray("import"));
        } else if (s.containsKey("tab")) {
            ((kd.bos.form.container.Tab) view.getControl(s.getString("tab"))).activeTab(s.getString("page"));
        } else if (s.containsKey("node")) {
            if (s.containsKey("tree")) {
                ((kd.bos.form.control.TreeView) view.getControl(s.getString("tree"))).treeNodeClick("", s.getString("node"));
            } else {
                ((kd.bos.mvc.list.TreeListView) view).clickNode(s.getString("node"));
            }
        } else if (s.containsKey("treebutton")) {
            // The user clicks a button of the tree's toolbar.
            Control c = view.getControl(s.getString("treebutton"));
            for (AbstractFormPlugin p : view.getPlugins()) {
                if (p instanceof kd.bos.list.plugin.StandardTreeListPlugin) {
                    ((kd.bos.list.plugin.StandardTreeListPlugin) p).treeToolbarClick(new EventObject(c));
                }
            }
        } else if (s.containsKey("expand")) {
            ((kd.bos.mvc.list.TreeListView) view).refreshNode(s.getString("expand"));
        } else if (s.containsKey("filter")) {
            ((ListView) view).getControlFilters().getFilters().put(s.getString("filter"),
                    new kd.bos.entity.filter.ControlFilter(s.getJSONArray("value")));
            ((ListView) view).refresh();
        } else if (s.containsKey("filtercolumn")) {
            ((ListView) view).filterColumn(s.getString("filtercolumn"));
        } else if (s.containsKey("filterf7")) {
            ((ListView) view).filterF7(s.getString("filterf7"));
        } else if (s.containsKey("rowclick") && view instanceof ListView) {
            ((ListView) view).rowClick(s.get("rowclick"));
        } else if (s.containsKey("rowclick")) {
            rowClick(view, s.getString("rowclick"), s.getIntValue("row"));
        } else if (s.containsKey("selectrows")) {
            ((kd.bos.form.control.EntryGrid) view.getControl(s.getString("selectrows"))).selectRows(
                    s.getJSONArray("rows").stream().mapToInt(r -> ((Number) r).intValue()).toArray());
        } else if (s.containsKey("pick")) {
            ((ListView) view).select(s.getJSONArray("pick"));
            view.returnDataToParent(((ListView) view).getSelectedRows());
            view.close();
        } else if (s.containsKey("viewdetail")) {
            viewDetail(view, s.getString("viewdetail"));
        } else if (s.containsKey("event")) {
            event(view, s.getString("event"), s);
        } else {
            throw new IllegalArgumentException("unknown step " + s);
        }
    }

    /** A portal card of the entity's records: its filter comes from the list plug-ins that filter cards, as the portal asks them. */
    private static void card(String entity) {
        List<kd.bos.orm.query.QFilter> filters = new ArrayList<>();
        for (String cls : Meta.list(entity, "listPlugins")) {
            Object plugin = Forms.create(cls);
            if (plugin instanceof kd.bos.portal.plugin.ICardCustomFilter) {
                kd.bos.portal.plugin.ICardCustomFilter card = (kd.bos.portal.plugin.ICardCustomFilter) plugin;
                filters.add(card.getCustomFilter());
                if (card.getCustomFilterList() != null) {
                    filters.addAll(card.getCustomFilterList());
                }
            }
        }
        ListView.listRecords("card " + entity, entity, filters);
    }

    /** The plug-ins of the view and the other listeners of the control that hear this kind. */
    private static <T> List<T> listeners(FormView view, Control c, Class<T> kind) {
        List<T> out = new ArrayList<>();
        for (AbstractFormPlugin p : view.getPlugins()) {
            if (kind.isInstance(p)) {
                out.add(kind.cast(p));
            }
        }
        for (T l : c.listeners(kind)) {
            if (!out.contains(l)) {
                out.add(l);
            }
        }
        return out;
    }

    private static void item(FormView view, String itemKey, String toolbar) {
        Control bar = view.getControl(toolbar != null ? toolbar : "toolbarap");
        String op = Meta.section(view.getMetaId(), "items").getString(itemKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(bar, itemKey, op);
        List<ItemClickListener> ls = listeners(view, bar, ItemClickListener.class);
        for (ItemClickListener l : ls) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            Host.print("item " + itemKey + " cancelled");
            return;
        }
        ItemClickEvent e = new ItemClickEvent(bar, itemKey, op);
        for (ItemClickListener l : ls) {
            l.itemClick(e);
        }
        if (op != null) {
            view.invokeOperation(op);
        }
    }

    private static void click(FormView view, String key) {
        Control c = view.getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(c);
        List<ClickListener> ls = listeners(view, c, ClickListener.class);
        for (ClickListener l : ls) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            Host.print("click " + key + " cancelled");
            return;
        }
        for (ClickListener l : ls) {
            l.click(new EventObject(c));
        }
        String op = Meta.section(view.getMetaId(), "items").getString(key);
        if (op != null) {
            view.invokeOperation(op);
        }
    }

    private static void answer(String result, String value) {
        List<IFormView> open = new ArrayList<>(Host.views.values());
        for (int i = open.size() - 1; i >= 0; i--) {
            FormView view = (FormView) open.get(i);
            ConfirmCallBackListener l = view.takeConfirm();
            if (l == null) {
                continue;
            }
            Host.print("answer " + result);
            // The host reports the OK button of an OK/Cancel box as Yes.
            MessageBoxResult r = "OK".equals(result) ? MessageBoxResult.Yes : MessageBoxResult.valueOf(result);
            if (l.getPlugin() == view) {
                // the host's own question before a close: Yes closes without saving
                if (r == MessageBoxResult.Yes) {
                    view.closed();
                }
                return;
            }
            MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, l.getCallBackId(), r, value);
            for (AbstractFormPlugin p : view.getPlugins()) {
                if (l.getPlugin() == null || l.getPlugin() == p) {
                    p.confirmCallBack(e);
                }
            }
            return;
        }
        throw new IllegalStateException("no confirm waits for an answer");
    }

    /** The user clicks a row of an entry grid: it becomes the current row and the grid's row listeners hear it. */
    private static void rowClick(FormView view, String grid, int row) {
        Control c = view.getControl(grid);
        view.getModel().setEntryCurrentRowIndex(grid, row);
        for (kd.bos.form.control.events.RowClickEventListener l : c.listeners(kd.bos.form.control.events.RowClickEventListener.class)) {
            l.entryRowClick(new kd.bos.form.control.events.RowClickEvent(c, row));
        }
    }

    /** The user clicks a cell (or a hyperlink cell) of an entry grid; the grid's listeners hear it. */
    private static void gridClick(FormView view, String grid, String field, int row, boolean link) {
        Control c = view.getControl(grid);
        view.getModel().setEntryCurrentRowIndex(grid, row);
        if (link) {
            for (kd.bos.form.events.HyperLinkClickListener l : c.listeners(kd.bos.form.events.HyperLinkClickListener.class)) {
                l.hyperLinkClick(new kd.bos.form.events.HyperLinkClickEvent(c, field, row));
            }
        } else {
            for (kd.bos.form.control.events.CellClickListener l : c.listeners(kd.bos.form.control.events.CellClickListener.class)) {
                l.cellClick(new kd.bos.form.control.events.CellClickEvent(c, field, row));
            }
        }
    }

    /**
     * The user opens the picker (F7) of a basedata field: its listeners filter it and it prints the records it
     * lists; picked records are set into the field (from the row on) and heard by its after-F7 listeners.
     */
    /** The user types into a basedata field: records whose number or name holds the text, as the field's listeners leave them. */
    private static void fuzzy(FormView view, String key, String text) {
        kd.bos.form.field.BasedataEdit edit = view.getControl(key);
        String entity = ((kd.bos.entity.property.BasedataProp) edit.getProperty()).getBaseEntityId();
        List<Object> data = new ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject o : Query.records(entity, new kd.bos.orm.query.QFilter[] {
            new kd.bos.orm.query.QFilter("number", "like", "%" + text + "%").or("name", "like", "%" + text + "%")})) {
            JSONObject row = new JSONObject();
            row.put("id", o.getPkValue());
            row.put("number", o.get("number"));
            row.put("name", o.get("name"));
            data.add(row);
        }
        kd.bos.form.field.events.BasedataFuzzySearchEvent e = new kd.bos.form.field.events.BasedataFuzzySearchEvent(edit, data);
        for (kd.bos.form.field.events.BasedataFuzzySearchListener l : edit.listeners(kd.bos.form.field.events.BasedataFuzzySearchListener.class)) {
            l.handleData(e);
        }
        Host.print("fuzzy " + key + " lists " + data);
    }

    private static void f7(FormView view, String key, int row, JSONArray pick, JSONObject step) {
        kd.bos.form.field.BasedataEdit edit = view.getControl(key);
        Object prop = edit.getProperty();
        String entity = prop instanceof kd.bos.entity.property.BasedataProp ? ((kd.bos.entity.property.BasedataProp) prop).getBaseEntityId()
                : ((kd.bos.entity.property.MulBasedataProp) prop).getBaseEntityId();
        for (java.util.Map.Entry<String, kd.bos.entity.EntityType> en : view.getModel().getDataEntityType().getAllEntities().entrySet()) {
            if (row >= 0 && en.getValue().getFields().containsKey(key) && en.getValue() != view.getModel().getDataEntityType()) {
                view.getModel().setEntryCurrentRowIndex(en.getKey(), row);
            }
        }
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        p.setLookUp(true);
        kd.bos.form.field.events.BeforeF7SelectEvent e = new kd.bos.form.field.events.BeforeF7SelectEvent(edit, edit.getProperty(), Math.max(row, 0), p);
        for (kd.bos.form.field.events.BeforeF7SelectListener l : edit.listeners(kd.bos.form.field.events.BeforeF7SelectListener.class)) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            Host.print("f7 " + key + " cancelled");
            return;
        }
        List<kd.bos.orm.query.QFilter> filters = new ArrayList<>(p.getListFilterParameter().getQFilters());
        filters.addAll(e.getCustomQFilters());
        if (p.getListFilterParameter().getFilter() != null) {
            filters.add(p.getListFilterParameter().getFilter());
        }
        if (edit.getQFilter() != null) {
            filters.add(edit.getQFilter());
        }
        // No lookup list form is opened here: the matching records are only listed, and the ids
        // picked in the step are set straight into the field, whereas the platform shows a list
        // form for the user to pick from.
        ListView.listRecords("f7 " + key, entity, filters);
        if (pick == null) {
            return;
        }
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        for (int i = 0; i < pick.size(); i++) {
            kd.bos.entity.datamodel.ListSelectedRow selected = new kd.bos.entity.datamodel.ListSelectedRow(pick.get(i));
            // "entries": the entry rows picked in a list that shows entry rows (one per picked record)
            selected.setEntryPrimaryKeyValue(step.getJSONArray("entries") == null ? null : step.getJSONArray("entries").getLong(i));
            rows.add(selected);
        }
        if (prop instanceof kd.bos.entity.property.MulBasedataProp) {
            view.getModel().setValue(key, pick, row);
        } else {
            for (int i = 0; i < pick.size(); i++) {
                view.getModel().setValue(key, pick.get(i), row < 0 ? row : row + i);
            }
        }
        kd.bos.form.field.events.AfterF7SelectEvent after = new kd.bos.form.field.events.AfterF7SelectEvent(edit, rows, Math.max(row, 0));
        after.setInputText(step.getString("text"));
        for (kd.bos.form.field.events.AfterF7SelectListener l : edit.listeners(kd.bos.form.field.events.AfterF7SelectListener.class)) {
            l.afterF7Select(after);
        }
    }

    /** The user clicks a hyperlink cell of a list row: unless a plug-in cancels, the row's bill opens. */
    private static void link(ListView view, String field, int row, Object entry) {
        Object pk = view.getRows().get(row).get("id");
        JSONObject item = new JSONObject();
        item.put("id", pk);
        item.put("entry", entry);
        view.select(java.util.Collections.singletonList(item));
        kd.bos.form.events.HyperLinkClickArgs args = new kd.bos.form.events.HyperLinkClickArgs(
                new kd.bos.form.events.HyperLinkClickEvent(view, field, row));
        for (AbstractFormPlugin p : view.getPlugins()) {
            if (p instanceof kd.bos.list.plugin.AbstractListPlugin) {
                ((kd.bos.list.plugin.AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            BillShowParameter b = new BillShowParameter();
            b.setFormId(view.getBillFormId());
            b.setPkId(pk);
            b.setStatus(OperationStatus.VIEW);
            view.showForm(b);
        }
    }

    /** The user asks to see the record behind a basedata field: unless a listener cancels, it opens read only. */
    private static void viewDetail(FormView view, String key) {
        kd.bos.form.field.BasedataEdit edit = view.getControl(key);
        Object pk = ((kd.bos.dataentity.entity.DynamicObject) view.getModel().getValue(key)).getPkValue();
        kd.bos.form.field.events.BeforeF7ViewDetailEvent e = new kd.bos.form.field.events.BeforeF7ViewDetailEvent(edit, pk);
        for (kd.bos.form.field.events.BeforeF7ViewDetailListener l : edit.listeners(kd.bos.form.field.events.BeforeF7ViewDetailListener.class)) {
            l.beforeF7ViewDetail(e);
        }
        if (!e.isCancel()) {
            BillShowParameter b = new BillShowParameter();
            b.setFormId(((kd.bos.entity.property.BasedataProp) edit.getProperty()).getBaseEntityId());
            b.setPkId(pk);
            b.setStatus(OperationStatus.VIEW);
            view.showForm(b);
        }
    }

    /**
     * Basedata given by code (a JSON string: its number; an object: {searchKey: value}), also in entry rows, is
     * searched; the plug-ins may narrow or add what was found. Each code must end with one record.
     */
    private static boolean resolveCodes(FormView view, JSONObject row, int i) {
        java.util.Map<kd.bos.entity.datamodel.BasedataItem, List<Object>> found = new java.util.LinkedHashMap<>();
        java.util.Map<kd.bos.entity.datamodel.BasedataItem, JSONObject> owners = new java.util.HashMap<>();
        findCodes(Meta.type(view.getEntityId()), row, found, owners);
        kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs q = new kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs(view, found);
        for (AbstractFormPlugin p : found.isEmpty() ? new ArrayList<AbstractFormPlugin>() : view.getPlugins()) {
            p.queryImportBasedata(q);
        }
        for (java.util.Map.Entry<kd.bos.entity.datamodel.BasedataItem, List<Object>> f : found.entrySet()) {
            List<Object> ids = new ArrayList<>(new java.util.LinkedHashSet<>(f.getValue()));
            if (ids.size() != 1) {
                Host.print("import row " + i + " cancelled: " + f.getKey().getFieldKey() + " " + f.getKey().getSearchValue()
                        + " matches " + ids.size() + " records");
                return false;
            }
            owners.get(f.getKey()).put(f.getKey().getFieldKey(), ids.get(0));
        }
        return true;
    }

    private static void findCodes(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, JSONObject row,
            java.util.Map<kd.bos.entity.datamodel.BasedataItem, List<Object>> found, java.util.Map<kd.bos.entity.datamodel.BasedataItem, JSONObject> owners) {
        for (String key : row.keySet()) {
            Object prop = type.getProperty(key);
            Object v = row.get(key);
            if (prop instanceof kd.bos.entity.property.EntryProp && v instanceof JSONArray) {
                for (Object r : (JSONArray) v) {
                    findCodes(((kd.bos.entity.property.EntryProp) prop).getItemType(), (JSONObject) r, found, owners);
                }
            } else if (prop instanceof kd.bos.entity.property.BasedataProp && (v instanceof String || v instanceof JSONObject)) {
                String entity = ((kd.bos.entity.property.BasedataProp) prop).getBaseEntityId();
                String searchKey = v instanceof String ? "number" : ((JSONObject) v).keySet().iterator().next();
                String value = v instanceof String ? (String) v : ((JSONObject) v).getString(searchKey);
                List<Object> ids = new ArrayList<>();
                Query.records(entity, new kd.bos.orm.query.QFilter(searchKey, "=", value).toArray()).forEach(o -> ids.add(o.getPkValue()));
                kd.bos.entity.datamodel.BasedataItem item = new kd.bos.entity.datamodel.BasedataItem(entity, key, searchKey, value);
                found.put(item, ids);
                owners.put(item, row);
            }
        }
    }

    /**
     * Imports source rows into the form's entity: each row passes beforeImportData and the basedata lookup; the
     * form's model then holds it for afterImportData (unless a plug-in turned that off) before it is saved.
     */
    private static void importRows(FormView view, JSONArray rows) {
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            kd.bos.entity.datamodel.events.BeforeImportDataEventArgs e =
                    new kd.bos.entity.datamodel.events.BeforeImportDataEventArgs(view, row);
            kd.bos.entity.datamodel.AbstractFormDataModel model = (kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel();
            kd.bos.dataentity.entity.DynamicObject shown = model.getDataEntity();
            // the plug-ins see the new record: what they set on the model is kept where the row itself gives no value
            kd.bos.dataentity.entity.DynamicObject written = Store.fromJson(Meta.type(view.getEntityId()), new JSONObject());
            model.load(written);
            for (AbstractFormPlugin p : view.getPlugins()) {
                p.beforeImportData(e);
            }
            model.load(shown);
            if (e.isCancel()) {
                Host.print("import row " + i + " cancelled: " + e.getCancelMessage());
                continue;
            }
            if (!resolveCodes(view, row, i)) {
                continue;
            }
            kd.bos.dataentity.entity.DynamicObject record = Store.fromJson(Meta.type(view.getEntityId()), row);
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : record.getDataEntityType().getProperties()) {
                Object v = written.get(p.getName());
                if (!row.containsKey(p.getName()) && v != null && !(v instanceof kd.bos.dataentity.entity.DynamicObjectCollection)) {
                    record.set(p.getName(), v);
                }
            }
            model.load(record);
            for (AbstractFormPlugin p : e.isFireAfterImportData() ? view.getPlugins() : new ArrayList<AbstractFormPlugin>()) {
                p.afterImportData(new kd.bos.entity.datamodel.events.ImportDataEventArgs(view, row));
            }
            Host.print("imported " + view.getEntityId() + "#" + Host.store.save(model.getDataEntity()));
            model.load(shown);
        }
    }

    private static void event(FormView view, String name, JSONObject s) {
        for (AbstractFormPlugin p : view.getPlugins()) {
            // A step can raise only pageRelease and clientCallBack here, while the platform raises
            // these among many other form events.
            switch (name) {
                case "pageRelease":
                    p.pageRelease(new EventObject(view));
                    break;
                case "clientCallBack":
                    p.clientCallBack(new ClientCallBackEvent(view, s.getString("name")));
                    break;
                default:
                    throw new IllegalArgumentException("unknown event " + name);
            }
        }
    }
}
