package org.melnolin.apps.desktop.idm;

import org.melnolin.apps.desktop.idm.screen.BluetoothConnectionUtil;
import org.melnolin.sn.services.OSValidator;
import org.melnolin.utilities.config.ConfigHandler;

/**
 * Values read once at start-up and shared by the screens: application name, version,
 * main icon, operating system and the features enabled in the configuration.
 */
public final class CacheValueHelper {

	private static final String APP_NAME = "IDM";
	/**
	 * IdmMain splits this at the dots and before the first letter and reads three parts, so keep
	 * the shape major.minor plus letter release.
	 */
	private static final String VERSION = "1.1a6";
	private static final String MAIN_ICON_PATH = "/images/idm-icon.png";

	private static CacheValueHelper instance;

	private boolean bluetoothEnabled;
	private boolean systrayEnabled = false;

	private CacheValueHelper() {
		final ConfigHandler config = ConfigHandler.getInstance();
		// Read once. A null ConfigHandler leaves Bluetooth off, which is why the configuration
		// must be loaded before the first getInstance().
		bluetoothEnabled = config != null && config.getMiscBooleanValue(BluetoothConnectionUtil.BLUETOOTH_ENABLED, false);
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
		return VERSION;
	}

	/** Classpath path of the application icon. */
	public String getMainIconPath() {
		return MAIN_ICON_PATH;
	}

	public boolean isLinux() {
		return OSValidator.isLinux();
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

	/**
	 * Set by IdmMain only after the tray icon was added.
	 */
	void setSystrayEnabled(boolean enabled) {
		systrayEnabled = enabled;
	}
}
