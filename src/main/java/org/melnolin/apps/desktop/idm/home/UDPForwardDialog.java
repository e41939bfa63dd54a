/*
 * Dialog that collects a host and port and asks a device's protocol layer to forward its traffic
 * to that UDP endpoint. setDeviceName must be called first, because the name is both the title and
 * the key used to look up the protocol layer and forwarding state. The caller's toggle button is
 * re-synced with ForwardService.isActiveForwarding after OK and again whenever the dialog is
 * hidden. Cancel re-syncs it only when a name has been set. This way a failed or abandoned attempt
 * leaves the toggle showing the real forwarding state.
 */
package org.melnolin.apps.desktop.idm.home;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

import org.melnolin.apps.desktop.idm.CacheValueHelper;
import org.melnolin.sn.protocol.ForwardService;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public class UDPForwardDialog extends JDialog {
	private static final String TAG = "UDP Forward Dialog";
	private JTextField hostField;
	private JTextField portField;
	/**
	 * Stays null until setDeviceName is called; the Cancel and hide handlers skip the button
	 * update while it is null.
	 */
	private String deviceName = null;
	private JLabel lblTitle;
	/**
	 * Toggle owned by the caller; the dialog only sets its selected state.
	 */
	private JToggleButton button;

	/**
	 * Create the dialog.
	 */
	public UDPForwardDialog(final JToggleButton button) {
		// Builds three regions: OK and Cancel buttons along the bottom, host and port fields in
		// the centre, and a title label with a separator at the top.
		setTitle("Enter UDP forward connection parameters"); //$NON-NLS-1$
		this.button = button;
		ImageIcon image = new ImageIcon(
				getClass().getResource(
						CacheValueHelper.getInstance().getMainIconPath()));
		setIconImage(image.getImage());
		setResizable(false);
		setBounds(100, 100, 400, 300);
		{
			JPanel panel = new JPanel();
			getContentPane().add(panel, BorderLayout.SOUTH);
			panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
			
			JButton okButton = new JButton("OK"); //$NON-NLS-1$
			// Tries to start forwarding, then hides the dialog whether or not that worked. Hiding
			// also fires componentHidden, so the button is synced twice.
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					
					connectUDPClient();
					
					setVisible(false);
				}
			});
			okButton.setActionCommand("OK"); //$NON-NLS-1$
			panel.add(okButton);
			
			JButton cancelButton = new JButton("Cancel"); //$NON-NLS-1$
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if(deviceName != null){
						button.setSelected(ForwardService.isActiveForwarding(deviceName));
					
					}
					setVisible(false);
				}
			});
			cancelButton.setActionCommand("Cancel"); //$NON-NLS-1$
			panel.add(cancelButton);
		}
		{
			JPanel panel = new JPanel();
			panel.setBorder(new EmptyBorder(5, 5, 5, 5));
			getContentPane().add(panel, BorderLayout.CENTER);
			GridBagLayout gbl_panel = new GridBagLayout();
			gbl_panel.columnWidths = new int[]{0, 0, 0};
			gbl_panel.rowHeights = new int[]{0, 0, 0, 0};
			// Column 1 has the only non-zero weight, so the text fields take all extra width; the
			// trailing Double.MIN_VALUE entries are the usual GridBagLayout filler.
			gbl_panel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
			gbl_panel.rowWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
			panel.setLayout(gbl_panel);
			
			JLabel lblNewLabel = new JLabel("Host:"); //$NON-NLS-1$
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
			// Sets only the preferred width; inside the fixed 400x300 dialog the field is sized by
			// the layout.
			hostField.setColumns(100);
			
			JLabel lblPort = new JLabel("Port:"); //$NON-NLS-1$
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
		}
		
		JPanel panel = new JPanel();
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(panel, BorderLayout.NORTH);
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		lblTitle = new JLabel("UDP forward connection"); //$NON-NLS-1$
		lblTitle.setFont(new Font("Tahoma", Font.PLAIN, 11)); //$NON-NLS-1$
		panel.add(lblTitle);
		
		JSeparator separator = new JSeparator();
		panel.add(separator);
		// Only the hide event is handled, so closing the dialog by any route also re-syncs the
		// button.
		addComponentListener(new ComponentListener(){

			@Override
			public void componentResized(ComponentEvent e) {
			}

			@Override
			public void componentMoved(ComponentEvent e) {
			}

			@Override
			public void componentShown(ComponentEvent e) {
			}

			@Override
			public void componentHidden(ComponentEvent e) {
				if(deviceName != null){
					button.setSelected(ForwardService.isActiveForwarding(deviceName));
				}
			}});
	}

	/**
	 * Replaces the default title text with the device name.
	 */
	public void setDeviceName(String name){
		this.deviceName = name;
		lblTitle.setText(name);
	}
	
	/**
	 * Validates both inputs before returning, so an empty host and a bad port produce two separate
	 * warnings. Forwarding is started only when both pass.
	 */
	private void connectUDPClient() {
		String host = hostField.getText();
		boolean paramsOk = true;
		// Only an empty string is rejected; any other text is passed on to startForwarding as the
		// host.
		if(host.length() == 0){
			Notification.report(TAG, Severity.WARNING, "Invalid host input");
			paramsOk = false;
		}
		int port = 0;
		try{
			// Text that does not parse, including an empty field, throws and is reported. A signed
			// value is made positive, so "-5000" becomes port 5000.
			port = Math.abs(Integer.parseInt(portField.getText()));
		}catch(Exception ex){
			Notification.report(TAG, Severity.WARNING, "Invalid port input");
			paramsOk = false;
		}
		
		if(paramsOk){
			// With no protocol layer for the name, only a warning is shown and no forward service
			// is created.
			SNProtocol layer = ForwardService.getProtocolLayer(deviceName);
			if(layer != null){
				// A new ForwardService is created for each attempt rather than reusing an existing
				// one.
				ForwardService forward  = ForwardService.createNewForwardService();
				boolean res = layer.startForwarding(forward, host, port);
				if(!res){
					Notification.report(TAG, Severity.WARNING, "Unable to start forwarding on device " + deviceName);
				}
			}else{
				Notification.report(TAG, Severity.WARNING, "Unable to find active protocol to start forwarding for " + deviceName);
			}
		}
		// Runs whatever the outcome above, so the toggle reflects the actual forwarding state, not
		// the user's click.
		button.setSelected(ForwardService.isActiveForwarding(deviceName));
	}
}
