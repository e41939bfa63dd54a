package org.melnolin.apps.desktop.idm.screen;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;

import org.melnolin.apps.desktop.idm.CacheValueHelper;
import org.melnolin.apps.desktop.idm.LicenseUtil;
import org.melnolin.apps.desktop.idm.swingx.URLLabel;
import org.melnolin.apps.desktop.idm.swingx.util.GridBagConstraintsCreator;
import org.melnolin.apps.desktop.idm.swingx.util.JEditorPaneCreator;
import org.melnolin.apps.desktop.idm.swingx.util.JLabelCreator;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.ProtocolVersionUtil;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public class AboutPanel extends JPanel {

	private static final String MELNOLIN_SITE_URL = "http://vendor.example/idm";
	public static final String MELNOLIN_COPYRIGHT = "(c) Copyright Example Vendor 2012-2022";
		
	public AboutPanel() {
        // The logo is read from the classpath, so the image must be packaged at this absolute
        // resource path.
        ImageIcon logo = new ImageIcon(getClass().getResource("/images/MELNOLIN-Logo-Symbol.png"));
		
		setBorder(new EmptyBorder(5, 5, 5, 5));
		setLayout(new BorderLayout());
		JPanel contentPanel = new JPanel();
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(createLayout());
		contentPanel.add(new JLabel(logo), GridBagConstraintsCreator.creator().insets(new Insets(10, 0, 10, 0)).gridx(0).gridy(0).get());
			
		// Only the name label fills horizontally with centred text, so the name stays centred
		// across the full column width.
		contentPanel.add(JLabelCreator.creator(CacheValueHelper.getInstance().getAppName(), SwingConstants.CENTER).font(new Font("Tahoma", Font.BOLD, 16)).get(), GridBagConstraintsCreator.creator().insets(new Insets(0, 0, 5, 0)).fill(GridBagConstraints.HORIZONTAL).gridx(0).gridy(1).get());
		// Row 2 holds no component, so the strut in row 3 directly separates the name from the
		// version line.
		contentPanel.add(Box.createVerticalStrut(20), GridBagConstraintsCreator.creator().insets(new Insets(0, 0, 5, 0)).gridx(0).gridy(3).get());
		contentPanel.add(JLabelCreator.creator(getVersion() + MELNOLIN_COPYRIGHT).get(), GridBagConstraintsCreator.creator().insets(new Insets(0, 0, 5, 0)).gridx(0).gridy(4).get());
		
		JPanel versionPanel = new JPanel();
		contentPanel.add(versionPanel, GridBagConstraintsCreator.creator().insets(new Insets(0, 0, 0, 0)).fill(GridBagConstraints.HORIZONTAL).gridx(0).gridy(5).get());
		// The protocol version is read once here, so the label does not follow later changes to
		// it.
		versionPanel.add(new JLabel("Supported ISN protocol version " + ProtocolVersionUtil.getInstance().getProtocolVersion()));
		
		JPanel linkPanel = new JPanel();
		contentPanel.add(linkPanel, GridBagConstraintsCreator.creator().insets(new Insets(0, 0, 5, 0)).fill(GridBagConstraints.HORIZONTAL).gridx(0).gridy(6).get());
		linkPanel.add(new JLabel("Find out more about usage at"));
		linkPanel.add(new URLLabel(MELNOLIN_SITE_URL, MELNOLIN_SITE_URL));
		contentPanel.add(Box.createVerticalStrut(20), GridBagConstraintsCreator.creator().insets(new Insets(0, 0, 5, 0)).gridx(0).gridy(7).get());
		createLicensePane(contentPanel);
	}
	
	/**
	 * Adds the license pane at row 8, the row that createLayout gives weight 1.0, and fills both
	 * directions so the scroll pane absorbs the extra space.
	 */
	private static void createLicensePane(@Nonnull JPanel contentPanel) {
		/* -- License Pane START -- */
		final JEditorPane licensePane = JEditorPaneCreator.create().editable(false).contentType("text/html").get();
		JScrollPane scrollPane = new JScrollPane(licensePane);
		contentPanel.add(scrollPane, GridBagConstraintsCreator.creator().anchor(GridBagConstraints.WEST).fill(GridBagConstraints.BOTH).gridx(0).gridy(8).get());
		
		licensePane.addHyperlinkListener(l -> {
			// Only ACTIVATED events, meaning clicks, open a link; hover enter and exit events are
			// ignored. When Desktop is unsupported, a click does nothing.
			if (l.getEventType() == HyperlinkEvent.EventType.ACTIVATED)    {
				if (Desktop.isDesktopSupported()) {
					try {
						Desktop.getDesktop().browse(l.getURL().toURI());
					} catch (Exception e1) {
						// Any failure, whether from the URL-to-URI conversion or from the browser
						// launch, becomes an error notification instead of escaping the Swing
						// listener.
						Notification.report("Uncaught Exception", Severity.ERROR, e1.toString());
					}
				}
			}
		});
		try {
			// The HTML text is tried first; any exception while getting it falls back to the plain
			// license text, so the pane is not left empty by that failure.
			licensePane.setText(LicenseUtil.getLicenseHTMLText());
		} catch (Exception e) {
			licensePane.setText(LicenseUtil.getLicenseText());
		}
		
		// Replace the license text with the news text once it is available
		DefaultScheduledExecutor.getExecutor().schedule(() -> {
			String text = LicenseUtil.getLicenseNewsText();
			// setText is skipped when the text already matches, which avoids reloading the
			// document and resetting its scroll position for identical content.
			if (!text.equals(licensePane.getText())) licensePane.setText(text);
		}, 10, TimeUnit.MILLISECONDS);
		/* -- License Pane END -- */
	}
	
	/**
	 * One column with weight 1.0 makes every row span the panel width. Ten row entries cover grid
	 * rows 0 to 8 plus the trailing Double.MIN_VALUE entry, and only row 8 (license) has weight
	 * 1.0. Zero widths and heights let the components' preferred sizes decide.
	 */
	private static GridBagLayout createLayout() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		return gridBagLayout;
	}
	
	private static String getVersion() {
		return "Version " + CacheValueHelper.getInstance().getVersionPlusBuild() + ", ";
	}
}
