// Stand-in for the host platform: form metadata (configuration and operations), read from the form metadata files.
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.stub.Meta;
import kd.bos.stub.Ops;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(formId);
    }

    /** The operation of the entity with its metadata "parameter" (empty when it has none). */
    public static AbstractOperate getFormOperation(String entityId, String operateKey) {
        AbstractOperate op = new FormOperate(operateKey, Ops.type(entityId, operateKey), OperateOption.create(), null);
        JSONObject def = Meta.section(entityId, "operations").getJSONObject(operateKey);
        if (def != null && def.getJSONObject("parameter") != null) {
            op.getParameter().putAll(def.getJSONObject("parameter"));
        }
        return op;
    }
}
