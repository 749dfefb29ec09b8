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
        JSONObject s = JSON.parseObject(scenario);
        Host.reset(s.getJSONObject("context"));
        Host.store.load(s.getJSONObject("data"));
        JSONObject open = s.getJSONObject("open");
        if (open != null) {
            attempt(() -> Forms.open(parameter(open)));
        }
        JSONArray steps = s.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            attempt(() -> step(step));
        }
        return new ArrayList<>(Host.lines);
    }

    private static void attempt(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            Host.print("exception: " + e.getClass().getSimpleName() + ": " + e.getMessage());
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
            p.setCustomParams(params);
        }
        return p;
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

    private static void step(JSONObject s) {
        FormView view = current();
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
            view.close();
        } else if (s.containsKey("select")) {
            ((ListView) view).select(s.getJSONArray("select"));
        } else if (s.containsKey("upload")) {
            Control c = view.getControl(s.getString("upload"));
            UploadEvent e = new UploadEvent(c, s.getJSONArray("urls").toArray(), s.getString("upload"));
            for (UploadListener l : listeners(view, c, UploadListener.class)) {
                l.upload(e);
            }
        } else if (s.containsKey("event")) {
            event(view, s.getString("event"), s);
        } else {
            throw new IllegalArgumentException("unknown step " + s);
        }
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
            MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, l.getCallBackId(), MessageBoxResult.valueOf(result), value);
            for (AbstractFormPlugin p : view.getPlugins()) {
                if (l.getPlugin() == null || l.getPlugin() == p) {
                    p.confirmCallBack(e);
                }
            }
            return;
        }
        throw new IllegalStateException("no confirm waits for an answer");
    }

    private static void event(FormView view, String name, JSONObject s) {
        for (AbstractFormPlugin p : view.getPlugins()) {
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
