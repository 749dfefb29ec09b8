// Stand-in for the host platform: the data model of a dynamic form.
package kd.bos.mvc.form;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormDataModel extends AbstractFormDataModel {
    public FormDataModel(MainEntityType type, Iterable<AbstractFormPlugin> plugins) {
        super(type, plugins);
    }
}
