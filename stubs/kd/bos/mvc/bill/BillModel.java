// Stand-in for the host platform: the data model of a bill form.
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormDataModel;

public class BillModel extends FormDataModel {
    public BillModel(MainEntityType type, Iterable<AbstractFormPlugin> plugins) {
        super(type, plugins);
    }

    public Object getPKValue() {
        return getDataEntity().getPkValue();
    }

    /** Loads the stored record of the pk into the model. */
    public void load(Object pk) {
        load(kd.bos.stub.Host.store.copy(kd.bos.stub.Host.store.get(getDataEntityType().getName(), pk)));
    }
}
