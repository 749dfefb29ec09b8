// Stand-in for the host platform: text was entered in a search box.
package kd.bos.form.control.events;

import java.util.EventObject;

public class SearchEnterEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public SearchEnterEvent(Object source) {
        super(source);
    }
}
