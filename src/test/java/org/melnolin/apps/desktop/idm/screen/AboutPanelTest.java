package org.melnolin.apps.desktop.idm.screen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JEditorPane;

import org.junit.jupiter.api.Test;

class AboutPanelTest {

	@Test
	void aboutPanelShowsTheBundledLicenceText() throws InterruptedException {
		JEditorPane pane = find(new AboutPanel());
		// the panel replaces its text with the news text 10 ms after it is built
		Thread.sleep(300);
		assertTrue(pane.getText().contains(AboutPanel.MELNOLIN_COPYRIGHT), pane.getText());
		assertTrue(pane.getText().contains("NanoHTTPD"), pane.getText());
	}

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
