package org.melnolin.apps.desktop.idm.home;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Rows of the selection table: adapter status, description and status of each {@link SelectionEntry}.
 */
class SelectionTableModel extends AbstractTableModel {
    private static final String[] COLUMN_NAMES = {"Adapter", "Description", "Status"};
    private List<SelectionEntry> entries = new ArrayList<>();

    /**
     * Replaces the rows with the given entries.
     */
    void refreshData(List<SelectionEntry> entries) {
        // A copy, so later changes to the caller's list cannot alter rows without a change event.
        this.entries = new ArrayList<>(entries);
        fireTableDataChanged();
    }

    /**
     * @return the entry of the row, null if there is no such row
     */
    SelectionEntry getSelectionEntry(int row) {
        // Out-of-range rows give null here, whereas getValueAt throws for them.
        return row >= 0 && row < entries.size() ? entries.get(row) : null;
    }

    @Override
    public int getRowCount() {
        return entries.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMN_NAMES[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // Only column 1 is plain text; columns 0 and 2 report String[] so a renderer for that
        // class draws them.
        return column == 1 ? String.class : String[].class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        SelectionEntry entry = entries.get(row);
        switch (column) {
            case 0:
                return entry.getAdapterStatus();
            case 1:
                return entry.getFormattedDescription();
            default:
                return entry.getStatus();
        }
    }
}
