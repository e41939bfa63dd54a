/*
 * Provides a dialog that edits a device's auto-refresh interval, entered either in milliseconds
 * or, by default, as a frequency in Hz. The dialog registers as a refresh listener on the device's
 * refresh manager. Each settings update rewrites the text field, the unit label and the caller's
 * toggle button, including its "Auto … Hz" text. OK or Enter in the field parses the input,
 * converts it to milliseconds, sets it on the manager and closes the dialog. finalizeAndCleanUp
 * removes the stored listeners and unregisters from the manager.
 */
package org.melnolin.apps.desktop.idm.screen;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

import org.melnolin.apps.desktop.idm.CacheValueHelper;
import org.melnolin.apps.desktop.idm.swingx.util.GridBagConstraintsCreator;
import org.melnolin.apps.desktop.idm.swingx.util.JLabelCreator;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceRefreshListener;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.NumUtil;
import org.melnolin.utilities.Severity;

public class AutoRefreshDialog extends JDialog implements DeviceRefreshListener {
	
	private final JTextField msField;
	private final JCheckBox freqBox;
	private final JLabel modeLabel;
	
	private Device device;
	private JToggleButton button;
	private JButton okButton;
	private JButton cancelButton;
	
	/**
	 * Listeners are kept in fields so that finalizeAndCleanUp can remove exactly these instances.
	 */
	private ActionListener processSettingsListener = (e) -> processSettings();
	/**
	 * Toggling the unit re-runs setDevice with the current device, which re-reads the interval and
	 * redraws the field in the newly chosen unit.
	 */
	private ActionListener freqListener = (e) -> setDevice(device);
	private ActionListener cancelListener = (e) -> {
		setVisible(false);
		dispose();
	};
	
	public AutoRefreshDialog(Device device, JToggleButton button) {
		this.button = button;
		setResizable(false);
		setTitle("Auto Refresh Settings");
		ImageIcon image = new ImageIcon(getClass().getResource(CacheValueHelper.getInstance().getMainIconPath()));
		setIconImage(image.getImage());
		setBounds(100, 100, 360, 160);
		getContentPane().setLayout(new BorderLayout());
		JPanel contentPanel = new JPanel();
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(createLayout());
		
		contentPanel.add(
				JLabelCreator.creator("Enter Auto Refresh settings")
				.font(new Font("Trebuchet MS", Font.PLAIN, 11)).get(), 
		GridBagConstraintsCreator.creator().ipady(10).anchor(GridBagConstraints.WEST).gridwidth(2).insets(new Insets(0, 5, 5, 0)).gridx(0).gridy(0).get());
		{
			modeLabel = JLabelCreator.creator("Auto refresh interval [ms]:").font(new Font("Tahoma", Font.PLAIN, 11)).get();
			contentPanel.add(modeLabel, GridBagConstraintsCreator.creator().anchor(GridBagConstraints.WEST).ipadx(5).insets(new Insets(0, 5, 5, 5)).gridx(0).gridy(1).get());
		}
		msField = new JTextField();
		contentPanel.add(msField, GridBagConstraintsCreator.creator().anchor(GridBagConstraints.WEST).insets(new Insets(0, 5, 5, 0)).ipadx(5).fill(GridBagConstraints.HORIZONTAL).gridx(1).gridy(1).get());
		{
			freqBox = new JCheckBox("Enter refresh rate as frequency [Hz]");
			contentPanel.add(freqBox, GridBagConstraintsCreator.creator().anchor(GridBagConstraints.WEST).gridwidth(2).insets(new Insets(0, 0, 5, 5)).gridx(0).gridy(2).get());
		}
		freqBox.addActionListener(freqListener);
		// setSelected does not fire ActionListeners, so this only makes Hz the starting unit; the
		// first display comes from setDevice below.
		freqBox.setSelected(true);
		{
			// This also assigns okButton and cancelButton, which finalizeAndCleanUp later
			// dereferences.
			getContentPane().add(createButtonPane(), BorderLayout.SOUTH);
		}
		msField.addActionListener(processSettingsListener);
		
		// setDevice must come last because refreshSettings writes to msField, freqBox, modeLabel
		// and button, which are only ready now.
		setDevice(device);
	}
	
	/**
	 * Detaches every listener this dialog added and drops the device and button references, so the
	 * refresh manager stops calling back into it.
	 */
	public void finalizeAndCleanUp() {
		this.button = null;
		this.freqBox.removeActionListener(freqListener);
		this.okButton.removeActionListener(processSettingsListener);
		this.msField.removeActionListener(processSettingsListener);
		this.cancelButton.removeActionListener(cancelListener);
		
		if (this.device != null) {
			this.device.getDeviceRefreshManager().removeRefreshListener(this);
		}
		this.device = null;
	}
	
	public void setDevice(Device device) {
		// The old device is unregistered only when a different device, or null, is set. Passing
		// null unregisters the old one and leaves the fields as they are.
		if (this.device != null && !this.device.equals(device)) {
			this.device.getDeviceRefreshManager().removeRefreshListener(this);
		}
		this.device = device;
		if (device != null)  {
			device.getDeviceRefreshManager().addRefreshListener(this, new ArrayList<>());
			int interval = device.getDeviceRefreshManager().getRefreshInterval();
			// Pushes the manager's current state into the UI at once, as if the manager had just
			// reported it.
			refreshSettingsUpdated(device.getDeviceRefreshManager().isAutoRefreshRunning(), interval);
		}
	}
	
	private void refreshSettings(boolean enabled, int interval) {
		// For example, 250 ms gives 4.0 Hz. An interval of 0 yields Infinity because this is float
		// division.
		float hz = 1000f / interval;
		if (freqBox.isSelected()) {
			msField.setText(Float.toString(hz));
			modeLabel.setText("Auto refresh interval [Hz]:");
		} else {
			msField.setText(Integer.toString(interval));
			modeLabel.setText("Auto refresh interval [ms]:");
		}
		// The button's selection is set before its label is computed, because calculateButtonLabel
		// picks its text from that selection.
		button.setSelected(enabled);
		calculateButtonLabel(button, interval);
	}
	
	@Override
	public void refreshSettingsUpdated(boolean enabled, int interval) {
		refreshSettings(enabled, interval);
	}
	
	private JPanel createButtonPane() {
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		{
			okButton = new JButton("OK");
			okButton.addActionListener(processSettingsListener);
			buttonPane.add(okButton);
			getRootPane().setDefaultButton(okButton);
		}
		{
			cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(cancelListener);
			buttonPane.add(cancelButton);
		}
		return buttonPane;
	}
	
	private void processSettings() {
		try {
			float limit = Float.parseFloat(msField.getText());
			// in frequency mode the input is in Hz and is converted to a period in ms
			int msLimit = freqBox.isSelected() ? Math.round(1f / limit * 1000) : Math.round(limit);
			device.getDeviceRefreshManager().setRefreshInterval(msLimit);
			Notification.report(this.toString(), Severity.INFO, "Set auto refresh interval to " + msLimit + " ms");
		} catch (Exception e1) {
			// Unparsable text, or a null device, lands here as a warning. The dialog closes either
			// way.
			Notification.report(this.toString(), Severity.WARNING, "Invalid interval input");
		}
		setVisible(false);
		dispose();
	}
	
	/**
	 * With the button selected and rate 250, the text is "Auto " plus 4 Hz formatted by
	 * NumUtil.formatNumber. When unselected, the text is "Auto Refresh" whatever the rate.
	 */
	public static void calculateButtonLabel(JToggleButton button, int rate) {
		if (button.isSelected()) {
			double hz = 1000d / rate;
			button.setText("Auto " + NumUtil.formatNumber(hz, 2, false) + " Hz");
		} else button.setText("Auto Refresh");
	}
	
	/**
	 * Two columns, where only the second (the text field's column) takes extra width; three rows
	 * for the heading, the interval input and the checkbox.
	 */
	private static GridBagLayout createLayout() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		return gridBagLayout;
	}
}
