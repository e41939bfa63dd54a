package org.melnolin.apps.desktop.idm;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.melnolin.utilities.OutputCallable;

/**
 * Status bar label that shows the latest message posted to it.
 */
public class StatusLabel extends JLabel implements OutputCallable {

	public StatusLabel(String text) {
		super(text);
	}

	@Override
	public void postUpdate(String _source, OutputType _type, String _msg, String _details) {
		// Updates may arrive on any thread; the text is set on the event dispatch thread. Source,
		// type and details are ignored.
		SwingUtilities.invokeLater(() -> setText(_msg));
	}
}
