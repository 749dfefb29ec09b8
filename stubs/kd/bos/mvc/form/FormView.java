// Stand-in for the host platform: an open form: its model, plug-ins, controls and what it shows.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.DefaultBillFormOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.stub.Forms;
import kd.bos.stub.Host;
import kd.bos.stub.Meta;
import kd.bos.stub.Ops;

public class FormView implements IFormView {
    protected final FormShowParameter parameter;
    protected final String metaId;
    protected final List<AbstractFormPlugin> plugins;
    protected AbstractFormDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final IPageCache pageCache = new PageCache();
    private Object returnData;
    private ConfirmCallBackListener pendingConfirm;
    /** The operation that runs now. */
    protected AbstractOperate operate;

    public FormView(FormShowParameter parameter, String metaId, List<AbstractFormPlugin> plugins) {
        this.parameter = parameter;
        this.metaId = metaId;
        this.plugins = plugins;
    }

    public void setModel(AbstractFormDataModel model) {
        this.model = model;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public String getMetaId() {
        return metaId;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return Meta.entityOf(metaId);
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = Forms.control(controlType(key));
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    /** A control's type: from the metadata's "controls", else from its field's kind. */
    private String controlType(String key) {
        String declared = Meta.section(metaId, "controls").getString(key);
        if (declared != null) {
            return declared;
        }
        IDataEntityProperty p = null;
        try {
            p = model == null ? null : model.getProperty(key);
        } catch (IllegalArgumentException e) {
            try {
                model.getEntryEntity(key);
                return "EntryGrid";
            } catch (IllegalArgumentException notEntry) {
                return "Control";
            }
        }
        if (p instanceof EntryProp) {
            return "EntryGrid";
        }
        return p instanceof FieldProp ? Forms.editOf(((FieldProp) p).getKind()) : "Control";
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return Host.views.get(parameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.views.get(pageId);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        Host.print("visible " + visible + ": " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        Host.print("enable " + enable + ": " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        Host.print("enable " + enable + " row " + row + ": " + String.join(",", keys));
    }

    /**
     * Here and in the tip, error and success notifications below, this stub only prints a line,
     * whereas the platform shows the text to the user on the client.
     */
    @Override
    public void showMessage(String msg) {
        Host.print("message: " + msg);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        Host.print("message: " + msg + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    @Override
    public void showTipNotification(String msg) {
        Host.print("tip: " + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        Host.print("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        Host.print("success: " + msg);
    }

    /**
     * The delay is ignored in this stub, whereas the platform uses it as the time the notification
     * stays on screen.
     */
    @Override
    public void showSuccessNotification(String msg, Integer delay) {
        showSuccessNotification(msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, type, listener, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        showConfirm(msg, detail, options, type, listener, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        // The platform shows a dialog and calls the listener's plug-in back with the user's
        // answer. Here the confirm is only printed and kept until takeConfirm hands it on. The
        // custom button names are ignored, and a second confirm replaces the first one still
        // waiting.
        pendingConfirm = listener;
        Host.print("confirm: " + msg + " [" + options + (listener == null ? "" : " " + listener.getCallBackId()) + "]");
    }

    /** Takes the confirm that waits for an answer. */
    public ConfirmCallBackListener takeConfirm() {
        ConfirmCallBackListener l = pendingConfirm;
        pendingConfirm = null;
        return l;
    }

    @Override
    public void showForm(FormShowParameter p) {
        p.setParentPageId(getPageId());
        // The host hands custom params from page to page serialised: an enum arrives as its name.
        p.getCustomParams().replaceAll((k, v) -> v instanceof Enum ? ((Enum<?>) v).name() : v);
        Forms.open(p);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = Ops.type(metaId, operateKey);
        AbstractOperate op = Meta.form(metaId) != null && Meta.form(metaId).getString("entity") != null
                ? new DefaultBillFormOperate(operateKey, type, option, this) : new FormOperate(operateKey, type, option, this);
        ListSelectedRowCollection selected = selectedForOperation();
        Object def = Meta.section(metaId, "operations").get(operateKey);
        if (selected != null && selected.isEmpty() && def instanceof JSONObject && ((JSONObject) def).getBooleanValue("needSelectData")) {
            // An operation on the selected rows is refused when none is selected, before the plug-ins hear it.
            showTipNotification("请选择要执行的数据。");
            OperationResult refused = new OperationResult();
            refused.setSuccess(false);
            return refused;
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selected);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
            if (before.isCancel()) {
                break;
            }
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            Host.print("operation " + operateKey + " cancelled" + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            return result;
        }
        operate = op;
        result = doOperation(operateKey, type, option);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result, selected);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        return result;
    }

    protected ListSelectedRowCollection selectedForOperation() {
        return null;
    }

    /** The work of a form operation on the model and the store. */
    protected OperationResult doOperation(String key, String type, OperateOption option) {
        JSONObject def = Meta.section(metaId, "operations").getJSONObject(key);
        String entry = def == null ? null : def.getString("entry");
        switch (type) {
            case "save": case "submit": case "unsubmit": case "audit": case "unaudit": case "delete": {
                if (!option.getVariables().isEmpty()) {
                    Host.print("operation " + key + " with " + option);
                }
                OperationResult r = Ops.run(key, getEntityId(), new kd.bos.dataentity.entity.DynamicObject[] {model.getDataEntity()}, option);
                model.setDataChanged(false);
                return r;
            }
            case "newentry":
                model.createNewEntryRow(entry != null ? entry : firstEntry());
                break;
            case "deleteentry": {
                String e = entry != null ? entry : firstEntry();
                // Several rows selected in the grid: those go; otherwise the current row.
                int[] selected = controls.get(e) instanceof kd.bos.form.control.EntryGrid
                        ? ((kd.bos.form.control.EntryGrid) controls.get(e)).getSelectRows() : new int[0];
                if (selected.length > 1) {
                    model.deleteEntryRows(e, selected);
                } else {
                    model.deleteEntryRow(e, model.getEntryCurrentRowIndex(e));
                }
                break;
            }
            case "new":
                Forms.newData(this);
                break;
            case "refresh":
                Forms.refresh(this);
                break;
            case "copy":
                Forms.copyData(this);
                break;
            case "close":
                close();
                break;
            default:
                if (def != null && def.getJSONArray("plugins") != null && !def.getJSONArray("plugins").isEmpty()) {
                    return Ops.run(key, getEntityId(), new kd.bos.dataentity.entity.DynamicObject[] {model.getDataEntity()}, option);
                }
                Host.print("operation " + key + " (" + type + ")" + (option.getVariables().isEmpty() ? "" : " option " + option));
        }
        return new OperationResult();
    }

    private String firstEntry() {
        for (String name : model.getDataEntityType().getAllEntities().keySet()) {
            if (!name.equals(model.getDataEntityType().getName())) {
                return name;
            }
        }
        throw new IllegalStateException("form " + metaId + " has no entry");
    }

    /**
     * These updateView overloads do nothing in this stub, whereas the platform sends the model's
     * current values to the client for the whole form, a control or a row.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        Host.print("return data " + Host.show(data));
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        close(false);
    }

    /**
     * The user's close (user true): a bill form whose data changed since it was shown or saved asks first,
     * unless a plug-in's beforeClosed turned that check off.
     */
    public void close(boolean user) {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : plugins) {
            p.beforeClosed(e);
        }
        if (e.isCancel()) {
            return;
        }
        if (user && e.isCheckDataChange() && model.isDataChanged() && model instanceof kd.bos.mvc.bill.BillModel
                && !(parameter instanceof kd.bos.list.ListShowParameter)) {
            showConfirm("检测到您有更改内容，是否不保存直接退出？", MessageBoxOptions.YesNo, new ConfirmCallBackListener("closecheck", this));
            return;
        }
        closed();
    }

    /** Closes the form without asking: the page goes, and the parent hears its close callback. */
    public void closed() {
        Host.views.remove(getPageId());
        Host.print("closed " + metaId);
        for (AbstractFormPlugin p : plugins) {
            p.pageRelease(new java.util.EventObject(this));
        }
        FormView parent = (FormView) getParentView();
        if (parent != null && parameter.getCloseCallBack() != null) {
            ClosedCallBackEvent ev = new ClosedCallBackEvent(parent, parameter.getCloseCallBack().getActionId(), returnData);
            for (AbstractFormPlugin p : parent.getPlugins()) {
                if (p == parameter.getCloseCallBack().getPlugin()
                        || parameter.getCloseCallBack().getPlugin() == null && p.getClass().getName().equals(parameter.getCloseCallBack().getClassName())) {
                    p.closedCallBack(ev);
                }
            }
        }
    }

    /**
     * This does nothing in this stub, whereas the platform sends the other view's pending client
     * actions along with this page's response.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * This only prints the address in this stub, whereas the platform opens it in the user's
     * browser.
     */
    @Override
    public void openUrl(String url) {
        Host.print("open url " + url);
    }

    /**
     * This only prints the name in this stub, whereas the platform has the client call the
     * plug-ins' clientCallBack after the given milliseconds, so no callback follows from this
     * method.
     */
    @Override
    public void addClientCallBack(String name, int milliseconds) {
        Host.print("client callback " + name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == kd.bos.form.IClientViewProxy.class) {
            return (T) (kd.bos.form.IClientViewProxy) (action, param) -> {
                Host.print("client action " + action + " " + param);
                if ("addClientCallBack".equals(action)) {
                    // the client calls back at once with the callback's name
                    kd.bos.form.events.ClientCallBackEvent e = new kd.bos.form.events.ClientCallBackEvent(this,
                            String.valueOf(((Map<?, ?>) param).get("name")));
                    for (AbstractFormPlugin p : plugins) {
                        p.clientCallBack(e);
                    }
                }
            };
        }
        return null;
    }

    /**
     * This only prints the change in this stub, whereas the platform applies the new properties to
     * the control on the client.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> props) {
        Host.print("control " + key + " " + props);
    }

    @Override
    public String toString() {
        return metaId + Arrays.asList(getPageId());
    }
}
