// Stand-in for the host platform: the data model of a bill form.
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormDataModel;

public class BillModel extends FormDataModel {
    public BillModel(MainEntityType type, Iterable<AbstractFormPlugin> plugins) {
        super(type, plugins);
    }
}
