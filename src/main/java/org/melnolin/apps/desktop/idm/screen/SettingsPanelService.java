/*
 * Configures the service API server: whether its TCP server runs, whether PIN mode is on, and
 * which port it uses. The constructor caches the ServerManager before calling refreshSettings,
 * which reads the server state into the widgets. Apply does anything only when CacheValueHelper
 * reports premium; it then sets PIN mode and hands control to handleServer, which parses the port
 * and starts or stops the server.
 */
package org.melnolin.apps.desktop.idm.screen;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.melnolin.apps.desktop.idm.CacheValueHelper;
import org.melnolin.sn.services.http.ServerManager;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.ConfigHandler;

public class SettingsPanelService extends SettingsPanelBase
{
	private JTextField tcpField;
	private JCheckBox tcpBox;
	private JCheckBox pinBox;

	/**
	 * Set in the constructor before refreshSettings runs, since refreshSettings dereferences
	 * serverManager.
	 */
	private ServerManager 	serverManager;
	private ConfigHandler 	configHandler;

	public SettingsPanelService()
	{
		titleLabel.setText("Service API");
		
		GridBagLayout gridBagLayout 	= new GridBagLayout();
		gridBagLayout.columnWidths 		= new int[] {0, 0, 0};
		gridBagLayout.rowHeights 		= new int[] {0, 0, 0, 0};
		gridBagLayout.columnWeights 	= new double[]{0.0, 1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights 		= new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		contentPanel.setLayout(gridBagLayout);
		
		tcpBox = new JCheckBox("Service API server enabled");
		GridBagConstraints gbc_tcpBox = new GridBagConstraints();
		gbc_tcpBox.gridwidth = 2;
		gbc_tcpBox.anchor = GridBagConstraints.WEST;
		gbc_tcpBox.insets = new Insets(0, 0, 5, 0);
		gbc_tcpBox.gridx = 0;
		gbc_tcpBox.gridy = 0;
		contentPanel.add(tcpBox, gbc_tcpBox);
		
		pinBox = new JCheckBox("PIN mode enabled");
		GridBagConstraints gbc_pinBox = new GridBagConstraints();
		gbc_pinBox.gridwidth = 2;
		gbc_pinBox.insets = new Insets(0, 0, 5, 0);
		gbc_pinBox.anchor = GridBagConstraints.WEST;
		gbc_pinBox.gridx = 0;
		gbc_pinBox.gridy = 1;
		contentPanel.add(pinBox, gbc_pinBox);
		
		JLabel lblNewLabel = new JLabel("Server Port:");
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.insets = new Insets(0, 5, 5, 5);
		gbc_lblNewLabel.anchor = GridBagConstraints.EAST;
		gbc_lblNewLabel.gridx = 0;
		gbc_lblNewLabel.gridy = 2;
		contentPanel.add(lblNewLabel, gbc_lblNewLabel);
		
		tcpField = new JTextField();
		GridBagConstraints gbc_tcpField = new GridBagConstraints();
		gbc_tcpField.insets = new Insets(0, 5, 5, 0);
		gbc_tcpField.anchor = GridBagConstraints.WEST;
		gbc_tcpField.gridx = 1;
		gbc_tcpField.gridy = 2;
		contentPanel.add(tcpField, gbc_tcpField);
		tcpField.setColumns(10);
		
		// General initialization
		serverManager = ServerManager.getInstance();
		configHandler = ConfigHandler.getInstance();
		
		// Display
		refreshSettings();
		
		// Listeners
		tcpField.getDocument().addDocumentListener(textListener);
		tcpBox.addItemListener(boxListener);
		pinBox.addItemListener(boxListener);
	}
	
	@Override
	protected void performApplyButtonAction(ActionEvent e)
	{
		// When not premium, apply changes nothing, and the widgets keep whatever the user entered
		// because no refresh follows.
		if(CacheValueHelper.getInstance().isPreminum())
		{
			// Service API settings are only applied in premium mode
			serverManager.setServicePinMode(pinBox.isSelected());
			handleServer();
		}
	}

	@Override
	public void refreshSettings()
	{
		// The check box shows whether the server is actually running, not a saved preference.
		tcpBox.setSelected(serverManager.isTCPStarted());
		tcpField.setText("" + serverManager.getTCPPort());
		pinBox.setSelected(serverManager.isServicePinModeEnabled());
		super.refreshSettings();
	}
	
	private void handleServer()
	{
		// The port is parsed before the check box is consulted, so invalid text blocks both
		// starting and stopping the server.
		int port = 0;
		String p = tcpField.getText();
		try
		{
			port = Integer.parseInt(p);
		}
		catch(NumberFormatException e)
		{
			Notification.report(toString(), Severity.ERROR, "Canot start Service TCP server, Invalid port entry.");
			// Clearing the check box here only changes the display; this path makes no call to
			// serverManager.
			tcpBox.setSelected(false);
			return;
		}
		
		if(tcpBox.isSelected())
		{
			// A negative result means the start failed. In that case the box is cleared and the
			// old port is kept; the new port is saved only after a successful start.
			int result = serverManager.startTCPServer(port);
			
			if(result < 0)
			{
				// Failure
				tcpBox.setSelected(false);
			}
			else
			{
				serverManager.setTCPPort(port);
			}
		}
		else
		{
			// Stop server
			serverManager.setTCPPort(port);
			
			serverManager.stopTCPServer(true);
		}
	}


}
