/*
 * Wraps the text in an HTML anchor so it renders as a link, shows the URI as the tooltip with a
 * hand cursor, and on a mouse click asks the platform desktop to browse the URI.
 */
package org.melnolin.apps.desktop.idm.swingx;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;

import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

/**
 * Label showing an underlined link that opens its URI in the browser when clicked.
 */
public class URLLabel extends JLabel
{
	public URLLabel(String text, String uri)
	{
		super("<html><a href=\"\">" + text + "</a></html>");
		setToolTipText(uri);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Without desktop support a click does nothing.
				if (Desktop.isDesktopSupported())
				{
					try
					{
						// A malformed URI or a failed browser launch ends in the error
						// notification below.
						Desktop.getDesktop().browse(new URI(uri));
					}
					catch (Exception e1)
					{
						Notification.report("URL Label", Severity.ERROR, e1.toString());
					}
				}
			}
		});
	}
}
