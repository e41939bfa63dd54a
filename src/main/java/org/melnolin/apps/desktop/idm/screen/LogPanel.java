/*
 * Shows the newest log entries of one module as a read-only, sortable four-column table, newest
 * first, with error rows tinted coral and warning rows yellow. setFilter picks the module and
 * resets the fetch time. Each update call asks the model to refresh. The model fetches from the
 * log entry manager only if the manager changed since the last fetch, then swaps the rows in on
 * the event thread. Without a filter the table is emptied.
 */
package org.melnolin.apps.desktop.idm.screen;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.melnolin.sn.services.logging.LogEntry;
import org.melnolin.sn.services.logging.LogEntryManager;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

/**
 * Panel showing a table of the newest log entries for the filtered module.
 */
public class LogPanel extends JPanel {
	private static final long serialVersionUID = -7309491978024328991L;

	private static final Color CELL_BACKGROUND_COLOR_DEFAULT = Color.WHITE;
	private static final Color CELL_BACKGROUND_COLOR_ERROR = new Color(255, 127, 80);
	private static final Color CELL_BACKGROUND_COLOR_CHANGED = new Color(247, 254, 46);


	private static ActivityTablePanel instance;

	private JTable logTable;
	private LogTableModel model;

	/**
	 * Time of the last fetch; 0 forces the next refresh to fetch.
	 */
	private long lastUpdated = 0;
	private String filter = null;

	LogPanel() {
		setBounds(200, 200, 600, 500);
		setLayout(new BorderLayout(0, 0));
		JScrollPane scrollPane = new JScrollPane();
		add(scrollPane, BorderLayout.CENTER);

		model = new LogTableModel();
		logTable = new JTable(model);
		scrollPane.setViewportView(logTable);
		logTable.getColumnModel().getColumn(0).setPreferredWidth(60);
		logTable.getColumnModel().getColumn(1).setPreferredWidth(30);
		logTable.getColumnModel().getColumn(2).setPreferredWidth(250);
		logTable.getColumnModel().getColumn(3).setPreferredWidth(5);
		CellRenderer renderer = new CellRenderer();
		for (int x = 0; x < logTable.getColumnCount(); x++) {
			logTable.getColumnModel().getColumn(x).setCellRenderer(renderer);
		}
		logTable.setAutoCreateRowSorter(true);
	}

	public  void setFilter(String device){
		// The filter is a module name, and resetting the fetch time makes the next refresh reload
		// for it.
		filter = device;
		lastUpdated = 0;
	}
	public boolean update(String module, Severity severity, String message) {
		// Only messages for the filtered module, compared ignoring case, trigger a refresh; the
		// return value tells whether one was requested.
		if(filter != null && filter.equalsIgnoreCase(module)){
			model.refreshData();
			return true;
		}
		return false;
	}

	public void update(){
		model.refreshData();
	}



	private class LogTableModel extends AbstractTableModel {

		/**
		 * Serial Version UID.
		 */
		private static final long serialVersionUID = 3838244975483000937L;

		/** Contains all the data that will be displayed */
		private final ArrayList<LogEntry> logs = new ArrayList<>();
		/** The names of all the columns of the table*/
		private final String[] columnNames = {"Last Received", "Severity", "Message", "N"};
		/** Instance of the log entry manager */
		private LogEntryManager logManager;
		/** Formatter for date. */
		private DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
		/** Reused date object. */
		private Date date = new Date();

		/**
		 * Constructor that retrieves the log entry manager instance.
		 */
		public LogTableModel() {
			this.logManager = LogEntryManager.getInstance();
		}

		@Override
		public int getRowCount() {
			return logs.size();
		}

		@Override
		public int getColumnCount() {
			return 4;
		}

		@Override
		public Object getValueAt(int row, int column) {
			// Locks the model, the same lock the row swap in refreshData takes.
			synchronized (this) {
				if(logs.size()>0) {
					// Rows are read from the end, so row 0 is the newest: with 5 entries, row 0
					// shows index 4 and row 4 shows index 0.
					LogEntry log = logs.get(logs.size() - row - 1);

					switch (column) {
						case 0:
							date.setTime(log.last);
							return dateFormat.format(date);
						case 1:
							return log.severity.toString();
						case 2:
							return log.message;
						case 3:
							return log.N;
					}
				}
				// An empty table yields "-" for every cell.
				return "-";
			}
		}

		@Override
		public String getColumnName(int column) {
			return columnNames[column];
		}

		@Override
		public Class getColumnClass(int c) {
			// The column type comes from the first row's value; with no rows every column reports
			// String.
			return getValueAt(0, c).getClass();
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			return false;
		}

		private void  refreshData() {
			try {
				// Fetches only when the manager changed at or after the last fetch. The time is
				// taken before fetching, so an update during the fetch is picked up by the next
				// refresh.
				if (logManager.getLastUpdated() >= lastUpdated) {
					lastUpdated = System.currentTimeMillis();
					// Without a filter, an empty array clears the table.
					final LogEntry[] logData = filter != null ? logManager.getNewestLogs(logManager.getSyncLimit(),filter) : new LogEntry[0];
					// The list is swapped and listeners are notified on the event thread.
					SwingUtilities.invokeLater(() -> {
						synchronized (LogTableModel.this) {
							logs.clear();
							logs.addAll(Arrays.asList(logData));
							fireTableDataChanged();
						}
					});
				}
			} catch (Exception e) {
				Notification.report("Log Table", Severity.WARNING, "Exception while updating activity table: " + e.getMessage());
			}
		}
	}



	/**
	 * Custom cell renderer to format check the values of each cell to match a custom color.
	 */
	private class CellRenderer extends DefaultTableCellRenderer {
		CellRenderer() {
			setHorizontalAlignment(JLabel.LEFT);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
													   Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			setText((value != null) ? value.toString() : "");

			if (column == 2) {
				// Only the message column gets a tooltip, showing the full text.
				setToolTipText((value != null) ? value.toString() : null);
			} else {
				setToolTipText(null);
			}

			if (isSelected) {
				setBackground(UIManager.getColor("Table.selectionBackground"));
			} else {
				setBackground(getCellBackgroundColor(row));
			}
			return this;
		}

		private Color getCellBackgroundColor(int row) {
			if(row<model.getRowCount()) {
				// Severity is read from column 1 of the table's view row, so the tint follows the
				// row as displayed, even when sorted.
				Object cell = logTable.getValueAt(row, 1);
				if(cell != null) {
					return getDeviceMessageBackgroundColor(row, cell.toString());
				}
			}
			return CELL_BACKGROUND_COLOR_DEFAULT;
		}



		private Color getDeviceMessageBackgroundColor(int row, String severity) {

			if(severity.equalsIgnoreCase("ERROR")){
				return CELL_BACKGROUND_COLOR_ERROR;
			}else if(severity.equalsIgnoreCase("WARNING")) {
				return CELL_BACKGROUND_COLOR_CHANGED;
			}else{
				return CELL_BACKGROUND_COLOR_DEFAULT;
			}
		}


	}
}
