/*
 * Edits a colour cell through a borderless button filled with the cell's colour; clicking it opens
 * a JColorChooser starting from that colour. Choosing a colour stores it and stops editing, so the
 * table reads it through getCellEditorValue, while closing the chooser without a choice cancels
 * the edit and the cell keeps its value.
 */
package org.melnolin.apps.desktop.idm.graphic;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Table cell editor of a colour: a click on the cell opens a colour chooser.
 */
@SuppressWarnings("serial")
public class ColorEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

	private final JButton button = new JButton();
	private Color color;

	public ColorEditor() {
		button.setBorderPainted(false);
		button.addActionListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Color chosen = JColorChooser.showDialog(button, "Pick a Color", color);
		if (chosen != null) {
			color = chosen;
			fireEditingStopped();
		} else {
			fireEditingCanceled();
		}
	}

	@Override
	public Object getCellEditorValue() {
		return color;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// Assumes the column holds Color values; the stored colour is what the chooser opens with.
		color = (Color) value;
		button.setBackground(color);
		return button;
	}
}
