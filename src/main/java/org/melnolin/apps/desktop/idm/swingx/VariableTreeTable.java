/*
 * Shows a device's variables in a tree table and keeps them current by registering with the device
 * as a Driver. Message callbacks are throttled, the variable tree is fetched on a background
 * executor, and updateData applies it on the Swing event thread. It either copies values into the
 * existing model through traverse or rebuilds the model through reinit when the device size
 * changes. Cell edits reach tableEditAction through a TableCellListener and either set an MQTT
 * mapping topic or write the value on the executor. Issues mode trims the tree to parameters with
 * reported issues, saving expansion state on entry and restoring it on exit.
 */
package org.melnolin.apps.desktop.idm.swingx;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.apps.desktop.idm.TableColumnAdjuster;
import org.melnolin.apps.desktop.idm.graphic.ScopeGUI;
import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceAccess;
import org.melnolin.sn.protocol.message.DeviceNotificationManager;
import org.melnolin.sn.protocol.message.Driver;
import org.melnolin.sn.protocol.message.Message;
import org.melnolin.sn.protocol.message.MessageFlags;
import org.melnolin.sn.protocol.message.MessageStatus;
import org.melnolin.sn.protocol.message.TextAccess;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.sn.protocol.message.Variable.Access;
import org.melnolin.sn.protocol.message.Variable.Type;
import org.melnolin.sn.services.mqtt.MQTTManager;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;
import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.decorator.PatternPredicate;
import org.jdesktop.swingx.decorator.ShadingColorHighlighter;
import org.jdesktop.swingx.treetable.MutableTreeTableNode;

/**
 * Implementing Driver lets the device deliver update callbacks here; the constructor registers the
 * table only when it is not inactive.
 */
public class VariableTreeTable extends JXTreeTable implements Driver {
	public static final String REFRESH_TOOLTIP = "Refresh selected variable arguments";

	private static final Logger logger = LogManager.getLogger(VariableTreeTable.class);

	/**
	 * These properties are passed to every tree fetch, vector lookup, value write and scope
	 * window, and supply the "development" flag.
	 */
	private final Properties params;
	/**
	 * May be null, either from the start or after clearDevice, so most methods check it before
	 * use.
	 */
	private Device device;

	/**
	 * Run by TableCellListener with itself as the event source; the edited column decides whether
	 * this is an MQTT topic change or a value write.
	 */
	Action tableEditAction = new AbstractAction() {
		private static final long serialVersionUID = 1L;

		@SuppressWarnings("unchecked")
		@Override
		public void actionPerformed(ActionEvent e) {
			TableCellListener tcl = (TableCellListener) e.getSource();
			TreePath path = getTreeSelectionModel().getSelectionPath();
			// An edit with no selected row cannot be mapped to a variable, so it is dropped.
			if ((path == null) || (path.getLastPathComponent() == null)) {
				return;
			}
			VariableTreeTableNode selected = (VariableTreeTableNode) path.getLastPathComponent();
			Variable var = (Variable) selected.getUserObject();
			if (device != null) {
				// Columns 6 and up hold the MQTT topic, keyed by device label and variable name.
				if (tcl.getColumn() >= 6) { // edit the topic
					String name = var.getName();
					String topic = tcl.getNewValue().toString();
					String dev = device.getLabel();
					logger.debug("Setting mqtt mapping: " + name + " topic: " + topic);
					MQTTManager.getInstance().setMappingTopic(dev, name, topic);
				} else {
					try {
						// setValue does its device work on the executor, so only errors raised
						// while preparing the request are logged here.
						setValue(var, tcl.getNewValue().toString());
					} catch (Exception ex) {
						logger.error(ex);
					}
				}
			}
		}
	};

    private VariableTreeTableModel model;
	/**
	 * Device size when the model was last built; updateData rebuilds the whole model when the
	 * current size differs.
	 */
	private int dev_size = 0;
	private EnumClickListener enumClickListener = new EnumClickListener();
    private VariableTreeTableNode selectedNode =  null;
	/**
	 * When true, callbacks refresh the tree even while the table is not showing; the constructor
	 * turns it off.
	 */
	private boolean alwaysRefresh = true;
	private  boolean issuesMode = false;
	/**
	 * Names from the notification manager that trimNode keeps in issues mode.
	 */
	private List<String> issuesParameters = null;
	/**
	 * Parameters that were visible when issues mode was left, re-expanded by calculateExpansion.
	 */
	private List<Variable> expandedVariables = null;
	/**
	 * Row-offset string from getExpansionState, captured when issues mode is entered.
	 */
	private String expandedState = null;
	/**
	 * Set on entering issues mode so the next reinit outside issues mode restores expansion once.
	 */
	private boolean expansionCheck = false;

	// For throttling the rate at which callbacks are accepted
	private boolean timer_running = false;
	/**
	 * Time of the last accepted callback in milliseconds; with timer_running it drops callbacks
	 * that arrive within 1000 ms.
	 */
	private long last_update = 0;
	/**
	 * Recreated by reinit after each model swap, which first removes the old one as a property
	 * change listener.
	 */
	private TableCellListener tcl = null;

	/**
	 * Passing inactive leaves the table unregistered, so it only shows data from explicit
	 * refreshes.
	 */
	public VariableTreeTable( Device device, Properties jwsParams, boolean inactive ) throws NullPointerException {
		params = jwsParams;
		this.device = device;
		if (!inactive && (device != null)) {
			this.device.addDriver( this );
		}
		addMouseListener( enumClickListener );
		tcl = new TableCellListener(this, tableEditAction);
		setEditable( true );
		setRootVisible(true);
		setGridColor(Color.BLACK);
		setShowGrid(false, false);

		Highlighter simpleStriping = HighlighterFactory.createSimpleStriping();
		PatternPredicate patternPredicate = new PatternPredicate("ˆM", 1);
		ColorHighlighter magenta = new ColorHighlighter(
				patternPredicate,
				null, Color.MAGENTA,
				null, Color.MAGENTA);

		// Shades column 1, the value column that Enter edits and the renderer strips of format
		// characters.
		Highlighter shading = new ShadingColorHighlighter(
				new HighlightPredicate.ColumnHighlightPredicate(1)
		);

		this.setHighlighters(simpleStriping, magenta, shading);
		// Background updates are then skipped unless the table is showing and the device has
		// entries.
		setAlwaysRefresh(false);

	    // Expanding or collapsing changes which rows are visible, so column widths are recomputed
	    // each time.
	    addTreeExpansionListener(new TreeExpansionListener(){
	        @Override
	        public void treeExpanded(TreeExpansionEvent arg0) {
	            TableColumnAdjuster tca2 = new TableColumnAdjuster(VariableTreeTable.this);
	            tca2.adjustColumns();
	        }
	        @Override
	        public void treeCollapsed(TreeExpansionEvent arg0) {
	            TableColumnAdjuster tca2 = new TableColumnAdjuster(VariableTreeTable.this);
	            tca2.adjustColumns();
	        }
	    });

	    // The refresh is asynchronous, so the table starts empty and fills once the device tree is
	    // fetched.
	    refreshVariables();
   		initKeyListener();
   		// One renderer class serves both the tree column and the other cells.
   		setDefaultRenderer(Object.class, new CustomCellRenderer());

   		setTreeCellRenderer(new CustomCellRenderer());
	}

	public static List<Variable> getExpandedVariables( JXTreeTable tree, int row ) {
		return getVariables(tree, row, true);
	}

	/**
	 * Walks visible rows from the given row onward while they stay under its path. For each row it
	 * collects the row's own PARAMETER variable and the PARAMETER children of that row. Children
	 * are added only for expanded rows, unless expandedOnly is false.
	 */
	public static List<Variable> getVariables( JXTreeTable tree, int row, boolean expandedOnly ) {
		TreePath rowPath = tree.getPathForRow(row);
		int rowCount = tree.getRowCount();
		List<Variable> list = new ArrayList<>();
		for (int i = row; i < rowCount; i++) {
			TreePath path = tree.getPathForRow(i);
			// Rows are in display order, so the first row outside the subtree ends the walk.
			if ((i == row) || isDescendant(path, rowPath)) {
				VariableTreeTableNode node = (VariableTreeTableNode)  path.getLastPathComponent();
				Variable v = (Variable) node.getUserObject();

				if (v.getType() == Type.PARAMETER) {
					list.add(v);
				}
				if (tree.isExpanded(path) || !expandedOnly) {
					for (int j=0; j<node.getChildCount(); j++) {
						VariableTreeTableNode child = (VariableTreeTableNode) node.getChildAt(j);
						Variable var = (Variable) child.getUserObject();
						if (var.getType() == Type.PARAMETER) {
							list.add(var);
						}
					}
				}
			} else {
				break;
			}
		}
		return list;
	}

	/**
	 * The empty model and a size of 0 leave the table blank; later updates do nothing until a
	 * device is set again.
	 */
	public void clearDevice() {
		if (device != null) {
			device.clearDriver( this );
			device = null;
			model = new VariableTreeTableModel(isDevelopmentMode(), MQTTManager.getInstance().isEnabled(), null);
			dev_size = 0;

			setTreeTableModel(model);
		}
	}

	public boolean isIssuesModeEnabled() {
		return issuesMode;
	}

	/**
	 * Entering issues mode saves which rows are expanded, and leaving it saves the visible
	 * parameters. In both cases the model is then rebuilt from a fresh tree.
	 */
	public void setIssuesMode( boolean mode ) {
		issuesMode = mode;
		if (mode) {
			expandedState = getExpansionState( this, 0 );
			expansionCheck = true;
		} else {
			expandedVariables = getExpandedVariables( this, 0); // store for later
		}
		reinit(null);
	}

	/**
	 * With no selection, the whole device is refreshed once. Otherwise each selected parameter row
	 * sends a query for its arguments only. A message number of 0 is skipped.
	 */
	public void sendRefreshQueries() {
		if (device != null) {
			if ( getSelectionModel().isSelectionEmpty() ) {
				device.getDeviceRefreshManager().refreshOnce();
			} else {
				int rows[] = getSelectedRows();
				for (int row: rows) {
					TreePath tp = getPathForRow(row);
					if (tp != null) {
						VariableTreeTableNode node = (VariableTreeTableNode) tp.getLastPathComponent();
						Variable var = (Variable) node.getUserObject();
						if (var.getType() == Type.PARAMETER) {
							// Only the user arguments component is requested (MID_QUERY_ARG)
							int msg = device.getMessageNum(var);
							if (msg != 0) {
								device.put( new Message(msg, null, null, MessageFlags.MID_QUERY_ARG), null );
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the name of the variable at the end of the selection path, or null when nothing is
	 * selected or any step throws.
	 */
	public String getSelectedParameter() {
		try {
			int row = getSelectedRow();
			if (row < 0) {
				return null;
			}
			TreePath path = getTreeSelectionModel().getSelectionPath();
			VariableTreeTableNode selected = (VariableTreeTableNode) path.getLastPathComponent();
			Variable var = (Variable) selected.getUserObject();
			return var.getName();
		} catch (Exception e) {
			logger.warn("Exception while calculating selected parameter: " + e.getMessage());
			return null; // unable to determine selected parameter
		}
	}

	/**
	 * Asks the device's message parser for the longest value allowed for the selected parameter; 0
	 * when there is no selection or no device.
	 */
	public int getSelectedParameterInputLength() {
		String param = getSelectedParameter();
		if ((param != null) && (device != null)) {
			return device.getMessageParser().getMaximumValueLength(param);
		}
		return 0;
	}

	/**
	 * Fetches the tree on the executor and applies it on the event thread. It does nothing unless
	 * the device has entries and its parser is initialized, and reports failures as notifications.
	 */
	public void refreshVariables() {
		DefaultScheduledExecutor.getExecutor().submit(() -> {
		    try {
		    	if ((device != null)  && (device.size() > 0) && device.getMessageParser().isInitialized()) {
			        SNTreeNode node = device.getVariableTree(null, params);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							updateData(node);
				            TableColumnAdjuster tca2 = new TableColumnAdjuster(VariableTreeTable.this);
				            tca2.adjustColumns();
						}
					});
		    	}
		    } catch (Exception e) {
		        Notification.report("Variable Tree", Severity.WARNING, "Refresh Exception: " + e.getMessage());
		    }
		});
	}

	public void setAlwaysRefresh( boolean refresh ) {
		alwaysRefresh = refresh;
	}

	public boolean isSetAlwaysRefresh() {
		return alwaysRefresh;
	}

	/**
	 * A null node means fetching a fresh tree, which is refused until the device finishes loading
	 * and is trimmed in issues mode. A node passed in is used exactly as given.
	 */
	public void reinit( SNTreeNode node ) {
		if (device != null) {
			if (node == null) {
				if ( !device.isFinishedLoading() ) {
					logger.warn( "Unable to reinitialize table, device not fully loaded" );
					return;
				}

				node = device.getVariableTree(null, params);

				if (issuesMode) {
					node = calculateIssuesNode( node );
				}
			}
			int size = device.size();

		    model = new VariableTreeTableModel (node, isDevelopmentMode(), MQTTManager.getInstance().isEnabled(), device.getLabel());
		    // Recording the size here stops updateData from rebuilding again until the device size
		    // changes.
		    dev_size = size;
			setTreeTableModel(model);

			removePropertyChangeListener(tcl);
			tcl = new TableCellListener(this, tableEditAction);

			// Issues mode expands everything so each remaining parameter is visible; otherwise any
			// expansion pending from setIssuesMode is restored.
			if (issuesMode) {
				expandAll();
			} else if (expansionCheck) {
				calculateExpansion();
			}
		}
	}

	/**
	 * Fixed timing values reported to the device through the Driver interface.
	 */
	@Override
	public int getResponsiveness() {
		return 100;
	}

	@Override
	public int getRoundtripInterval() {
		return 2000;
	}

	@Override
	public int getTimeoutInterval()  {
		return 5000;
	}

	@Override
	public boolean getAutoRefresh() {
		return true;
	}

	/**
	 * Only update messages are requested, for every message number.
	 */
	@Override
	public MessageFlags getMessageFilter(int msgno) {
		return MessageFlags.MID_UPDATE;
	}

	@Override
	public void notifyRelaxStatus( int updateRelax, int queryRelax ) {
	}

	/**
	 * A callback is dropped only while a refresh is pending and the last accepted one is at most
	 * 1000 ms old. Dropped callbacks are still acknowledged. Example: accepted at t=0 with its
	 * refresh pending, a callback at t=600 is dropped, but one at t=1200 is accepted.
	 */
	@Override
	public void messageCallback( int msgno, Device device ) {
		// throttle the updates to once per second during bursts
		if (timer_running && ((System.currentTimeMillis() - last_update) <= 1000)) {
			device.acknowledgeCallback( this );
			return;
		}
		// Stamped on acceptance, before the task runs, so the throttle window starts at once.
		last_update = System.currentTimeMillis();

		DefaultScheduledExecutor.getExecutor().submit(new Runnable() {
			@Override
			public void run() {
				// Here device is the callback's argument, while the fetch below uses the field.
				if ( alwaysRefresh || (isShowing() && (device != null) && (device.size() > 0)) ) {
					timer_running = true;
					try {
				        SNTreeNode node = VariableTreeTable.this.device.getVariableTree(null, params);
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								VariableTreeTable.this.updateData(node);
								// The acknowledgement follows the model update, so the device
								// hears back only after new values are applied.
								device.acknowledgeCallback(VariableTreeTable.this);
								timer_running = false;
							}
						});
					} catch (Exception e) {
						Notification.report(toString(), Severity.WARNING, "Variable tree update Exception: " + e.getMessage());
						timer_running = false;
						device.acknowledgeCallback(VariableTreeTable.this);
					}
				} else {
					device.acknowledgeCallback( VariableTreeTable.this );
				}
			}
		});
	}

	/**
	 * A discarded callback triggers a full asynchronous refresh instead.
	 */
	@Override
	public void discardCallback( int msgno, Device device ) {
		refreshVariables();
	}

	/**
	 * Binds Enter: it finishes an edit in progress, or otherwise starts editing column 1 of the
	 * selected row on a later event-thread pass and focuses the editor.
	 */
	private void initKeyListener() {
		InputMap iMap = getInputMap(javax.swing.JComponent.WHEN_FOCUSED);
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), KeyEvent.getKeyText(KeyEvent.VK_ENTER));
		ActionMap aMap = getActionMap();
		aMap.put(KeyEvent.getKeyText(KeyEvent.VK_ENTER), new AbstractAction() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				int row = getSelectedRow();
				if (row >= 0) {
					if (isEditing()) {
						getCellEditor().stopCellEditing();
					} else {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								boolean res = editCellAt(row, 1);
								if (res) {
									boolean toggle = true;
									boolean extend = true;
									changeSelection(row, 1, toggle, extend);
								}
								getEditorComponent().requestFocusInWindow();
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Case-insensitive check of the "development" property, defaulting to false.
	 */
	private boolean isDevelopmentMode() {
		return params.getProperty("development","false").equalsIgnoreCase("true");
	}

    /**
     * Copies source user objects onto the existing model nodes index by index, recursing into
     * children. When the incoming variable is not newer, the node's status is carried over, so
     * WAITING_FEEDBACK or ERROR set by setValue survives a refresh. Example: node timestamp 500
     * with ERROR, incoming 500, keeps ERROR; incoming 501 keeps its own status.
     */
    private static void traverse(SNTreeNode source, MutableTreeTableNode dest) {
		if ((source == null) || (dest == null)) {
			return;
		}
    	// Need to get the status from the destination node
    	Variable var = (Variable) source.getUserObject();
    	if ((dest.getUserObject() != null) && (var.getTimestamp() <= ((Variable) dest.getUserObject()).getTimestamp())) {
    		var.setStatus(((Variable)dest.getUserObject()).getStatus());
    	}

    	dest.setUserObject(var);

        if (source.getChildCount() > 0) {
            for(int i=0; (i < source.getChildCount()) || (i < dest.getChildCount()); i++)
            {
               SNTreeNode child = source.getChildAt(i);
               MutableTreeTableNode dest_child = (MutableTreeTableNode) dest.getChildAt(i);
               traverse(child, dest_child);
            }
        }
    }

    /**
     * Reapplies saved row expansion, then expands structures holding saved parameters; the flag is
     * cleared even when nothing was saved.
     */
    private void calculateExpansion() {
    	if ((expandedState != null) && (model != null)) {
			restoreExpanstionState( VariableTreeTable.this, 0, expandedState);

			if (expandedVariables != null) {
				expandVariables( VariableTreeTable.this, expandedVariables);
			}
    	}
        expansionCheck = false;
    }

	/**
	 * Trims the given tree in place and returns it; with no notification manager it comes back
	 * unchanged.
	 */
	private SNTreeNode calculateIssuesNode( SNTreeNode input ) {
		// Get the list of interesting parameters
		Optional<DeviceNotificationManager> o = device.getNotificationManager();
		o.ifPresent(manager -> {
			issuesParameters = manager.getListParametersWithIssues();
			trimNode( input, issuesParameters );
		});

		return input;
	}

	/**
	 * A child survives when some issue name starts with the child's name, and its own children are
	 * then trimmed the same way. Example: issue "abc" keeps a child named "ab" but removes one
	 * named "x". Removal waits until the scan ends so indices don't shift mid-loop.
	 */
	private void trimNode( SNTreeNode node, List<String> issues ) {
		List<SNTreeNode> removeList = new ArrayList<>();
		for (int i=0; i<node.getChildCount(); i++) {
			SNTreeNode child = node.getChildAt(i);
			String name = child.getUserObject().getName();
			boolean rem = true;
			for (String s: issues) {
				if (s.startsWith(name)) {
					rem = false;
					break;
				}
			}
			if (rem) {
				removeList.add(child);
			} else {
				trimNode(child, issues);
			}
		}
		for (SNTreeNode r: removeList) {
			node.remove(r);
		}
	}

    /**
     * Runs on the event thread. A device size change first rebuilds the model, then the new values
     * are copied into it.
     */
    private void updateData(SNTreeNode node) {
    	try {
    		if ( (device != null) && (device.size() > 0)  && (node != null)) {
    			if (device.size() != dev_size) {
    				// Redo the entire model
    				reinit(node);
    			}
    			try {
    				if (issuesMode) {
    					node = calculateIssuesNode(node);
    				}
        			VariableTreeTableNode root = (VariableTreeTableNode) model.getRoot();
        			synchronized (this) {
        				traverse(node, root);
        			}
    			} catch (Exception e) {
    				// Any failure while copying, such as a tree shape that no longer matches the
    				// model, falls back to a full rebuild from a freshly fetched tree.
    				reinit(null);
    			}
    			repaint();
    		}
    	} catch (java.lang.IllegalStateException e) {
    		Notification.report(toString(), Severity.WARNING, "Variable tree IllegalStateException: " + e.getMessage());
    	} catch (Exception e) {
    		Notification.report(toString(), Severity.WARNING, "Variable tree update Exception: " + e.getMessage());
    	}
    }

	/**
	 * Works in passes, up to 100. Each pass expands the first collapsed structure whose name
	 * prefixes a wanted name, then starts over. Each wanted parameter is crossed off when its row
	 * is seen. Example: wanted "ab" under collapsed "a": pass one expands "a", pass two finds
	 * "ab", and the list is empty.
	 */
	private static void expandVariables( JXTreeTable tree, List<Variable> list ) {
		int iteration = 0;

		List<String> params = new ArrayList<>();
		for (Variable v: list) {
			params.add(v.getName());
		}

		TreePath rowPath = tree.getPathForRow(0);
		while ((iteration < 100) && (params.size() > 0)) {
			iteration++;
			int rowCount = tree.getRowCount();
			for (int i=0; i<rowCount; i++) {
				TreePath path = tree.getPathForRow(i);
				if ((i == 0) || isDescendant(path, rowPath)) {
					VariableTreeTableNode node = (VariableTreeTableNode)  path.getLastPathComponent();
					Variable v = (Variable) node.getUserObject();
					if ((v.getType() == Type.STRUCTURE) && !tree.isExpanded(path) && containsVariable(v, params)) {
						tree.expandPath(path);
						// Expanding inserts rows and shifts every later index, so the scan
						// restarts in the next pass.
						break;
					} else if ((v.getType() == Type.PARAMETER) && params.contains(v.getName())) {
						params.remove(v.getName());
					}
				}
			}
		}
	}

    /**
     * Prefix test: true when any listed name starts with this variable's name.
     */
    private static boolean containsVariable(Variable var, List<String> list) {
    	String name = var.getName();
    	for (String v: list) {
			if (v.startsWith(name)) {
				return true;
			}
		}
    	return false;
    }

	/**
	 * Records expanded rows as offsets from the start row, each preceded by a comma. Example: rows
	 * 0 and 3 expanded gives ",0,3".
	 */
	private static String getExpansionState( JXTreeTable tree, int row ) {
		TreePath rowPath = tree.getPathForRow(row);
		StringBuilder buf = new StringBuilder();
		int rowCount = tree.getRowCount();
		for (int i = row; i < rowCount; i++) {
			TreePath path = tree.getPathForRow(i);
			if ((i == row) || isDescendant(path, rowPath)) {
				if (tree.isExpanded(path)) {
					buf.append(",").append(String.valueOf(i-row));
				}
			} else {
				break;
			}
		}
		return buf.toString();
	}

	/**
	 * StringTokenizer skips the empty token before the leading comma. Ascending order reproduces
	 * the layout, because each earlier expansion makes later offsets valid, as long as the tree
	 * has the same shape.
	 */
	private static void restoreExpanstionState( JXTreeTable tree, int row, String expansionState) {
		StringTokenizer stok = new StringTokenizer( expansionState, "," );
		while (stok.hasMoreTokens() ) {
			int token = row + Integer.parseInt(stok.nextToken());
			tree.expandRow( token );
		}
	}

	/**
	 * True only when path1 is strictly deeper and its ancestor at path2's depth equals path2;
	 * equal paths give false.
	 */
	private static boolean isDescendant(final TreePath path1, final TreePath path2) {
		int count1 = path1.getPathCount();
		int count2 = path2.getPathCount();
		if (count1 <= count2) {
			return false;
		}
		TreePath path3 = path1;
		while (count1 != count2) {
			path3 = path3.getParentPath();
			count1--;
		}
		return path3.equals(path2);
	}

	/**
	 * Vector structures go through setVectorValue. Other variables have list formatting removed,
	 * then on the executor are marked WAITING_FEEDBACK and written. They are marked ERROR on an
	 * "Error" reply or exception, and the table is repainted.
	 */
	private void setValue( Variable var, final String value ) {
		if ((var.getType() == Type.STRUCTURE) && var.isVector()) {
			setVectorValue(var, value);
		} else {
	        final String fval = Variable.removeformatFromListValue(value);
	        DefaultScheduledExecutor.getExecutor().schedule( () -> {
	        		var.setStatus(MessageStatus.WAITING_FEEDBACK);
	        		try {
	        			String res = device.getTextAccess().setAndForceValue(var.getName(), fval, false, params);
						if (res.contains("Error")) {
							var.setStatus(MessageStatus.ERROR);
						}
					} catch (Exception ex) {
						var.setStatus(MessageStatus.ERROR);
					}
					repaint();
	        }, 0, TimeUnit.MILLISECONDS );
		}
	}

	/**
	 * The vector node is filled on the calling thread before the write is scheduled; status lands
	 * on that node's variable, with no repaint here.
	 */
	private void setVectorValue( Variable variable, final String value ) {
		final SNTreeNode node = device.getMessageParser().getVectorParameters(variable.getName(), params);
		TextAccess.prepareVectorSet( node, value );
        DefaultScheduledExecutor.getExecutor().schedule( () -> {
    		Variable var = node.getUserObject();
    		var.setStatus(MessageStatus.WAITING_FEEDBACK);

    		try {
    			String res = device.getTextAccess().setAndForceValue(node, DeviceAccess.getFullFilters());
				if (res.contains("Error")) {
					var.setStatus(MessageStatus.ERROR);
				}
			} catch (Exception ex) {
				var.setStatus(MessageStatus.ERROR);
			}

        }, 0, TimeUnit.MILLISECONDS );
	}

	/**
	 * Checks for the popup trigger on both press and release, since Swing platforms differ on
	 * which event carries it. It also records selectedNode for the menu's listener.
	 */
	private class EnumClickListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			if (e.isPopupTrigger()) {
				doPop(e);
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger()) {
				doPop(e);
			}
		}

		private void doPop(MouseEvent e) {
		    e.getSource();
		    TreePath selPath = getPathForLocation(e.getX(), e.getY());
		    if (selPath != null) {
		    	try {
		    		selectedNode =  (VariableTreeTableNode)  selPath.getLastPathComponent();
		    		Variable var = (Variable) selectedNode.getUserObject();
		    		// Parameters list their own values, while vector structures take the values of
		    		// their vector node.
		    		if (var.getType() == Type.PARAMETER) {
		    			String values[] = var.getFormattedListValues();
		    			EnumMenu menu = new EnumMenu(values, var.isNanPossible());
		    			menu.show(e.getComponent(), e.getX(), e.getY());
		    		} else if (var.isVector()) {
		    			SNTreeNode node = device.getMessageParser().getVectorParameters( var.getName(), params );
		    			if (node != null) {
			    			String values[] = node.getUserObject().getFormattedListValues();
			    			EnumMenu menu = new EnumMenu(values, var.isNanPossible());
			    			menu.show(e.getComponent(), e.getX(), e.getY());
		    			}
		    		}
		    	} catch (Exception ex) {
		    		ex.printStackTrace();
		    	}
		    }
		}
	}

    /**
     * Lists the values, shown as "---" where the value is "NaN", plus optional "---", Refresh,
     * Unselect and Scope. One listener dispatches on the item text.
     */
    @SuppressWarnings("serial")
	private class EnumMenu extends JPopupMenu {
    	private static final String ARG_REFRESH = "Refresh";
    	private static final String UNSELECT    = "Unselect";
    	private static final String SCOPE       = "Scope";

    	ActionListener menuListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src instanceof JMenuItem) {
					String text = ((JMenuItem) src).getText();

					Variable var = (Variable) selectedNode.getUserObject();

					if (device != null) {
						try {
							if ( text.equals(ARG_REFRESH) ) {
								sendRefreshQueries();
							} else if ( text.equals(SCOPE) ) {
								displayScope(var.getName());
			           		} else if ( text.equals(UNSELECT) ) {
								clearSelection();
							} else if (var.getAccess() != Access.READ_ONLY){
								setValue(var, text);
							}
						} catch (Exception ex) {
							Notification.report(toString(), Severity.WARNING,
									String.format("Unable to set %s value: %s", var.getName(), ex.getMessage()));
						}
					}
				}
			}
		};

		EnumMenu( String values[], boolean nanPossible ) {
			if (values != null) {
				JMenuItem anItem;
				for (String val: values) {
					anItem = new JMenuItem((val.equals("NaN"))?"---":val);
					anItem.addActionListener(menuListener);
					add(anItem);
				}
				addSeparator();
			}
			if (nanPossible) {
				JMenuItem anItem = new JMenuItem("---");
				anItem.addActionListener(menuListener);
				add(anItem);
				addSeparator();
			}
			JMenuItem argItem = new JMenuItem(ARG_REFRESH);
			argItem.addActionListener(menuListener);
			add(argItem);
			addSeparator();
			JMenuItem unselectItem = new JMenuItem(UNSELECT);
			unselectItem.addActionListener(menuListener);
			add(unselectItem);
			addSeparator();
			JMenuItem scopeItem = new JMenuItem(SCOPE);
			scopeItem.addActionListener(menuListener);
			add(scopeItem);
		}

        /**
         * Opens a new scope window on each call, bound to this device and parameter.
         */
        private void displayScope( String parameter ) {
        	if (device == null) {
        		return;
        	}
        	ScopeGUI scopeGUI = new ScopeGUI( params );
        	scopeGUI.setDevice(device);
        	scopeGUI.setParameter(parameter);
            scopeGUI.setVisible(true);
        }
    }

    /**
     * The tree column shows the node's text. In table column 1, modifiers and format characters
     * are stripped, and when that changes the text, the font colour comes from the raw value.
     */
    public class CustomCellRenderer extends JLabel implements TreeCellRenderer, TableCellRenderer {
        private final Color CELL_BACKGROUND_COLOR_DEFAULT = Color.black;
        private final Color CELL_BACKGROUND_COLOR_ERROR = new Color(220, 20, 60);
        private final Color CELL_BACKGROUND_COLOR_WARNING = new Color(218, 165, 32);

    	@Override
    	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            setForeground(selected ? Color.white : Color.black);
            setText(value != null ? value.toString() : "<null>");
            return this;
    	}

    	@Override
    	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            setOpaque(true);
            setBackground(isSelected ? new Color(83, 142, 213) : Color.white);
            String val = (value != null) ? value.toString() : "";
            if (column == 1) {
            	val = Variable.removeModifiersAndFormatCharacters(val);
            }
            setText(val);

            // A difference between stripped and raw text shows that a marker was present.
            if ((value !=  null) && (column == 1) && !val.equals(value.toString())) {
            	setForeground(getFontColor(value.toString()));
            } else {
                setForeground(isSelected ? Color.white : Color.black);
            }
            return this;
    	}

		/**
		 * Reads the last character: '!' gives the error colour and '~' the warning colour.
		 * Example: "12.5!" renders in the error colour, and empty text stays black.
		 */
		protected Color getFontColor( String value ) {
        	if (value.length() > 0) {
        		char c = value.charAt(value.length()-1);
        		if (c == '!') {
        			return CELL_BACKGROUND_COLOR_ERROR;
        		} else if (c == '~') {
        			return CELL_BACKGROUND_COLOR_WARNING;
        		}
        	}
			return CELL_BACKGROUND_COLOR_DEFAULT;
		}
   }
}
