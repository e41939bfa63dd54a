/*
 * Dialog that collects a host, a port and an optional preset name, and opens a client connection
 * with them when OK is pressed. The public constructor fixes the type label to TCP, while the
 * protected one takes another label for the title and header. Subclasses can override
 * openConnection to route the same parsed input elsewhere. OK runs connectTCPClient, which checks
 * the fields and calls openConnection, then hides the dialog; Cancel only hides it.
 */
package org.melnolin.apps.desktop.idm.screen;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.melnolin.apps.desktop.idm.CacheValueHelper;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.phy.tcp.TCPConnectionManager;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public class TCPConnectionDialog extends JDialog 
{
	private JTextField hostField;
	private JTextField portField;
	private JTextField presetField;
	private static final String TAG = "TCP Client Dialog";
	
	private SNProtocolManager manager;

	public TCPConnectionDialog(SNProtocolManager manager)
	{
		this(manager, "TCP");
	}

	protected TCPConnectionDialog(SNProtocolManager manager, String type)
	{
		setTitle(type + " Client Connection");
		// The icon path comes from CacheValueHelper and is resolved through getResource of the
		// runtime class, which may be a subclass.
		Image icon = new ImageIcon(getClass().getResource(CacheValueHelper.getInstance().getMainIconPath())).getImage();
		this.setIconImage(icon);
		setResizable(false);
		// Window size is fixed at 301 by 336 pixels and cannot be changed by the user.
		setBounds(100, 100, 301, 336);
		
		this.manager = manager;
		JPanel buttonPanel = new JPanel();
		this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		JButton okButton = new JButton("OK");
		// The dialog hides after connectTCPClient even when it returned early on bad input; the
		// warning is the only feedback, and the typed values stay in the fields for the next time
		// it is shown.
		okButton.addActionListener(e -> { connectTCPClient(); setVisible(false); });
		okButton.setActionCommand("OK");
		buttonPanel.add(okButton);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> setVisible(false));
		cancelButton.setActionCommand("Cancel");
		buttonPanel.add(cancelButton);
		
		JPanel panel = new JPanel();
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));
		this.getContentPane().add(panel, BorderLayout.CENTER);
		// Three rows of label and field pairs; column 1 takes all extra width and the fields fill
		// it horizontally.
		GridBagLayout gbl_panel = new GridBagLayout();
		gbl_panel.columnWidths = new int[]{0, 0, 0};
		gbl_panel.rowHeights = new int[]{0, 0, 0, 0};
		gbl_panel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gbl_panel.rowWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		panel.setLayout(gbl_panel);
		
		JLabel lblNewLabel = new JLabel("Host:");
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel.insets = new Insets(0, 5, 5, 5);
		gbc_lblNewLabel.gridx = 0;
		gbc_lblNewLabel.gridy = 0;
		panel.add(lblNewLabel, gbc_lblNewLabel);
		
		hostField = new JTextField();
		GridBagConstraints gbc_hostField = new GridBagConstraints();
		gbc_hostField.insets = new Insets(0, 5, 5, 0);
		gbc_hostField.anchor = GridBagConstraints.WEST;
		gbc_hostField.fill = GridBagConstraints.HORIZONTAL;
		gbc_hostField.gridx = 1;
		gbc_hostField.gridy = 0;
		panel.add(hostField, gbc_hostField);
		hostField.setColumns(100);
		
		JLabel lblPort = new JLabel("Port:");
		GridBagConstraints gbc_lblPort = new GridBagConstraints();
		gbc_lblPort.anchor = GridBagConstraints.WEST;
		gbc_lblPort.insets = new Insets(0, 5, 5, 5);
		gbc_lblPort.gridx = 0;
		gbc_lblPort.gridy = 1;
		panel.add(lblPort, gbc_lblPort);
		
		portField = new JTextField();
		GridBagConstraints gbc_portField = new GridBagConstraints();
		gbc_portField.fill = GridBagConstraints.HORIZONTAL;
		gbc_portField.anchor = GridBagConstraints.WEST;
		gbc_portField.insets = new Insets(0, 5, 5, 0);
		gbc_portField.gridx = 1;
		gbc_portField.gridy = 1;
		panel.add(portField, gbc_portField);
		portField.setColumns(10);
		
		JLabel lblNewLabel_1 = new JLabel("Preset (optional):");
		GridBagConstraints gbc_lblNewLabel_1 = new GridBagConstraints();
		gbc_lblNewLabel_1.anchor = GridBagConstraints.EAST;
		gbc_lblNewLabel_1.insets = new Insets(0, 5, 5, 5);
		gbc_lblNewLabel_1.gridx = 0;
		gbc_lblNewLabel_1.gridy = 2;
		panel.add(lblNewLabel_1, gbc_lblNewLabel_1);
		
		presetField = new JTextField();
		GridBagConstraints gbc_presetField = new GridBagConstraints();
		gbc_presetField.anchor = GridBagConstraints.WEST;
		gbc_presetField.insets = new Insets(0, 5, 5, 0);
		gbc_presetField.fill = GridBagConstraints.HORIZONTAL;
		gbc_presetField.gridx = 1;
		gbc_presetField.gridy = 2;
		panel.add(presetField, gbc_presetField);
		presetField.setColumns(10);
		
		JPanel panel_1 = new JPanel();
		panel_1.setBorder(new EmptyBorder(5, 5, 5, 5));
		this.getContentPane().add(panel_1, BorderLayout.NORTH);
		// The header and separator stack vertically in the NORTH panel above the form, and the
		// header uses the same type label as the title.
		panel_1.setLayout(new BoxLayout(panel_1, BoxLayout.Y_AXIS));
		
		JLabel headerLabel = new JLabel(type + "/IP client connection parameters");
		headerLabel.setFont(new Font("Tahoma", Font.PLAIN, 11));
		panel_1.add(headerLabel);
		
		JSeparator separator = new JSeparator();
		panel_1.add(separator);
	}
	
	private void connectTCPClient()
	{
		String host = hostField.getText();
		// Only an empty host is rejected; the text is not trimmed, so a host of spaces passes
		// through to openConnection.
		if(host.length() == 0)
		{
			Notification.report(TAG, Severity.WARNING, "Invalid host input");
			return ;
		}
		
		int port = 0;
		try
		{
			// Math.abs turns a leading minus into a positive port, so "-8080" gives 8080; empty or
			// non-integer text goes to the catch, and no range check is made, so 70000 passes.
			port = Math.abs(Integer.parseInt(portField.getText()));
		}
		catch(Exception ex)
		{
			Notification.report(TAG, Severity.WARNING, "Invalid port input");
			return ;
		}
		
		// An empty preset field is passed on as null rather than as an empty string.
		String preset = null;
		if(presetField.getText().length() > 0) preset = presetField.getText();
		
		openConnection(host, port, preset, manager);
	}

	protected void openConnection(String host, int port, String preset, SNProtocolManager manager)
	{
		// Delegates to the TCPConnectionManager singleton, passing the protocol manager given to
		// the constructor.
		TCPConnectionManager.getInstance().openTCPConnection(host, port, preset, manager);
	}
}
