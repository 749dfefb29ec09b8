// Stand-in for the host platform: the edit control of a combo field; it shows the items it is given.
package kd.bos.form.field;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.stub.Host;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        // Only writes the items to the host log; the platform's ComboEdit sets them as the field's
        // drop-down choices.
        Host.print("combo " + key + ": " + items.stream().map(i -> i.getValue() + " " + i.getCaption())
                .collect(Collectors.joining(", ")));
    }
}
