package org.melnolin.apps.desktop.idm.graphic;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JTable;

/**
 * Mouse listener of the scope plot. It acts on the row selected in the signal table (signal mode) 
 * or in the cursor table (cursor mode): a click moves the signal offset or sets the cursor, 
 * the wheel zooms the signal or moves the cursor; with Ctrl or Shift held, the wheel moves 
 * the signal offset or changes the cursor step.
 */
public class ScopeMouseListener extends MouseAdapter {

	private final JTable signalTable;
	private final JTable cursorTable;
	private boolean signalMode = true;

	public ScopeMouseListener(JTable signalTable, JTable cursorTable) {
		this.signalTable = signalTable;
		this.cursorTable = cursorTable;
	}

	/**
	 * @param signalMode true to act on the signal table, false to act on the cursor table
	 */
	public void setSignalMode(boolean signalMode) {
		this.signalMode = signalMode;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		int row = getSelectedRow();
		// A click with no valid selected row does nothing.
		if (row < 0)
			return;
		if (signalMode) {
			((ScopeTableModel) signalTable.getModel()).processParameterMouseEvent(row, e.getX(), e.getY());
		} else {
			((CursorTableModel) cursorTable.getModel()).processCursorMouseEvent(row, e.getX(), e.getY());
		}
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		int row = getSelectedRow();
		// Wheels that scroll in fractions can report a rotation of 0; such events are ignored.
		if (row < 0 || e.getWheelRotation() == 0)
			return;
		// A negative rotation means the wheel moved up. The signal methods get the opposite flag,
		// the cursor methods get it as is.
		boolean up = e.getWheelRotation() < 0;
		boolean modified = e.isControlDown() || e.isShiftDown();
		if (signalMode) {
			ScopeTableModel model = (ScopeTableModel) signalTable.getModel();
			if (modified) {
				model.adjustParameterOffset(!up, row);
			} else {
				model.adjustParameterInterval(!up, row);
			}
		} else {
			CursorTableModel model = (CursorTableModel) cursorTable.getModel();
			if (modified) {
				model.adjustCursorInterval(up, row);
			} else {
				model.adjustCursorValue(up, row);
			}
		}
	}

	/**
	 * Returns the model index, so sorted or filtered views address the right row, or -1 when there
	 * is none.
	 */
	private int getSelectedRow() {
		JTable table = signalMode ? signalTable : cursorTable;
		int row = table.getSelectedRow();
		// the selection may still point past the rows of a filter set since
		return row < 0 || row >= table.getRowCount() ? -1 : table.convertRowIndexToModel(row);
	}
}
