/*
 * Shows the newest log entries from LogEntryManager in a read-only table that refreshes itself.
 * The panel is a single lazily created instance. Its model polls the manager every 500 ms on its
 * own thread and, when the manager reports a change, fetches up to the manager's sync limit of
 * entries. It then replaces its list on the Swing event thread under the model's lock, which
 * getValueAt also holds while reading. A shared renderer tints rows by the Severity column text
 * and shows the full message as a tooltip.
 */
package org.melnolin.apps.desktop.idm.screen;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.melnolin.sn.services.logging.LogEntry;
import org.melnolin.sn.services.logging.LogEntryManager;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public class ActivityTablePanel extends JPanel {

	private static final long serialVersionUID = -7309491978024328991L;
	private static final Color CELL_BACKGROUND_COLOR_DEFAULT = Color.WHITE;
	private static final Color CELL_BACKGROUND_COLOR_ERROR = new Color(255, 127, 80);
	/**
	 * Used for WARNING rows in getDeviceMessageBackgroundColor.
	 */
	private static final Color CELL_BACKGROUND_COLOR_CHANGED = new Color(247, 254, 46);
	private static ActivityTablePanel instance;
	
	private JTable logTable;
	private LogTableModel model;
	/**
	 * Wall-clock time in ms of the last fetch. It starts at 0, so the first poll fetches whenever
	 * the manager reports a non-negative update time.
	 */
	private long last_updated = 0;
	
	/**
	 * The panel is created on first call and the same instance is returned afterwards, so it has
	 * one model and one polling thread.
	 */
	public static ActivityTablePanel getSharedInstance() {
		if (instance == null) instance = new ActivityTablePanel();
		return instance;
	}
	
	/**
	 * Table model
	 */
	private class LogTableModel extends AbstractTableModel  {
		private static final long serialVersionUID = 3838244975483000937L;
		private final ScheduledExecutorService executor;
		/**
		 * Guarded by the model's monitor. The list is replaced wholesale on each refresh, and its
		 * last element is displayed in row 0.
		 */
		private final ArrayList<LogEntry> logs = new ArrayList<>();
		private final String[] columnNames = {"Last Received","Module", "Severity", "Message", "N", "Title", "Status"};
		private LogEntryManager logManager;
		/**
		 * One formatter and one Date are reused for every cell. They are only touched inside
		 * getValueAt's synchronized block.
		 */
		private DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	    private Date date = new Date();
	    
	    public LogTableModel(){
	        logManager = LogEntryManager.getInstance();
	        this.executor = Executors.newSingleThreadScheduledExecutor();
	        Runnable r = new Runnable() {
				@Override
				public void run() {
					refreshData(false);
				}
			};
			// First poll after 1 ms, then every 500 ms. refreshData catches exceptions, which
			// matters because an exception escaping a fixed-rate task cancels its later runs.
			this.executor.scheduleAtFixedRate(
	        		r, 1, 500, TimeUnit.MILLISECONDS);
	    }	    

		@Override
		public int getRowCount() {
			return logs.size();
		}

		@Override
		public int getColumnCount() {
			return columnNames.length;
		}
		
		@Override
		public Object getValueAt(int row, int column) {
			synchronized (this) {
				LogEntry log;
				if (logs.size() > 0) {
					// newest entry is shown in the first row
					log = logs.get(logs.size()-row-1);
					switch(column) {
						case 0:
							// log.last is epoch milliseconds, rendered as day/month/year with
							// 24-hour time.
							date.setTime(log.last);
							return dateFormat.format(date);
						case 1:
							return log.module;
						case 2:
							return log.severity.toString();
						case 3:
							return log.message;
						case 4:
							return log.N;
						case 5:
							return log.title != null ? log.title : "";
						case 6:
							return log.status != null ? log.status : "";
					}
				}
				// Returned when the list is empty or the column is outside 0 to 6.
				return "-";
			}
		}
		
		@Override
	    public String getColumnName(int column) {
	        return this.columnNames[column];
	    }
		
		@Override
	    public Class getColumnClass(int column) {
	        // The class is taken from the value in row 0, so an empty table reports String (from
	        // the "-" placeholder). The row sorter compares cells according to this class.
	        return getValueAt(0,column).getClass();
	    }
		
		@Override
	    public boolean isCellEditable(int row, int col) {
	        return false;
		}
		
		  private void refreshData(boolean force) {
			  try {
				// With >=, a manager update stamped in the same millisecond as the last fetch
				// still triggers a refetch.
				if (logManager.getLastUpdated() >= last_updated) {
					last_updated = System.currentTimeMillis();
					final LogEntry[] logData = logManager.getNewestLogs(logManager.getSyncLimit());
					// The list is mutated and the change event fired on the event thread. The lock
					// also keeps getValueAt from seeing a half-filled list.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							synchronized (LogTableModel.this) {
								logs.clear();
								for (LogEntry entry : logData) {
									logs.add(entry);
								}
								fireTableDataChanged();
							}
						}
					});
				}
			  } catch (Exception e) {
				  // The failure is reported as a warning and the next poll simply tries again.
				  Notification.report("Activity Table", Severity.WARNING, "Exception while updating activity table: " + e.getMessage());
			  }
		  }
	}
	
  /**
   * One instance is shared by all columns and reconfigured for each cell, so each property it sets
   * must be reset for the other cases.
   */
  private class CellRenderer extends DefaultTableCellRenderer {

    CellRenderer() { setHorizontalAlignment(SwingConstants.LEFT); }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) {
  	  setText(value != null ? value.toString() : "");
  	  // Only the Message column gets a tooltip with its full text. Other columns clear it, because
  	  // the shared renderer would otherwise carry an old tooltip.
  	  if (column == 3) setToolTipText(value != null ? value.toString() : null);
  	  else setToolTipText(null);

    	if (isSelected)
		    setBackground(UIManager.getColor("Table.selectionBackground"));
	    else setBackground(getCellBackgroundColor(row));
		  return this;
    }
    
	private Color getCellBackgroundColor(int row) {
		// The bounds check keeps a row index past the current data from reaching the table lookup.
		if (row < model.getRowCount()) {
			// Reads view column 2, the Severity column in the default order, through the table, so
			// row is a view index after sorting.
			Object cell = logTable.getValueAt(row, 2);
			if (cell != null) {
				return getDeviceMessageBackgroundColor(row, cell.toString());
			}
		}
		return CELL_BACKGROUND_COLOR_DEFAULT;
	}
	
	private Color getDeviceMessageBackgroundColor(int row, String severity) {
		// The comparison ignores case and matches the text produced by the severity's toString;
		// any other severity keeps the default white.
		if (severity.equalsIgnoreCase("ERROR")) return CELL_BACKGROUND_COLOR_ERROR;
		else if (severity.equalsIgnoreCase("WARNING")) return CELL_BACKGROUND_COLOR_CHANGED;
		
		return CELL_BACKGROUND_COLOR_DEFAULT;
	}
  }
	
	/**
	 * The constructor is private, so getSharedInstance is the only way to create the panel. The
	 * model, and with it the polling thread, starts here.
	 */
	private ActivityTablePanel() {
		setBounds(200, 200, 600, 500);
		setLayout(new BorderLayout(0, 0));

		JScrollPane scrollPane = new JScrollPane();
		add(scrollPane, BorderLayout.CENTER);
		
		model = new LogTableModel();
		
		logTable = new JTable(model);
		scrollPane.setViewportView(logTable);
		
		// Preferred widths act as proportions when the table resizes columns; the Message column
		// gets the largest share.
		logTable.getColumnModel().getColumn(0).setPreferredWidth(70);
		logTable.getColumnModel().getColumn(1).setPreferredWidth(70);
		logTable.getColumnModel().getColumn(2).setPreferredWidth(30);
		logTable.getColumnModel().getColumn(3).setPreferredWidth(350);
		logTable.getColumnModel().getColumn(4).setPreferredWidth(5);
		logTable.getColumnModel().getColumn(5).setPreferredWidth(20);
		logTable.getColumnModel().getColumn(6).setPreferredWidth(20);
		
		CellRenderer renderer = new CellRenderer();
		
		for(int x = 0; x < logTable.getColumnCount(); x++) {
			logTable.getColumnModel().getColumn(x).setCellRenderer(renderer);
		}
		// The auto row sorter lets header clicks sort rows; the renderer's row argument is then a
		// view index.
		logTable.setAutoCreateRowSorter(true);
	}
}
