package org.melnolin.apps.desktop.idm.screen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;

import javax.swing.JEditorPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melnolin.utilities.config.ConfigHandler;

class AboutPanelTest {

	@Test
	void aboutPanelShowsTheBundledLicenceText(@TempDir Path dir) throws Exception {
		// the panel reads the configuration: keep it out of the working folder when this test is the first to load it
		ConfigHandler.getInstance(dir.resolve("idm.conf").toString(), false);
		// find returns null when the panel holds no editor pane, and the reads below would then
		// throw.
		JEditorPane pane = find(new AboutPanel());
		// the panel replaces its text with the news text 10 ms after it is built, on another thread:
		// a read during the replacement may see part of it, so read until the whole text is there
		String text = pane.getText();
		// Up to 500 polls of 20 ms, about 10 s.
		for (int i = 0; i < 500 && !shows(text); i++) {
			Thread.sleep(20);
			text = pane.getText();
		}
		assertTrue(text != null && text.contains(AboutPanel.MELNOLIN_COPYRIGHT), text);
		assertTrue(text.contains("NanoHTTPD"), text);
	}

	private static boolean shows(String text) {
		return text != null && text.contains(AboutPanel.MELNOLIN_COPYRIGHT) && text.contains("NanoHTTPD");
	}

	/**
	 * Depth-first search that returns the first JEditorPane met, or null.
	 */
	private static JEditorPane find(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JEditorPane)
				return (JEditorPane) child;
			if (child instanceof Container) {
				JEditorPane pane = find((Container) child);
				if (pane != null)
					return pane;
			}
		}
		return null;
	}
}
