// Stand-in for the host platform: the selection and focus of an entry grid.
package kd.bos.form.control;

public class EntryState {
    private final int[] selectedRows;
    private final int focusRow;

    public EntryState(int[] selectedRows, int focusRow) {
        this.selectedRows = selectedRows;
        this.focusRow = focusRow;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }

    public int getFocusRow() {
        return focusRow;
    }
}
