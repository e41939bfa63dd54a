/*
 * Shows stored history records of one device as rows of a Swing table, one column per expanded
 * parameter, and lets the user page through them with the keyboard. Expanding or collapsing the
 * parameter tree calls processExpansion, which rebuilds the name filters and sets reinitialize.
 * Every refresh queries the store on the shared scheduled executor and then hands the records to
 * refreshValues, which rebuilds the rows on the event thread. The timestamps of the two ends of
 * the shown window, and the cells marked as updated for bold rendering, are shared state between
 * those two threads.
 */
package org.melnolin.apps.desktop.idm.screen;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.apps.desktop.idm.TableColumnAdjuster;
import org.melnolin.apps.desktop.idm.swingx.VariableTreeTable;
import org.melnolin.sn.io.record.FileMessageStore;
import org.melnolin.sn.io.record.MessageStore;
import org.melnolin.sn.io.record.RecordParameters;
import org.melnolin.sn.io.record.VariableRecord;
import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.utilities.NumUtil;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

/**
 * Registered as a tree expansion listener so that the parameter tree decides which columns and
 * stored names are shown.
 */
public final class RecordTable extends JTable implements TreeExpansionListener {
	
	private static final Logger logger = LogManager.getLogger(RecordTable.class);
	
	public static final String REFRESH_TOOLTIP = "Refresh latest history samples";
	public static final String FILTER_TOOLTIP = "When enabled, updated values are displayed in bold font (slower calculation)";
	
	/**
	 * Names of every variable seen in the tree so far; it is only added to, never cleared.
	 */
	private final List<String> fullFilter = new ArrayList<>();
	/**
	 * Names of the expanded variables; it picks the table columns, and an empty list means the
	 * placeholder table is shown.
	 */
	private final List<String> variableFilter = new ArrayList<>();
	/**
	 * Smallest set of structure or variable names covering the expanded ones, passed to the store
	 * as the record query filter.
	 */
	private final List<String> recordFilter = new ArrayList<>();
	private final Properties params;
		
	/**
	 * Cells to draw in bold, stored as (row, column) pairs; refreshValues clears it and fillModel
	 * refills it on the event thread.
	 */
	private final transient List<Pair> updated = new ArrayList<>(); 
	/**
	 * ThreadLocal because SimpleDateFormat is not thread-safe and formatting can run on more than
	 * one thread.
	 */
	private final transient ThreadLocal<DateFormat> dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS"));		
	private final transient ThreadLocal<DateFormat> sameDayFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("HH:mm:ss.SSS"));	
	
	private RecordJumpDialog jumpDialog;
	/**
	 * Row buffer reused by fillModel for every row it adds; initTable sizes it to one timestamp
	 * column plus one per filtered variable.
	 */
	private transient Object[] values;
	private DefaultTableModel model;
	private String device;
	/**
	 * Timestamps of the records at the two ends of the shown window; the paging keys use them as
	 * query anchors.
	 */
	private long timestampTop = 0;
	private long timestampBottom = 0;
	/**
	 * Number of rows to show; calculateSize replaces it with how many rows fit in the parent.
	 */
	private int maxSamples = 30;
	/**
	 * Column count of filtered variables used to build the current model; a record with a
	 * different count forces a rebuild.
	 */
	private int paraSize = 0;	
	/**
	 * Column 0 text of the last selected row, kept so that the selection can be restored after the
	 * rows are rebuilt.
	 */
	private String selectedTs = null;
	
	private boolean reinitialize = false;
	/**
	 * True while a store query runs; key presses that arrive in that time are dropped, not queued.
	 */
	private transient boolean eventInProgress = false;
	private boolean utcFormat = false;
	private boolean updatedFilter = false;
	
	RecordTable(@Nonnull String device, @Nonnull Properties params) {
		super();
		this.device = Objects.requireNonNull(device);
		this.params = Objects.requireNonNull(params);
		jumpDialog = new RecordJumpDialog(this);
		setDefaultRenderer(String.class, new RecordCellRenderer());
		// Only the final selection event is used, so a drag selection records just its end row.
		getSelectionModel().addListSelectionListener(e -> { 
			if (!e.getValueIsAdjusting()) {
		        int row = getSelectedRow();
		        if (row >= 0) {
		        	selectedTs = model.getValueAt(row, 0).toString();
		        }
			}
		});
		
		// Deferred so that it runs after the constructor returns, when the table may already sit
		// in the container whose height calculateSize reads.
		SwingUtilities.invokeLater(() -> {
			initTable();
			calculateSize();
			refreshTable(-2, -1);
		});
		
		createKeybindings(this);
		initTableListeners();
	}
	
	public void finalizeAndCleanUp() {
		jumpDialog.finalizeAndCleanUp();
	}
	
	private void initTableListeners() {
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// A right click on a row selects it and opens the jump dialog at that row's time;
				// a click below the last row clears the selection.
				if (SwingUtilities.isRightMouseButton(e)) {
					int r = rowAtPoint(e.getPoint());
					if (r >= 0 && r < getRowCount()) {
						setRowSelectionInterval(r, r);
						Object o = getValueAt(r, 0);
						if (o != null) {
							jumpDialog.setDisplayedTime(o.toString(), device);
							jumpDialog.setVisible(true);
						}
					} else {
						clearSelection();
					}
				}
			}
			
		});
	}
	
	public String getDeviceName() {
		return device;
	}
	
	public boolean isUpdatedFilterEnabled() {
		return updatedFilter;
	}
	
	public void setUpdatedFilter(boolean mode) {
		updatedFilter = mode;
		refreshTable(-2, -1);
	}
	
	/**
	 * Fits the row count to the parent height, e.g. a height of 600 and a row height of 16 give 37
	 * rows; it refreshes only when the count is positive and has changed.
	 */
	public void calculateSize() {
		Container parent = getParent();
		if (parent != null) {
			int full = parent.getHeight();
			int row = getRowHeight();
			int num = full / row;
			if (num > 0 && num != maxSamples) {
				maxSamples = num;
				refreshTable(-2, -1);
			}
		}
	}

	/**
	 * Appends to the file and does not overwrite it, writing tab-separated text; headers lose the
	 * space before a unit, so "t [ms]" becomes "t[ms]", and null cells are written as empty.
	 */
	public synchronized void export(File file) throws IOException {
		try (PrintWriter fileWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8))) {
			for (int j = 0; j < model.getColumnCount(); j++) {
				fileWriter.print(
						model.getColumnName(j).replaceAll(" \\[", "[") + (j < model.getColumnCount() - 1 ? "\t" : ""));
			}
			fileWriter.print("\n");
			for (int i = 0; i < model.getRowCount(); i++) {
				for (int j = 0; j < model.getColumnCount(); j++) {
					fileWriter.print(Optional.ofNullable(model.getValueAt(i, j)).orElse("") + (j < model.getColumnCount() - 1 ? "\t" : ""));
				}
				fileWriter.print("\n");
			}
		}
	}

	@SuppressWarnings("null")
	public synchronized int clearData() {
		if (model == null) {
			return 0;
		}
		final int count = model.getRowCount();
		SwingUtilities.invokeLater(() -> {
			if (count > 0) {
				for (int i = count - 1; i >= 0; i--) {
					model.removeRow(i);
				}
			}
		});		
		return count;
	}

	public synchronized int getMaxHistorySize() {
		return maxSamples;
	}

	public synchronized void setMaxHistorySize(int max) {		
		maxSamples = max;
		// A negative size clears the shown rows, while the stored value stays negative.
		if (maxSamples < 0) {
			clearData();
		}
	}
	
	public boolean isUTCFormat() {
		return utcFormat;
	}

	public void setUTCFormat(boolean mode) {
		if (mode != utcFormat) {
			utcFormat = mode;
			refreshTable(-2, -1);
		}
	}	
	
	/**
	 * Turns the expanded tree nodes into filters. For example, with known names s.a, s.b, t.c and
	 * t.d and with s.a, s.b and t.c expanded, structure s is fully expanded and kept whole, but t
	 * is not, so recordFilter becomes [s, t.c]. The table is rebuilt only at the next refresh.
	 */
	public synchronized void processExpansion(@Nonnull VariableTreeTable table) {		
		List<Variable> vars = VariableTreeTable.getExpandedVariables(Objects.requireNonNull(table), 0);
		List<Variable> fullVars = VariableTreeTable.getVariables(Objects.requireNonNull(table), 0, false);
		variableFilter.clear();
		recordFilter.clear();
		for (Variable var : fullVars) {
			if (!fullFilter.contains(var.getName())) {
				fullFilter.add(var.getName());
			}
		}		
		List<String> structures = new ArrayList<>();		
		for (Variable var : vars) {
			String name = var.getName();
			if (!variableFilter.contains(name)) {
				variableFilter.add(name);
			}
			name = getParentStruct(name);
			if (!structures.contains(name)) {
				structures.add(name);
			}
		}	
		//figure out the most parent structures
		List<String> temp = new ArrayList<>();
		for (String structure : structures) {
			List<String> all = getMembers(structure, fullFilter);
			List<String> expanded = getMembers(structure, variableFilter);	
			if (all.size() == expanded.size()) {
				//all members are expanded -> back on the top level possible
				temp.add(structure);
			} else {
				temp.addAll(expanded);
			}
		}
		temp = temp.stream().distinct().collect(Collectors.toList());
		trimExpanded(temp, recordFilter);		
		reinitialize = true;
	}
		
	/**
	 * Keeps only entries that have no ancestor in the same list, so [s, s.a] becomes [s].
	 */
	private static void trimExpanded(List<String> source, List<String> destination) {
		for (String s : source) {
			if (!containsParent(s, source)) {
				destination.add(s);
			}
		}
	}
	
	/**
	 * Drops the last dotted segment, e.g. "s.a.b" becomes "s.a"; a name with no dot comes back
	 * unchanged.
	 */
	private static String getParentStruct(String name) {
		int index = name.lastIndexOf('.');
		if (index >= 0) {
			name = name.substring(0, index);
		}
		return name;
	}
	
	private static List<String> getMembers(String struct, List<String> variables) {
		List<String> list = new ArrayList<>();
		for (String s : variables) {
			if (s.equals(struct)) {
				list.add(s);
				continue;
			}
			// Requiring a '.' right after the prefix stops "s" from matching "st.x".
			if (s.startsWith(struct) && s.charAt(struct.length()) == '.') {
				list.add(s);
			}
		}
		return list;
	}
	
	/**
	 * True when another entry of the list is a dotted ancestor of param; equal entries are
	 * skipped, so a name is not its own parent.
	 */
	private static boolean containsParent(String param, List<String> variables) {
		for (String s : variables) {
			if (s.equals(param)) {
				continue;
			}
			if (s.length() < param.length()) {
				if (param.startsWith(s) && param.charAt(s.length()) == '.') {
					return true;
				}
			}
		}
		return false;
	}

	
	public void refreshTable(long from, long to) {
		// The store query runs off the event thread, and refreshValues moves the table update back
		// onto it.
		DefaultScheduledExecutor.getExecutor().schedule(() -> refreshValues(getRecords(from, to, maxSamples, updatedFilter)), 0, TimeUnit.MILLISECONDS);
	}

	/**
	 * Expanding and collapsing both recompute the filters from the whole tree, so the order of
	 * events does not matter.
	 */
	@Override
	public void treeExpanded(TreeExpansionEvent event) {
		processExpansion((VariableTreeTable)event.getSource());		
	}

	@Override
	public void treeCollapsed(TreeExpansionEvent event) {
		processExpansion((VariableTreeTable)event.getSource());		
	}
	
	/**
	 * Binding these keys in the table's own input map replaces the row navigation they would
	 * normally do with paging through stored records.
	 */
	private void createKeybindings(JTable table) {
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "Up");
		table.getActionMap().put("Up", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				processKeyEvent(KeyEvent.VK_UP);
			}
		});
		
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "Down");
		table.getActionMap().put("Down", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				processKeyEvent(KeyEvent.VK_DOWN);
			}
		});
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "Page Down");
		table.getActionMap().put("Page Down", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				processKeyEvent(KeyEvent.VK_PAGE_DOWN);
			}
		});
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "Page Up");
		table.getActionMap().put("Page Up", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				processKeyEvent(KeyEvent.VK_PAGE_UP);
			}
		});		
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "Home");
		table.getActionMap().put("Home", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				processKeyEvent(KeyEvent.VK_HOME);
			}
		});	
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "End");
		table.getActionMap().put("End", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				processKeyEvent(KeyEvent.VK_END);
			}
		});		
	}

	/**
	 * Up and Page Up query from the oldest shown record and keep the last maxSamples entries,
	 * while Down and Page Down query up to the newest shown record and keep the first. For
	 * example, with maxSamples 30, Page Up asks for 60 records; if all 60 come back, entries 30 to
	 * 59 are kept. A result of maxSamples records or fewer is used without trimming, and Home,
	 * which queries the same (-2, -1) range as a full refresh, does the same.
	 */
	private void processKeyEvent(int code) {
		if (!eventInProgress) {
			DefaultScheduledExecutor.getExecutor().schedule(() -> {										
				if (model.getRowCount() > 0) {					
					long last = timestampTop;
					long first = timestampBottom;							
					int idx = 0;
					// A page moves by a full window and an arrow key by a single record.
					int lim = (code == KeyEvent.VK_PAGE_UP || code == KeyEvent.VK_PAGE_DOWN) ? maxSamples : 1;
					VariableRecord [] recs;
					if (code == KeyEvent.VK_PAGE_UP || code == KeyEvent.VK_UP) {
						recs = getRecords(first, -2, maxSamples + lim, updatedFilter);
						idx = recs.length - maxSamples;					
					} else if (code == KeyEvent.VK_HOME) {						
						recs = getRecords(-2, -1, maxSamples, updatedFilter);
						idx = recs.length - maxSamples;
					} else if (code == KeyEvent.VK_END) {
						recs = getRecords(-1, -2, maxSamples, updatedFilter);
					} else {
						 recs = getRecords(-2, last, maxSamples + lim, updatedFilter);
					}
					VariableRecord [] data = recs;
					if (recs.length > maxSamples) {
						data = new VariableRecord[maxSamples];
						System.arraycopy(recs, idx, data, 0, data.length);
					} 
					refreshValues(data);
				}	
			}, 0, TimeUnit.MILLISECONDS);		 	
		}	  
	}

	
	/**
	 * Keeps the order of the record's own variables, not the order of the filter.
	 */
	private Variable[] filterVariables(Variable[] data) {
		List<Variable> vars = new ArrayList<>();
		for (Variable v : data) {
			if (variableFilter.contains(v.getName())) {
				vars.add(v);
			}
		}
		return vars.toArray(new Variable[vars.size()]);
	}
	
	private void initTable() {
		if (variableFilter.isEmpty()) {
			initEmptyTable();
			return;
		} 
		// Column headers come from the first record returned; with no records, the model and value
		// buffer stay as they were.
		VariableRecord[] recs = getRecords(-2, -1, 1, false);
		if (recs.length > 0) {
			Variable[] variables = getVariableList(recs[0].getValue());
			variables = filterVariables(variables);
			String[] names = new String[variables.length + 1];
			values = new Object[variables.length + 1];
			names[0] = "t [ms]";
			for (int i = 0; i < variables.length; i++) {
				// A variable with a unit gets a header like "name [unit]"; export later removes
				// the space.
				names[i + 1] = variables[i].getName() +
						(variables[i].getUnit() == null ? "" : " [" + variables[i].getUnit() + "]");
			}
			paraSize = variables.length;
			model = initModel(names);
			setModel(model);		
		}
	}
	
	private void initEmptyTable() {
		// A single placeholder column is shown until something is expanded.
		model = initModel(new String [] { "Expand one or more parameters under the Parameters Tree" });
		setModel(model);	
		
		SwingUtilities.invokeLater(() -> {
			TableColumnAdjuster tca = new TableColumnAdjuster(this);
			tca.adjustColumns();
		});
	}
	
	private DefaultTableModel initModel(String[] columnNames) {
		return new DefaultTableModel(columnNames, 0) {
			@Override
			public boolean isCellEditable(int row, int col) {
				return false;
			}
			@Override
			public Class<?> getColumnClass(int columnIndex) {
				// Only the value columns report String, so only they use RecordCellRenderer; the
				// timestamp column keeps the default renderer and is never bold.
				if (columnIndex > 0) {
					return String.class;
				} else {
					return super.getColumnClass(columnIndex);
				}
			}
		};
	}
	
	private void refreshValues(VariableRecord[] recs) {
		SwingUtilities.invokeLater(() -> {
			// Runs on the event thread, so the rebuild asked for by processExpansion happens
			// before any rows are filled.
			if (reinitialize) {
				initTable();
				reinitialize = false;
			}
			try {
				// Cleared before the empty-filter return, so no cell stays bold from an earlier
				// refresh.
				updated.clear();
				if (variableFilter.isEmpty()) {
					return;
				}
				for (int i = model.getRowCount() - 1; i >= 0; i--) {
					model.removeRow(i);
				}
				fillModel(recs);
				new TableColumnAdjuster(this).adjustColumns();
				calculateSelection();
			} catch (Exception e) {
				initTable();
			}
		});
	}

	private void calculateSelection() {
		if (selectedTs != null) {
			for (int i = 0; i < model.getRowCount(); i++) {
				Object o = model.getValueAt(i, 0);
				if (o != null) {
					// Rows are matched by the text of the timestamp column, so the selection
					// follows the same record across pages.
					if (selectedTs.equals(o)) {
						setRowSelectionInterval(i, i);
					}
				}
			}
		}		
	}
	
	private void fillModel(VariableRecord[] recs) {
		// Rows are added starting from the last array element, so timestampTop belongs to the
		// first row and timestampBottom to the last.
		timestampTop = recs[recs.length - 1].getTimestamp();
		timestampBottom = recs[0].getTimestamp();
		SNTreeNode node;
		Variable[] variables;
		Date temporaryDate = new Date();
		for (int i = recs.length - 1; i >= 0; i--) {
			node = recs[i].getValue();
			variables = getVariableList(node);
			variables = filterVariables(variables);
			// The column count can change while a page is filled; initTable then rebuilds the
			// model and reallocates values.
			if (variables.length != paraSize) {
				initTable();
			}
			if (utcFormat) {
				values[0] = recs[i].getTimestamp();
			} else {
				temporaryDate.setTime(recs[i].getTimestamp());
				// Times from today show only the clock time, and older ones include the date.
				values[0] = NumUtil.isSameDay(System.currentTimeMillis(), recs[i].getTimestamp()) ? sameDayFormat.get().format(temporaryDate) : dateFormat.get().format(temporaryDate); 
			}
			for (int j = 0; j < variables.length; j++) {
				if (variables[j].getType() == Variable.Type.PARAMETER) {
					values[j + 1] = variables[j].getFormattedValueString();
					// A value counts as updated when its own timestamp is at or after the record's
					// time; the pair's row is the index the next addRow will use.
					if (updatedFilter && variables[j].getTimestamp() >= recs[i].getTimestamp()) {
						updated.add(new Pair(model.getRowCount(), j + 1));
					}
				}
			}
			model.addRow(values);
		}
	}

	private VariableRecord[] getRecords(long from, long to, int limit, boolean updated) {
		// The flag brackets the query, which processKeyEvent reads before it schedules a page
		// move.
		eventInProgress = true;
		VariableRecord [] records = getRecords(from, to, limit, recordFilter, updated);
		eventInProgress = false;
		return records;
	}
	
	private VariableRecord[] getRecords(long from, long to, int limit, List<String> param, boolean updated) {
		MessageStore store = FileMessageStore.getInstance();
		RecordParameters rpm = new RecordParameters(from, to, limit);
		// Per-variable timestamps are requested only when bold marking is on, which is the slower
		// calculation the filter tooltip describes.
		rpm.calculateTimestamps = updated;
		if (store.recordsExist(device)) {
			try {
				return store.getCombinedVariableRecords(device, param, rpm, params);
			} catch (IllegalStateException e) {
				logger.warn("Exception while gathering records: ", e);
			}
		}
		return new VariableRecord[0];
	}
	
	private static Variable[] getVariableList(SNTreeNode node) {
		ArrayList<Variable> vars = new ArrayList<>();
		traverse(node, vars);
		return vars.toArray(new Variable[vars.size()]);
	}

	/**
	 * Depth-first walk that collects parameter leaves in child order and descends only into
	 * structures; nodes of any other type are skipped with their subtrees.
	 */
	private static void traverse(SNTreeNode node, ArrayList<Variable> arraylist) {
		Variable var = node.getUserObject();
		if (var.getType() == Variable.Type.PARAMETER) {
			arraylist.add(var);
		} else {
			if (var.getType() == Variable.Type.STRUCTURE) {
				if (node.getChildCount() > 0) {
					for (int i = 0; i < node.getChildCount(); i++) {
						traverse(node.getChildAt(i), arraylist);
					}
				}
			}
		}
	}
	
	private class RecordCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;		
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
			// The font is set for every cell because the renderer component is reused, so bold
			// would otherwise carry over to the next cell.
			c.setFont(updated.contains(new Pair(row, col)) ? c.getFont().deriveFont(Font.BOLD) : c.getFont().deriveFont(Font.PLAIN));
			return c;			
		}
		
	}
	
	/**
	 * Value equality on row and column lets the renderer look up freshly created Pair instances in
	 * the updated list.
	 */
	private static final class Pair {
		
		public final int row,column;
		
		Pair(int row, int column) {
			this.row = row;
			this.column = column;
		}

		@Override
		public int hashCode() {
			return Objects.hash(column, row);
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) {			
				return true;			
			}
			if (!(o instanceof Pair)) {
				return false;
			}
			Pair p = (Pair) o;
			return column == p.column && row == p.row;
		}
		
	}

}
