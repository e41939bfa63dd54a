/*
 * Renders a Color cell by painting one opaque label in that colour and returning that same label
 * for every cell. When bordered, a matte border 2 pixels top and bottom and 5 left and right, in
 * the table's selection or normal background, shrinks the colour to an inset swatch so row
 * selection still shows around it.
 */
package org.melnolin.apps.desktop.idm.graphic;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Table cell renderer showing a colour as the cell background, optionally inside a border.
 */
@SuppressWarnings("serial")
public class ColorRenderer extends JLabel implements TableCellRenderer {

	private final boolean bordered;

	public ColorRenderer(boolean bordered) {
		this.bordered = bordered;
		// A JLabel is not opaque by default, so without this its background colour would not be
		// painted.
		setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, 
			boolean hasFocus, int row, int column) {
		setBackground((Color) value);
		if (bordered) {
			Color border = isSelected ? table.getSelectionBackground() : table.getBackground();
			setBorder(BorderFactory.createMatteBorder(2, 5, 2, 5, border));
		}
		return this;
	}
}
