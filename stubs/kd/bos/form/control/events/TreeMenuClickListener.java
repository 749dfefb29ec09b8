// Stand-in for the host platform: hears clicks on the menus of a navigation tree.
package kd.bos.form.control.events;

public interface TreeMenuClickListener {
}
