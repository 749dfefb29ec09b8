// Stand-in for the host platform: the grid of an entry; its rows and selection.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows, int focus) {
        // This stub ignores the focus argument and makes the first selected row the current row,
        // while the host focuses the row it is given.
        selectRows(rows);
    }

    public void selectRows(int... rows) {
        this.selectRows = rows;
        if (rows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(key, rows[0]);
        }
    }

    public void addCellClickListener(kd.bos.form.control.events.CellClickListener l) {
        listeners.add(l);
    }

    public void addRowClickListener(kd.bos.form.control.events.RowClickEventListener l) {
        listeners.add(l);
    }

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener l) {
        listeners.add(l);
    }

    /** The selected rows and the focused row (the entry's current row). */
    public EntryState getEntryState() {
        return new EntryState(selectRows, view.getModel().getEntryCurrentRowIndex(key));
    }

    /** Colours cells of the grid. */
    public void setCellStyle(java.util.List<kd.bos.entity.report.CellStyle> styles) {
        for (kd.bos.entity.report.CellStyle style : styles) {
            kd.bos.stub.Host.print("cell style " + style.getFieldKey() + "[" + style.getRow() + "] " + style.getForeColor());
        }
    }

    public String getEntryKey() {
        return key;
    }

    public void setRowLock(Boolean lock, int[] rows) {
        kd.bos.stub.Host.print("row lock " + lock + " " + key + java.util.Arrays.toString(rows));
    }
}
