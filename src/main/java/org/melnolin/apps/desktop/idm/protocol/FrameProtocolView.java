/*
 * Status panel for a frame protocol handler: it shows the handler's status text and lets the user
 * toggle frame dumping and CRC checking and reset the handler's state. The check boxes write their
 * state to the handler when clicked, and update reads the handler's settings and status back into
 * the controls. The view thus follows the handler rather than keeping settings of its own. Every
 * control does nothing until a handler has been set.
 */
package org.melnolin.apps.desktop.idm.protocol;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.melnolin.sn.protocol.frame.SNFrameProtocol;

public class FrameProtocolView extends BaseProtocolView {

	private JLabel statusLabel;
	private JCheckBox chckbxDumpSNP;
	private JCheckBox chckbxCrcCheck;
	/**
	 * Null until setFrameHandler receives a non-null handler; each listener checks it before use.
	 */
	private SNFrameProtocol handler = null;
	private JButton resetButton;


	/**
	 * Create the panel.
	 */
	public FrameProtocolView() {
		
		setBorder(BorderFactory.createLineBorder(new Color(238,238,238), 20));
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		JLabel Title = new JLabel("Frame Layer Status");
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
		
		chckbxDumpSNP = new JCheckBox("Dump Frames");
		GridBagConstraints gbc_chckbxDumpSNP = new GridBagConstraints();
		gbc_chckbxDumpSNP.anchor = GridBagConstraints.WEST;
		gbc_chckbxDumpSNP.insets = new Insets(0, 0, 5, 0);
		gbc_chckbxDumpSNP.gridx = 0;
		gbc_chckbxDumpSNP.gridy = 2;
		add(chckbxDumpSNP, gbc_chckbxDumpSNP);
		
		chckbxDumpSNP.addActionListener(e -> {
		    if (handler != null) {
			handler.setDumpFrame(chckbxDumpSNP.isSelected());
		    }
		});
		
		chckbxCrcCheck = new JCheckBox("CRC Check");
		GridBagConstraints gbc_chckbxCrcCheck = new GridBagConstraints();
		gbc_chckbxCrcCheck.anchor = GridBagConstraints.WEST;
		gbc_chckbxCrcCheck.gridx = 0;
		gbc_chckbxCrcCheck.gridy = 3;
		add(chckbxCrcCheck, gbc_chckbxCrcCheck);
		
		chckbxCrcCheck.addActionListener(e -> {
		    if (handler != null) {
			handler.setCheckCRC(chckbxCrcCheck.isSelected());
		    }
		});
		// The CRC box stays hidden, yet update still copies the handler's CRC setting into it.
		chckbxCrcCheck.setVisible(false);
		
		resetButton = new JButton("Reset State");
		GridBagConstraints gbc_resetButton = new GridBagConstraints();
		gbc_resetButton.anchor = GridBagConstraints.NORTHWEST;
		gbc_resetButton.gridx = 0;
		gbc_resetButton.gridy = 4;
		add(resetButton, gbc_resetButton);
		
		resetButton.addActionListener(e -> {
		    if (handler != null) {
			// The check boxes and status text are not refreshed here; they wait for the next
			// update.
			handler.resetParameters(true);
		    }
		});

	}

	/**
	 * A null argument is ignored, so the previous handler stays bound; a new handler is read into
	 * the controls at once.
	 */
	public void setFrameHandler(SNFrameProtocol handler) {
		if (handler!=null) {
			this.handler = handler;
			update();
		}
	}

	@Override
	protected void update() {
		if (handler != null) {
			chckbxDumpSNP.setSelected(handler.isDumpFrameEnabled());
			chckbxCrcCheck.setSelected(handler.isCheckCRCEnabled());
			statusLabel.setText(handler.getStatus(false));
		}
	}


}
