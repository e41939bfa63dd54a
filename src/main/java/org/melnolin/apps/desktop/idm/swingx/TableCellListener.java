package org.melnolin.apps.desktop.idm.swingx;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

/**
 * Listens to the cell edits of a table and runs an action, with this listener as the event source, 
 * each time an edit is stopped (not canceled) with a value other than the cell's previous one.
 */
public class TableCellListener implements PropertyChangeListener {

	private final JTable table;
	private final Action action;

	private TableCellEditor editor;
	private int column;
	private Object oldValue;
	private Object newValue;

	/**
	 * Records how the current edit ended; newValue decides in propertyChange whether the action
	 * runs.
	 */
	private final CellEditorListener editorListener = new CellEditorListener() {
		@Override
		public void editingStopped(ChangeEvent e) {
			// Runs before the table removes the editor, so the property change that follows sees
			// the stopped value.
			newValue = editor.getCellEditorValue();
		}

		@Override
		public void editingCanceled(ChangeEvent e) {
			// A canceled edit leaves null, so no action runs.
			newValue = null;
		}
	};

	public TableCellListener(JTable table, Action action) {
		this.table = table;
		this.action = action;
		// The table reports "tableCellEditor" changes both when an edit starts and when it ends.
		table.addPropertyChangeListener(this);
	}

	/** @return the model column of the last edited cell */
	public int getColumn() {
		return column;
	}

	/** @return the value the last edit stopped with */
	public Object getNewValue() {
		return newValue;
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		if ("tableCellEditor".equals(e.getPropertyName())) {
			if (table.isEditing()) {
				// the editing row and column are set after the editor
				SwingUtilities.invokeLater(this::startEdit);
			} else if (editor != null) {
				// The edit has ended: detach from this editor so a later edit elsewhere cannot
				// overwrite newValue.
				editor.removeCellEditorListener(editorListener);
				editor = null;
				// The action runs only for a stopped edit whose value differs from the old one;
				// cancels (null) and unchanged values are skipped.
				if (newValue != null && !newValue.equals(oldValue)) {
					action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
				}
			}
		}
	}

	/** Records the cell whose edit has started; registered after the table, so it hears of the edit's end first. */
	private void startEdit() {
		// Nothing to do if the edit already ended before this deferred call ran, or if this edit
		// is already recorded.
		if (!table.isEditing() || editor != null)
			return;
		editor = table.getCellEditor();
		// Kept as a model index, so reordering columns in the view does not change it.
		column = table.convertColumnIndexToModel(table.getEditingColumn());
		oldValue = table.getValueAt(table.getEditingRow(), table.getEditingColumn());
		newValue = null;
		editor.addCellEditorListener(editorListener);
	}
}
