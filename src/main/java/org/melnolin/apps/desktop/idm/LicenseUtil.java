package org.melnolin.apps.desktop.idm;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.apps.desktop.idm.screen.AboutPanel;

/**
 * Licence texts shown in the About panel: the program's copyright and the notices
 * of the packages it ships, read from the bundled resource (no network).
 */
public final class LicenseUtil {

	private static final Logger logger = LogManager.getLogger(LicenseUtil.class);

	private static final String LICENSE_RESOURCE = "/licenses/license.html";

	private LicenseUtil() {
	}

	/** @return the licence page as HTML, never null */
	public static String getLicenseHTMLText() {
		try (InputStream in = LicenseUtil.class.getResourceAsStream(LICENSE_RESOURCE)) {
			if (in != null)
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			logger.warn("Cannot read " + LICENSE_RESOURCE, e);
		}
		return "<html><body>" + AboutPanel.MELNOLIN_COPYRIGHT + "</body></html>";
	}

	/** @return the licence page as plain text, never null */
	public static String getLicenseText() {
		// Line-ending tags become newlines, then every tag is removed. Example: "<p>A<br>B</p>"
		// gives "A\nB". Entities such as &amp; stay as written.
		return getLicenseHTMLText().replaceAll("(?i)<br\\s*/?>|</p>|</li>|</h\\d>", "\n").replaceAll("<[^>]*>", "").trim();
	}

	/** @return the news text; this version ships no news, so the licence page */
	public static String getLicenseNewsText() {
		return getLicenseHTMLText();
	}
}
