// Stand-in for the host platform: hears the rows that a basedata field's fuzzy search found.
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {
    void handleData(BasedataFuzzySearchEvent event);
}
