// Stand-in for the host platform: an operation of a bill form.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class DefaultBillFormOperate extends FormOperate {
    public DefaultBillFormOperate(String operateKey, String type, OperateOption option, IFormView view) {
        super(operateKey, type, option, view);
    }
}
