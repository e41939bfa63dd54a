/*
 * Exercises two editing helpers on plain Swing components: a length-limited document in a text
 * field, and a table listener that runs an action only when a cell edit is committed with a
 * changed value.
 */
package org.melnolin.apps.desktop.idm.swingx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

class SwingxEditTest {

	@Test
	void limitedFieldRefusesAnEntryThatWouldBeTooLong() {
		JTextField field = new JTextField(25);
		field.setDocument(new JFieldLimit(5));

		field.setText("12.5");
		field.setCaretPosition(4);
		// "12.5" plus "67" would make six characters, above the limit of 5, so the insert is
		// refused and the text stays as it was.
		field.replaceSelection("67");
		assertEquals("12.5", field.getText());
		field.replaceSelection("6");
		assertEquals("12.56", field.getText());
		// setText removes the old content before inserting, so a refused six-character insert
		// leaves the field empty.
		field.setText("123456");
		assertEquals("", field.getText());
	}

	@Test
	void stoppedCellEditWithANewValueRunsTheActionOnce() throws Exception {
		DefaultTableModel model = new DefaultTableModel(new Object[][] { { "volt", "1.0" } }, new Object[] { "Name", "Value" });
		JTable table = new JTable(model);
		List<Object[]> edits = new ArrayList<>();
		new TableCellListener(table, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				TableCellListener tcl = (TableCellListener) e.getSource();
				edits.add(new Object[] { tcl.getColumn(), tcl.getNewValue() });
			}
		});

		// Only the first edit counts: the cancelled one and the one that stops with "2.5" already
		// in the cell do not run the action.
		edit(table, "2.5", true);
		edit(table, "9.9", false); // canceled
		edit(table, "2.5", true);  // unchanged

		assertEquals(1, edits.size());
		assertEquals(1, edits.get(0)[0]);
		assertEquals("2.5", edits.get(0)[1]);
	}

	private static void edit(JTable table, String text, boolean stop) throws Exception {
		// Editing is started in its own invokeAndWait so the editor component exists before the
		// next block fetches and fills it.
		SwingUtilities.invokeAndWait(() -> table.editCellAt(0, 1));
		SwingUtilities.invokeAndWait(() -> {
			((JTextField) table.getEditorComponent()).setText(text);
			if (stop) {
				table.getCellEditor().stopCellEditing();
			} else {
				table.getCellEditor().cancelCellEditing();
			}
		});
	}
}
