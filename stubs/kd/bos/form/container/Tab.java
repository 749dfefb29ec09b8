// Stand-in for the host platform: a tab container; its pages are listed in the form metadata's "tabs" section.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.stub.Host;
import kd.bos.stub.Meta;

public class Tab extends Control {
    private String currentTab;

    /** The active page: the first page until another is activated. */
    public String getCurrentTab() {
        if (currentTab == null && !pages().isEmpty()) {
            currentTab = pages().get(0);
        }
        return currentTab;
    }

    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        for (String page : pages()) {
            items.add(view.getControl(page));
        }
        return items;
    }

    public void addTabSelectListener(TabSelectListener l) {
        listeners.add(l);
    }

    public void updateTabName(String tabKey, String name) {
        Host.print("tab name " + key + "." + tabKey + " = " + name);
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        Host.print("tab " + key + ": " + tabKey);
        kd.bos.form.control.events.TabSelectEvent e = new kd.bos.form.control.events.TabSelectEvent(this, tabKey);
        for (TabSelectListener l : listeners(TabSelectListener.class)) {
            l.tabSelected(e);
        }
    }

    private List<String> pages() {
        com.alibaba.fastjson.JSONArray pages = Meta.section(view.getFormId(), "tabs").getJSONArray(key);
        return pages == null ? new ArrayList<>() : pages.toJavaList(String.class);
    }
}
