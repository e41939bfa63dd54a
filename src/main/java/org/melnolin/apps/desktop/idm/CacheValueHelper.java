package org.melnolin.apps.desktop.idm;

import org.melnolin.utilities.config.ConfigHandler;

/**
 * Values read once at start-up and shared by the screens: application name, version,
 * main icon, operating system and the features enabled in the configuration.
 */
public final class CacheValueHelper {

	public static final String BLUETOOTH_ENABLED_KEY = "bluetooth_enabled";

	private static final String APP_NAME = "IDM";
	private static final String VERSION = "1.1a6";
	private static final String MAIN_ICON_PATH = "/images/idm-icon.png";

	private static CacheValueHelper instance;

	private final boolean linux = System.getProperty("os.name", "").toLowerCase().contains("linux");
	private boolean bluetoothEnabled;
	private boolean systrayEnabled = false;

	private CacheValueHelper() {
		final ConfigHandler config = ConfigHandler.getInstance();
		bluetoothEnabled = config != null && config.getMiscBooleanValue(BLUETOOTH_ENABLED_KEY, false);
	}

	public static synchronized CacheValueHelper getInstance() {
		if (instance == null)
			instance = new CacheValueHelper();
		return instance;
	}

	public String getAppName() {
		return APP_NAME;
	}

	public String getVersionPlusBuild() {
		final String build = CacheValueHelper.class.getPackage().getImplementationVersion();
		return build == null || build.equals(VERSION) ? VERSION : VERSION + " (" + build + ")";
	}

	/** Classpath path of the application icon. */
	public String getMainIconPath() {
		return MAIN_ICON_PATH;
	}

	public boolean isLinux() {
		return linux;
	}

	/** Premium is the paid tier; this version is the standard one. */
	public boolean isPreminum() {
		return false;
	}

	public boolean isBluetoothEnabled() {
		return bluetoothEnabled;
	}

	/** Takes effect on the next start, as the setting says. */
	public void setBluetoothEnabled(boolean enabled) {
		bluetoothEnabled = enabled;
	}

	public boolean isSystrayEnabled() {
		return systrayEnabled;
	}

	void setSystrayEnabled(boolean enabled) {
		systrayEnabled = enabled;
	}
}
