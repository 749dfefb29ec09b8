// Stand-in for the host platform: a panel of a form.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.stub.Host;

public class Container extends Control {
    public void setCollapse(boolean collapse) {
        Host.print("collapse " + key + ": " + collapse);
    }
}
