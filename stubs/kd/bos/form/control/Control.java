// Stand-in for the host platform: a control of a form, found by its key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    protected final List<Object> listeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The listeners registered on this control that are of the given kind. */
    public <T> List<T> listeners(Class<T> kind) {
        List<T> out = new ArrayList<>();
        for (Object l : listeners) {
            if (kind.isInstance(l) && !out.contains(l)) {
                out.add(kind.cast(l));
            }
        }
        return out;
    }

    public void addClickListener(ClickListener l) {
        listeners.add(l);
    }

    public void addItemClickListener(ItemClickListener l) {
        listeners.add(l);
    }
}
