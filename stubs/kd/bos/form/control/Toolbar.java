// Stand-in for the host platform: a toolbar; its items are clicked, and it may take uploads.
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Control {
    public void addUploadListener(UploadListener l) {
        listeners.add(l);
    }
}
