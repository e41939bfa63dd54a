package org.melnolin.apps.desktop.idm.screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.apps.desktop.idm.SerialCallable;
import org.melnolin.apps.desktop.idm.drivers.PortIdentifier;
import org.melnolin.apps.desktop.idm.drivers.SerialConnectionRunnable;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.phy.AdapterEntry;
import org.melnolin.sn.protocol.phy.AdapterType;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.protocol.phy.SerialDriverSettings;
import org.melnolin.sn.services.AdapterUtility;
import org.melnolin.sn.services.ConnectionCallable;
import org.melnolin.sn.services.ConnectionUtility;
import org.melnolin.sn.services.SerialPortCallable;
import org.melnolin.utilities.AdapterCallable;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.ConfigHandler;
import org.melnolin.utilities.config.PresetConfig;
import org.melnolin.utilities.config.PresetEntry;
import org.melnolin.utilities.config.ProtocolStackSettings;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

/**
 * Singleton class to handle serial port connections for this instance. These connections are initiated by other parts of the GUI and will be created on a separate thread and the calling threads
 * should poll on the state until connected or nothing happened.
 *
 */
public class SerialConnectionUtil implements ConnectionCallable, SerialCallable, SerialPortCallable, AdapterCallable {

	/**
	 * Key under which an AdapterEntry stores its port name; listAvailableAdapters writes it and
	 * calculateIdentifier reads it back.
	 */
	private static final String FIELD_PORT = "port";

	/**
	 * Auto-connect filter field for serial adapters. getConnectionFilterField returns it, and
	 * setAutoConnect stores the filter under it.
	 */
	private static final String FIELD_UART = "uart";

	private static final String TAG = "Connection Utility"; //$NON-NLS-1$

	/**
	 * Maximum wait for a running port search in ms (100s).
	 */
	private static final int TIMEOUT = 100000;

	/**
	 * Auto connect check interval in ms.
	 */
	private static final int AUTO_CONNECT_INTERVAL = 2000;

	private static final Logger logger = LogManager.getLogger(SerialConnectionUtil.class);

	private static SerialConnectionUtil instance = null;

	// list to hold available ports
	private final ArrayList<String> availablePorts = new ArrayList<>();

	/**
	 * Reference to the protocol manager for serial connections.
	 */
	private SNProtocolManager protocolManager = null;

	/**
	 * Connection settings manager/configuration.
	 */
	private PresetConfig presetManager = null;

	/**
	 * The connection dialog to be used for displaying.
	 */
	private ConnectionDialog connectionDialog = null;
	/**
	 * Time of the last finished port search in ms, or -1 if none has run yet. getPortList treats a
	 * negative value as always out of date.
	 */
	private long port_search_performed = -1;
	/**
	 * True only while getPortList is refreshing availablePorts.
	 */
	private boolean port_search_in_progress = false;

	/**
	 * Keeps auto-connect checks from overlapping. Both the fixed-rate schedule and
	 * scheduleAutoConnectCheck run performAutoConnectCheck.
	 */
	ReentrantLock lock = new ReentrantLock();

	/**
	 * Only the first call's arguments are used; later arguments are ignored once the instance
	 * exists.
	 */
	public static SerialConnectionUtil getInstance(SNProtocolManager protocolManager, PresetConfig presetManager) {
		if (instance == null) {
			instance = new SerialConnectionUtil(protocolManager, presetManager);
		}
		return instance;
	}

	/**
	 * Returns null until the two-argument overload has run.
	 */
	public static SerialConnectionUtil getInstance() {
		return instance;
	}

	/**
	 * Set connection dialog to be used.
	 *
	 * @param dialog the dialog to set
	 */
	public void sertConnectionDialog(ConnectionDialog dialog) {
		connectionDialog = dialog;
	}

	/**
	 * Connect port with provided preset preference. If a connection already exists, will not do anything. Will also update the preset timestamp.
	 *
	 * @param preset         Preset settings that will be used to initiate the connection.
	 * @param consoleMode    When set, will connect without prompting the settings dialog.
	 * @return Return 0 if connect attempt will be performed, -1 otherwise, e.g. if connection already exists or the preset is unknown. This does not wait for actual connect to
	 *         happen.
	 */
	public int connectPreset(String preset, boolean consoleMode) {
		// Stays -1 when the preset is unknown or the port already has a handler.
		int ret = -1;
		SerialDriverSettings serialPreference = presetManager.getCommunicationPreset(preset);
		if (serialPreference != null) {
			SNPhysicalProtocol handler = protocolManager.getPhysicalHandler(serialPreference.port);
			// Connect only when no handler is registered for the port yet.
			if ((handler == null) && (serialPreference != null)) {
				// if the port is not seen and not in console mode,
				// prompt the user
				if (!availablePorts.contains(serialPreference.port) && !consoleMode) {
					if (!consoleMode) {
						promptPreset(preset);
						ret = 0;
					}
				} else {
					// Reached when the port was seen by the last search or in console mode.
					// Connects with the stored settings and shows no dialog.
					connectSerial(serialPreference);
					ret = 0;
				}
			}
		}
		return ret;
	}

	/**
	 * Connect port with provided preset preference in auto connect mode, without notifications. Will also update the preset timestamp.
	 *
	 * @param preset         Preset settings that will be used to initiate the connection.
	 * @return Return 0 if connect attempt will be performed, -1 if the preset is unknown. This does not wait for actual connect to
	 *         happen.
	 */
	public int autoConnectPreset(String preset) {
		int ret = -1;
		SerialDriverSettings serialPreference = presetManager.getCommunicationPreset(preset);
		if (serialPreference != null) {
			// No protocol stack settings and silent, so progress only goes to the trace log.
			// Existing handlers are not checked here; performAutoConnectCheck filters them out
			// first.
			connectSerial(serialPreference, null, true);
			ret = 0;
		}
		return ret;
	}

	/**
	 * Prompt user to select port and connection settings with pre selected values according to preset name.
	 *
	 * @param preset The selected preset name from the existing settings presets to be pre selected.
	 */
	public void promptPreset(String preset) {
		// Needs a dialog set through sertConnectionDialog beforehand.
		connectionDialog.setPreset(preset);
		connectionDialog.setVisible(true);
	}

	/**
	 * Prompt user to enter settings with selected port to connect and selected preset from list. If the port is already handled, it is disconnected instead.
	 *
	 * @param port   The selected port name.
	 * @param preset The selected preset name from the existing settings presets.
	 */
	public void promptSerial(String port, String preset) {
		SNPhysicalProtocol handler = protocolManager.getPhysicalHandler(port);
		// Acts as a toggle: a port that already has a handler is disconnected instead of
		// prompting.
		if (handler != null) {
			// start disconnect attempt
			handler.disconnect();
		} else {
			SerialDriverSettings serialPreference = new SerialDriverSettings(port, preset);
			connectionDialog.setParameters(serialPreference);
			connectionDialog.setFieldSettings(null);
			connectionDialog.setVisible(true);
		}
	}

	/**
	 * Connect with selected connection properties and protocol stack. Will spawn a connection thread and exit. Connection process will be
	 * continued in a separate thread.
	 *
	 * @param preference         Connection settings.
	 * @param protocolPreference Protocol stack settings.
	 * @param silent             If true does not print progress on the notification controller.
	 */
	public void connectSerial(SerialDriverSettings preference, ProtocolStackSettings protocolPreference, boolean silent) {
		if (preference != null) {
			// print connect state
			if (!silent) {
				Notification.report(TAG, Severity.INFO, "Connecting to " + preference.port + ". Please wait."); //$NON-NLS-1$//$NON-NLS-2$
			} else {
				logger.trace("Connecting to " + preference.port + ". Please wait."); //$NON-NLS-1$//$NON-NLS-2$
			}

			// update preset timestamp if there is
			if (preference != null && preference.preset != null && preference.preset.length() > 0) {
				presetManager.setTimestamp(preference.preset, System.currentTimeMillis());
			}

			// Returns straight away; the connection continues on its own thread.
			SerialConnectionRunnable.initiateSerialConnection(protocolManager, preference, protocolPreference, silent);
		}
	}

	@Override
	public String calculateIdentifier(AdapterEntry adapter) {
		return adapter.getParameter(FIELD_PORT);
	}

	@Override
	public String calculateDescription(AdapterEntry adapter) {
		return null;
	}

	@Override
	public synchronized List<AdapterEntry> listAvailableAdapters() {
		List<AdapterEntry> retList = new ArrayList<AdapterEntry>();
		for (String port : availablePorts) {
			Map<String, String> params = new HashMap<>();
			params.put(FIELD_PORT, port);
			retList.add(new AdapterEntry(AdapterType.UART, params));
		}
		return retList;
	}

	@Override
	public void connectSerial(SerialDriverSettings settings) {
		connectSerial(settings, null, false);
	}

	@Override
	public boolean disconnectSerial(String port) {
		// check handler existance
		SNPhysicalProtocol handler = protocolManager.getPhysicalHandler(port);
		if (handler != null) {
			// Returns false so a second disconnect is not started on a port that is already
			// disconnecting.
			if (handler.getState() == SNPhysicalProtocol.State.DISCONNECTING) {
				logger.warn("Disconnect already in progress for " + port);
				return false;
			}

			// start disconnect attempt
			handler.disconnect();
			return true;
		}

		// port not found
		return false;
	}

	@Override
	public boolean isConnected(String port) {
		// check handler existance
		SNPhysicalProtocol handler = protocolManager.getPhysicalHandler(port);
		if (handler == null || !handler.isConnected()) {
			// port not found
			return false;
		}

		// port connected
		return true;
	}

	@Override
	public void scheduleAutoConnectCheck(long timeout) {
		// use the main scheduler to schedule an auto check after the specified timeout
		DefaultScheduledExecutor.getExecutor().schedule(this::performAutoConnectCheck, timeout, TimeUnit.MILLISECONDS);
	}

	private void performAutoConnectCheck() {

		// loop through the filter entries and see if we need to initiate anything
		lock.lock();
		try {
			// get the filter list
			List<String> list = ConnectionUtility.getAutoFilter(FIELD_UART);
			if (!list.isEmpty()) {
				// Try to connect with all presets that have auto connect enabled
				String[] presets = ConfigHandler.getInstance().getPresets();
				AdapterUtility auManager = AdapterUtility.getInstance();
				Map<String, String> toConnectMap = new HashMap<>();
				List<String> oneToOneCheck = new ArrayList<>();
				for (String preset : presets) {
					PresetEntry entry = ConfigHandler.getInstance().getPreset(preset);
					AdapterEntry aEntry = entry.getAdapter();
					if (list.contains(preset) && aEntry != null && aEntry.getType() == AdapterType.UART) {
						String cport = auManager.getManager(AdapterType.UART).calculateIdentifier(aEntry);
						// Skip presets whose connection is already in progress and ports that
						// already have a handler.
						if (!SerialConnectionRunnable.isInProgress(preset) && protocolManager.getPhysicalHandler(cport) == null) {
							// A port claimed by more than one auto-connect preset is connected by
							// none. oneToOneCheck remembers rejected ports so a later preset
							// cannot re-add them. Example: A, B and C all on the same port: A is
							// put, B removes it, and C only warns again. The warning repeats on
							// every cycle while the conflict remains.
							if (toConnectMap.containsKey(cport) || oneToOneCheck.contains(cport)) {
								Notification.report(TAG, Severity.WARNING, "Unable to auto connect, Multiple presets detected for " + cport);
								toConnectMap.remove(cport);
								oneToOneCheck.add(cport);
							} else {
								toConnectMap.put(cport, preset);
							}
						}
					}
				}

				// now try to auto connect any that are missing
				for (String p : toConnectMap.values()) {
					logger.trace("auto connecting preset {}", p);
					autoConnectPreset(p);
				}

			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean isAutoConnectEnabled(String adapterId) {
		// get the list
		List<String> list = ConnectionUtility.getAutoFilter(getConnectionFilterField());
		for (String cur : list) {
			// Prefix match: a filter entry enables every adapter id that starts with it.
			if (adapterId.startsWith(cur)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void setAutoConnect(String adapterId, boolean autoConnect) {
		// get the filter list
		List<String> list = ConnectionUtility.getAutoFilter(getConnectionFilterField());
		// Ids are trimmed with ConnectionUtility.trimAdapter before they are added to or removed
		// from the filter.
		adapterId = ConnectionUtility.trimAdapter(adapterId);
		list = autoConnect ? ConnectionUtility.processAdd(list, adapterId) : ConnectionUtility.processRemove(list, adapterId);
		// store the updated filter
		ConnectionUtility.setAutoConnectFilter(list, FIELD_UART);
	}

	@Override
	public boolean isAutoConnectSettingAvailable(String adapterId) {
		PresetEntry preset = ConfigHandler.getInstance().getPreset(adapterId);
		// The exact id is tried first, then its trimmed form.
		if (preset == null) {
			// trim and check the last preset
			preset = ConfigHandler.getInstance().getPreset(ConnectionUtility.trimAdapter(adapterId));
		}

		// do we have such a preset
		return preset != null;
	}

	@Override
	public String getConnectionFilterField() {
		return FIELD_UART;
	}

	@Override
	public synchronized String[] getPortList(String adapterId, long timestamp) {
		// A new search runs only if none has finished yet or the caller's timestamp is newer than
		// the last one. Otherwise the cached list is returned. Example: last search at 1000,
		// caller passes 900, so the cached ports are returned.
		if (port_search_performed < 0 || timestamp > port_search_performed) {
			if (port_search_in_progress) {
				// some search in progress, just share its result
				long start = System.currentTimeMillis();
				// Polls every 200 ms for at most TIMEOUT, then returns whatever the list holds.
				while (port_search_in_progress && (System.currentTimeMillis() - start) < TIMEOUT) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			} else {
				// start a new search
				port_search_in_progress = true;
				Notification.report(TAG, Severity.INFO, "Searching available serial ports... "); //$NON-NLS-1$

				// refresh the available port list
				PortIdentifier.getAvailablePorts(availablePorts);

				String[] _ports = new String[availablePorts.size()];
				for (int i = 0; i < availablePorts.size(); i++) {
					String value = availablePorts.get(i);
					logger.debug(value);
					_ports[i] = value;
				}
				Notification.report(TAG, Severity.INFO, "Available serial ports search complete, found " + availablePorts.size() + " ports"); //$NON-NLS-1$
				// Set only after the refresh completes, so callers passing an older timestamp
				// reuse this result.
				port_search_performed = System.currentTimeMillis();
				port_search_in_progress = false;
			}
		}
		// Returns an array copy, so callers never hold the live list.
		String[] retArray = new String[availablePorts.size()];
		return availablePorts.toArray(retArray);
	}

	@Override
	public boolean isPortSearchInProgress() {
		return port_search_in_progress;
	}

	@Override
	public long getLastPortSearchTimestamp() {
		return port_search_performed;
	}

	/**
	 * The first periodic auto-connect check runs AUTO_CONNECT_INTERVAL ms after construction.
	 */
	private SerialConnectionUtil(SNProtocolManager protocolManager, PresetConfig presetManager) {
		super();
		this.protocolManager = protocolManager;
		this.presetManager = presetManager;

		// schedule an auto check every 2 seconds to have faster reconnect
		DefaultScheduledExecutor.getExecutor().scheduleAtFixedRate(this::performAutoConnectCheck, AUTO_CONNECT_INTERVAL, AUTO_CONNECT_INTERVAL, TimeUnit.MILLISECONDS);
	}

}
