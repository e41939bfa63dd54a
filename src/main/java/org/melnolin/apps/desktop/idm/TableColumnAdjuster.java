package org.melnolin.apps.desktop.idm;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Fits the column widths of a JTable to the widest of their header and cell contents.
 */
public class TableColumnAdjuster {

	private static final int SPACING = 6;

	private final JTable table;

	public TableColumnAdjuster(JTable table) {
		this.table = table;
	}

	/**
	 * Sets the preferred width of each visible column to the width its header and cells need.
	 */
	public void adjustColumns() {
		for (int col = 0; col < table.getColumnCount(); col++) {
			TableColumn column = table.getColumnModel().getColumn(col);
			// SPACING is added once after the maximum. Example: header 40, widest cell 55 plus
			// intercell width 1 gives 56, so 62.
			int width = Math.max(getHeaderWidth(column), getCellsWidth(col)) + SPACING;
			column.setPreferredWidth(width);
			column.setWidth(width);
		}
	}

	private int getHeaderWidth(TableColumn column) {
		TableCellRenderer renderer = column.getHeaderRenderer();
		// The column's own header renderer wins; else the table's default; a table without a
		// header counts 0.
		if (renderer == null) {
			if (table.getTableHeader() == null)
				return 0;
			renderer = table.getTableHeader().getDefaultRenderer();
		}
		// Row -1 is passed for the header cell.
		Component c = renderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, 
				table.convertColumnIndexToView(column.getModelIndex()));
		return c.getPreferredSize().width;
	}

	private int getCellsWidth(int col) {
		int width = 0;
		// Every row is rendered, so cost grows with rows times columns; an empty table leaves the
		// header width to decide.
		for (int row = 0; row < table.getRowCount(); row++) {
			Component c = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
			width = Math.max(width, c.getPreferredSize().width + table.getIntercellSpacing().width);
		}
		return width;
	}
}
