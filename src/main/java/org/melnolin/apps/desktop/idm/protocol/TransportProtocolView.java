/*
 * Displays the status text of one transport-layer protocol in a one-column grid: a title, a status
 * line, an advanced line and a disabled reset button, one per row. setTransportHandler stores the
 * protocol and calls update(), the base view's refresh hook, which copies the protocol's status
 * into the status label.
 */
package org.melnolin.apps.desktop.idm.protocol;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;

import org.melnolin.sn.protocol.transport.SNTransportProtocol;

public class TransportProtocolView extends BaseProtocolView {
	private JLabel statusLabel;
	private JLabel advancedLabel;
	private SNTransportProtocol handler = null;
	private JButton resetButton;

	public TransportProtocolView() {
		// The 20-pixel light grey line border acts as padding around the content.
		setBorder(BorderFactory.createLineBorder(new Color(238, 238, 238), 20));
		
		GridBagLayout gridBagLayout = new GridBagLayout();
		// The single column takes all spare width; only the last row has any weight, so spare
		// height goes to the button row, where the northwest anchor keeps the button at the top.
		gridBagLayout.columnWidths = new int[]{0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		JLabel Title = new JLabel("Transport Layer Status");
		Title.setFont(new Font("Tahoma", Font.PLAIN, 13));
		GridBagConstraints gbc_Title = new GridBagConstraints();
		gbc_Title.ipady = 5;
		gbc_Title.insets = new Insets(0, 0, 5, 0);
		gbc_Title.fill = GridBagConstraints.HORIZONTAL;
		gbc_Title.gridx = 0;
		gbc_Title.gridy = 0;
		add(Title, gbc_Title);
		
		// Both labels start with a single space so they keep their text height before any status
		// arrives.
		statusLabel = new JLabel(" ");
		GridBagConstraints gbc_statusLabel = new GridBagConstraints();
		gbc_statusLabel.anchor = GridBagConstraints.WEST;
		gbc_statusLabel.ipady = 5;
		gbc_statusLabel.insets = new Insets(0, 0, 5, 0);
		gbc_statusLabel.gridx = 0;
		gbc_statusLabel.gridy = 1;
		add(statusLabel, gbc_statusLabel);
		
		advancedLabel = new JLabel(" ");
		GridBagConstraints gbc_advancedLabel = new GridBagConstraints();
		gbc_advancedLabel.anchor = GridBagConstraints.WEST;
		gbc_advancedLabel.ipady = 5;
		gbc_advancedLabel.insets = new Insets(0, 0, 5, 0);
		gbc_advancedLabel.gridx = 0;
		gbc_advancedLabel.gridy = 2;
		add(advancedLabel, gbc_advancedLabel);
		
		resetButton = new JButton("Reset State");
		resetButton.addActionListener(e -> {
			// no action; the button stays disabled
		});
		resetButton.setEnabled(false);
		GridBagConstraints gbc_resetButton = new GridBagConstraints();
		gbc_resetButton.anchor = GridBagConstraints.NORTHWEST;
		gbc_resetButton.gridx = 0;
		gbc_resetButton.gridy = 3;
		add(resetButton, gbc_resetButton);
	}
	
	
	/**
	 * A null argument is ignored, keeping the previous handler and its displayed text.
	 */
	public void setTransportHandler(SNTransportProtocol handler) {
		if (handler != null ) {
			this.handler = handler;
			update();
		}
	}

	@Override
	protected void update() {
		// Without a handler nothing changes and the status label keeps its placeholder.
		if (handler != null) {
			statusLabel.setText(handler.getStatus(false));
		}
	}

}
