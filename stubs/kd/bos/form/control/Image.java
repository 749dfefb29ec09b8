// Stand-in for the host platform: an image control that also takes uploads.
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;

public class Image extends Control {
    public void addUploadListener(UploadListener l) {
        listeners.add(l);
    }
}
