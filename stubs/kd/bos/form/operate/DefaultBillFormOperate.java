// Stand-in for the host platform: an operation of a bill form.
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class DefaultBillFormOperate extends FormOperate {
    private final List<Consumer<BillShowParameter>> beforeShowBillListeners = new ArrayList<>();

    public DefaultBillFormOperate(String operateKey, String type, OperateOption option, IFormView view) {
        super(operateKey, type, option, view);
    }

    /** Hears the bill's show parameter before the operation opens the bill. */
    public void addBeforeShowBillListener(Consumer<BillShowParameter> listener) {
        beforeShowBillListeners.add(listener);
    }

    public void beforeShowBill(BillShowParameter parameter) {
        for (Consumer<BillShowParameter> listener : beforeShowBillListeners) {
            listener.accept(parameter);
        }
    }
}
