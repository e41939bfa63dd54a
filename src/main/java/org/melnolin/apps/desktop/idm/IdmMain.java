/*
 * Starts the program by parsing the command-line flags, loading the configuration, and then wiring
 * the shared singletons in a fixed order. The order is notifications and stored settings, then
 * protocol and device managers, aliases, then terminal and command interpreter. After those come
 * the adapter managers, the optional database, the shutdown hook and the servers. The last step
 * either starts a console reader thread or opens the home window on the Swing thread. Later steps
 * depend on earlier ones. The interpreter needs the alias handler, and the servers need the device
 * manager, protocol manager and interpreter built above.
 */
package org.melnolin.apps.desktop.idm;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.apps.desktop.idm.home.HomeView;
import org.melnolin.apps.desktop.idm.screen.BluetoothConnectionUtil;
import org.melnolin.apps.desktop.idm.screen.SerialConnectionUtil;
import org.melnolin.apps.desktop.idm.sound.DesktopSoundNotification;
import org.melnolin.sn.io.AliasHandler;
import org.melnolin.sn.io.CommandInterpreter.CommandAccess;
import org.melnolin.sn.io.record.FileMessageStore;
import org.melnolin.sn.io.record.MessageStore;
import org.melnolin.sn.protocol.ForwardService;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.message.ParameterRestoreManager;
import org.melnolin.sn.protocol.message.SNMessageProtocol;
import org.melnolin.sn.protocol.phy.AdapterType;
import org.melnolin.sn.protocol.phy.tcp.TCPConnectionManager;
import org.melnolin.sn.protocol.phy.udp.UDPConnectionManager;
import org.melnolin.sn.protocol.phy.udp.UDPForwardFactory;
import org.melnolin.sn.services.AdapterUtility;
import org.melnolin.sn.services.GlobalCommandInterpreter;
import org.melnolin.sn.services.ServiceManager;
import org.melnolin.sn.services.http.ApiRequestHandler;
import org.melnolin.sn.services.http.BasicCredentialsManager;
import org.melnolin.sn.services.http.CredentialsManager;
import org.melnolin.sn.services.http.DeviceUpgradeManager;
import org.melnolin.sn.services.http.PendingCredentials;
import org.melnolin.sn.services.http.ServerManager;
import org.melnolin.sn.services.http.SignalMonitorManager;
import org.melnolin.sn.services.logging.LogEntryManager;
import org.melnolin.sn.services.mqtt.MQTTManager;
import org.melnolin.sn.services.usb.USBConnectionManager;
import org.melnolin.utilities.LocaleUtil;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.SoundNotification;
import org.melnolin.utilities.UnitUtil;
import org.melnolin.utilities.config.ConfigHandler;
import org.melnolin.utilities.config.ProtocolVersionUtil;

/**
 * Starts IDM: the home window (default) or, with --daemon, a headless console
 * that runs the commands typed on standard input.
 */
public final class IdmMain {

	private static final Logger logger = LogManager.getLogger(IdmMain.class);

	private static final String USAGE = "Usage: java -jar idm.jar [--daemon] [--debug] [--config=<file>]\n"
			+ "       [--db-host=<host> [--db-port=<port>] [--db-user=<user> --db-password=<password>] [--db-check]]\n"
			+ "       [--config-misc.<key>=<value> ...]";

	private IdmMain() {
	}

	public static void main(String[] args) throws IOException {
		boolean daemon = false, debug = false, checkDb = false;
		String configFile = null, dbHost = null, dbUser = null, dbPass = null;
		// Port used when --db-host is given without --db-port.
		int dbPort = 27017;
		// value is the text after the first '=', or the whole argument when it has none (indexOf
		// gives -1, plus 1 is 0). For example "--db-port=27018" gives "27018". A non-numeric port
		// makes parseInt throw and ends main. Arguments beginning with --config- are skipped here
		// and left to processConfigSettings. Any other unknown argument prints the usage and exits
		// with status 1.
		for (String arg : args) {
			final String value = arg.substring(arg.indexOf('=') + 1);
			if (arg.equals("--daemon")) daemon = true;
			else if (arg.equals("--debug")) debug = true;
			else if (arg.equals("--db-check")) checkDb = true;
			else if (arg.startsWith("--config=")) configFile = value;
			else if (arg.startsWith("--db-host=")) dbHost = value;
			else if (arg.startsWith("--db-port=")) dbPort = Integer.parseInt(value);
			else if (arg.startsWith("--db-user=")) dbUser = value;
			else if (arg.startsWith("--db-password=")) dbPass = value;
			else if (!arg.startsWith("--config-")) {
				System.out.println(USAGE);
				System.exit(1);
			}
		}

		// configuration, before any class that reads CacheValueHelper
		final ConfigHandler config = ConfigHandler.getInstance(configFile, true);
		// Receives every argument, including the flags already handled above.
		config.processConfigSettings(args);

		// display
		if (daemon)
			System.setProperty("java.awt.headless", "true");
		else
			System.setProperty("sun.java2d.uiScale", config.getMiscStringValue("java_ui_scale", "1"));

		// notifications and settings written by the settings panels
		ActivityNotification.install();
		// The single --debug flag turns on both debug and flow reports.
		Notification.setDebug(debug);
		Notification.setFlow(debug);
		SNProtocol.setDefaultPresetConfig(config);
		// For each of these settings, a missing key keeps the value the utility already holds.
		// Sound and automatic recording are the exceptions and default to off.
		LocaleUtil.setUseLocalSettings(config.getMiscBooleanValue(LocaleUtil.LOCALE_ENABLED, LocaleUtil.isUsingLocalSettings()));
		UnitUtil.setFahrenheitDisplay(config.getMiscBooleanValue(UnitUtil.FAHRENHEIT_DISPLAY_KEY, UnitUtil.isFahrenheitDisplay()));
		SoundNotification.setInstance(new DesktopSoundNotification());
		SoundNotification.getInstance().setSoundEnabled(config.getMiscBooleanValue(SoundNotification.SOUND_ENABLED_KEY, false));
		ProtocolVersionUtil.getInstance().setMinimumVersion(config.getMiscIntegerValue(ProtocolVersionUtil.MINIMUM_ISN_PROTOCOL_VERSION,
				ProtocolVersionUtil.getInstance().getMinimumVersion()));
		MessageStore.setAutoRecording(config.getMiscBooleanValue(MessageStore.RECORDS_ENABLED, false), FileMessageStore.getInstance());
		MessageStore.setSyncInterval(config.getMiscIntegerValue(MessageStore.RECORDS_SYNC_INTERVAL, MessageStore.getSyncInterval()));
		MessageStore.setMaxRecordCount(config.getMiscIntegerValue(MessageStore.RECORDS_API_REQUEST_LIMIT, MessageStore.getMaxRecordCount()));

		// managers and protocol logging
		final SNProtocolManager pm = new SNProtocolManager();
		// The device manager is registered with the message protocol and the file store before any
		// adapter is connected.
		final DeviceManager dm = new DeviceManager(pm);
		SNMessageProtocol.registerDeviceManager(dm);
		FileMessageStore.setDeviceManager(dm);
		// The protocol logger listens to every protocol event of pm, with debug output following
		// the --debug flag.
		pm.addProtocolListener(LogEntryManager.getInstance().getProtocolLogger());
		LogEntryManager.getInstance().getProtocolLogger().setDebug(debug);

		// aliases, kept in the configuration's alias list
		final AliasHandler aliases = new AliasHandler("$", GlobalCommandInterpreter.COMMANDS) {
			@Override
			public void storeAliases(AliasEntry[] aliasList) {
				// Aliases are stored in and loaded from the ConfigHandler singleton's alias list
				// under a null key.
				ConfigHandler.getInstance().setAliasList(null, aliasList);
			}

			@Override
			public AliasEntry[] getAliasesFromStorage() {
				return ConfigHandler.getInstance().getAliasList(null);
			}
		};
		// The "$" prefix given to the handler matches the command prefix set on the interpreter
		// below.
		AliasHandler.setDefaultInstance(aliases);

		// terminal and command interpreter
		final GlobalTerminal terminal = new GlobalTerminal(dm, pm, null, daemon);
		final GlobalCommandInterpreter inter = new GlobalCommandInterpreter(dm, pm, terminal, aliases);
		inter.setCommandPrefix("$");
		// The terminal receives the interpreter's own output. Activity notifications reach it only
		// in daemon mode.
		inter.addOutputCallable(terminal);
		GlobalCommandInterpreter.setInstance(inter);
		terminal.setDebug(debug);
		if (daemon)
			ActivityNotification.addOutputCallable(terminal); // the console, before the services report

		// connections and adapter managers
		final SerialConnectionUtil serial = SerialConnectionUtil.getInstance(pm, config);
		inter.setSerialCallable(serial);
		final AdapterUtility adapters = AdapterUtility.getInstance();
		adapters.putManager(AdapterType.UART, serial);
		adapters.putManager(AdapterType.USB, USBConnectionManager.getInstance());
		adapters.putManager(AdapterType.UDP_CLIENT, UDPConnectionManager.getInstance());
		adapters.putManager(AdapterType.TCP_CLIENT, TCPConnectionManager.getInstance());
		// The Bluetooth manager is created and registered only when the flag was set at
		// CacheValueHelper's first use. Changing the flag later does not add or remove it here.
		if (CacheValueHelper.getInstance().isBluetoothEnabled()) {
			final BluetoothConnectionUtil bluetooth = BluetoothConnectionUtil.getInstance(pm);
			inter.setBluetoothCallable(bluetooth);
			adapters.putManager(AdapterType.BLUETOOTH, bluetooth);
		}
		USBConnectionManager.getInstance().setProtocolManager(pm);
		TCPConnectionManager.getInstance().setProtocolManager(pm);
		// Protocol and device managers are handed to the forward, restore, MQTT and upgrade
		// services after every adapter manager is registered.
		ForwardService.setParameters(pm, dm, new UDPForwardFactory(), true);
		ParameterRestoreManager.getInstance().initSettingsRestore(config);
		MQTTManager.getInstance().parseSettings(config, true, dm);
		DeviceUpgradeManager.setDaemonMode(daemon);
		DeviceUpgradeManager.getInstance().setBootloaderUsbFilter(List.of("5726:1500")); // the Cypress HID bootloader

		// optional database
		if (dbHost != null)
			DatabaseConnectionHandler.initializeDatabase(dbHost, dbPort, dbUser, dbPass, checkDb, daemon);
		else
			CredentialsManager.setDefaultCredentialsManager(new BasicCredentialsManager());
		// the records and the activity log not yet synced (syncData(true) has no other caller) are saved on exit
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			// Runs on System.exit, including the tray's Exit item, and on a normal JVM shutdown.
			FileMessageStore.getInstance().syncData();
			LogEntryManager.getInstance().syncData(true);
		}, "Sync on exit"));

		// services and servers
		ServiceManager.getInstance();
		SignalMonitorManager.setInstance(new SignalMonitorManager(dm));
		// 3600000 is used when the key is absent.
		PendingCredentials.setExpirationInterval(config.getMiscIntegerValue("http_server_pin_expiration_timeout", 3600000));
		ApiRequestHandler.setPremium(CacheValueHelper.getInstance().isPreminum());
		final String version = CacheValueHelper.getInstance().getVersionPlusBuild();
		// The pattern splits at a dot, at a space, or just before a lowercase letter, keeping at
		// most four pieces. Only the first three are passed as separate parts. A version with
		// fewer than three pieces would make parts[2] throw.
		final String[] parts = version.split("[. ]|(?=[a-z])", 4); // 1.1a6 -> major 1, minor 1, release a6
		ServerManager.init(dm, pm, inter, CacheValueHelper.getInstance().getAppName(), parts[0], parts[1], parts[2], version, "1.0");

		// window or console
		if (daemon) {
			// Returns as soon as the reader thread starts. That thread is a daemon, so it does not
			// by itself keep the JVM running.
			readCommands(inter);
		} else {
			// The window and tray icon are built on the event dispatch thread, as Swing requires.
			SwingUtilities.invokeLater(() -> {
				new HomeView(dm, pm).setVisible(true);
				addTrayIcon(dm, pm);
			});
		}
	}

	/** Runs each line typed on standard input through the command interpreter, until end of input. */
	private static void readCommands(GlobalCommandInterpreter inter) {
		final Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				String line;
				// Reading stops when readLine returns null at end of input. Blank lines are
				// skipped, and every other line is trimmed and run with a fresh, empty Properties.
				while ((line = in.readLine()) != null) {
					if (!line.isBlank())
						inter.executeCommand(line.trim(), false, true, null, CommandAccess.TERMINAL, new Properties());
				}
			} catch (IOException e) {
				// An I/O error ends the reader and is only logged.
				logger.warn("Console input closed: " + e.getMessage());
			}
		}, "Console input");
		reader.setDaemon(true);
		reader.start();
	}

	/** Lets the program keep running in the background when the last window is closed, where a tray exists. */
	private static void addTrayIcon(DeviceManager dm, SNProtocolManager pm) {
		// Without tray support the method returns, and systrayEnabled stays false.
		if (!SystemTray.isSupported())
			return;
		final CacheValueHelper cache = CacheValueHelper.getInstance();
		final PopupMenu menu = new PopupMenu();
		final MenuItem open = new MenuItem("Open");
		// Each Open click, and each action on the icon itself, opens a new HomeView rather than
		// reusing an existing one.
		open.addActionListener(e -> new HomeView(dm, pm).setVisible(true));
		final MenuItem exit = new MenuItem("Exit");
		exit.addActionListener(e -> System.exit(0));
		menu.add(open);
		menu.add(exit);
		final TrayIcon icon = new TrayIcon(new ImageIcon(IdmMain.class.getResource(cache.getMainIconPath())).getImage(),
				cache.getAppName(), menu);
		icon.setImageAutoSize(true);
		icon.addActionListener(e -> new HomeView(dm, pm).setVisible(true));
		try {
			SystemTray.getSystemTray().add(icon);
			// systrayEnabled is set only after the icon was added. If add throws, the error is
			// logged and the flag stays false.
			cache.setSystrayEnabled(true);
		} catch (Exception e) {
			logger.warn("No system tray icon: " + e.getMessage());
		}
	}
}
