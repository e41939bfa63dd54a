/*
 * Shows a protocol tree on the left and a tabbed detail area on the right, so the user can inspect
 * physical, frame, message, transport and custom protocol layers as well as live or recorded
 * devices. A click or Enter in the tree goes through processTreeSelection to processSelection.
 * That stores selectedEntry, hands the entry's item to the matching pane and calls switchTabs,
 * which rebuilds the tab set and toolbar visibility for the entry's mode; for devices, setDevice
 * builds the variable and record tables on the EDT. getSelectedDevice, getSelectedProtocol and
 * getSelectedPhyLayer all derive their answers from selectedEntry, so every button and menu action
 * follows the current selection. The constructor registers the view with the log, view-manager and
 * protocol callbacks, and cleanAndExit undoes those registrations before disposing the window.
 * Display filter flags are kept as strings in params, seeded from config and shared with the
 * tables, HTML view and scope.
 */
package org.melnolin.apps.desktop.idm.screen;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.TreePath;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.apps.desktop.idm.ActivityNotification;
import org.melnolin.apps.desktop.idm.CacheValueHelper;
import org.melnolin.apps.desktop.idm.HistoryDialog;
import org.melnolin.apps.desktop.idm.SerialCallable;
import org.melnolin.apps.desktop.idm.StatusLabel;
import org.melnolin.apps.desktop.idm.TableColumnAdjuster;
import org.melnolin.apps.desktop.idm.TerminalViewPanel;
import org.melnolin.apps.desktop.idm.ToggleToolBarButton;
import org.melnolin.apps.desktop.idm.ToolBarButton;
import org.melnolin.apps.desktop.idm.graphic.ScopeGUI;
import org.melnolin.apps.desktop.idm.measure.ProtocolTransferAnalysis;
import org.melnolin.apps.desktop.idm.protocol.CustomProtocolView;
import org.melnolin.apps.desktop.idm.protocol.DescriptionPanel;
import org.melnolin.apps.desktop.idm.protocol.DeviceStatusView;
import org.melnolin.apps.desktop.idm.protocol.FrameProtocolView;
import org.melnolin.apps.desktop.idm.protocol.MessageProtocolView;
import org.melnolin.apps.desktop.idm.protocol.PhysicalProtocolView;
import org.melnolin.apps.desktop.idm.protocol.ProtocolEntry;
import org.melnolin.apps.desktop.idm.protocol.ProtocolMode;
import org.melnolin.apps.desktop.idm.protocol.ProtocolTreeNode;
import org.melnolin.apps.desktop.idm.protocol.SNProtocolTree;
import org.melnolin.apps.desktop.idm.protocol.TransportProtocolView;
import org.melnolin.apps.desktop.idm.swingx.VariableTableSelectionHandler;
import org.melnolin.apps.desktop.idm.swingx.VariableTreeTable;
import org.melnolin.sn.io.CommandInterpreter;
import org.melnolin.sn.io.record.FileMessageStore;
import org.melnolin.sn.io.record.MessageStore;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.frame.SNFrameProtocol;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.message.DeviceNotificationManager;
import org.melnolin.sn.protocol.message.DeviceRefreshManager;
import org.melnolin.sn.protocol.message.SNMessageProtocol;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.protocol.phy.SerialDriverSettings;
import org.melnolin.sn.protocol.transport.SNTransportProtocol;
import org.melnolin.sn.services.GlobalCommandInterpreter;
import org.melnolin.sn.services.TerminalCallable;
import org.melnolin.sn.services.logging.LogEntryListener;
import org.melnolin.sn.services.logging.LogEntryManager;
import org.melnolin.utilities.OutputCallable;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.ConfigHandler;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

/**
 * The frame implements the output, terminal, serial, tree-change, tree-expansion,
 * device-notification and log-entry callbacks itself, so each of those services calls straight
 * into this view and it must be deregistered from each before disposal.
 */
public class ProtocolView extends JFrame implements OutputCallable, TerminalCallable, SerialCallable, SNProtocolTree.ProtocolTreeChangeListener, TreeExpansionListener, DeviceNotificationManager.DeviceNotificationListener, LogEntryListener {

	private static final Logger logger = LogManager.getLogger(ProtocolView.class);
	private static final long serialVersionUID = -4356488390677759404L;
	/**
	 * Base of every window title; calculateTitle appends the device or protocol name to it.
	 */
	private static final String DEFAULT_NAME = CacheValueHelper.getInstance().getAppName();
	/** Tag used in alert messages */
	private static final String TAG = "Details View";
	/**
	 * Counts open protocol frames: incremented in the constructor and decremented in cleanAndExit,
	 * which never lets it fall below zero.
	 */
	private static int instances = 0;

	private final JFileChooser saveFileChooser;
	private final transient CommandInterpreter commandInterpreter;
	/**
	 * Holds the display filters as "true"/"false" strings under the keys advanced, development and
	 * hidden; the View menu check boxes rewrite them, and the same object is passed to the HTML
	 * view, variable and record tables, scope windows, the recorded-device lookup and the refresh
	 * filter calculation.
	 */
	private final Properties params = new Properties();
	private final transient DeviceManager deviceManager;
	private final transient ProtocolTransferAnalysis transferAnalysis;
	private final transient SinglePauseHandler singlePauseHandler;
	private final transient ConfigHandler configHandler;
	private final transient SNProtocolManager protocolManager;

	/**
	 * Stays null until the first tree selection; while it is null, getSelectedDevice,
	 * getSelectedProtocol and getSelectedPhyLayer all return null, and most toolbar actions do
	 * nothing.
	 */
	private transient ProtocolEntry selectedEntry = null;
	/**
	 * Set only for the duration of switchTabs, so a nested call triggered while the tabs are being
	 * rebuilt returns at once instead of rebuilding again.
	 */
	private volatile boolean switchInProgress = false;

	private JScrollPane treeScrollPane;
	private JScrollPane historyScrollPane;
	private MessageProtocolView messagePane;
	private TransportProtocolView transportPane;
	private CustomProtocolView customPane;
	private FrameProtocolView framePane;
	private PhysicalProtocolView physicalPane;
	private DeviceStatusView deviceStatusPane;
	private TerminalViewPanel terminal;
	private HTMLDeviceView htmlView;
	private LogPanel logPanel;
	private RecordTable recordTable;
	private VariableTreeTable variableTable;

	private String lastDir = null;
	private JTabbedPane tabbedPane;

	private JButton btnExportHistory;
	private JButton btnRestore;
	private JButton btnClear;
	private JButton btnScope;
	private JButton btnScroll;
	private JButton btnLinkRefresh;
	private JButton btnDescAdd;
	private JButton btnDescRevert;
	private JButton btnDescDelete;
	private JButton btnDescApply;
	private JToggleButton btnUpdated;
	private JToggleButton btnRecord;
	private JToggleButton btnPause;
	private JToggleButton btnSingle;
	private JToggleButton btnAutoRefresh;
	private JToggleButton btnIssues;
	private HistoryDialog settingsDialog;
	private AutoRefreshDialog autoRefreshDialog;
	private JPanel htmlPanel;
	private DescriptionPanel descriptionPanel;
	private JPanel variableTreePanel;
	private JPanel recordPanel;
	private JFileChooser fcDesc = new JFileChooser();
	private JFileChooser fcSend = new JFileChooser();
	private JMenu menuRun;
	private JMenuItem menuItemSendFile;
	private JMenuItem menuItemOpenFile;
	private JMenuItem menuItemCloseProtocol;
	private JMenuItem menuItemStopApplication;
	private JCheckBoxMenuItem checkBoxMenuItemAdvanced;
	private JCheckBoxMenuItem checkBoxMenuItemDevelopment;
	private JCheckBoxMenuItem checkBoxMenuItemHidden;
	/**
	 * The mode most recently applied by switchTabs; calculateTitle and the Restore, Clear and
	 * Scope actions check it rather than selectedEntry.
	 */
	private ProtocolMode tabMode = ProtocolMode.NEWS;
	private SNProtocolTree protocolTree;
	private JSplitPane splitPane;
	private JScrollPane scrollPane;
	/**
	 * Number of error and warning log entries accepted by the log panel since the Activity tab was
	 * last selected; it feeds the "Activity (n new)" tab title.
	 */
	private int issueCount = 0;

	/**
	 * Create the frame.
	 */
	public ProtocolView(DeviceManager devManager, SNProtocolManager protocolManager, ProtocolEntry initEntry) {
		// Registration happens before any widget exists, so the log manager and view manager see
		// this frame from the start of construction.
		instances++;
		this.deviceManager = devManager;
		this.protocolManager = protocolManager;
		this.configHandler = ConfigHandler.getInstance();

		// Listen to log manager
		LogEntryManager.getInstance().addListener(this);
		
		// Register with view manager
		ProtocolViewManager.getInstance().addProtocolView(this);

		// Set current path
		String currentDir = System.getProperty("user.dir");
		fcSend.setCurrentDirectory(new File(currentDir));

		// The three filter flags are read once from config here and copied into params; the
		// matching View check boxes are set from the same keys in initializeMenus, so both start
		// out in agreement.
		boolean adv = configHandler.getMiscBooleanValue("device_display_filter_advanced", false);
		boolean dev = configHandler.getMiscBooleanValue("device_display_filter_development", false);
		boolean hid = configHandler.getMiscBooleanValue("device_display_filter_hidden", false);

		params.setProperty("advanced", adv ? "true" : "false");
		params.setProperty("development", dev ? "true" : "false");
		params.setProperty("hidden", hid ? "true" : "false");

		// Closing with the window button does nothing by itself; the window listener added in
		// createListeners routes the close through promptExit, so cleanup always runs before
		// dispose.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle(DEFAULT_NAME);
		createListeners();
		createIcon();

		commandInterpreter = GlobalCommandInterpreter.getInstance();
		
		// createProtocolTree needs deviceManager, protocolManager and configHandler, which is why
		// it runs only after all three fields are assigned.
		this.saveFileChooser = createFileChooser();
		this.protocolTree = createProtocolTree(initEntry);
		StatusLabel statusLabel = new StatusLabel(" ");
		// The transfer analysis writes its results to the status label placed at the bottom of the
		// frame below.
		transferAnalysis = new ProtocolTransferAnalysis(statusLabel);

		setBounds(200, 200, 1000, 590);
		JPanel contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);
		contentPane.add(statusLabel, BorderLayout.SOUTH);

		tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		// initializeTabs only creates the panels and the change listener and adds no tab, so the
		// listener, which touches toolbar buttons, cannot fire before createToolBar has created
		// those buttons.
		initializeTabs(tabbedPane);

		splitPane = new JSplitPane();
		contentPane.add(splitPane, BorderLayout.CENTER);

		scrollPane = new JScrollPane(protocolTree);
		// A 1x1 minimum size on both halves lets the divider be dragged almost to either edge.
		scrollPane.setMinimumSize(new Dimension(1, 1));
		tabbedPane.setMinimumSize(new Dimension(1, 1));

		splitPane.setLeftComponent(scrollPane);
		splitPane.setRightComponent(tabbedPane);
		// With a resize weight of 0.3, the tree side receives 30% of any extra width when the
		// frame grows, and the tab side receives 70%.
		splitPane.setResizeWeight(0.3);

		contentPane.add(createToolBar(), BorderLayout.EAST);

		// The dialog needs btnAutoRefresh, so it is built after the toolbar; selectedEntry is
		// still null here, so it starts with no device.
		this.autoRefreshDialog = new AutoRefreshDialog(getSelectedDevice(),this.btnAutoRefresh);

		// Align menu elements
		setButtonDimensions(this.btnLinkRefresh.getPreferredSize(), this.btnLinkRefresh.getMinimumSize(), this.btnLinkRefresh.getMaximumSize());

		// Initialize menu items
		initializeMenus();

		// Switch to initial tab
		switchTabs(ProtocolMode.NEWS);

		// Create single pause handler
		singlePauseHandler = new SinglePauseHandler(btnPause, btnSingle);
		
	}

	/**
	 * Processes the selected handler.
	 * 
	 * @param entry
	 */
	public void processSelection(ProtocolEntry entry) {
		// Example: selecting a frame-layer entry. Its item is an SNProtocol, so this view is added
		// as an output callable on that protocol's physical handler and transfer analysis starts
		// on it. The FRAME branch then binds framePane and switches to a single Properties tab.
		ProtocolMode mode = entry.getMode();
		this.selectedEntry = entry;

		if (entry.getItem() instanceof SNProtocol) {
			// Every SNProtocol selection, whatever its layer, looks up its physical handler so
			// that output from that layer reaches postUpdate and the terminal.
			SNPhysicalProtocol phy = protocolManager.getPhysicalHandler((SNProtocol) entry.getItem());

			if (phy != null) {
				phy.addOutputCallable(this);
			}

			transferAnalysis.start((SNProtocol) entry.getItem());
		}

		// Four modes share the physical pane and all end in the PHYSICAL tab layout, which holds
		// the terminal and the Properties tabs.
		if (mode == ProtocolMode.PHYSICAL || mode == ProtocolMode.PRESET_CONNECTION || mode == ProtocolMode.NEW_PRESET_CONNECTION || mode == ProtocolMode.BLUETOOTH) {

			// The assertions are checked only when assertions are enabled; otherwise a wrong item
			// type surfaces as a ClassCastException on the cast below.
			assert entry.getItem() instanceof SNPhysicalProtocol;
			SNPhysicalProtocol phy = (SNPhysicalProtocol) entry.getItem();
			setupHandlers(phy, null);
			this.physicalPane.setPhysicalHandler(phy);
			switchTabs(ProtocolMode.PHYSICAL);

		} else if (mode == ProtocolMode.FRAME) {

			assert entry.getItem() instanceof SNFrameProtocol;
			SNFrameProtocol frame = (SNFrameProtocol) entry.getItem();
			this.framePane.setFrameHandler(frame);
			switchTabs(ProtocolMode.FRAME);

		} else if (mode == ProtocolMode.MESSAGE) {
			
			assert entry.getItem() instanceof SNMessageProtocol;
			SNMessageProtocol msg = (SNMessageProtocol) entry.getItem();
			this.messagePane.setMessageHandler(msg);
			switchTabs(ProtocolMode.MESSAGE);

		} else if (mode == ProtocolMode.TRANSPORT) {
			
			assert entry.getItem() instanceof SNTransportProtocol;
			SNTransportProtocol msg = (SNTransportProtocol) entry.getItem();
			this.transportPane.setTransportHandler(msg);
			switchTabs(ProtocolMode.TRANSPORT);

		} else if (mode == ProtocolMode.CUSTOM) {
			
			SNProtocol protocol = (SNProtocol) entry.getItem();
			this.customPane.setHandler(protocol);
			switchTabs(ProtocolMode.CUSTOM);
			
		} else if (mode == ProtocolMode.DEVICE) {

			assert entry.getItem() instanceof Device;
			Device dev = (Device) entry.getItem();
			// setDevice queues its work on the EDT, while the status pane is bound immediately;
			// the physical adapter can be null for a device, and in that case the terminal is left
			// as it was.
			setDevice(dev, entry.getName(), false);
			this.deviceStatusPane.setDevice(dev);
			SNPhysicalProtocol phy = protocolManager.getPhysicalAdapter(dev);

			if (phy != null) {
				setupHandlers(phy, dev);
			}

			switchTabs(ProtocolMode.DEVICE);

		} else if (mode == ProtocolMode.INACTIVE) {

			// For an inactive entry the item is a device name. The recorded device is looked up in
			// the default message store using the current filter params; if there is no store or
			// no matching record, the tabs still switch, but no device is loaded.
			assert entry.getItem() instanceof String;
			String devName = entry.getItem().toString();
			MessageStore store = MessageStore.getDefaultMessageStore();

			if (store != null) {
				Device dev = store.getRecordDevice(devName, params);

				if (dev != null) {
					setDevice(dev, devName, true);
				}
			}

			switchTabs(ProtocolMode.INACTIVE);
		}

		// Runs after the branch so the description-loading menu item reflects the mode just
		// entered.
		switchMenuElements(mode);
	}

	@Override
	public void onLogInsert(String module, Severity severity, String message, long last) {
		// The log panel decides whether to accept each entry, and only accepted entries are
		// counted.
		boolean res = this.logPanel.update(module, severity, message);

		// Check for issue and count it
		if (res && (severity == Severity.ERROR || severity == Severity.WARNING)) {
			this.issueCount++;

			// In the device layout Activity is the fourth tab (index 3). The tab-count guard skips
			// the three-tab inactive layout and the one- or two-tab protocol layouts. Example: two
			// warnings arrive while Parameters is shown, and the title becomes "Activity (2 new)".
			if (tabbedPane.getTabCount() > 3 && tabbedPane.getSelectedIndex() != 3) {
				tabbedPane.setTitleAt(3, "Activity (" + this.issueCount + " new)");
			}
		}
	}

	@Override
	public void notifyParameterChange(String parameter, String value, int errors, int warnings) {
		// The parameter and the counts passed in are not used; the button text is recomputed from
		// the device's notification manager instead.
		updateIssuesButton();
	}

	@Override
	public void postUpdate(String module, OutputType type, String update, String receiver) {
		// Trace output refreshes only the protocol panes currently on screen; panes not added to
		// the tabbed pane report isShowing false and are skipped. Every update, of any type, is
		// then forwarded to the terminal.
		if (type == OutputType.TRACE) {
			if (this.framePane.isShowing()) {
				this.framePane.updateView();
			}

			if (this.messagePane.isShowing()) {
				this.messagePane.updateView();
			}

			if (this.transportPane.isShowing()) {
				this.transportPane.updateView();
			}
			
			if (this.customPane.isShowing()) {
				this.customPane.updateView();
			}
		}

		if (terminal != null) {
			terminal.postUpdate(module, type, update, receiver);
		}
	}

	@Override
	public int loadDescriptions(File file) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public int handleEditSettings(String setting, boolean enable) {
		// Delegates to the terminal and always reports success with 0.
		terminal.handleEditSettings(setting, enable);
		return 0;
	}

	@Override
	public int connectPreset(String preset, boolean consoleMode) {
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * Returns 0 once the disconnect is scheduled and -1 when no physical layer is selected.
	 */
	public int disconnectSerial() {
		SNPhysicalProtocol phyHandler = getSelectedPhyLayer();

		if (phyHandler != null) {
			// The callable is removed before disconnecting, so output produced while the link
			// shuts down no longer reaches this view.
			phyHandler.removeOutputCallable(this);
			// The disconnect runs on the shared executor with zero delay, off the caller's thread.
			// The terminal is rebound only after the disconnect, so it picks up the layer's state
			// after disconnection.
			DefaultScheduledExecutor.getExecutor().schedule( () -> {  
				phyHandler.disconnect();
				updateTerminalSettings();
			}, 0, TimeUnit.MILLISECONDS);
			
			return 0;
		}

		return -1;
	}

	@Override
	public int clearDeviceData(boolean clearDescriptions) {
		// With clearDescriptions set, the whole device is closed through clearDevice(false);
		// otherwise only its argument values are cleared. Returns -1 when no device is selected.
		Device device = getSelectedDevice();

		if (device != null) {
			if (clearDescriptions) {
				clearDevice(false);
			} else {
				device.clearArguments();
			}

			return 0;
		}

		return -1;
	}

	@Override
	public void connectSerial(SerialDriverSettings settings) {
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * Performs required selection and view operations.
	 */
	@Override
	public void protocolTreeChanged() {
		// After the tree is rebuilt, the previously selected item is selected again so the tree
		// highlight matches what the tabs show.
		if (selectedEntry != null) {
			this.protocolTree.setSelection(selectedEntry.getItem());
		}

		Device dev = getSelectedDevice();

		if (dev != null) {
			// When the manager returns no name for the device, the HTML view is asked to check
			// device activity; in every case the log filter is reset to the device label.
			if (deviceManager.getDeviceName(dev) == null && this.htmlView != null) {
				this.htmlView.checkDeviceActivity();
			}

			logPanel.setFilter(deviceManager.getDeviceLabel(dev));
		}
	}

	@Override
	public void selectionChanged(ProtocolTreeNode node) {
		// A tree-driven selection is reprocessed only when it points to a different item, so
		// re-announcing the current item does not rebind panes or restart analysis. Nothing
		// happens before the first selection.
		if (node != null && this.selectedEntry != null) {
			ProtocolEntry entry = (ProtocolEntry) node.getUserObject();

			if (!entry.getItem().equals(this.selectedEntry.getItem())) {
				processTreeSelection(node);
			}
		}
	}

	@Override
	public void treeExpanded(TreeExpansionEvent event) {
		// Expanding or collapsing variable rows changes which variables the auto refresh covers,
		// so the filter is recomputed; this view is registered on the variable table in setDevice.
		checkVariableExpansion();
	}

	@Override
	public void treeCollapsed(TreeExpansionEvent event) {
		checkVariableExpansion();
	}

	/**
	 *
	 * Clears device and all associated data such as records and descriptions.
	 * Completely removes device from manager if <code>destroy</code> set to true.
	 *
	 */
	protected void clearDevice(boolean destroy) {
		Device device = getSelectedDevice();

		if (device != null) {
			// Pausing updates first keeps new data from arriving while the record table and
			// listeners are being torn down.
			device.setUpdateMode(Device.UpdateMode.PAUSE);

			if (recordTable != null) {
				recordTable.clearData();
				logger.debug("Cleared record table.");
			}
			
			// Detaching the dialog from the refresh manager stops refresh callbacks for a device
			// that is about to be removed.
			device.getDeviceRefreshManager().removeRefreshListener(this.autoRefreshDialog);

			// destroy removes and destroys the device in the manager; otherwise it is removed and
			// closed. Both calls are keyed by the device label.
			if (destroy) {
				this.deviceManager.removeAndDestroyDevice(deviceManager.getDeviceLabel(device));
			} else {
				this.deviceManager.removeAndCloseDevice(deviceManager.getDeviceLabel(device));
			}

			// Clear dialogs
			singlePauseHandler.clearDevice();
			htmlView.clearDevice();

			if (variableTable != null) {
				variableTable.clearDevice();
			}

			if (recordTable != null) {
				recordTable.finalizeAndCleanUp();
			}

			if (descriptionPanel != null) {
				descriptionPanel.clearDevice();
			}

			// A null filter lets the activity log show entries from all modules again.
			logPanel.setFilter(null);
		}
	}

	/**
	 * Updates terminal settings.
	 */
	protected void updateTerminalSettings() {
		if (terminal != null) {
			// Rebinds the terminal to whichever physical layer the current selection resolves to,
			// which may be null.
			terminal.reinitHandlers(commandInterpreter, configHandler, getSelectedPhyLayer());
		}
	}

	/**
	 * Cleans up resources and exits without prompting the user.
	 */
	protected void promptExit() {
		// Exits immediately; no confirmation is shown.
		cleanAndExit();
	}

	/**
	 * Cleans up resources methods and exits the protocol view.
	 */
	protected void cleanAndExit() {
		// Cleanup any callables that may be registered with protocol
		cleanupSelectedProtocol();

		// De-register from view manager
		ProtocolViewManager.getInstance().removeProtocolView(this);
		
		// De-register with protocol listener
		transferAnalysis.stop();
		protocolManager.removeProtocolListener(this.protocolTree);

		SNPhysicalProtocol phy = getSelectedPhyLayer();

		if (phy != null) {
			phy.removeOutputCallable(this);
		}

		// Device-bound widgets are cleared only when a device is selected; the notification
		// listener added in setDevice is removed here as well.
		Device device = getSelectedDevice();

		if (device != null) {
			this.variableTable.clearDevice();
			this.htmlView.clearDevice();
			this.descriptionPanel.clearDevice();

			if (recordTable != null) {
				recordTable.finalizeAndCleanUp();
			}

			if (device.getNotificationManager().isPresent()) {
				device.getNotificationManager().get().removeListener(this);
			}
		}

		if (terminal != null) {
			terminal.closeTerminal();
		}

		ActivityNotification.removeOutputCallable(this);
		LogEntryManager.getInstance().removeListener(this);
		protocolManager.removeProtocolListener(this.protocolTree);
		deviceManager.removeDeviceListener(this.protocolTree);

		// Clean and dispose auto refresh dialog
		autoRefreshDialog.finalizeAndCleanUp();

		// Clear pause handler
		singlePauseHandler.clearDevice();

		// Shutdown HTML view
		htmlView.shutdown();
		// Stops the protocol tree's own refresh work after the HTML view has shut down.
		protocolTree.shutdownRefesh();

		// Set instances
		if (instances > 0) {
			instances--;
		}

		// Close window
		this.dispose();
	}

	/**
	 * Creates terminal instance.
	 *
	 * @param phyHandler
	 */
	protected void openTerminal(SNPhysicalProtocol phyHandler) {
		// First time creation of terminal pane
		if (this.terminal == null) {
			// Only the first call creates the terminal. The constructor makes that call while
			// selectedEntry is still null, so the terminal starts without a physical layer until
			// updateTerminalSettings rebinds it.
			terminal = new TerminalViewPanel(this, commandInterpreter, configHandler, phyHandler);
		}
	}

	protected void setDevice(Device device, String name, boolean inactive) {
		// All work runs later on the EDT, so callers on protocol threads can call this safely with
		// respect to Swing; the tables are built there too.
		SwingUtilities.invokeLater(() -> {

			autoRefreshDialog.setDevice(getSelectedDevice());
			setTitle(calculateTitle());

			// The new table is built before the old one is cleared and replaced, and the inactive
			// flag is passed to it.
			VariableTreeTable table = new VariableTreeTable(device, params, inactive);

			if (variableTable != null) {
				variableTable.clearDevice();
			}

			treeScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			treeScrollPane.setViewportView(table);

			if (recordTable != null) {
				recordTable.finalizeAndCleanUp();
			}

			// A recorded device's records are keyed by the name passed in, and a live device's by
			// its manager label.
			recordTable = new RecordTable(inactive ? name : deviceManager.getDeviceLabel(device), params);
			recordTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			historyScrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			historyScrollPane.setViewportView(recordTable);
			descriptionPanel.setDevice(device);

			TableColumnAdjuster recordAdjuster = new TableColumnAdjuster(recordTable);
			recordAdjuster.adjustColumns();
			variableTable = table;
			variableTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			// The record table and this view both follow expansion of the variable tree, so record
			// columns and the auto-refresh filter track which variables are expanded.
			variableTable.addTreeExpansionListener(recordTable);
			variableTable.addTreeExpansionListener(this);
			// One second later, on the shared executor, the record table is synced with the
			// variable tree's expansion; the lambda reads the variableTable and recordTable fields
			// when it runs.
			DefaultScheduledExecutor.getExecutor().schedule( () -> {  
				recordTable.processExpansion(variableTable);
			}, 1000, TimeUnit.MILLISECONDS);
			//Update whether variable Issues mode is on
			variableTable.setIssuesMode(this.btnIssues.isSelected());

			//Add selection handler for linked variable and record table selection
			new VariableTableSelectionHandler(variableTable, this.btnLinkRefresh);

			TableColumnAdjuster variableAdjuster = new TableColumnAdjuster(variableTable);
			variableAdjuster.adjustColumns();

			// Check if in offline display mode
			if (inactive) {
				this.htmlView.setInactiveDevice(name);
			} else {
				this.htmlView.setDevice(device);
			}

			singlePauseHandler.setDevice(device);
			logPanel.setFilter(deviceManager.getDeviceLabel(device));
			// Recording can be toggled only while auto-recording is active, and the button shows
			// as pressed when the device already has a message store.
			btnRecord.setEnabled(MessageStore.isAutoRecording());
			btnRecord.setSelected(device.getMessageStore() != null);
			updateIssuesButton();

			if (device.getMessageHandler() != null) {
				// Transfer analysis is moved to the device's message handler, so the status label
				// reports that device's traffic.
				transferAnalysis.start((SNProtocol) device.getMessageHandler());
			}

			if (device.getNotificationManager().isPresent()) {
				device.getNotificationManager().get().addListener(this);
			}

			// The tabs switch only after the tables and views are bound, so the tab listener finds
			// the new tables.
			switchTabs(inactive ? ProtocolMode.INACTIVE : ProtocolMode.DEVICE);
		});
	}

	private JToolBar createToolBar()
	{
		// Buttons are added top to bottom in this order; switchTabs and the tab listener then show
		// or hide them by mode and by tab.
		JToolBar toolBar = new JToolBar();
		toolBar.setOrientation(SwingConstants.VERTICAL);

		btnIssues = createIssuesButton();
		toolBar.add(this.btnIssues);
		btnRecord = createRecordButton();
		toolBar.add(this.btnRecord);

		btnPause = new ToggleToolBarButton("Pause", new ImageIcon(this.getClass().getResource("/org/freedesktop/tango/22x22/actions/media-playback-pause.png")));
		toolBar.add(this.btnPause);

		btnSingle = new ToggleToolBarButton("Single", new ImageIcon(this.getClass().getResource("/org/freedesktop/tango/22x22/actions/media-skip-forward.png")));
		toolBar.add(this.btnSingle);

		btnScope = createScopeButton();
		toolBar.add(btnScope);
		btnLinkRefresh = createRefreshButton();
		toolBar.add(this.btnLinkRefresh);

		btnAutoRefresh = createAutoRefreshButton();
		toolBar.add(this.btnAutoRefresh);

		this.btnRestore = createRestoreButton();
		toolBar.add(this.btnRestore);
		btnClear = createClearButton();
		toolBar.add(this.btnClear);
		btnExportHistory = createHistoryButton();
		toolBar.add(btnExportHistory);
		btnScroll = createScrollButton();
		toolBar.add(btnScroll);
		btnUpdated = createFilterButton();
		toolBar.add(this.btnUpdated);
		btnDescAdd = createAddDescriptionButton();
		toolBar.add(btnDescAdd);
		btnDescDelete = createDeleteDescriptionButton();
		toolBar.add(btnDescDelete);
		btnDescRevert = createRevertDescriptionButton();
		toolBar.add(btnDescRevert);
		btnDescApply = createApplyDescriptionButton();
		toolBar.add(btnDescApply);
		return toolBar;
	}

	private ToolBarButton createApplyDescriptionButton() {
		ToolBarButton button = new ToolBarButton("Apply", new ImageIcon(this.getClass().getResource("/org/freedesktop/tango/22x22/actions/window-new.png")));
		// The four description buttons delegate straight to the description panel, and the tab
		// listener shows them only on the Descriptions tab.
		button.addActionListener(e->descriptionPanel.processApply());
		return button;
	}

	private ToolBarButton createRevertDescriptionButton() {
		ToolBarButton button = new ToolBarButton("Revert", new ImageIcon(this.getClass().getResource("/org/freedesktop/tango/22x22/actions/edit-undo.png")));
		button.addActionListener(e->descriptionPanel.processRevert());
		return button;
	}

	private ToolBarButton createDeleteDescriptionButton() {
		ToolBarButton button = new ToolBarButton("Delete", new ImageIcon(this.getClass().getResource("/org/freedesktop/tango/22x22/actions/list-remove.png")));
		button.addActionListener(e->descriptionPanel.processDelete());
		return button;
	}

	private ToolBarButton createAddDescriptionButton() {
		ToolBarButton button = new ToolBarButton("Add", new ImageIcon(this.getClass().getResource("/org/freedesktop/tango/22x22/actions/list-add.png")));
		button.addActionListener(e->descriptionPanel.processAdd());
		return button;
	}

	/**
	 * Creates filter button.
	 *
	 * @return
	 */
	private ToggleToolBarButton createFilterButton() {
		ToggleToolBarButton button = new ToggleToolBarButton("Mark Updated", new ImageIcon(this.getClass().getResource("/org/freedesktop/tango/22x22/devices/audio-card.png")));
		button.addActionListener(e -> {
			if (recordTable != null) {
				// The filter button is shown only on the Records tab; its state is forwarded to
				// the record table, and the tab listener re-reads it from the table.
				recordTable.setUpdatedFilter(button.isSelected());
			}
		});
		button.setToolTipText("When enabled, updated values are displayed in bold font (slower calculation)");
		button.setVisible(false);
		return button;
	}

	/**
	 * Creates scroll button.
	 *
	 * @return
	 */
	private ToolBarButton createScrollButton() {
		ToolBarButton button = new ToolBarButton("Auto Scroll", new ImageIcon(this.getClass().getResource("/org/freedesktop/tango/22x22/actions/go-down.png")));
		button.addActionListener(e -> {
			if (terminal != null) {
				// Shown only in the PHYSICAL layout, where the terminal tab exists.
				terminal.setAutoScroll();
			}
		});
		button.setVisible(false);
		return button;
	}

	/**
	 * Creates history button.
	 *
	 * @return
	 */
	private ToolBarButton createHistoryButton() {
		ToolBarButton button = new ToolBarButton("Export", new ImageIcon(this.getClass().getResource("/org/freedesktop/tango/22x22/actions/document-save.png")));
		button.addActionListener(e -> {
			try {
				if (recordTable == null) {
					return;
				}

				String currentDir = System.getProperty("user.dir");
				// The chooser opens in the last export directory, or the working directory on
				// first use, and suggests a time-stamped name such as Records_<millis>.tsv.
				saveFileChooser.setCurrentDirectory(lastDir == null ? new File(currentDir) : new File(lastDir));
				saveFileChooser.setDialogTitle("Select File to Export Records");
				saveFileChooser.setSelectedFile(new File("Records_" + System.currentTimeMillis() + ".tsv"));
				int returnVal = saveFileChooser.showSaveDialog(this);

				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = saveFileChooser.getSelectedFile();

					if (!file.exists()) {
						// The file is created if it does not exist before the export; lastDir then
						// records its parent directory for the next export.
						file.createNewFile();
					}

					lastDir = file.getParentFile().toString();
					postUpdate(TAG, OutputType.INFO, "Exporting to file: " + file.getPath(), null);
					recordTable.export(file);
				}
			} catch (IOException e1) {
				// Export failures are reported through postUpdate as an error message instead of a
				// dialog.
				postUpdate(TAG, OutputType.ERROR, "Unable to export history, IOException " + e1.getMessage(), null);
			}
		});
		button.setVisible(false);
		return button;
	}

	/**
	 * Create button that issues a restore command to the device.
	 *
	 * @return
	 */
	private ToolBarButton createRestoreButton() {
		ToolBarButton button = new ToolBarButton("Restore", new ImageIcon(this.getClass().getResource("/org/freedesktop/tango/22x22/actions/edit-redo.png")));
		button.addActionListener(e -> {
			// Active only in DEVICE mode with a selected device; any exception from scheduling the
			// restore becomes a warning message.
			if (tabMode == ProtocolMode.DEVICE) {
				Device device = getSelectedDevice();

				if (device != null) {
					try {
						device.scheduleParameterRestore(false);
					} catch (Exception ex) {
						postUpdate(TAG, OutputType.WARNING, "Exception while restoring device settings: " + ex.getMessage(), null);
					}
				}
			}
		});
		return button;
	}

	private ToolBarButton createClearButton() {
		ToolBarButton button = new ToolBarButton("Clear", new ImageIcon(this.getClass().getResource("/org/freedesktop/tango/22x22/actions/edit-clear.png")));
		button.addActionListener(e -> {
			// What is cleared depends on the selected tab: on Records, the device's stored records
			// are deleted, but only if the store is recording; on Parameters, the argument values
			// are cleared; on Contents, the whole device is removed and destroyed through
			// clearDevice(true). Each case asks for confirmation first.
			if (tabMode == ProtocolMode.DEVICE) {
				Device device = getSelectedDevice();

				if (recordTable != null && device != null) {

					try {
						if (tabbedPane.getSelectedComponent().equals(recordPanel)) {
							String label = device.getLabel();
							MessageStore store = MessageStore.getDefaultMessageStore();

							if (store != null && store.isRecording()) {
								int result = JOptionPane.showConfirmDialog(this, "Clear " + label + " records?", "Clear Records",
										JOptionPane.OK_CANCEL_OPTION);

								if (result == JOptionPane.OK_OPTION) {
									// The deleted-record count returned by the store is echoed in
									// the info message.
									long res = store.deleteRecords(label);
									recordTable.clearData();
									postUpdate(TAG, OutputType.INFO, "Cleared " + res + " records for device: " + label, null);
								}
							} else {
								postUpdate(TAG, OutputType.INFO, "Records store not running for " + label, null);
							}
						} else if (tabbedPane.getSelectedComponent().equals(variableTreePanel)) {
							int result = JOptionPane.showConfirmDialog(this, "Clear Variable's Values and pending requests?"
									+ " Descriptions and history samples will remain intact.",
									"Clear Variable's Values", JOptionPane.OK_CANCEL_OPTION);
							
							if (result == JOptionPane.OK_OPTION) {
								device.clearArguments();
								postUpdate(TAG, OutputType.INFO, "Cleared argument data", null);
							}
						} else if (tabbedPane.getSelectedComponent().equals(htmlPanel)) {

							int result = JOptionPane.showConfirmDialog(this, "Clear selected device data?",
									"Clear Device Data", JOptionPane.OK_CANCEL_OPTION);

							if (result == JOptionPane.OK_OPTION) {
								clearDevice(true);
							}
						}
					} catch (Exception ex) {
						postUpdate(TAG, OutputType.WARNING, "Exception while clearing data: " + ex.getMessage(), null);
					}
				}
			} else if (tabMode == ProtocolMode.PHYSICAL) {

			}
		});
		return button;
	}

	private ToolBarButton createRefreshButton() {
		ToolBarButton button = new ToolBarButton("Refresh Selected", new ImageIcon(this.getClass().getResource("/org/freedesktop/tango/22x22/actions/view-refresh.png")));
		button.addActionListener(e -> {

			if (recordTable != null && tabbedPane.getSelectedComponent().equals(recordPanel)) {
				// Uses the same refreshTable arguments that the tab listener uses when the Records
				// tab is selected.
				recordTable.refreshTable(-2, -1);
			} else if (htmlView != null && tabbedPane.getSelectedComponent().equals(htmlPanel)) {
				htmlView.sendRefreshQueries();
			} else if (variableTable != null && tabbedPane.getSelectedComponent().equals(variableTreePanel)) {
				variableTable.sendRefreshQueries();
			}
		});
		button.setToolTipText("Refresh variable arguments");
		return button;
	}

	/**
	 * Create Auto refresh button.
	 *
	 * @return
	 */
	private ToggleToolBarButton createAutoRefreshButton() {
		ToggleToolBarButton button = new ToggleToolBarButton("Auto Refresh", new ImageIcon(this.getClass().getResource("/org/freedesktop/tango/22x22/actions/appointment-new.png")));
		button.addActionListener(e -> {
			Device dev = getSelectedDevice();

			if (dev != null) {
				DeviceRefreshManager manager = dev.getDeviceRefreshManager();

				// Pressing the button starts auto refresh. On Records or Parameters it covers the
				// expanded variables, and on Contents the filter calculated from params; if the
				// manager refuses to start, the button is released. On other tabs pressing it does
				// nothing.
				if (button.isSelected()) {
					if (variableTable != null &&
							(tabbedPane.getSelectedComponent().equals(recordPanel) ||
									tabbedPane.getSelectedComponent().equals(variableTreePanel))) {

						if (!manager.startAutoRefresh(VariableTreeTable.getExpandedVariables(variableTable, 0), this.autoRefreshDialog)) {
							button.setSelected(false);
						}
					} else if (tabbedPane.getSelectedComponent().equals(htmlPanel)) {

						if (!manager.startAutoRefresh(manager.calculateVariableFilter(params), this.autoRefreshDialog)) {
							button.setSelected(false);
						}
					}
				} else {
					manager.stopAutoRefresh();
				}

				// The button label is recalculated from the device's current refresh interval
				// after every toggle.
				int rate = dev.getDeviceRefreshManager().getRefreshInterval();
				AutoRefreshDialog.calculateButtonLabel(button, rate);
			}
		});

		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent mouseEvent) {
				// Mouse button 3 opens the refresh settings dialog for the selected device, and
				// the toggle action is left alone.
				if (mouseEvent.getButton() == 3 && getSelectedDevice() != null) {
					autoRefreshDialog.setDevice(getSelectedDevice());
					autoRefreshDialog.setVisible(true);
				}
			}
		});

		button.setToolTipText("Auto refresh variables");
		return button;
	}

	/**
	 * Create Issues button
	 *
	 * @return
	 */
	private ToggleToolBarButton createIssuesButton() {
		ToggleToolBarButton button = new ToggleToolBarButton("Issues", new ImageIcon(this.getClass().getResource("/org/freedesktop/tango/22x22/status/dialog-warning.png")));
		button.addActionListener(e -> processIssueButton());
		button.setToolTipText("Toggle issue display only");
		return button;
	}

	/**
	 * Switches to Variable tab in Issues only mode.
	 * Executed in EDT.
	 */
	public void switchToIssueMode() {
		// The button state is set at once, while the mode change and tab switch are queued on the
		// EDT.
		btnIssues.setSelected(true);
		SwingUtilities.invokeLater(() -> processIssueButton());
	}

	/**
	 * Toggles issue mode in variable table.
	 */
	private void processIssueButton() {
		Device dev = getSelectedDevice();

		if (dev != null && variableTable != null) {
			boolean mode = btnIssues.isSelected();
			variableTable.setIssuesMode(mode);

			// Index 1 is the Parameters tab in the device layouts, so turning on issue mode brings
			// the variable table into view.
			if (mode && tabbedPane.getSelectedIndex() != 1) {
				tabbedPane.setSelectedIndex(1);
			}
		}
	}

	/**
	 * Create Scope button.
	 *
	 * @return
	 */
	private ToolBarButton createScopeButton() {
		ToolBarButton button = new ToolBarButton("Scope", new ImageIcon(this.getClass().getResource("/org/freedesktop/tango/22x22/apps/utilities-system-monitor.png")));
		button.addActionListener(e -> {
			Device device = getSelectedDevice();
			// Each click opens a new scope window, even with no device selected. In DEVICE mode on
			// the Parameters tab, the variable selected in the table is preset.
			ScopeGUI scopeGUI = new ScopeGUI(params);
			scopeGUI.setDevice(device);

			if (tabMode == ProtocolMode.DEVICE && variableTable != null &&
					tabbedPane.getSelectedComponent() != null && tabbedPane.getSelectedComponent().equals(variableTreePanel)) {
				String parameter = variableTable.getSelectedParameter();

				if (parameter != null) {
					scopeGUI.setParameter(parameter);
				}
			}

			scopeGUI.setVisible(true);
		});
		return button;
	}

	/**
	 * Hook up button to enable/disable recording
	 * 
	 * @return
	 */
	private ToggleToolBarButton createRecordButton() {
		ToggleToolBarButton button = new ToggleToolBarButton("Recording", new ImageIcon(this.getClass().getResource("/org/freedesktop/tango/22x22/actions/media-record.png")));
		button.addActionListener(e -> {
			Device device = getSelectedDevice();

			if (device == null) {
				return;
			}

			// Pressing attaches the file-based store when the device has none; releasing clears
			// any store the device has.
			if (button.isSelected()) {
				if (device.getMessageStore() == null) {
					// Set file-based message store
					device.setMessageStore(FileMessageStore.getInstance(), true);
				}
			} else if (device.getMessageStore() != null) {
				// Clear message store
				device.clearMessageStore(false);
			}
		});
		button.setToolTipText("Enables/disables storing received data to disk");
		return button;
	}

	/**
	 * Create protocol tree handler.
	 *
	 * @return
	 */
	private SNProtocolTree createProtocolTree(ProtocolEntry initEntry) {
		SNProtocolTree snProtocolTree = new SNProtocolTree(this.deviceManager, this.protocolManager, initEntry);
		// A toggle click count of 0 stops mouse clicks from expanding or collapsing tree nodes.
		snProtocolTree.setToggleClickCount(0);
		snProtocolTree.setAdvancedMode(configHandler.getMiscBooleanValue("device_display_filter_advanced", false));
		snProtocolTree.setDevelopmentMode(configHandler.getMiscBooleanValue("device_display_filter_development", false));

		MouseListener ml = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				int selRow = snProtocolTree.getRowForLocation(e.getX(), e.getY());
				TreePath selPath = snProtocolTree.getPathForLocation(e.getX(), e.getY());

				// Any press on a row, whether single or multiple, selects its entry at once; a
				// press outside the rows returns -1 and is ignored.
				if (selRow != -1) {
					if (e.getClickCount() >= 1) {
						ProtocolTreeNode component = (ProtocolTreeNode) selPath.getLastPathComponent();
						processTreeSelection(component);
					}
				}
			}
		};

		snProtocolTree.addMouseListener(ml);

		snProtocolTree.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent event) {
			}

			@Override
			public void keyPressed(KeyEvent e) {
				// Enter reprocesses the tree's current selection, so the keyboard can select
				// entries too.
				if (e.getKeyCode() ==KeyEvent.VK_ENTER) {
					ProtocolTreeNode node = (ProtocolTreeNode) snProtocolTree.getLastSelectedPathComponent();
					processTreeSelection(node);
				}
			}

			@Override
			public void keyReleased(KeyEvent event) {
			}
		});

		// Lets the tree report rebuilds and selection changes back through protocolTreeChanged and
		// selectionChanged.
		snProtocolTree.setProtocolTreeChangeListener(this);
		return snProtocolTree;
	}

	private JFileChooser createFileChooser()
	{
		JFileChooser fcs = new JFileChooser();
		fcs.setDialogType(JFileChooser.SAVE_DIALOG);

		// The chooser offers a single csv extension filter, which is also preselected.
		FileFilter filter = new FileNameExtensionFilter(".csv", "csv");
		fcs.addChoosableFileFilter(filter);
		fcs.setFileFilter(filter);

		return fcs;
	}

	private void createIcon()
	{
		try {
			ImageIcon icon = new ImageIcon(this.getClass().getResource(CacheValueHelper.getInstance().getMainIconPath()));
			setIconImage(icon.getImage());
		} catch (Exception e) {
			// If loading fails, the error is logged and the frame keeps its default icon.
			logger.error(e);
		}
	}

	/**
	 * Initialize listeners.
	 */
	private void createListeners() {
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				if (recordTable != null) {
					// Lets the record table recompute its layout whenever the frame is resized.
					recordTable.calculateSize();
				}
			}
		});

		// Handle close events
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// This is the only route from the window's close button to cleanup, because the
				// default close operation does nothing.
				promptExit();
			}
		});
	}

	private void switchTabs(ProtocolMode mode) {
		switchTabs(mode, false, false);
	}

	private void switchTabs(ProtocolMode mode, boolean developmentSwitch, boolean advancedSwitch) {
		if (switchInProgress) {
			return;
		}

		switchInProgress = true;

		// The selected index and tab count are saved before removeAll so the same tab can be
		// restored when the layout has not changed.
		int inx = tabbedPane.getSelectedIndex();
		int tabCount = tabbedPane.getTabCount();

		// removeAll fires the tab listener with no selected component, which hides the
		// tab-specific buttons; the first addTab below then selects index 0 and fires the listener
		// again.
		tabbedPane.removeAll();
		boolean terminalButtons = false;
		boolean deviceButtons = false;
		boolean recordButton = false;

		switch (mode) {
		case PHYSICAL: {
			tabbedPane.addTab("Terminal", null, terminal, "Terminal View");
			tabbedPane.addTab("Properties", null, physicalPane, "Physical Handler View");
			terminalButtons = true;
			break;
		}
		case FRAME: {
			tabbedPane.addTab("Properties", null, framePane, "Frame Handler View");
			break;
		}
		case MESSAGE: {
			tabbedPane.addTab("Properties", null, messagePane, "Message Handler View");
			break;
		}
		case TRANSPORT: {
			tabbedPane.addTab("Properties", null, transportPane, "Transport Handler View");
			break;
		}
		case CUSTOM: {
			tabbedPane.addTab("Properties", null, customPane, "Custom Handler View");
			break;
		}
		case INACTIVE: {
			recordButton = true;
			tabbedPane.addTab("Contents", null, htmlPanel, "HTML Contents");
			tabbedPane.addTab("Parameters", null, variableTreePanel, "Parameter Tree Table");
			tabbedPane.addTab("Records", null, recordPanel, "Device Records");
			break;
		}
		// NEWS and DEVICE both use this layout, and Activity always lands at index 3, which
		// onLogInsert and the tab listener rely on; the development check box adds Descriptions
		// and Properties at indices 4 and 5.
		default: {
			recordButton = true;
			deviceButtons = true;
			tabbedPane.addTab("Contents", null, htmlPanel, "HTML Contents");
			tabbedPane.addTab("Parameters", null, variableTreePanel, "Parameter Tree Table");
			tabbedPane.addTab("Records", null, recordPanel, "Device Records");
			tabbedPane.addTab("Activity", null, logPanel, "Device Activity");

			// Add description & status if in development mode
			if (this.checkBoxMenuItemDevelopment.isSelected()) {
				tabbedPane.addTab("Descriptions", null, descriptionPanel, "Description Editor");
				tabbedPane.addTab("Properties",null, deviceStatusPane,"Device Status View");
			}
		}
		}

		// Change toolbar buttons
		btnPause.setVisible(deviceButtons);
		// These mode-wide settings run after the tab listener has handled the first tab, so they
		// override its choices; restoring the previous index below fires the listener again, which
		// then narrows visibility to the restored tab.
		btnSingle.setVisible(deviceButtons);
		btnExportHistory.setVisible(false);
		btnUpdated.setVisible(false);
		btnDescAdd.setVisible(false);
		btnDescRevert.setVisible(false);
		btnDescDelete.setVisible(false);
		btnDescApply.setVisible(false);
		btnIssues.setVisible(deviceButtons);
		btnClear.setVisible(deviceButtons);
		btnRestore.setVisible(deviceButtons);
		btnScope.setVisible(deviceButtons);
		btnRecord.setVisible(deviceButtons);
		btnAutoRefresh.setVisible(deviceButtons);
		btnLinkRefresh.setVisible(recordButton);
		btnScroll.setVisible(terminalButtons);

		setTitle(calculateTitle());

		// The previous tab is restored only when the mode and the tab count are unchanged.
		// Example: moving between two live devices while on Records keeps Records. Toggling
		// development mode changes the count from 4 to 6, so the first tab stays selected.
		if (tabMode == mode && tabCount == tabbedPane.getTabCount()) {
			tabbedPane.setSelectedIndex(inx);
		}

		tabMode = mode;
		switchInProgress = false;

		// Called after the guard is cleared, so the menu and divider updates there can run even if
		// they trigger another switch.
		updateViewMode(mode, developmentSwitch, advancedSwitch);
	}

	/**
	 * Creates the tab panels and registers the tab selection change listener.
	 *
	 * @param tabbedPane
	 */
	private void initializeTabs(JTabbedPane tabbedPane) {
		// Each panel is created once and reused; switchTabs only adds and removes them, so their
		// state survives mode changes.
		htmlPanel = new JPanel();
		htmlPanel.setLayout(new BorderLayout(0, 0));
		htmlView = new HTMLDeviceView(params);
		htmlPanel.add(htmlView, BorderLayout.CENTER);

		variableTreePanel = new JPanel();
		variableTreePanel.setLayout(new BorderLayout(0, 0));
		treeScrollPane = new JScrollPane();
		variableTreePanel.add(treeScrollPane, BorderLayout.CENTER);

		recordPanel = new JPanel();
		recordPanel.setLayout(new BorderLayout(0, 0));
		historyScrollPane = new JScrollPane();
		recordPanel.add(historyScrollPane, BorderLayout.CENTER);
		JLabel historyStatusLabel = new JLabel(" ");
		recordPanel.add(historyStatusLabel, BorderLayout.SOUTH);

		descriptionPanel = new DescriptionPanel();
		logPanel = new LogPanel();
		openTerminal(getSelectedPhyLayer());
		framePane = new FrameProtocolView();
		physicalPane = new PhysicalProtocolView(true);
		messagePane = new MessageProtocolView();
		transportPane = new TransportProtocolView();
		deviceStatusPane = new DeviceStatusView();
		customPane = new CustomProtocolView();
		
		// Each tab change first hides every tab-specific button, then shows those that belong to
		// the new tab; a null component, for example during removeAll, leaves them all hidden.
		tabbedPane.addChangeListener(e -> {
			Component c = tabbedPane.getSelectedComponent();

			// Reset all buttons
			btnExportHistory.setVisible(false);
			btnUpdated.setVisible(false);
			btnClear.setVisible(false);
			btnRestore.setVisible(false);
			btnDescAdd.setVisible(false);
			btnDescRevert.setVisible(false);
			btnDescDelete.setVisible(false);
			btnDescApply.setVisible(false);
			btnLinkRefresh.setVisible(false);
			btnAutoRefresh.setVisible(false);

			if (c != null) {

				if (recordPanel != null && c.equals(recordPanel)) {
					btnExportHistory.setVisible(true);
					btnUpdated.setVisible(true);
					btnClear.setVisible(true);
					btnLinkRefresh.setVisible(true);
					btnLinkRefresh.setToolTipText("Refresh latest history samples");
					btnLinkRefresh.setText("Refresh");

					if (recordTable != null) {
						// Selecting Records first syncs its columns with the variable tree's
						// expansion, then mirrors the filter state into the button and refreshes
						// the table.
						recordTable.processExpansion(variableTable);
						btnUpdated.setSelected(recordTable.isUpdatedFilterEnabled());
						recordTable.refreshTable(-2, -1);
					}
				}

				if (htmlPanel != null && c.equals(htmlPanel)) {
					btnClear.setVisible(true);
					btnLinkRefresh.setVisible(true);
					btnLinkRefresh.setText("Refresh");
					btnRestore.setVisible(true);

					// Auto refresh is offered only before any selection or for live devices, so it
					// stays hidden for recorded devices.
					if (selectedEntry == null || selectedEntry.getMode() == ProtocolMode.DEVICE) {
						btnAutoRefresh.setVisible(true);
					}
				}

				if (c.equals(variableTreePanel)) {
					btnLinkRefresh.setVisible(true);
					btnRestore.setVisible(true);
					// Lets the selection handler decide the refresh button's state from the
					// current variable selection.
					VariableTableSelectionHandler.updateButton(variableTable, btnLinkRefresh);

					if (selectedEntry == null || selectedEntry.getMode() == ProtocolMode.DEVICE) {
						btnAutoRefresh.setVisible(true);
					}
				}

				if (physicalPane != null && c.equals(physicalPane)) {
					physicalPane.updateView();
				}

				if (framePane != null && c.equals(framePane)) {
					framePane.updateView();
				}

				if (messagePane != null && c.equals(messagePane)) {
					messagePane.updateView();
				}

				if (transportPane != null && c.equals(transportPane)) {
					transportPane.updateView();
				}

				if (c.equals(descriptionPanel)) {
					btnDescAdd.setVisible(true);
					btnDescRevert.setVisible(true);
					btnDescDelete.setVisible(true);
					btnDescApply.setVisible(true);
					descriptionPanel.refreshDescription();
				}

				// With a device selected, every tab change refreshes the variables and schedules
				// an HTML update, so returning to any tab shows current values.
				if (getSelectedDevice() != null) {
					if (variableTable != null) {
						variableTable.refreshVariables();

						if (c.equals(htmlPanel)) {
							btnLinkRefresh.setToolTipText("Refresh variable arguments");
						}
					}

					if (htmlView != null) {
						htmlView.scheduleHTMLUpdate(false);

						if (c.equals(variableTreePanel)) {
							btnLinkRefresh.setToolTipText("Refresh selected variable arguments");
						}
					}

					if (c.equals(logPanel)) {
						logPanel.update();
						// Reset issue count
						issueCount = 0;
						tabbedPane.setTitleAt(3, "Activity");
					}

					// Update auto refresh variable filter
					checkVariableExpansion();
				}
			}
		});
	}

	/**
	 * Initialize menu elements.
	 */
	private void initializeMenus() {
		JMenuBar protocolViewMenuBar = new JMenuBar();
		setJMenuBar(protocolViewMenuBar);

		JMenu mnFile = new JMenu("File");
		mnFile.setMnemonic(KeyEvent.VK_F);
		protocolViewMenuBar.add(mnFile);
		JMenuItem mntmExit = new JMenuItem("Close");
		mntmExit.addActionListener(event -> {
			promptExit();
		});

		menuItemSendFile = new JMenuItem("Send File");
		menuItemSendFile.addActionListener(event -> {
			fcSend.setDialogTitle("Select File to send through selected protocol layer");
			int returnVal = fcSend.showOpenDialog(this);

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File file = fcSend.getSelectedFile();
				// The chosen path is saved to config before sending; without a selected protocol a
				// warning is posted instead of sending.
				configHandler.setSendDir(null, file.getAbsolutePath());
				SNProtocol layer = getSelectedProtocol();

				if (layer != null) {
					layer.sendFile(file);
				} else {
					postUpdate(TAG, OutputType.WARNING, "Unable to send file, supported protocol layer not found.", null);
				}
			}
		});
		menuItemSendFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.ALT_MASK));
		mnFile.add(menuItemSendFile);

		mnFile.add(new JSeparator());
		menuItemCloseProtocol = new JMenuItem("Close Selected Protocol");
		menuItemCloseProtocol.addActionListener(e -> closeSelectedProtocol());
		mnFile.add(menuItemCloseProtocol);
		menuItemCloseProtocol.setEnabled(true);

		mnFile.add(new JSeparator());
		mnFile.add(mntmExit);

		JMenu mnEdit = new JMenu("Edit");
		mnEdit.setMnemonic(KeyEvent.VK_M);
		protocolViewMenuBar.add(mnEdit);
		// The whole Edit menu starts disabled.
		mnEdit.setEnabled(false);

		menuItemOpenFile = new JMenuItem("Load/Append Descriptions");
		menuItemOpenFile.addActionListener(e -> {
			String currentDir = System.getProperty("user.dir");
			fcDesc.setCurrentDirectory(new File(currentDir));
			fcDesc.setDialogTitle("Select Device Description File");
			int returnVal = fcDesc.showOpenDialog(this);

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File file = fcDesc.getSelectedFile();
				// The chosen path is stored in config and announced through postUpdate before
				// loading.
				configHandler.setDescriptionDir(null, file.getAbsolutePath());
				postUpdate(TAG, OutputType.INFO, "Loading Description from file " + file.getPath(), null);

				loadDescriptions(file);
			}
		});
		menuItemOpenFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, ActionEvent.ALT_MASK));

		menuRun = new JMenu("Run");
		menuRun.setMnemonic(KeyEvent.VK_R);
		protocolViewMenuBar.add(menuRun);

		JMenuItem mntmSelectApplication = new JMenuItem("Manage Aliases");
		mntmSelectApplication.addActionListener(event -> {
		});
		mntmSelectApplication.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.ALT_MASK));
		menuRun.add(mntmSelectApplication);

		JMenuItem mntmLastApplication = new JMenuItem("Run Last Launched");
		mntmLastApplication.addActionListener(event -> {
		});
		mntmLastApplication.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.ALT_MASK));
		menuRun.add(mntmLastApplication);

		menuItemStopApplication = new JMenuItem("Stop Process");
		menuItemStopApplication.addActionListener(event -> {
		});
		menuItemStopApplication.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.ALT_MASK));
		menuRun.add(menuItemStopApplication);

		menuRun.add(new JSeparator());
		menuRun.add(new JSeparator());
		// The Run menu is created but left disabled.
		menuRun.setEnabled(false);
		menuRun.setEnabled(false);

		JMenu mnView = new JMenu("View");
		mnView.setMnemonic(KeyEvent.VK_V);
		protocolViewMenuBar.add(mnView);
		mnView.setEnabled(true);

		this.checkBoxMenuItemAdvanced = new JCheckBoxMenuItem("Show Advanced Data");
		// Toggling advanced data updates params and the tree, redraws the HTML and variable views,
		// then reruns switchTabs with advancedSwitch set so the divider is not restored; the
		// choice is saved to config last.
		this.checkBoxMenuItemAdvanced.addActionListener(event -> {
			String adv = checkBoxMenuItemAdvanced.isSelected() ? "true" : "false";
			params.setProperty("advanced", adv);
			protocolTree.setAdvancedMode(checkBoxMenuItemAdvanced.isSelected());
			htmlView.scheduleHTMLUpdate(false);

			if (variableTable != null) {
				variableTable.reinit(null);
			}

			switchTabs(selectedEntry != null ? selectedEntry.getMode() : tabMode, false, true);
			configHandler.setMiscBooleanValue("device_display_filter_advanced", checkBoxMenuItemAdvanced.isSelected());
		});

		this.checkBoxMenuItemAdvanced.setSelected(configHandler.getMiscBooleanValue("device_display_filter_advanced", false));
		mnView.add(this.checkBoxMenuItemAdvanced);

		this.checkBoxMenuItemDevelopment = new JCheckBoxMenuItem("Show Development Data");
		// Same steps as the advanced toggle, but developmentSwitch is set; switchTabs then adds or
		// drops the Descriptions and Properties tabs.
		this.checkBoxMenuItemDevelopment.addActionListener(event -> {
			String dev = checkBoxMenuItemDevelopment.isSelected() ? "true" : "false";
			params.setProperty("development", dev);
			protocolTree.setDevelopmentMode(checkBoxMenuItemDevelopment.isSelected());
			htmlView.scheduleHTMLUpdate(false);

			if (variableTable != null) {
				variableTable.reinit(null);
			}

			switchTabs(selectedEntry != null ? selectedEntry.getMode() : tabMode, true, false);
			configHandler.setMiscBooleanValue("device_display_filter_development", checkBoxMenuItemDevelopment.isSelected());
		});

		this.checkBoxMenuItemDevelopment.setSelected(configHandler.getMiscBooleanValue("device_display_filter_development", false));
		mnView.add(this.checkBoxMenuItemDevelopment);

		this.checkBoxMenuItemHidden = new JCheckBoxMenuItem("Show Hidden Data");
		// Hidden data changes only the params filter and the views that read it; the tree and the
		// tab layout are left alone.
		this.checkBoxMenuItemHidden.addActionListener(event -> {
			String dev = checkBoxMenuItemHidden.isSelected() ? "true" : "false";
			params.setProperty("hidden", dev);

			htmlView.scheduleHTMLUpdate(false);

			if (variableTable != null) {
				variableTable.reinit(null);
			}

			configHandler.setMiscBooleanValue("device_display_filter_hidden", checkBoxMenuItemHidden.isSelected());
		});

		this.checkBoxMenuItemHidden.setSelected(configHandler.getMiscBooleanValue("device_display_filter_hidden", false));
		mnView.add(this.checkBoxMenuItemHidden);

		mnView.add(new JSeparator());
		JMenuItem mntmHistorySettings = new JMenuItem("Records Settings");
		mntmHistorySettings.addActionListener(e -> {
			if (recordTable != null) {

				// One settings dialog is created on first use and retargeted to the current record
				// table on later openings.
				if (settingsDialog == null) {
					settingsDialog = new HistoryDialog(recordTable);
				} else {
					settingsDialog.setTable(recordTable);
				}

				settingsDialog.setVisible(true);
			}
		});
		mnView.add(mntmHistorySettings);

		JMenuItem mntmRefreshSettings = new JMenuItem("Auto Refresh Settings");
		mntmRefreshSettings.addActionListener(e -> {

			if (getSelectedDevice() != null) {
				autoRefreshDialog.setDevice(getSelectedDevice());
				autoRefreshDialog.setVisible(true);
			}

		});
		mnView.add(mntmRefreshSettings);

		JMenu mnHelp = new JMenu("Help");
		mnHelp.setMnemonic(KeyEvent.VK_H);
		protocolViewMenuBar.add(mnHelp);

		JMenuItem mntmContents = new JMenuItem("Contents");
		mntmContents.addActionListener(e -> {
			// Opens the help page in the system browser when desktop browsing is supported; any
			// failure is swallowed silently.
			if (Desktop.isDesktopSupported()) {
				try {
					Desktop.getDesktop().browse(new URI("http://help.example/index.html"));
				} catch (Throwable e1) {
				}
			}
		});
		mnHelp.add(mntmContents);
	}

	private void processTreeSelection(ProtocolTreeNode component) {
		// Every tree node's user object is expected to be a ProtocolEntry; the cast below enforces
		// this when assertions are off.
		assert component.getUserObject() instanceof ProtocolEntry;
		ProtocolEntry entry = (ProtocolEntry) component.getUserObject();
		processSelection(entry);
	}

	/**
	 *
	 * Calculates application frame title.
	 *
	 * @return
	 */
	private String calculateTitle() {
		String name = DEFAULT_NAME;

		// Example: a live device with label L whose physical adapter has id P gives "<app> - L
		// (P)"; a recorded device shows the record table's device name, and a protocol layer shows
		// its id or, when that is null, its toString.
		if (tabMode == ProtocolMode.INACTIVE && recordTable != null) {
			name += " - " + recordTable.getDeviceName();
		}

		if (tabMode == ProtocolMode.DEVICE && getSelectedDevice() != null) {
			if(getSelectedDevice() != null)
			{
				Device device = getSelectedDevice();
				name += " - ";

				if (device != null) {
					name += deviceManager.getDeviceLabel(device);
				}

				SNPhysicalProtocol phy = protocolManager.getPhysicalAdapter(device);

				if (phy != null && phy.getID() != null) {
					name += " (" + phy.getID() + ")";
				}
			}

		} else {
			// Also reached in DEVICE mode when no device is selected; getSelectedProtocol then
			// returns null and the title is just the application name.
			SNProtocol protocol = getSelectedProtocol();

			if (protocol != null) {
				name += " - ";
				name += protocol.getID() != null ? protocol.getID() : protocol.toString();
			}
		}

		return name;
	}

	private void setupHandlers(SNPhysicalProtocol phy, Device dev) {
		// Rebinds the terminal to the current physical layer; the arguments passed in do not
		// affect it.
		updateTerminalSettings();
	}

	/**
	 * Modifies toolbar and menu settings based on mode.
	 */
	private void switchMenuElements(ProtocolMode mode) {
		boolean enable = true;

		// Loading descriptions is allowed only for live entries in a bound tree with development
		// data shown.
		if (mode == ProtocolMode.INACTIVE || protocolTree.isUnboundMode() || !this.checkBoxMenuItemDevelopment.isSelected()) {
			enable = false;
		}

		menuItemOpenFile.setEnabled(enable);
	}

	/**
	 * Checks if protocol connection is closeable by invoking protocol stream
	 * handling property.
	 * 
	 * @param protocol
	 * @return
	 */
	private boolean isCloseable(SNProtocol protocol) {
		// A custom layer is not closeable when its physical handler has stream-protocol attachment
		// enabled; every other protocol, and null, counts as closeable.
		if (protocol != null && protocol.getLayer() == SNProtocol.Layer.CUSTOM) {
			SNPhysicalProtocol phy = protocolManager.getPhysicalHandler(protocol);

			if (phy != null && phy.isAttachStreamProtocolEnabled()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Modifies the view based on mode.
	 */
	private void updateViewMode(ProtocolMode mode, boolean developmentSwitch, boolean advancedSwitch) {
		boolean dev = checkBoxMenuItemDevelopment.isSelected();
		boolean adv = checkBoxMenuItemAdvanced.isSelected();

		// Closing a protocol needs development mode, and sending a file needs advanced or
		// development mode plus a physical or custom selection.
		menuItemCloseProtocol.setEnabled(dev && isCloseable(getSelectedProtocol()));
		menuItemSendFile.setEnabled((dev || adv) && (mode == ProtocolMode.PHYSICAL || mode == ProtocolMode.CUSTOM));

		// Handle div sizing
		if (!dev && !adv) {
			// With neither advanced nor development mode on, the tree is removed and the tabs fill
			// the split pane.
			splitPane.setLeftComponent(null);
		} else {
			// Both divider positions are read before the tree is reattached; they are put back
			// afterwards, except when a filter toggle caused the switch.
			int loc = splitPane.getLastDividerLocation();
			int loc2 = splitPane.getDividerLocation();
			splitPane.setLeftComponent(scrollPane);

			// Keep divider location unless switching modes
			if (!developmentSwitch && !advancedSwitch) {
				splitPane.setLastDividerLocation(loc);
				splitPane.setDividerLocation(loc2);
			}
		}

		splitPane.revalidate();
		splitPane.repaint();

		// Runs last so the auto-refresh filter matches the final tab layout.
		checkVariableExpansion();
	}

	/**
	 * Returns currently selected device if valid.
	 *
	 * @return
	 */
	private Device getSelectedDevice()
	{
		if(this.selectedEntry != null && this.selectedEntry.getMode() == ProtocolMode.DEVICE)
		{
			// A live device entry yields its item, and a recorded entry yields the device the HTML
			// view has loaded; any other mode yields null.
			return (Device) this.selectedEntry.getItem();
		}

		if(this.selectedEntry != null && this.selectedEntry.getMode() == ProtocolMode.INACTIVE && this.htmlView != null)
		{
			return htmlView.getDevice();
		}

		return null;
	}

	/**
	 * Return selected protocol.
	 *
	 * @return
	 */
	private SNProtocol getSelectedProtocol()
	{
		if(this.selectedEntry != null && this.selectedEntry.getItem() instanceof SNProtocol)
		{
			return (SNProtocol) this.selectedEntry.getItem();
		}

		return null;
	}

	/**
	 * Returns serial protocol based on entry mode and settings.
	 *
	 * @return
	 */
	private SNPhysicalProtocol getSelectedPhyLayer()
	{
		// The order matters: a PHYSICAL entry is its own layer, any other protocol maps to its
		// physical handler, and a device maps to its physical adapter.
		if(this.selectedEntry != null)
		{
			if(this.selectedEntry.getMode() == ProtocolMode.PHYSICAL)
			{
				return (SNPhysicalProtocol) this.selectedEntry.getItem();
			}

			if(this.selectedEntry.getItem() instanceof SNProtocol)
			{
				return protocolManager.getPhysicalHandler((SNProtocol) selectedEntry.getItem());
			}

			if(this.getSelectedDevice() != null)
			{
				return protocolManager.getPhysicalAdapter(this.getSelectedDevice());
			}
		}

		return null;
	}

	/**
	 * Closes the selected protocol layer or device.
	 */
	private void closeSelectedProtocol()
	{
		if(this.selectedEntry != null)
		{
			if(this.selectedEntry.getMode() == ProtocolMode.PHYSICAL)
			{
				// A physical layer is disconnected, a device is closed without being destroyed,
				// and any other protocol has its resources released through SNProtocol.releaseAll.
				disconnectSerial();
			}
			else if(this.selectedEntry.getMode() == ProtocolMode.DEVICE)
			{
				clearDevice(false);
			}
			else if(getSelectedProtocol() != null)
			{
				SNProtocol.releaseAll(getSelectedProtocol());
			}
		}
	}

	/**
	 * Clean up by removing callables.
	 */
	private void cleanupSelectedProtocol() {
		if(this.selectedEntry != null && this.selectedEntry.getItem() instanceof  SNProtocol)
		{
			((SNProtocol) this.selectedEntry.getItem()).removeOutputCallable(this);
		}
	}

	/**
	 * Sets default button dimensions.
	 *
	 * @param preferred
	 * @param minimum
	 * @param maximum
	 */
	private void setButtonDimensions(Dimension preferred, Dimension minimum, Dimension maximum) {
		// Covers all sixteen toolbar buttons, so every one gets the same size.
		AbstractButton buttons[] = new AbstractButton[] {btnExportHistory, btnClear, btnRestore, btnScope, btnScroll, btnLinkRefresh, btnUpdated,
				btnRecord, btnPause, btnSingle, btnDescAdd, btnDescRevert, btnDescDelete, btnDescApply, btnAutoRefresh, btnIssues};

		for (AbstractButton button : buttons) {
			button.setPreferredSize(preferred);
			button.setMinimumSize(minimum);
			button.setMaximumSize(maximum);
		}
	}

	/**
	 * Checks and updates expanded variables for Auto Refresh.
	 */
	private void checkVariableExpansion() {
		Device dev = getSelectedDevice();

		if (dev != null) {
			try {
				Component selected = tabbedPane.getSelectedComponent();
				DeviceRefreshManager m = dev.getDeviceRefreshManager();

				if (selected != null) {
					// Parameters uses the expanded variables, and Contents uses the params-based
					// filter; any other tab leaves the device's current filter unchanged.
					if (selected.equals(variableTreePanel)) {
						m.setVariableFilter(VariableTreeTable.getExpandedVariables(variableTable, 0), this.autoRefreshDialog);
					} else if (selected.equals(htmlPanel)) {
						m.setVariableFilter(m.calculateVariableFilter(params), this.autoRefreshDialog);
					}
				}
			} catch (IllegalArgumentException e) {
				// A rejected filter is logged as a warning and the previous filter stays in place.
				logger.warn(e);
			}
		}
	}

	/**
	 * Updates Issues button based on issues with current device.
	 */
	private void updateIssuesButton() {
		Device dev = getSelectedDevice();

		if (dev != null) {
			Optional<DeviceNotificationManager> manager = dev.getNotificationManager();

			// Get warning & error count
			int warnings = manager.map(man -> man.getIssueCount(Severity.WARNING)).orElse(0);
			int errors = manager.map(man -> man.getIssueCount(Severity.ERROR)).orElse(0);
			btnIssues.setText(String.format("Issues: %d/%d", errors, warnings));
		} else {
			btnIssues.setText("Issues");
		}
		
	}
}
