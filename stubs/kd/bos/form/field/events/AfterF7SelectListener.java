// Stand-in for the host platform: hears the rows picked in a picker (F7).
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
