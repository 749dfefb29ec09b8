// Stand-in for the host platform: the edit control of a field.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public IDataEntityProperty getProperty() {
        return view.getModel().getProperty(key);
    }

    public void setMustInput(boolean mustInput) {
        // Only logs the flag here; the platform's FieldEdit marks the field as required on the
        // form.
        kd.bos.stub.Host.print("mustinput " + key + ": " + mustInput);
    }
}
