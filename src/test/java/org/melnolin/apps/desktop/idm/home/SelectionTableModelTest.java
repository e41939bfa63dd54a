/*
 * Checks how SelectionTableModel turns SelectionEntry objects into rows: column 0 holds the
 * adapter strings, column 1 the description and column 2 the status, while getSelectionEntry maps
 * a row index back to its entry. A row index outside the table gives null rather than an
 * exception.
 */
package org.melnolin.apps.desktop.idm.home;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.melnolin.apps.desktop.idm.home.SelectionEntry.EntryType;

class SelectionTableModelTest {

    @Test
    void rowsShowAdapterDescriptionAndStatusOfEachEntry() {
        // An available-preset entry whose two adapter strings are shown in column 0 as given.
        SelectionEntry preset = new BasicSelectionEntry(EntryType.AVAIL_PRESET, new String[] {"/dev/ttyS0", "lab"}, "bench", SelectionFilter.SERIAL);
        SelectionEntry connect = new BasicSelectionEntry(EntryType.ADAPTER, "Connect", "", SelectionFilter.UDP_CLIENT);
        SelectionTableModel model = new SelectionTableModel();

        // Two entries give two rows in list order.
        model.refreshData(Arrays.asList(preset, connect));

        assertEquals(2, model.getRowCount());
        assertArrayEquals(new String[] {"/dev/ttyS0", "lab"}, (String[]) model.getValueAt(0, 0));
        assertEquals("bench", model.getValueAt(0, 1));
        // The status column is a String array; an available preset shows "Available".
        assertArrayEquals(new String[] {"Available"}, (String[]) model.getValueAt(0, 2));
        assertSame(connect, model.getSelectionEntry(1));
        // no selection (-1) and stale rows give no entry
        assertNull(model.getSelectionEntry(-1));
        assertNull(model.getSelectionEntry(2));
    }
}
