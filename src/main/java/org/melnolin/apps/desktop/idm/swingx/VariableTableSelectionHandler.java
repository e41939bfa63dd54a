/*
 * Keeps a button's caption in step with a VariableTreeTable's row selection: the handler registers
 * itself on the table's selection model when built, and each selection change relabels the button
 * "Refresh Selected", or "Refresh Visible" when nothing is selected.
 */
package org.melnolin.apps.desktop.idm.swingx;

import javax.swing.JButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class VariableTableSelectionHandler implements ListSelectionListener {
	private JButton button;
	private VariableTreeTable table;
	
	/**
	 * The constructor sets no caption itself, so the label changes only after the first selection
	 * event or a direct updateButton call.
	 */
	public VariableTableSelectionHandler(VariableTreeTable table, JButton button) {
		this.table = table;
		this.button = button;
		table.getSelectionModel().addListSelectionListener(this);
	}
	
	public static void updateButton(VariableTreeTable table, JButton button) {
		// A null table or button leaves everything unchanged.
		if(table != null && button != null) {
			if (table.getSelectionModel().isSelectionEmpty()) {
				button.setText("Refresh Visible");
				
			} else {
				button.setText("Refresh Selected");
			}
		}
	}
	
	public void valueChanged(ListSelectionEvent e) {
		updateButton(table, button);
	}
	
}
