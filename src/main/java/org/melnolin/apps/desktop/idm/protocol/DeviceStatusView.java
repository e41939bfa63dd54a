/*
 * Shows a bound device's loaded message count, its pending request count and the time of the last
 * refresh, and lets the user clear its pending requests. setDevice binds the device and refreshes
 * at once; after that the labels change only when update is called from outside.
 */
package org.melnolin.apps.desktop.idm.protocol;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.melnolin.sn.protocol.message.Device;

public class DeviceStatusView extends JPanel {

	private JLabel statusLabel;
	private JLabel updateLabel;
	private Device device;	
	/**
	 * Reused for every refresh rather than allocated per call.
	 */
	private Date date = new Date();
	private DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
	private JButton clearButton;

	/**
	 * Create the panel.
	 */
	public DeviceStatusView() {
		
		// A wide light-grey border gives the content a margin inside the panel.
		setBorder(BorderFactory.createLineBorder(new Color(238,238,238), 20));
		GridBagLayout gridBagLayout = new GridBagLayout();
		// One column and four rows, filled in turn by the title, status, timestamp and button.
		gridBagLayout.columnWidths = new int[]{0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		JLabel Title = new JLabel("Device Status");
		Title.setFont(new Font("Tahoma", Font.PLAIN, 13));
		GridBagConstraints gbc_Title = new GridBagConstraints();
		gbc_Title.ipady = 5;
		gbc_Title.insets = new Insets(0, 0, 5, 0);
		gbc_Title.fill = GridBagConstraints.HORIZONTAL;
		gbc_Title.gridx = 0;
		gbc_Title.gridy = 0;
		add(Title, gbc_Title);
		
		statusLabel = new JLabel(" ");
		GridBagConstraints gbc_statusLabel = new GridBagConstraints();
		gbc_statusLabel.anchor = GridBagConstraints.WEST;
		gbc_statusLabel.ipady = 5;
		gbc_statusLabel.insets = new Insets(0, 0, 5, 0);
		gbc_statusLabel.gridx = 0;
		gbc_statusLabel.gridy = 1;
		add(statusLabel, gbc_statusLabel);
		
		updateLabel = new JLabel(" ");
		GridBagConstraints gbc_updateLabel = new GridBagConstraints();
		gbc_updateLabel.anchor = GridBagConstraints.WEST;
		gbc_updateLabel.ipady = 5;
		gbc_updateLabel.insets = new Insets(0, 0, 5, 0);
		gbc_updateLabel.gridx = 0;
		gbc_updateLabel.gridy = 2;
		add(updateLabel, gbc_updateLabel);
		
		clearButton = new JButton("Clear Pending Requests");
		// Clears requests only on the bound device; the labels keep showing the old count until
		// the next update.
		clearButton.addActionListener(e -> {
		    if (device != null) {
			device.clearPendingRequests();
		    }
		});
		GridBagConstraints gbc_clearButton = new GridBagConstraints();
		gbc_clearButton.anchor = GridBagConstraints.WEST;
		gbc_clearButton.gridx = 0;
		gbc_clearButton.gridy = 3;
		add(clearButton, gbc_clearButton);
	}
	
	public void setDevice(Device device) {
		this.device = device;	
		update();
	}

	public void update() {		
		// The timestamp is the moment update runs, not a time reported by the device.
		date.setTime(System.currentTimeMillis());
		// With no device bound, the labels keep their previous text, which is a single space at
		// start.
		if (device != null) {
			statusLabel.setText("Loaded Messages: " + device.size() + ", Pending Requests: " + device.getPendingRequestCount());
			updateLabel.setText("Last Updated: " + dateFormat.format(date) + " [ms]");
		}
	}

}
