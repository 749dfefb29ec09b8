// Stand-in for the host platform: the operation engine (save, submit, audit, delete, ... and operation plug-ins).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public final class Ops {
    private Ops() {
    }

    /** The type of an operation of a form or entity: its metadata "type", or its key. */
    public static String type(String formId, String key) {
        Object def = Meta.section(formId, "operations").get(key);
        if (def instanceof JSONObject && ((JSONObject) def).getString("type") != null) {
            return ((JSONObject) def).getString("type");
        }
        return def instanceof String ? (String) def : key;
    }

    /** Runs an operation on stored records (by pk) without a view. */
    public static OperationResult run(String key, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = pk instanceof DynamicObject ? (DynamicObject) pk : Host.store.get(entity, pk);
            if (o != null) {
                objs.add(pk instanceof DynamicObject ? o : Host.store.copy(o));
            }
        }
        return run(key, entity, objs.toArray(new DynamicObject[0]), option);
    }

    /** Runs an operation on the records: its operation plug-ins around the work of its type. */
    public static OperationResult run(String key, String entity, DynamicObject[] objs, OperateOption option) {
        String type = type(entity, key);
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        Object def = Meta.section(entity, "operations").get(key);
        if (def instanceof JSONObject && ((JSONObject) def).getJSONArray("plugins") != null) {
            for (String cls : ((JSONObject) def).getJSONArray("plugins").toJavaList(String.class)) {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Forms.create(cls);
                p.setOption(option == null ? OperateOption.create() : option);
                p.setOperationResult(result);
                p.onPreparePropertys(new PreparePropertysEventArgs());
                plugins.add(p);
            }
        }
        // Of the operation plug-in events only onPreparePropertys, beginOperationTransaction and
        // endOperationTransaction are raised; the platform also raises onAddValidators,
        // beforeExecuteOperationTransaction, afterExecuteOperationTransaction and
        // onReturnOperation, and runs the work in a database transaction that it rolls back on
        // failure, which never happens here.
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beginOperationTransaction(new BeginOperationTransactionArgs(key, objs));
        }
        // A check of the operation (metadata "valid": {"field", "values", "message"}) fails the records whose field has another value.
        JSONObject valid = def instanceof JSONObject ? ((JSONObject) def).getJSONObject("valid") : null;
        for (DynamicObject o : objs) {
            if (valid != null && !valid.getJSONArray("values").contains(o.getString(valid.getString("field")))) {
                result.addError(valid.getString("message"), o.getPkValue());
                continue;
            }
            work(type, entity, o);
            result.getSuccessPkIds().add(o.getPkValue());
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.endOperationTransaction(new EndOperationTransactionArgs(key, objs));
        }
        Host.print("operation " + key + " on " + entity + ": " + result);
        return result;
    }

    private static void work(String type, String entity, DynamicObject o) {
        String status = null;
        switch (type) {
            case "save":
                break;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unsubmit":
            case "unaudit":
                status = "A";
                break;
            case "delete":
                if (Host.store.delete(entity, o.getPkValue())) {
                    Host.print("deleted " + entity + "#" + o.getPkValue());
                }
                return;
            default:
                return;
        }
        String statusField = Meta.statusField(entity);
        if (o.containsProperty(statusField)) {
            o.set(statusField, status != null ? status : "".equals(o.getString(statusField)) ? "A" : o.getString(statusField));
        }
        Host.store.save(o);
        Host.print("saved " + entity + "#" + o.getPkValue() + (status == null ? "" : " billstatus=" + status));
    }
}
