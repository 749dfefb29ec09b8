// Stand-in for the host platform: an operation invoked on a form.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private final String operateKey;
    private final String type;
    private OperateOption option;
    private final IFormView view;
    private final Map<String, Object> parameter = new HashMap<>();

    protected AbstractOperate(String operateKey, String type, OperateOption option, IFormView view) {
        this.operateKey = operateKey;
        this.type = type;
        this.option = option;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public IFormView getView() {
        return view;
    }

    public String getEntityId() {
        return view.getEntityId();
    }

    /** The operation's parameters from the metadata ("parameter" of the operation). */
    public Map<String, Object> getParameter() {
        return parameter;
    }
}
