// Stand-in for the host platform: the edit control of a text field.
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
    /** Hears the button of the text cell. */
    public void addButtonClickListener(ClickListener l) {
        listeners.add(l);
    }
}
