// Stand-in for the host platform: a rich-text editor; it holds the text it shows.
package kd.bos.form.control;

import kd.bos.form.control.events.InputFocusListener;
import kd.bos.stub.Host;

public class RichTextEditor extends Control {
    private String text = "";

    public void setText(String text) {
        this.text = text;
        Host.print("text " + key + " = " + text);
    }

    public String getText() {
        return text;
    }

    public void addInputFocusListener(InputFocusListener l) {
        listeners.add(l);
    }
}
