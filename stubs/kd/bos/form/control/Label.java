// Stand-in for the host platform: a label; it shows the text it is given.
package kd.bos.form.control;

import kd.bos.stub.Host;

public class Label extends Control {
    public void setText(String text) {
        Host.print("label " + key + ": " + text);
    }
}
