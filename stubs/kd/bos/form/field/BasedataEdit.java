// Stand-in for the host platform: the edit control of a basedata field; its picker (F7) lists the referenced entity.
package kd.bos.form.field;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private QFilter qFilter;

    public void addBeforeF7SelectListener(BeforeF7SelectListener l) {
        listeners.add(l);
    }

    public void addBasedataFuzzySearchListener(kd.bos.form.field.events.BasedataFuzzySearchListener l) {
        listeners.add(l);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener l) {
        listeners.add(l);
    }

    public void addBeforeF7ViewDetailListener(kd.bos.form.field.events.BeforeF7ViewDetailListener l) {
        listeners.add(l);
    }

    /** A filter that the picker always applies. */
    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
