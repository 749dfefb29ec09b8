// Stand-in for the host platform: opens forms and lists from their metadata and fires the opening events.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Forms {
    /**
     * Page ids here are the meta id, a hyphen and this counter, which counts every page any form
     * opens and is never reset, so the third page opened in a run of the JVM gets "x-3" for
     * whatever its meta id x is; the platform gives its pages generated unique ids instead.
     */
    private static int pages;
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.list.",
        "kd.bos.form.container."};

    private Forms() {
    }

    public static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    /** A control of the named type (a simple class name of the host's control packages). */
    public static Control control(String type) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return new Control();
    }

    /** The edit control of a field kind. */
    public static String editOf(String kind) {
        switch (kind) {
            case "basedata":
                return "BasedataEdit";
            case "mulbasedata":
                return "MulBasedataEdit";
            case "combo":
                return "ComboEdit";
            case "decimal": case "price": case "qty":
                return "DecimalEdit";
            case "amount":
                return "AmountEdit";
            case "picture":
                return "PictureEdit";
            default:
                return "TextEdit";
        }
    }

    public static String nextPageId(String formId) {
        return formId + "-" + (++pages);
    }

    /** Opens a form or list: plug-ins from its metadata, then the host's events in order. Null when cancelled. */
    public static IFormView open(FormShowParameter p) {
        return open(p, true);
    }

    /** Without preOpen the preOpenForm event is left out: tests of the jobs behind an opening check start there. */
    static IFormView open(FormShowParameter p, boolean preOpen) {
        boolean list = p instanceof ListShowParameter;
        String metaId = list ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        for (String cls : Meta.list(metaId, list ? "listPlugins" : "plugins")) {
            plugins.add((AbstractFormPlugin) create(cls));
        }
        for (String cls : p.getCustPlugins()) {
            plugins.add((AbstractFormPlugin) create(cls));
        }
        if (p.getPageId() == null) {
            p.setPageId(nextPageId(metaId));
        }
        FormView view = !list ? new FormView(p, metaId, plugins)
                : plugins.stream().anyMatch(kd.bos.list.plugin.StandardTreeListPlugin.class::isInstance)
                ? new kd.bos.mvc.list.TreeListView(p, metaId, plugins) : new ListView(p, metaId, plugins);
        MainEntityType type = Meta.type(Meta.entityOf(metaId));
        boolean bill = Meta.form(metaId) != null && Meta.form(metaId).getString("entity") != null;
        view.setModel(bill ? new BillModel(type, plugins) : new FormDataModel(type, plugins));
        if (list) {
            // A custom param that names a field of the list's model (a filter combo such as
            // cmbstandardlst) presets that field.
            p.getCustomParams().forEach((k, v) -> {
                if (type.getProperty(k) != null) {
                    view.getModel().getDataEntity().set(k, v);
                }
            });
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.setView(view);
        }
        PreOpenFormEventArgs e = new PreOpenFormEventArgs(p);
        for (AbstractFormPlugin plugin : plugins) {
            if (preOpen) {
                plugin.preOpenForm(e);
            }
        }
        String params;
        try {
            params = JSON.toJSONString(p.getCustomParams());
        } catch (RuntimeException ex) {
            params = String.valueOf(p.getCustomParams());
        }
        if (e.isCancel()) {
            Host.print("open cancelled " + metaId + ": " + e.getCancelMessage() + ("{}".equals(params) ? "" : " | params " + params));
            return null;
        }
        Host.views.put(p.getPageId(), view);
        Host.print("opened " + (list ? "list " : "") + metaId + " " + p.getStatus() + " " + p.getOpenStyle().getShowType()
                + ("{}".equals(params) ? "" : " params " + params) + (p.getCaption() == null ? "" : " caption " + p.getCaption()));
        for (AbstractFormPlugin plugin : plugins) {
            plugin.initialize();
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(new EventObject(view));
        }
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof kd.bos.list.plugin.StandardTreeListPlugin) {
                ((kd.bos.list.plugin.StandardTreeListPlugin) plugin).initTreeToolbar(new EventObject(view));
            }
        }
        Object pk = p instanceof BaseShowParameter ? ((BaseShowParameter) p).getPkId() : null;
        if (!list && pk != null && DynamicObject.toLong(pk) != 0L) {
            load(view, pk);
        } else {
            // A list, too, has new data: the fields of its filter panel (preset above).
            if (!list) {
                // The plug-ins' createNewData event, through which a plug-in on the platform can
                // supply new data of its own, is never raised here, here or in newData; the model
                // always builds the new data itself.
                view.getModel().createNewData();
            }
            for (AbstractFormPlugin plugin : plugins) {
                plugin.afterCreateNewData(new EventObject(view));
            }
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeBindData(new EventObject(view));
        }
        if (list) {
            ((ListView) view).refresh();
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterBindData(new EventObject(view));
        }
        // what the plug-ins set while the form opens is no change of the user's
        view.getModel().setDataChanged(false);
        return view;
    }

    private static void load(FormView view, Object pk) {
        DynamicObject stored = Host.store.get(view.getEntityId(), pk);
        if (stored == null) {
            throw new IllegalArgumentException("no record " + view.getEntityId() + "#" + pk);
        }
        DynamicObject data = Host.store.copy(stored);
        if (!data.getDataEntityType().getName().equals(view.getEntityId())) {
            // a form whose entity shares another entity's table sees the record as its own entity
            data = retype(data, Meta.type(view.getEntityId()));
        }
        ((kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel()).load(data);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterLoadData(new EventObject(view));
        }
    }

    private static DynamicObject retype(DynamicObject src, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        DynamicObject o = new DynamicObject(type);
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : src.getDataEntityType().getProperties()) {
            if (!o.containsProperty(p.getName())) {
                continue;
            }
            Object v = src.get(p.getName());
            if (v instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                kd.bos.dataentity.entity.DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) v) {
                    rows.add(retype(row, rows.getDynamicObjectType()));
                }
            } else {
                o.set(p.getName(), v);
            }
        }
        return o;
    }

    /** The "new" operation: new data in the open form. */
    public static void newData(FormView view) {
        view.getModel().createNewData();
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterCreateNewData(new EventObject(view));
        }
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterBindData(new EventObject(view));
        }
    }

    /** The "copy" operation: the open record's data as new data (no ids, status A), then afterCopyData. */
    public static void copyData(FormView view) {
        DynamicObject copy = Host.store.copy(view.getModel().getDataEntity());
        clearIds(copy);
        String statusField = Meta.statusField(view.getEntityId());
        if (copy.containsProperty(statusField)) {
            copy.set(statusField, "A");
        }
        ((kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel()).load(copy);
        Host.print("copied " + view.getEntityId());
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterCopyData(new EventObject(view));
        }
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterBindData(new EventObject(view));
        }
    }

    private static void clearIds(DynamicObject o) {
        o.set("id", 0L);
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp) {
                o.getDynamicObjectCollection(p.getName()).forEach(Forms::clearIds);
            }
        }
    }

    /** The "refresh" operation: the list's rows again, or the form's record from the store. */
    public static void refresh(FormView view) {
        if (view instanceof ListView) {
            ((ListView) view).refresh();
            return;
        }
        Object pk = view.getModel().getDataEntity().getPkValue();
        if (pk != null && DynamicObject.toLong(pk) != 0L && Host.store.get(view.getEntityId(), pk) != null) {
            load(view, pk);
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.afterBindData(new EventObject(view));
            }
        }
    }
}
