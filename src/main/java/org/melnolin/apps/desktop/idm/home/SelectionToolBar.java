/*
 * Provides the toolbar above the adapter and device selection table: it turns its buttons on and
 * off to match the selected row's type and filter, and sends each button press to the matching
 * connection manager. Those managers cover serial, Bluetooth, USB, UDP and TCP connections, plus
 * firmware upgrades, UDP forwarding, MQTT publishing and device deletion. Mouse, key and selection
 * events on the table all pass through processTableSelection, which sets button states and, on a
 * double click or Enter, connects or opens a device view. Slow work such as port scans,
 * disconnects and upgrades runs on the shared scheduled executor or a new thread. The
 * upgradeStarted flag links a file choice made here to the later onUpgradeFinish callback.
 */
package org.melnolin.apps.desktop.idm.home;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.apps.desktop.idm.CacheValueHelper;
import org.melnolin.apps.desktop.idm.ToggleToolBarButton;
import org.melnolin.apps.desktop.idm.ToolBarButton;
import org.melnolin.apps.desktop.idm.home.SelectionEntry.EntryType;
import org.melnolin.apps.desktop.idm.screen.BluetoothConnectionUtil;
import org.melnolin.apps.desktop.idm.screen.ProtocolViewManager;
import org.melnolin.apps.desktop.idm.screen.SerialConnectionUtil;
import org.melnolin.apps.desktop.idm.screen.TCPConnectionDialog;
import org.melnolin.apps.desktop.idm.screen.UDPConnectionDialog;
import org.melnolin.sn.protocol.ForwardService;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.phy.tcp.TCPConnectionManager;
import org.melnolin.sn.protocol.phy.udp.UDPConnectionManager;
import org.melnolin.sn.protocol.phy.usb.USBUtils;
import org.melnolin.sn.services.ConnectionCallable;
import org.melnolin.sn.services.bootloader.DeviceUpgradeListener;
import org.melnolin.sn.services.http.DeviceUpgradeManager;
import org.melnolin.sn.services.http.ServerManager;
import org.melnolin.sn.services.mqtt.MQTTManager;
import org.melnolin.sn.services.udp.UDPServer;
import org.melnolin.sn.services.usb.USBConnectionManager;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.NumUtil;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.ConfigHandler;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

/**
 * Listens for firmware upgrade events so it can warn when an upgrade it started fails; the other
 * two callbacks do nothing.
 */
final class SelectionToolBar extends JToolBar implements DeviceUpgradeListener{

	/**
	 * Source label passed to every Notification.report call in this class.
	 */
	private static final String TAG = "Selection";
	private static final Logger logger = LogManager.getLogger(SelectionToolBar.class);

	/**
	 * Built in the constructor, all given the same size, and enabled or disabled per selected row
	 * in processTableSelection.
	 */
	private JButton btnRefresh;
	private JButton btnBootloader;
	private JButton btnConnect;
	private JButton btnDisconnect;
	private JToggleButton btnAutoConnect;
	private JToggleButton btnForward;
	private JButton btnDestroy;
	private JButton btnPublish;
	
	private SelectionTable table;
	/**
	 * Serial connection singleton; besides serial connects it handles every non-bootloader
	 * disconnect, and its port-search state blocks Bluetooth connects.
	 */
	private transient SerialConnectionUtil connectionUtil;
	/**
	 * Read once from the cache at construction; when false, btConnectionUtil stays null and the
	 * Bluetooth connect and refresh paths do nothing.
	 */
	private boolean btEnabled = true;
	private transient BluetoothConnectionUtil btConnectionUtil = null;
	private transient DeviceManager manager;
	private UDPConnectionDialog udpDialog;
	private UDPForwardDialog udpForwardDialog;
	private TCPConnectionDialog tcpDialog;
	/**
	 * Shared upgrade-file chooser: the cyacd filter is installed for good, while a per-adapter
	 * filter is added and removed around each upgrade.
	 */
	private JFileChooser fcSend = new JFileChooser();
	/**
	 * Set when the user approves an upgrade file and cleared in onUpgradeFinish, so the failure
	 * dialog appears only for upgrades started from this toolbar.
	 */
	private boolean upgradeStarted = false;

	/**
	 * Bootloader-button icons, one per upgrade mode, chosen by getBootloaderIcon.
	 */
	private ImageIcon disabledIcon;
	private ImageIcon catchIcon;
	private ImageIcon autoIcon;
	
	/**
	 * Setup order matters: the icons are loaded before btnBootloader uses disabledIcon, and the
	 * buttons exist before the table listeners that enable them are added.
	 */
	SelectionToolBar(DeviceManager manager, SelectionTable table) {
		this.table = table;
		this.manager = manager;

		disabledIcon = new ImageIcon(getClass().getResource("/images/prog-disabled-small.png"));
		catchIcon = new ImageIcon(getClass().getResource("/images/prog-catch-small.png"));
		autoIcon = new ImageIcon(getClass().getResource("/images/prog-auto-small.png"));

		// Registers for upgrade callbacks for the life of the upgrade manager singleton; no
		// removal is shown.
		DeviceUpgradeManager.getInstance().addListener(this);		
		
	    FileNameExtensionFilter ffilter = new FileNameExtensionFilter("*.cyacd", "cyacd");
        fcSend.addChoosableFileFilter(ffilter);
        fcSend.setFileFilter(ffilter);
        // The chooser opens in the JVM's working directory.
        File workingDirectory = new File(System.getProperty("user.dir"));
        fcSend.setCurrentDirectory(workingDirectory);
		
		connectionUtil = SerialConnectionUtil.getInstance();
		
		// The Bluetooth utility is obtained only when Bluetooth is enabled in the cached settings.
		btEnabled = CacheValueHelper.getInstance().isBluetoothEnabled();
		if (btEnabled) {
			btConnectionUtil = BluetoothConnectionUtil.getInstance(manager.getProtocolManager());
		}
		
		btnConnect = new ToolBarButton("Connect", new ImageIcon(getClass().getResource("/org/freedesktop/tango" +
				"/22x22/actions/media-playback-start.png")));
		btnConnect.setToolTipText("Connect selected adapter");
		add(btnConnect);

		btnDisconnect = new ToolBarButton("Disconnect", new ImageIcon(getClass().getResource("/org/freedesktop/tango" +
				"/22x22/actions/media-playback-stop.png")));
		btnDisconnect.setToolTipText("Disconnect selected adapter");
		add(btnDisconnect);
		
		btnRefresh = new ToolBarButton("Refresh", new ImageIcon(getClass().getResource("/org/freedesktop/tango" +
				"/22x22/actions/view-refresh.png")));
		btnRefresh.setToolTipText("Refresh variable arguments");
		add(btnRefresh);
		
		btnDestroy = new ToolBarButton("Destroy", new ImageIcon(getClass().getResource("/org/freedesktop/tango" +
				"/22x22/places/user-trash.png")));
		btnDestroy.setToolTipText("Delete records of selected device");
		add(btnDestroy);
		
		btnAutoConnect = new ToggleToolBarButton("Auto Connect", new ImageIcon(getClass().getResource("/org/freedesktop/tango" +
				"/22x22/actions/media-playback-stop.png")));
		btnAutoConnect.setToolTipText("Auto connect selected adapter");
		add(btnAutoConnect);
		
		// The label is the current upgrade-mode text, but the icon always starts as disabledIcon
		// until updateButtonLabels runs.
		btnBootloader = new ToolBarButton(DeviceUpgradeManager.getInstance().getUpgradeMode(), disabledIcon);
		btnBootloader.setToolTipText("Toggle bootloader mode options");
		add(btnBootloader);
		
		btnForward = new ToggleToolBarButton("Forward", new ImageIcon(getClass().getResource("/org/freedesktop/tango" +
				"/22x22/actions/go-next.png")));
		btnForward.setToolTipText("Enable/disable device UDP forwarding");
		add(btnForward);
		
		btnPublish = new ToolBarButton("Publish", new ImageIcon(getClass().getResource("/org/freedesktop/tango" +
				"/22x22/mimetypes/text-html.png")));
		add(btnPublish);
		
		
		// Copying the auto-connect toggle's minimum, maximum and preferred sizes onto every other
		// button gives the toolbar uniform button dimensions.
		Dimension min = btnAutoConnect.getMinimumSize();
		Dimension max = btnAutoConnect.getMaximumSize();
		Dimension pref = btnAutoConnect.getPreferredSize();
		btnConnect.setMinimumSize(min);
		btnConnect.setMaximumSize(max);
		btnConnect.setPreferredSize(pref);
		btnRefresh.setMinimumSize(min);
		btnRefresh.setMaximumSize(max);
		btnRefresh.setPreferredSize(pref);
		btnDestroy.setMinimumSize(min);
		btnDestroy.setMaximumSize(max);
		btnDestroy.setPreferredSize(pref);
		btnDisconnect.setMinimumSize(min);
		btnDisconnect.setMaximumSize(max);
		btnDisconnect.setPreferredSize(pref);
		btnForward.setMinimumSize(min);
		btnForward.setMaximumSize(max);
		btnForward.setPreferredSize(pref);
		btnPublish.setMinimumSize(min);
		btnPublish.setMaximumSize(max);
		btnPublish.setPreferredSize(pref);
		btnBootloader.setMinimumSize(min);
		btnBootloader.setMaximumSize(max);
		btnBootloader.setPreferredSize(pref);
		
		// Connect button
		btnConnect.addActionListener(e -> {
			processConnect(table.getSelectedEntry());
		});

		// Disconnect button
		btnDisconnect.addActionListener(e -> {
			processDisconnect(table.getSelectedEntry());
		});

		// Refresh button
		btnRefresh.addActionListener(e -> {
			// Refresh only scans for filters that support it; for any other filter the press is
			// ignored.
			SelectionFilter filter = table.getSelectedFilter();
			if (filter == SelectionFilter.SERIAL || filter == SelectionFilter.BLUETOOTH || 
					filter == SelectionFilter.USB || filter == SelectionFilter.UDP_SERVER) {
				processRefresh(filter);
			}
		});

		// Auto Connect button
		btnAutoConnect.addActionListener(e -> {
			processAutoConnect(table.getSelectedEntry());
		});

		// Destroy button
		btnDestroy.addActionListener(e -> {
			processDestroy(table.getSelectedEntry());
		});
		
		// Forward button
		btnForward.addActionListener(e -> {
			processForward(table.getSelectedEntry());
		});
		
		// Publish button
		btnPublish.addActionListener(e -> {
			processPublish(table.getSelectedEntry());
		});
		
		// Bootloader button
		btnBootloader.addActionListener(e -> {
			processBootloader(table.getSelectedEntry());
		});
		
		// Every selection-driven button starts disabled until a row is chosen; Refresh and Publish
		// are never disabled in this class.
		btnConnect.setEnabled(false);
		btnDisconnect.setEnabled(false);
		btnDestroy.setEnabled(false);
		btnAutoConnect.setEnabled(false);
		btnForward.setEnabled(false);
		btnBootloader.setEnabled(false);
		
		// Table listeners
		initTableListeners();

		udpDialog = new UDPConnectionDialog(manager.getProtocolManager());
		tcpDialog = new TCPConnectionDialog(manager.getProtocolManager());
		// The forward dialog gets the toggle button, presumably so it can reflect the dialog's
		// result on it.
		udpForwardDialog = new UDPForwardDialog(btnForward);
		
		// First serial port scan runs 500 ms after construction on the executor, then the table is
		// redrawn with the results.
		DefaultScheduledExecutor.getExecutor().schedule(() -> {
			connectionUtil.getPortList(null, System.currentTimeMillis());
			table.refreshTable();
		}, 500, TimeUnit.MILLISECONDS);
	}

	@Override
	public void onDeviceEvent(String id) { }

	@Override
	public void onUpgradeStart(short vid, short pid, String serial) {
		
	}

	@Override
	public void onUpgradeFinish(short vid, short pid, String serial, boolean success) {
		// Warns only when this toolbar started the upgrade and it reported failure; the flag is
		// cleared in both cases so the next finish event starts fresh.
		if (upgradeStarted && !success) {
			JOptionPane.showMessageDialog(this, "Firmware upgrade for " + USBUtils.getFormattedIDString(vid, pid, serial) +
					" was unable to complete.", "Firmware Upgrade Failure", JOptionPane.WARNING_MESSAGE);
		}
		upgradeStarted = false;
	}

	/**
	 * Lets outside code enable the bootloader button directly, then refreshes its label and icon.
	 */
	public void setBootloaderMode(boolean mode) {
		btnBootloader.setEnabled(mode);
		updateButtonLabels();
	}
	
	/**
	 * Reads the mode from the upgrade manager each time, so label and icon follow toggles made
	 * here or elsewhere.
	 */
	public void updateButtonLabels() {
		String mode = DeviceUpgradeManager.getInstance().getUpgradeMode();
		btnBootloader.setText(mode);
		btnBootloader.setIcon(getBootloaderIcon(mode));
	}
	
	/**
	 * "Disabled" maps to disabledIcon and "Catch" to catchIcon; any other mode string, including
	 * unknown ones, gets autoIcon.
	 */
	private ImageIcon getBootloaderIcon(String mode) {
		if (mode.equals("Disabled")) {
			return disabledIcon;
		} else if (mode.equals("Catch")) {
			return catchIcon;
		}
		return autoIcon;
	}	
	
	// Table related functions
	private void initTableListeners() {
		// Non-right presses are handled on press with their click count; right clicks are handled
		// on release, after the row under the pointer is selected.
		table.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e) == false) {
					processTableSelection(table.getSelectedEntry(), e.getClickCount(),
							SwingUtilities.isRightMouseButton(e));
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					// rowAtPoint gives -1 outside any row, which clears the selection before
					// processTableSelection reads it.
					int r = table.rowAtPoint(e.getPoint());
					if (r >= 0 && r < table.getRowCount()) {
						table.setRowSelectionInterval(r, r);
					} else {
						table.clearSelection();
					}
					processTableSelection(table.getSelectedEntry(), e.getClickCount(),
							SwingUtilities.isRightMouseButton(e));
				}
			}
		});
		
		table.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
			}
			
			@Override
			public void keyPressed(KeyEvent e) {
				int k = e.getKeyCode();
				// Enter counts as a double click (clicks = 2), so it connects or opens the device
				// view like a double click.
				if (k == KeyEvent.VK_ENTER) {
					processTableSelection(table.getSelectedEntry(), 2, false);
				}
			}
			
			@Override
			public void keyReleased(KeyEvent e) {
				// Every key release re-evaluates button states as a single click, for example
				// after arrow-key navigation.
				processTableSelection(table.getSelectedEntry(), 1, false);		
			}
		});
		
		// Selection changes pass zero clicks, which only updates button states and never connects
		// or opens a view.
		table.getSelectionModel().addListSelectionListener( e -> { 
			processTableSelection(table.getSelectedEntry(), 0, false);
		});
	}

	private void processAutoConnect(SelectionEntry entry) {
		// USB entries use the USB manager, Bluetooth entries the Bluetooth utility, and every
		// other filter falls back to the serial utility.
		ConnectionCallable autoManager = (entry.getFilter() == SelectionFilter.USB) ?
				USBConnectionManager.getInstance() : 
				(entry.getFilter() == SelectionFilter.BLUETOOTH) ? btConnectionUtil : connectionUtil;
		
		// Applies the toggle's new state, then reads the stored setting back so the toggle shows
		// what the manager accepted.
		autoManager.setAutoConnect(entry.getAdapter(), btnAutoConnect.isSelected());
		btnAutoConnect.setSelected(autoManager.isAutoConnectEnabled(entry.getAdapter()));
		if (btnAutoConnect.isSelected()) {
			// When auto connect is now on, a check is scheduled with a zero argument.
			autoManager.scheduleAutoConnectCheck(0);
		}
	}
	
	private void processBootloader(SelectionEntry entry) {
		// The mode is switched globally through the upgrade manager; the selected entry is not
		// used.
		DeviceUpgradeManager.getInstance().toggleUpgradeMode();
		updateButtonLabels();
	}
	
	private void processRefresh(SelectionFilter filter) {
		Notification.report(TAG, Severity.INFO, "Scanning available " + filter + " adapters ");
		if (filter == SelectionFilter.SERIAL) {
			connectionUtil.getPortList(null, System.currentTimeMillis());
		} else if (filter == SelectionFilter.USB) {
			USBConnectionManager.getInstance().listAvailableAdapters();
		} else if (filter == SelectionFilter.BLUETOOTH) {
			refreshBluetooth();
		} else if (filter == SelectionFilter.UDP_SERVER) {
			// Send a broadcast if it is started
			ServerManager sm = ServerManager.getInstance();
			if (sm.isUDPStarted()) {
				UDPServer server = sm.getUDPServer();
				// For the UDP server filter, a one-byte broadcast of zero is sent only while the
				// server is running.
				byte[] data = { 0 };
				server.sendBroadcastData(data, 0, data.length);
			}
		}
		// The table is redrawn right after the scan calls return, on this same thread.
		table.refreshTable();
	}
	
	/**
	 * USB and Bluetooth entries both ask the USB manager whether the setting applies; serial
	 * accepts the same types except ADAPTER; all other filters return false.
	 */
	private boolean isAutoEnabled(SelectionEntry entry) {
		SelectionEntry.EntryType type = entry.getType();
		if (entry.getFilter() == SelectionFilter.USB || entry.getFilter() == SelectionFilter.BLUETOOTH) {
			USBConnectionManager usbManager = USBConnectionManager.getInstance();
			return (type == EntryType.AVAIL_PRESET || type == EntryType.ADAPTER || type == EntryType.CONNECTION || type == EntryType.DEVICE) &&
					usbManager.isAutoConnectSettingAvailable(entry.getAdapter());
		} else if (entry.getFilter() == SelectionFilter.SERIAL) {
			SerialConnectionUtil serialManager = SerialConnectionUtil.getInstance();
			return (type == EntryType.AVAIL_PRESET || type == EntryType.CONNECTION || type == EntryType.DEVICE) &&
					serialManager.isAutoConnectSettingAvailable(entry.getAdapter());
		}
		return false;
	}
	
	/**
	 * clicks is 0 for a selection change, 1 for a single click or key release and 2 or more for a
	 * double click or Enter; button states are set first, then any connect, view or right-click
	 * action, then the toggles are synced.
	 */
	private void processTableSelection(SelectionEntry entry, int clicks, boolean rightClick) {
		if (entry != null) {
			USBConnectionManager usbManager = USBConnectionManager.getInstance();
			SerialConnectionUtil serialManager = SerialConnectionUtil.getInstance();		
			SelectionEntry.EntryType type = entry.getType();
			// Connect is allowed for every type except DEVICE and INACTIVE, so adapters, presets,
			// connections and bootloaders can all use it.
			btnConnect.setEnabled(type != SelectionEntry.EntryType.DEVICE && type != SelectionEntry.EntryType.INACTIVE);
			// Forwarding can be toggled only on a DEVICE row, and only while global auto
			// forwarding is off.
			btnForward.setEnabled(type == SelectionEntry.EntryType.DEVICE && !ForwardService.IsAutoForwardEnabled());
			btnDestroy.setEnabled(type == SelectionEntry.EntryType.INACTIVE);
			btnDisconnect.setEnabled(type == SelectionEntry.EntryType.DEVICE || type == SelectionEntry.EntryType.CONNECTION ||
					type == SelectionEntry.EntryType.BOOTLOADER);
			btnAutoConnect.setEnabled(isAutoEnabled(entry));
			// The bootloader button applies only to USB entries.
			if (entry.getFilter() == SelectionFilter.USB) {
				btnBootloader.setEnabled(true);
			} else {
				btnBootloader.setEnabled(false);
			}
			updateButtonLabels();
			if (rightClick) {
				processRightClick(entry);
			} else if (clicks > 1) {
				if (type != SelectionEntry.EntryType.DEVICE && type != SelectionEntry.EntryType.INACTIVE &&
						type != SelectionEntry.EntryType.CONNECTION) {
					processConnect(entry);
				} else {
					ProtocolViewManager.getInstance().displayDeviceView(entry, manager, false);
				}
			}
			// Syncs the auto-connect toggle with the matching manager's stored setting, so it
			// never shows a stale state from the previous row.
			if (btnAutoConnect.isEnabled()) {
				if (entry.getFilter() == SelectionFilter.USB) {
					btnAutoConnect.setSelected(usbManager.isAutoConnectEnabled(entry.getAdapter()));
				} else if (entry.getFilter() == SelectionFilter.SERIAL) {
					btnAutoConnect.setSelected(serialManager.isAutoConnectEnabled(entry.getAdapter()));
				} else if (entry.getFilter() == SelectionFilter.BLUETOOTH) {
					btnAutoConnect.setSelected(btConnectionUtil.isAutoConnectEnabled(entry.getAdapter()));
				}
			}
			if (btnForward.isEnabled()) {
				// The forward toggle mirrors whether the device, looked up by its description, is
				// actively forwarding.
				btnForward.setSelected(ForwardService.isActiveForwarding(entry.getDescription()));
			}
		} else {
			// With no selected entry, all six selection-driven buttons are disabled.
			btnConnect.setEnabled(false);
			btnDestroy.setEnabled(false);
			btnDisconnect.setEnabled(false);
			btnAutoConnect.setEnabled(false);
			btnForward.setEnabled(false);
			btnBootloader.setEnabled(false);
		}
	}

	/**
	 * Right clicks act only on serial rows: presets go to promptPreset and adapters to
	 * promptSerial, and every other case does nothing.
	 */
	private void processRightClick(SelectionEntry entry) {
		SelectionEntry.EntryType type = entry.getType();
		if (entry.getFilter() == SelectionFilter.SERIAL) {
			if (type == EntryType.AVAIL_PRESET || type == EntryType.UNAVAIL_PRESET) {
				connectionUtil.promptPreset(entry.getAdapter());
			} else if (type == EntryType.ADAPTER) {
				connectionUtil.promptSerial(entry.getAdapter(), null);
			}
		}
	}
	
	/**
	 * ADAPTER and BOOTLOADER types are dispatched first for any filter; after that,
	 * filter-specific branches handle presets; any other combination does nothing.
	 */
	private void processConnect(SelectionEntry entry) {
		if (entry != null) {
			SelectionEntry.EntryType type = entry.getType();
			if (type == EntryType.ADAPTER) {
				processAdapterConnection(entry);
			} else if (type == EntryType.BOOTLOADER) {
				processBootloaderConnection(entry);
			} else if (entry.getFilter() == SelectionFilter.SERIAL) {
				if (type == EntryType.AVAIL_PRESET) {
					connectionUtil.connectPreset(entry.getAdapter(), false);
				} else if (type == EntryType.UNAVAIL_PRESET) {
					connectionUtil.promptPreset(entry.getAdapter());
				}
			} else if (entry.getFilter() == SelectionFilter.USB) {
				if (type == EntryType.AVAIL_PRESET) {
					connectUSBClient(entry);
				}
			} else if (entry.getFilter() == SelectionFilter.UDP_CLIENT) {
				if (type == EntryType.AVAIL_PRESET) {
					connectUDPClient(entry);
				}
			} else if (entry.getFilter() == SelectionFilter.BLUETOOTH) {
				if (type == EntryType.AVAIL_PRESET) {
					connectBluetooth(entry);
				}
			} else if (entry.getFilter() == SelectionFilter.TCP_CLIENT) {
				if (type == EntryType.AVAIL_PRESET) {
					connectTCPClient(entry);
				}
			}
		}
	}
	
	private void processBootloaderConnection(SelectionEntry entry) {
		String ad = entry.getAdapter();
		DeviceUpgradeManager handler = DeviceUpgradeManager.getInstance();
		// A second press while a request for this adapter is still in progress is ignored.
		if (handler.isProcessingRequest(ad)) {
			return;
		}
		// The device is asked to enter bootloader mode before the file dialog opens; cancelling
		// the dialog calls exitBootloader to undo this.
		handler.sendBootloaderModeRequest(ad, true);
		fcSend.setDialogTitle("Select firmware upgrade file");
		FileNameExtensionFilter ffilter = calculateFilter(ad);
		if (ffilter != null) {
			fcSend.addChoosableFileFilter(ffilter);
			fcSend.setFileFilter(ffilter);
		}
		// Blocks until the user picks a file or cancels.
		int returnVal = fcSend.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fcSend.getSelectedFile();
			upgradeStarted = true;
			// The upgrade runs on its own thread with a 60000 argument; the stream is closed by
			// try-with-resources, the table refresh is scheduled 2 s later even if the upgrade
			// throws, and an IOException is only logged.
			Runnable task = () -> {
				try {
					try (InputStream targetStream = new FileInputStream(file)) {
						handler.runUpgrade(ad, targetStream, 60000, null);
					} finally {
						DefaultScheduledExecutor.getExecutor().schedule(() -> {
							table.refreshTable();
						}, 2000, TimeUnit.MILLISECONDS);
					}
				} catch (IOException e) {
					logger.error(e);
				}
			};
			new Thread(task).start();
		} else {
			upgradeStarted = false;
			handler.exitBootloader(ad);
		}
		// Removing the per-adapter filter keeps filters from piling up across upgrades; the cyacd
		// filter stays.
		if (ffilter != null) {
			fcSend.removeChoosableFileFilter(ffilter);
		}
	}

	/**
	 * Skips the first 10 characters and uses the text before the first '#' as the extension, e.g.
	 * "1234:5678:cyacd#01" gives "cyacd#01", '#' at 5, extension "cyacd"; no '#', or '#' at
	 * position 0, returns null.
	 */
	private FileNameExtensionFilter calculateFilter(String adapter) {
		String serial = adapter.substring(10);
		int inx = serial.indexOf("#");
		if (inx > 0) {
			String ext = serial.substring(0, inx);
			return new FileNameExtensionFilter("*." + ext, ext);
		}
		return null;
	}
	
	private void processAdapterConnection(SelectionEntry entry) {
		SelectionFilter filter = entry.getFilter();
		if (filter == SelectionFilter.SERIAL) {
			connectionUtil.promptSerial(entry.getAdapter(), null);
		} else if (filter == SelectionFilter.UDP_CLIENT) {
			udpDialog.setVisible(true);
		} else if (filter == SelectionFilter.TCP_CLIENT) {
			tcpDialog.setVisible(true);
		} else if (filter == SelectionFilter.USB) {
			connectUSBClient(entry);
		} else if (filter == SelectionFilter.BLUETOOTH) {
			connectBluetooth(entry);
		}
	}
	
	// Connect a USB preset, or an adapter given as VID:PID:serial
	private void connectUSBClient(SelectionEntry entry) {
		String ad = entry.getAdapter();
		if (entry.getType() == EntryType.AVAIL_PRESET) {
			USBConnectionManager.openPreset(ConfigHandler.getInstance().getPreset(entry.getAdapter()), manager.getProtocolManager());			
		} else if (entry.getType() == EntryType.ADAPTER) {
			// Adapter strings are read as 4-char VID, colon, 4-char PID, colon, serial, e.g.
			// "1234:5678:ABC" gives VID "1234", PID "5678" and serial "ABC".
			short vid = NumUtil.parseShortID(ad.substring(0,4));
			short pid = NumUtil.parseShortID(ad.substring(5,9));
			String serial = ad.substring(10);
			USBConnectionManager.open(vid, pid, serial, null, manager.getProtocolManager());
		}
	}
	
	/**
	 * Only presets are opened, using the config preset named by the adapter; other types do
	 * nothing.
	 */
	private void connectUDPClient(SelectionEntry entry) {
		UDPConnectionManager umanager = UDPConnectionManager.getInstance();
		if (entry.getType() == EntryType.AVAIL_PRESET) {
			umanager.openPreset(ConfigHandler.getInstance().getPreset(entry.getAdapter()), manager.getProtocolManager());			
		}
	}

	/**
	 * Like connectUDPClient, but uses the TCP connection manager.
	 */
	private void connectTCPClient(SelectionEntry entry) {
		TCPConnectionManager umanager = TCPConnectionManager.getInstance();
		if (entry.getType() == EntryType.AVAIL_PRESET) {
			umanager.openPreset(ConfigHandler.getInstance().getPreset(entry.getAdapter()), manager.getProtocolManager());			
		}
	}

	private void connectBluetooth(SelectionEntry entry) {
		if (btEnabled) {
			// Refuses to connect while either a serial port search or a Bluetooth device search is
			// running, and reports an error instead.
			if (!connectionUtil.isPortSearchInProgress() && !btConnectionUtil.isDeviceSearchInProgress()) {
				String address = entry.getAdapter();
				Notification.report(TAG, Severity.INFO,	"Connecting Bluetooth adapter " + address + ", please wait...");
				// Presets open from their stored config; any other type connects by address,
				// passing true.
				if (entry.getType() == EntryType.AVAIL_PRESET) {
					btConnectionUtil.openPreset(ConfigHandler.getInstance().getPreset(entry.getAdapter()),
							manager.getProtocolManager());					
				} else {
					btConnectionUtil.connectBTAdapter(address, true);
				}
			} else {
				Notification.report(TAG, Severity.ERROR, "Unable to connect Bluetooth adapter, Bluetooth "
						+ "device/serial port search in progresss. Please wait");
			}
		}
	}

	private void processDisconnect(SelectionEntry entry) {
		if (entry != null) {
			// Runs on the executor with zero delay; bootloader rows exit bootloader mode, and
			// other rows try disconnectSerial by adapter, then by description when the first call
			// returns false.
			DefaultScheduledExecutor.getExecutor().schedule(() -> {
				if (entry.getType() == SelectionEntry.EntryType.BOOTLOADER) {
					DeviceUpgradeManager.getInstance().exitBootloader(entry.getAdapter());
				} else if (!connectionUtil.disconnectSerial(entry.getAdapter())) {
					connectionUtil.disconnectSerial(entry.getDescription());
				}
			}, 0, TimeUnit.MILLISECONDS);
		}
	}
	
	private void processForward(SelectionEntry entry) {
		if (entry != null) {
			// Only DEVICE rows act: if the device is not forwarding, the forward dialog opens for
			// that device name; otherwise forwarding stops through its protocol layer when one is
			// found.
			DefaultScheduledExecutor.getExecutor().schedule(() -> {
				if (entry.getType() == SelectionEntry.EntryType.DEVICE) {
					String name = entry.getDescription();
					btnForward.setSelected(ForwardService.isActiveForwarding(name));
					if (!btnForward.isSelected()) {
						udpForwardDialog.setDeviceName(name);
						udpForwardDialog.setVisible(true);
					} else {
						SNProtocol layer = ForwardService.getProtocolLayer(name);
						if (layer != null) {
							layer.stopForwarding();
						}
					}
				}
			}, 0, TimeUnit.MILLISECONDS);
		}
	}
	
	/**
	 * Runs on the calling thread after a confirmation dialog; on OK the device is removed, the
	 * numeric result is reported, and the table is redrawn.
	 */
	private void processDestroy(SelectionEntry entry) {
		if (entry != null) {
			String name = entry.getDescription();
			int result = JOptionPane.showConfirmDialog(this, "Do you really want to delete " + name + 
					" and destroy all its saved records?", "Destroy Device", 
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if (result == JOptionPane.OK_OPTION) {
				long res = manager.removeAndDestroyDevice(name);
				Notification.report(TAG, Severity.INFO, "Destroyed device " + name + " : " + res);
				table.refreshTable();
			}
		}
	}
	
	private void processPublish(SelectionEntry entry) {
		// Toggles MQTT publishing for DEVICE rows by name; when MQTT is disabled it only logs at
		// debug level.
		if (entry != null && entry.getType() == EntryType.DEVICE) {
			MQTTManager mqtt = MQTTManager.getInstance();
			if (!mqtt.isEnabled()) {
				logger.debug("MQTT not enabled");
				return;
			}
			String devName = entry.getDescription();
			if (mqtt.isPublishing(devName)) {
				mqtt.stopPublishing(devName);
			} else {
				mqtt.publishDevice(devName);
			}
		}
	}
	
	private void refreshBluetooth() {
		if (btEnabled) {
			// The device scan runs asynchronously, so the table is refreshed again after it
			// finishes; a scan already in progress only produces a warning.
			DefaultScheduledExecutor.getExecutor().schedule(() -> {
				if (btConnectionUtil != null && !btConnectionUtil.isDeviceSearchInProgress()) {
					btConnectionUtil.getDeviceList(null, System.currentTimeMillis());
					table.refreshTable();
				} else {
					Notification.report(TAG, Severity.WARNING, "Device search already in progress");
				}
			}, 0, TimeUnit.MILLISECONDS);
		}
	}

}
