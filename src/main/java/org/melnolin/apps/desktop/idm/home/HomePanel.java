/*
 * Builds the main window: a split pane with the selection tree on the left, a right side whose
 * inner panel is swapped on each selection, a vertical tool bar on the east and a status line at
 * the bottom. A mouse press or Enter on the tree goes to processTreeSelection, which remembers the
 * entry for the active tab and queues setViewMode(ProtocolEntry). That method empties the inner
 * panel and fills it with a device view, a physical protocol view, the shared device selection
 * table or a settings panel, chosen by the entry's mode and item string. setViewMode(TabMode)
 * switches tabs and replays the remembered entry. The panels and tool bar are created once in
 * initPanels during construction and then reused for every selection.
 */
package org.melnolin.apps.desktop.idm.home;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.apps.desktop.idm.CacheValueHelper;
import org.melnolin.apps.desktop.idm.home.SelectionTree.TabMode;
import org.melnolin.apps.desktop.idm.protocol.PhysicalProtocolView;
import org.melnolin.apps.desktop.idm.protocol.ProtocolEntry;
import org.melnolin.apps.desktop.idm.protocol.ProtocolMode;
import org.melnolin.apps.desktop.idm.protocol.ProtocolTreeNode;
import org.melnolin.apps.desktop.idm.screen.AboutPanel;
import org.melnolin.apps.desktop.idm.screen.ConnectionDialog;
import org.melnolin.apps.desktop.idm.screen.HTMLDeviceView;
import org.melnolin.apps.desktop.idm.screen.ProtocolViewManager;
import org.melnolin.apps.desktop.idm.screen.SerialConnectionUtil;
import org.melnolin.apps.desktop.idm.screen.SettingsPanelBase;
import org.melnolin.apps.desktop.idm.screen.SettingsPanelBluetooth;
import org.melnolin.apps.desktop.idm.screen.SettingsPanelBootloader;
import org.melnolin.apps.desktop.idm.screen.SettingsPanelHttp;
import org.melnolin.apps.desktop.idm.screen.SettingsPanelMQTT;
import org.melnolin.apps.desktop.idm.screen.SettingsPanelMisc;
import org.melnolin.apps.desktop.idm.screen.SettingsPanelRecord;
import org.melnolin.apps.desktop.idm.screen.SettingsPanelService;
import org.melnolin.apps.desktop.idm.screen.SettingsPanelUDP;
import org.melnolin.apps.desktop.idm.swingx.URLLabel;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.services.http.DeviceUpgradeManager;
import org.melnolin.sn.services.http.ServerManager;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.ConfigHandler;

public class HomePanel extends JPanel
{
	private final static Logger logger = LogManager.getLogger(HomePanel.class);

	private SelectionTree deviceSelectionTree;
	private DeviceManager deviceManager;
	private SerialConnectionUtil connectionUtil;
	private JPanel rightPanel, miscPanel;
	private SelectionToolBar toolBar;
	private HTMLDeviceView htmlDeviceView;
	private SettingsPanelHttp httpPanel;
	private SettingsPanelBluetooth bluetoothPanel;
	private SettingsPanelRecord recordPanel;
	private SettingsPanelService servicePanel;
	private SettingsPanelBootloader bootloaderPanel;
	private SettingsPanelMisc miscSettingsPanel;
	private PhysicalProtocolView physicalPanel;
	private DeviceSelectionPanel deviceSelectionPanel;
	private SettingsPanelUDP udpPanel;
	private SettingsPanelMQTT mqttPanel;
	/**
	 * The last entry picked on the devices tab and on the settings tab, set by
	 * processTreeSelection and read by setViewMode(TabMode) to restore the view after a tab
	 * switch; null until that tab gets its first selection.
	 */
	private ProtocolEntry lastDeviceComponent = null;
	private ProtocolEntry lastSettingComponent = null;
	
	private AboutPanel aboutPanel;
	private ConfigHandler preferencesHandler;
	private JLabel helpLabel;  // bottom status label
	private final static String TAG = "Home Panel";
	/**
	 * Built once when the class loads, from the application name; shown when the panel opens and
	 * for entry modes that match no branch in setViewMode.
	 */
	private static String WELCOME_TITLE = "Welcome to " + CacheValueHelper.getInstance().getAppName() + " panel";

	public HomePanel(HomeView homeView, DeviceManager devManager, SNProtocolManager protocolManager, JToolBar presets)
	{
		deviceManager = devManager;
		ProtocolViewManager.getInstance().setManagers(protocolManager, deviceManager);
		htmlDeviceView = new HTMLDeviceView(null);
		preferencesHandler = ConfigHandler.getInstance();
		connectionUtil = SerialConnectionUtil.getInstance(protocolManager, preferencesHandler);
		// Gives the shared SerialConnectionUtil a ConnectionDialog that is built on that same util
		// and the same config handler.
		connectionUtil.sertConnectionDialog(new ConnectionDialog(connectionUtil, preferencesHandler));
		setLayout(new BorderLayout(0, 0));

		JSplitPane splitPane = new JSplitPane();
		add(splitPane, BorderLayout.CENTER);

		rightPanel = new JPanel();
		rightPanel.setLayout(new BorderLayout(0, 0));

		splitPane.setRightComponent(rightPanel);

		// bottom label with status and messages
		JPanel statusPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 2));
		// A one-pixel line on the top edge only, which divides the status bar from the split pane.
		statusPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.BLACK));
		add(statusPanel, BorderLayout.SOUTH);

		// The icon must be on the classpath: getResource returns null for a missing resource, and
		// ImageIcon cannot be built from a null URL.
		ImageIcon helpIcon = new ImageIcon(getClass().getResource("/org/freedesktop/tango/22x22/status/dialog-information.png"));
		JLabel helpImageLabel = new JLabel(helpIcon);
		statusPanel.add(helpImageLabel);

		helpLabel = new JLabel(WELCOME_TITLE);
		helpLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
		statusPanel.add(helpLabel);

		// end status display

		miscPanel = new JPanel();
		miscPanel.setLayout(new BorderLayout(0, 0));

		deviceSelectionTree = new SelectionTree();
		// A count of zero turns off expand and collapse by clicking, so clicks only select rows
		// and the mouse listener below decides what opens.
		deviceSelectionTree.setToggleClickCount(0);

		// open the clicked tree entry on left mouse button
		MouseListener mouseListener = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// getRowForLocation gives -1 for a press outside any row; selPath is then null,
				// and the check below keeps it from being dereferenced.
				int selRow = deviceSelectionTree.getRowForLocation(e.getX(), e.getY());
				TreePath selPath = deviceSelectionTree.getPathForLocation(e.getX(), e.getY());

				if (selRow != -1 && e.getClickCount() >= 1)
				{
					if (SwingUtilities.isLeftMouseButton(e))
					{
						// Every tree node is expected to be a ProtocolTreeNode; any other node
						// type throws ClassCastException here.
						ProtocolTreeNode component = (ProtocolTreeNode) selPath.getLastPathComponent();
						processTreeSelection(component, e.getClickCount());
					}
				}
			}
		};

		deviceSelectionTree.addMouseListener(mouseListener);
		deviceSelectionTree.addKeyListener(new KeyListener()
		{

			@Override
			public void keyTyped(KeyEvent event)
			{
			}

			@Override
			public void keyReleased(KeyEvent event)
			{
			}

			@Override
			public void keyPressed(KeyEvent event)
			{
				// Enter opens the selected row just as a left click does; the node is null when
				// nothing is selected.
				if (event.getKeyCode() == KeyEvent.VK_ENTER)
				{
					ProtocolTreeNode node = (ProtocolTreeNode) deviceSelectionTree.getLastSelectedPathComponent();
					if (node != null)
						HomePanel.this.processTreeSelection(node, 1);
				}
			}
		});

		JScrollPane scrollPane = new JScrollPane(deviceSelectionTree);
		// The minimum size keeps the divider from squeezing the tree below 220 by 300 pixels.
		scrollPane.setMinimumSize(new Dimension(220, 300));
		splitPane.setLeftComponent(scrollPane);


		// This must run before any setViewMode call, because the tool bar and every right-hand
		// panel are created here.
		initPanels();          // initialize panels
		// Starts the first port scan on a background thread; the constructor does not wait for it.
		refreshPorts(false);

	}

	protected void processTreeSelection(ProtocolTreeNode component, int click_count)
	{
		// The assert is checked only when assertions are enabled; otherwise a wrong user object
		// fails at the cast on the next line.
		assert (component.getUserObject() instanceof ProtocolEntry);
		ProtocolEntry entry = (ProtocolEntry) component.getUserObject();
		{

			// remember last selection per tab
			if (deviceSelectionTree.getMode() == TabMode.DEVICE)
				lastDeviceComponent = entry;
			else
				lastSettingComponent = entry;
			// Deferred to the event queue, so the view swaps after the current input event
			// finishes; leftClick is true, so the panel is emptied and its visibility reset.
			SwingUtilities.invokeLater(() -> setViewMode(entry, true));
		}
	}

	/**
	 * Switches the tree and tool bar to the given tab mode and updates the view.
	 * If showAbout is true, the about page is displayed; otherwise the last selected item
	 * of the devices or settings tab is shown, or the API options page if there is none.
	 */
	public void setViewMode(TabMode mode, boolean showAbout)
	{
		// The status text is cleared first; the view chosen below sets its own text, or leaves it
		// empty.
		helpLabel.setText("");
		deviceSelectionTree.setTabMode(mode);
		// The tool bar is shown only on the devices tab.
		toolBar.setVisible(mode == TabMode.DEVICE);
		toolBar.updateButtonLabels();
		// Example: SETTINGS with showAbout false and no settings entry yet picks the APIOptions
		// entry in DEFAULT mode; no item branch in setViewMode matches that key, so misc stays
		// false and the right panel is hidden.
		if (showAbout)
			setViewMode(new ProtocolEntry("About", "About", ProtocolMode.DEFAULT), true);
		else
			if (mode == TabMode.DEVICE && lastDeviceComponent != null)
				setViewMode(lastDeviceComponent, true);
			else
				if (mode == TabMode.SETTINGS && lastSettingComponent != null)
					setViewMode(lastSettingComponent, true);
				else
					setViewMode(new ProtocolEntry("APIOptions", "APIOptions", ProtocolMode.DEFAULT), true);
	}

	
	
	/**
	 * Each call starts a new thread; the runnable skips the scan if SerialConnectionUtil already
	 * reports a search in progress.
	 */
	private void refreshPorts(boolean expand)
	{
		PortDiscoveryRunnable portRunnable = new PortDiscoveryRunnable(expand);
		new Thread(portRunnable).start();
	}

	private class PortDiscoveryRunnable implements Runnable
	{

		public PortDiscoveryRunnable(boolean expand)
		{
			this.expand = expand;
		}

		@Override
		public void run()
		{
			if (!connectionUtil.isPortSearchInProgress())
			{
				// The scan runs on this worker thread, off the Swing event thread.
				connectionUtil.getPortList(null, System.currentTimeMillis());
			}
		}

		private boolean expand = false;
	}

	private void initPanels()
	{
		// Every panel is built once here and re-added on later selections, so a panel keeps its
		// state between visits.
		udpPanel = new SettingsPanelUDP();
		aboutPanel = new AboutPanel();
		httpPanel = new SettingsPanelHttp();
		bluetoothPanel = new SettingsPanelBluetooth();
		recordPanel = new SettingsPanelRecord();
		servicePanel = new SettingsPanelService();
		bootloaderPanel = new SettingsPanelBootloader();
		miscSettingsPanel = new SettingsPanelMisc();
		mqttPanel = new SettingsPanelMQTT();

		physicalPanel = new PhysicalProtocolView(false);
		deviceSelectionPanel = new DeviceSelectionPanel(deviceManager);

		// The inner panel is the single centre slot on the right; it stays hidden until a
		// selection puts something into it.
		rightPanel.add(miscPanel, BorderLayout.CENTER);
		miscPanel.setVisible(false);

		// The tool bar receives the same table object that the device selection panel shows.
		toolBar = new SelectionToolBar(deviceManager, deviceSelectionPanel.getTable());
		toolBar.setOrientation(JToolBar.VERTICAL);
		add(toolBar, BorderLayout.EAST);

	}

	// status update, label text is set on the Swing thread
	protected void postUpdate(String update, boolean log, Severity severity)
	{
		// Reporting happens on the caller's thread and the label changes later on the event
		// thread, so any thread may call this.
		if (log)
			Notification.report(TAG, severity, update);
		SwingUtilities.invokeLater(() -> helpLabel.setText(update));
	}

	// view update usually caused by selection in the left panel
	void setViewMode(ProtocolEntry entry, boolean leftClick)
	{
		// DEVICE and INACTIVE entries are handled at once on the calling thread; every other mode
		// is queued with invokeLater. With leftClick false the current content and visibility are
		// kept.
		ProtocolMode mode = entry.getMode();

		if (mode == ProtocolMode.DEVICE || mode == ProtocolMode.INACTIVE)
		{
			if (leftClick)
			{
				// removeAll clears both the centre view and any URL bar added to the south slot
				// for an earlier device.
				miscPanel.removeAll();
				try
				{
					Object dev = entry.getItem();
					miscPanel.add(htmlDeviceView, BorderLayout.CENTER);
					// An inactive entry is shown by its string form; a DEVICE entry's item must be
					// a Device, or the cast throws and the catch below prints it.
					if (mode == ProtocolMode.INACTIVE)
						htmlDeviceView.setInactiveDevice(dev.toString());
					else
						htmlDeviceView.setDevice((Device) dev);
					miscPanel.setVisible(true);
					
					// add http server link if server is enabled
					ServerManager server = ServerManager.getInstance();
					// The access link is added only while the HTTP server is running.
					if (server.isHTTPStarted())
					{
						String name  = (mode == ProtocolMode.INACTIVE) ? dev.toString() : deviceManager.getDeviceLabel((Device) dev);
						name = name.replace(' ', '_');
						String protocol = (server.getSSLMode() > 1)?"https":"http";
						String uri = protocol + "://localhost:" + server.getHTTPPort() + "/api/v1/me/" + name;
						JPanel urlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
						JLabel urlTitle = new JLabel("HTTP Device Access: ");
						URLLabel urlLabel = new URLLabel(name, uri);
						urlPanel.add(urlTitle);
						urlPanel.add(urlLabel);
						miscPanel.add(urlPanel, BorderLayout.SOUTH);
						miscPanel.revalidate();
						miscPanel.repaint();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// Set whether or not leftClick is true; log is false, so this message is not reported
			// through Notification.
			postUpdate("Double click or select 'Advanced View' from the right-click menu to open detailed view", false, Severity.INFO);
			return;
		}		
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public synchronized void run()
			{
				// misc records whether a view was added and decides visibility at the end; boot
				// becomes true only for UsbDevices, so any other selection turns bootloader and
				// USB selection mode off.
				boolean misc = false;
				boolean boot = false;

				if (leftClick)
				{
					miscPanel.removeAll();
					htmlDeviceView.clearDevice();
				}

				if (mode == ProtocolMode.DEFAULT)
				{

					// Items are matched by exact, case-sensitive string; the first four checks
					// stand alone and the else chain starts at BluetoothDevices, and since the
					// keys differ, at most one branch matches.
					if ("SerialOptions".equals(entry.getItem()))
					{
						helpLabel.setText("Serial devices and connections management");
						misc = displayDeviceSelectionPanel("Selection", null, SelectionFilter.SERIAL);
					}
					if ("UDPDevices".equals(entry.getItem()))
					{
						helpLabel.setText("UDP devices and connections management");
						misc = displayDeviceSelectionPanel("Selection", null, SelectionFilter.UDP_SERVER);
					}
					if ("UsbDevices".equals(entry.getItem()))
					{
						helpLabel.setText("USB devices and connections management");
						misc = displayDeviceSelectionPanel("Selection", null, SelectionFilter.USB);
						boot = true;
					}
					if ("BluetoothDevices".equals(entry.getItem()))
					{
						helpLabel.setText("Bluetooth devices and connections management");
						misc = displayDeviceSelectionPanel("Selection", null, SelectionFilter.BLUETOOTH);
					}
					else
					if ("UDPNewClient".equals(entry.getItem()))
					{
						helpLabel.setText("UDP devices and connections management");
						misc = displayDeviceSelectionPanel("Selection", null, SelectionFilter.UDP_CLIENT);
					}
					else
					if ("TCPNewClient".equals(entry.getItem()))
					{
						helpLabel.setText("TCP devices and connections management");
						misc = displayDeviceSelectionPanel("Selection", null, SelectionFilter.TCP_CLIENT);
					}
					else
					if ("PhysicalDevices".equals(entry.getItem()))
					{
						helpLabel.setText("Physical devices and connections management");
						misc = displayDeviceSelectionPanel("Selection", null, SelectionFilter.PHYSICAL);
					}
					else
					if ("NetworkDevices".equals(entry.getItem()))
					{
						helpLabel.setText("Network devices and connections management");
						misc = displayDeviceSelectionPanel("Selection", null, SelectionFilter.NETWORK);
					}
					else
					if ("BluetoothOptions".equals(entry.getItem()))
					{
						helpLabel.setText("Double click to refresh bluetooth devices. Right click for more options");
						misc = displayMiscPanel(bluetoothPanel, "Double click to refresh bluetooth devices. Right click for more options");
					}
					else			
					if ("UDPOptions".equals(entry.getItem()))
					{
						misc = displayMiscPanel(udpPanel, "UDP settings");
					}
					else
					if ("HTTPOptions".equals(entry.getItem()))
					{
						misc = displayMiscPanel(httpPanel, "HTTP Server settings");
					}
					else
					if ("MIscOptions".equals(entry.getItem()))
					{
						// The key must match the tree item's spelling exactly, including its
						// capital letters.
						misc = displayMiscPanel(miscSettingsPanel, "Miscellaneous settings");
					}
					else
					if ("MQTTOptions".equals(entry.getItem()))
					{
						misc = displayMiscPanel(mqttPanel, "MQTT settings");
					}
					else
					if ("RecordOptions".equals(entry.getItem()))
					{
						misc = displayMiscPanel(recordPanel, "Storage settings");
					}
					else
					if ("ServiceOptions".equals(entry.getItem()))
					{
						misc = displayMiscPanel(servicePanel, "Service API settings");
					}
					else
					if ("BootloaderOptions".equals(entry.getItem()))
					{
						misc = displayMiscPanel(bootloaderPanel, "Firmware upgrade settings");
					}
					else
					if ("InactiveOptions".equals(entry.getItem()))
					{
						misc = displayDeviceSelectionPanel("Selection", null, SelectionFilter.INACTIVE);
						helpLabel.setText("Inactive devices");
					}
					else
					if ("VirtualOptions".equals(entry.getItem()))
					{
						misc = displayDeviceSelectionPanel("Selection", null, SelectionFilter.VIRTUAL);
						helpLabel.setText("Virtual devices not bound to physical adapter");
					}
					else				
					if ("About".equals(entry.getItem()))
					{
						// About is added directly rather than through displayMiscPanel, so it is
						// not refreshed on each visit.
						miscPanel.add(aboutPanel, BorderLayout.CENTER);
						miscPanel.revalidate();
						miscPanel.repaint();
						misc = true;
						helpLabel.setText("About page");
					}
				}
				else
				if (mode == ProtocolMode.PHYSICAL || mode == ProtocolMode.BLUETOOTH || mode == ProtocolMode.PRESET_CONNECTION)
				{
					// For these three modes the item must be an SNPhysicalProtocol.
					physicalPanel.setPhysicalHandler((SNPhysicalProtocol) entry.getItem());
					miscPanel.add(physicalPanel, BorderLayout.CENTER);
					miscPanel.revalidate();
					miscPanel.repaint();
					misc = true;
					helpLabel.setText("Double click to open detailed view. Right click for more options");
				}
				else
				if (mode == ProtocolMode.NEW_CONNECTION_SERIAL || mode == ProtocolMode.NEW_PRESET_CONNECTION)
				{
					misc = displayDeviceSelectionPanel("Selection", "Double click to refresh serial ports. Right click for more options", SelectionFilter.SERIAL);
					helpLabel.setText("Double click to connect. Right click for more options");
				}
				else
				if (mode == ProtocolMode.NEW_CONNECTION_BLUETOOTH)
				{
					misc = displayDeviceSelectionPanel("Selection", "Double click to refresh serial ports. Right click for more options", SelectionFilter.SERIAL);
				}
				else
				{
					// Any other mode shows the welcome text and, with misc false, hides the panel
					// on a left click.
					helpLabel.setText(WELCOME_TITLE);
				}

				// hide device specific panel if nothing to display
				if (leftClick)
					miscPanel.setVisible(misc);
				// Applied after every non-device selection, so the flag shown by the tool bar and
				// the upgrade manager follows the latest one.
				toolBar.setBootloaderMode(boot);
				DeviceUpgradeManager.getInstance().setUSBSelectionMode(boot);
			}
		});

	}

	private boolean displayMiscPanel(SettingsPanelBase panel, String help)
	{
		// Settings are reloaded each time the panel is shown; it always returns true so the caller
		// marks the view as present, and a null help leaves the status text unchanged.
		panel.refreshSettings();
		miscPanel.add(panel, BorderLayout.CENTER);
		miscPanel.revalidate();
		miscPanel.repaint();


		if (help != null)
			helpLabel.setText(help);

		return true;
	}

	
	/**
	 * One shared selection panel serves every category; its table is refiltered and refreshed only
	 * when the filter changes, so picking the same category again keeps its current rows.
	 */
	private boolean displayDeviceSelectionPanel(String title, String help, SelectionFilter filter)
	{
		if (deviceSelectionPanel.getTable().getSelectedFilter() != filter)
		{
			deviceSelectionPanel.getTable().setSelectedFilter(filter);
			deviceSelectionPanel.getTable().refreshTable();
		}

		miscPanel.add(deviceSelectionPanel, BorderLayout.CENTER);
		miscPanel.revalidate();
		miscPanel.repaint();


		if (help != null)
			helpLabel.setText(help);

		return true;
	}

}
