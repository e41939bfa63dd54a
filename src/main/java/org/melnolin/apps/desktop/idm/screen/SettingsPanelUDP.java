/*
 * Shows the UDP server and UDP proxy settings held by the ServerManager singleton as a form, and
 * pushes edited values back to it when apply runs. The constructor builds a two-column grid of
 * checkboxes, labels and text fields. It fills them from the manager through refreshSettings, and
 * only then attaches the base panel's listeners. performApplyButtonAction reads every field,
 * parses the numbers and updates the manager, starting, restarting or stopping the UDP server to
 * match the checkbox and port. refreshSettings goes the other way and overwrites the fields with
 * the manager's current state.
 */
package org.melnolin.apps.desktop.idm.screen;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.melnolin.sn.services.http.ServerManager;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.ConfigHandler;

public class SettingsPanelUDP extends SettingsPanelBase
{
	/**
	 * These inputs are read in performApplyButtonAction and overwritten in refreshSettings; all
	 * text fields except the broadcast one must parse as int, while the broadcast text goes
	 * through ServerManager.parsePortArray.
	 */
	private JTextField udpPortField;
	private JTextField broadcastPortField;
	private JTextField sessionLimitField;
	private JTextField proxyPortMinField;
	private JTextField proxyPortMaxField;
	private JCheckBox udpEnabledCheckBox;
	private JCheckBox proxyEnabledCheckBox;
	
	/**
	 * Both singletons are fetched once in the constructor; every read and write of settings in the
	 * shown methods goes through serverManager.
	 */
	private ServerManager serverManager;
	private ConfigHandler configHandler;

	/**
	 * Create the panel.
	 */
	public SettingsPanelUDP()
	{
		titleLabel.setText("UDP");
		
		serverManager = ServerManager.getInstance();
		configHandler = ConfigHandler.getInstance();
		
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		GridBagLayout gbl_panel = new GridBagLayout();
		// Labels sit in column 0 and inputs in column 1; the 1.0 weight gives column 1 all extra
		// width, and rows 0 to 6 hold the controls with the trailing Double.MIN_VALUE entry as an
		// extra slot.
		gbl_panel.columnWidths = new int[]{0, 0, 0};
		gbl_panel.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
		gbl_panel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gbl_panel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		contentPanel.setLayout(gbl_panel);
		
		// The checkbox spans both columns (gridwidth 2), as does the proxy checkbox on row 4,
		// whose top inset of 10 sets the proxy group apart.
		udpEnabledCheckBox = new JCheckBox("UDP server enabled");
		GridBagConstraints gbc_udpEnabledCheckBox = new GridBagConstraints();
		gbc_udpEnabledCheckBox.gridwidth = 2;
		gbc_udpEnabledCheckBox.anchor = GridBagConstraints.WEST;
		gbc_udpEnabledCheckBox.insets = new Insets(0, 0, 5, 0);
		gbc_udpEnabledCheckBox.gridx = 0;
		gbc_udpEnabledCheckBox.gridy = 0;
		contentPanel.add(udpEnabledCheckBox, gbc_udpEnabledCheckBox);
		
		JLabel udpPortLabel = new JLabel("Server port:");
		GridBagConstraints gbc_udpPortLabel = new GridBagConstraints();
		gbc_udpPortLabel.insets = new Insets(0, 5, 5, 5);
		gbc_udpPortLabel.anchor = GridBagConstraints.WEST;
		gbc_udpPortLabel.gridx = 0;
		gbc_udpPortLabel.gridy = 1;
		contentPanel.add(udpPortLabel, gbc_udpPortLabel);
		
		udpPortField = new JTextField();
		GridBagConstraints gbc_udpPortField = new GridBagConstraints();
		gbc_udpPortField.insets = new Insets(0, 5, 5, 0);
		gbc_udpPortField.anchor = GridBagConstraints.WEST;
		gbc_udpPortField.gridx = 1;
		gbc_udpPortField.gridy = 1;
		contentPanel.add(udpPortField, gbc_udpPortField);
		udpPortField.setColumns(15);
		
		JLabel udpMaxLabel = new JLabel("Session limit:");
		GridBagConstraints gbc_udpMaxLabel = new GridBagConstraints();
		gbc_udpMaxLabel.anchor = GridBagConstraints.WEST;
		gbc_udpMaxLabel.insets = new Insets(0, 5, 5, 5);
		gbc_udpMaxLabel.gridx = 0;
		gbc_udpMaxLabel.gridy = 2;
		contentPanel.add(udpMaxLabel, gbc_udpMaxLabel);
		
		sessionLimitField = new JTextField();
		GridBagConstraints gbc_sessionLimitField = new GridBagConstraints();
		gbc_sessionLimitField.insets = new Insets(0, 5, 5, 0);
		gbc_sessionLimitField.anchor = GridBagConstraints.WEST;
		gbc_sessionLimitField.gridx = 1;
		gbc_sessionLimitField.gridy = 2;
		contentPanel.add(sessionLimitField, gbc_sessionLimitField);
		sessionLimitField.setColumns(15);
		
		JLabel udpBroadcastPortLabel = new JLabel("Broadcast ports:");
		GridBagConstraints gbc_udpBroadcastPortLabel = new GridBagConstraints();
		gbc_udpBroadcastPortLabel.insets = new Insets(0, 5, 5, 5);
		gbc_udpBroadcastPortLabel.anchor = GridBagConstraints.WEST;
		gbc_udpBroadcastPortLabel.gridx = 0;
		gbc_udpBroadcastPortLabel.gridy = 3;
		contentPanel.add(udpBroadcastPortLabel, gbc_udpBroadcastPortLabel);
		
		broadcastPortField = new JTextField();
		GridBagConstraints gbc_udpBroadcastPortField = new GridBagConstraints();
		gbc_udpBroadcastPortField.insets = new Insets(0, 5, 5, 0);
		gbc_udpBroadcastPortField.anchor = GridBagConstraints.WEST;
		gbc_udpBroadcastPortField.gridx = 1;
		gbc_udpBroadcastPortField.gridy = 3;
		contentPanel.add(broadcastPortField, gbc_udpBroadcastPortField);
		broadcastPortField.setColumns(15);
		
		proxyEnabledCheckBox = new JCheckBox("UDP proxy server enabled");
		GridBagConstraints gbc_proxyEnabledCheckBox = new GridBagConstraints();
		gbc_proxyEnabledCheckBox.gridwidth = 2;
		gbc_proxyEnabledCheckBox.anchor = GridBagConstraints.WEST;
		gbc_proxyEnabledCheckBox.insets = new Insets(10, 0, 5, 0);
		gbc_proxyEnabledCheckBox.gridx = 0;
		gbc_proxyEnabledCheckBox.gridy = 4;
		contentPanel.add(proxyEnabledCheckBox, gbc_proxyEnabledCheckBox);
		
		JLabel proxyPortMinLabel = new JLabel("Min proxy port:");
		GridBagConstraints gbc_proxyPortMinLabel = new GridBagConstraints();
		gbc_proxyPortMinLabel.insets = new Insets(0, 5, 5, 5);
		gbc_proxyPortMinLabel.anchor = GridBagConstraints.WEST;
		gbc_proxyPortMinLabel.gridx = 0;
		gbc_proxyPortMinLabel.gridy = 5;
		contentPanel.add(proxyPortMinLabel, gbc_proxyPortMinLabel);
		
		proxyPortMinField = new JTextField();
		GridBagConstraints gbc_proxyPortMinField = new GridBagConstraints();
		gbc_proxyPortMinField.insets = new Insets(0, 5, 5, 0);
		gbc_proxyPortMinField.anchor = GridBagConstraints.WEST;
		gbc_proxyPortMinField.gridx = 1;
		gbc_proxyPortMinField.gridy = 5;
		contentPanel.add(proxyPortMinField, gbc_proxyPortMinField);
		proxyPortMinField.setColumns(15);
		
		JLabel proxyPortMaxLabel = new JLabel("Max proxy port:");
		GridBagConstraints gbc_proxyPortMaxLabel = new GridBagConstraints();
		gbc_proxyPortMaxLabel.anchor = GridBagConstraints.WEST;
		// The last row has a bottom inset of 0 since nothing follows it.
		gbc_proxyPortMaxLabel.insets = new Insets(0, 5, 0, 5);
		gbc_proxyPortMaxLabel.gridx = 0;
		gbc_proxyPortMaxLabel.gridy = 6;
		contentPanel.add(proxyPortMaxLabel, gbc_proxyPortMaxLabel);
		
		proxyPortMaxField = new JTextField();
		GridBagConstraints gbc_proxyPortMaxField = new GridBagConstraints();
		gbc_proxyPortMaxField.insets = new Insets(0, 5, 0, 0);
		gbc_proxyPortMaxField.anchor = GridBagConstraints.WEST;
		gbc_proxyPortMaxField.gridx = 1;
		gbc_proxyPortMaxField.gridy = 6;
		contentPanel.add(proxyPortMaxField, gbc_proxyPortMaxField);
		proxyPortMaxField.setColumns(15);
		
		// Fields are filled before the listeners below are attached, so this first setText and
		// setSelected pass does not reach textListener or boxListener.
		refreshSettings();
		
		udpPortField.getDocument().addDocumentListener(textListener);
		sessionLimitField.getDocument().addDocumentListener(textListener);
		broadcastPortField.getDocument().addDocumentListener(textListener);
		proxyPortMinField.getDocument().addDocumentListener(textListener);
		proxyPortMaxField.getDocument().addDocumentListener(textListener);
		udpEnabledCheckBox.addItemListener(boxListener);
		proxyEnabledCheckBox.addItemListener(boxListener);
	}

	@Override
	protected void performRestoreDefaultsButtonAction(ActionEvent e)
	{
		
	}

	@Override
	protected void performApplyButtonAction(ActionEvent e)
	{
		boolean enabled = udpEnabledCheckBox.isSelected();
		boolean proxyEnabled = proxyEnabledCheckBox.isSelected();
		
		try 
		{
			// All four numbers are parsed before any manager call, so a non-numeric value in any
			// of them, say sessions "10" but port "abc", changes nothing and ends in the warning
			// below; an empty field also throws NumberFormatException.
			int sessions = Integer.parseInt(sessionLimitField.getText());
			int port = Integer.parseInt(udpPortField.getText());
			int minPort = Integer.parseInt(proxyPortMinField.getText());
			int maxPort = Integer.parseInt(proxyPortMaxField.getText());
			
			// From here on each setting is applied in turn, and the catch block does not undo a
			// step already made.
			serverManager.setUDPMaxSessionNumber(sessions);
			
			//Parse broadcast port list
			List<Integer> broadcastList = ServerManager.parsePortArray(broadcastPortField.getText());
			serverManager.setUDPBroadcastPorts(broadcastList);
			
			//Proxy range setting
			if(serverManager.getProxyPortMin() != minPort || serverManager.getProxyPortMax() != maxPort)
			{
				serverManager.setProxyPortRange(minPort, maxPort);
			}
			
			if(enabled)
			{
				//If current port differs from the text box port, the server will be restarted
				if(serverManager.getUDPServer() != null && serverManager.getUDPServer().getPort() != port)
				{
					serverManager.stopUDPServer(false);
				}
				if(!serverManager.isUDPStarted())
				{
					serverManager.startUDPServer(port);
				}
			}
			else
			{
				// When disabled, the port is only stored through setUDPPort rather than used to
				// start a server, and a running server is stopped; stopUDPServer gets true here
				// but false in the restart path above.
				serverManager.setUDPPort(port);
				if(serverManager.isUDPStarted())
				{
					serverManager.stopUDPServer(true);
				}
			}
			
			// Like the range, the proxy flag is written only when it differs from the manager's
			// current value.
			if(serverManager.isProxyEnabled() != proxyEnabled)
			{
				//Update the enabled setting of the proxy server
				serverManager.setProxyEnabled(proxyEnabled, true);
			}

		} 
		catch (NumberFormatException ex) 
		{
			// The exception text, for example For input string: "abc", is appended to the warning;
			// no field is reset, so the user's text stays for correction.
			Notification.report("SettingsPanel", Severity.WARNING, "Invalid UDP setting input: " + ex.getMessage());
		}

	}

	@Override
	public void refreshSettings()
	{
		// The checkbox reflects whether the UDP server is running now, read from isUDPStarted;
		// numbers become text by concatenation with an empty string.
		udpEnabledCheckBox.setSelected(serverManager.isUDPStarted());
		udpPortField.setText(serverManager.getUDPPort()+"");
		sessionLimitField.setText(serverManager.getUDPMaxSessionNumber()+"");
		broadcastPortField.setText(serverManager.getFormattedUDPBroadcastPorts());
		proxyEnabledCheckBox.setSelected(serverManager.isProxyEnabled());
		proxyPortMinField.setText(serverManager.getProxyPortMin() + "");
		proxyPortMaxField.setText(serverManager.getProxyPortMax() + "");
		
		// The base refresh runs last, after every field holds the manager's values.
		super.refreshSettings();
	}
}
