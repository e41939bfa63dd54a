/*
 * Settings page with a single checkbox for whether Bluetooth is enabled. Apply writes the choice
 * both to the cached value helper and to the config key bluetooth_enabled, and reports that it
 * takes effect on the next restart.
 */
package org.melnolin.apps.desktop.idm.screen;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;

import org.melnolin.apps.desktop.idm.CacheValueHelper;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.ConfigHandler;

public class SettingsPanelBluetooth extends SettingsPanelBase {

	private JCheckBox bluetoothBox;

	public SettingsPanelBluetooth() {
		titleLabel.setText("Bluetooth");
		final GridBagLayout gbl_contentPanel = new GridBagLayout();
		gbl_contentPanel.columnWidths = new int[] { 0, 0 };
		gbl_contentPanel.rowHeights = new int[] { 0, 0 };
		gbl_contentPanel.columnWeights = new double[] { 0.0, Double.MIN_VALUE };
		gbl_contentPanel.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
		contentPanel.setLayout(gbl_contentPanel);

		bluetoothBox = new JCheckBox("Bluetooth enabled (requires restart)");
		final GridBagConstraints gbc_bluetoothBox = new GridBagConstraints();
		gbc_bluetoothBox.anchor = GridBagConstraints.NORTHWEST;
		gbc_bluetoothBox.gridx = 0;
		gbc_bluetoothBox.gridy = 0;
		contentPanel.add(bluetoothBox, gbc_bluetoothBox);

		refreshSettings();

		// The listener is attached only after the initial load, so setting the checkbox from
		// stored values does not count as an edit.
		bluetoothBox.addItemListener(boxListener);
	}

	@Override
	protected void performApplyButtonAction(final ActionEvent e) {
		final boolean bt = bluetoothBox.isSelected();
		CacheValueHelper.getInstance().setBluetoothEnabled(bt);
		ConfigHandler.getInstance().setMiscBooleanValue("bluetooth_enabled", bt);

		Notification.report(TAG, Severity.INFO, "Bluetooth " + (bt ? "enabled" : "disabled") + " on next restart");
	}

	@Override
	public void refreshSettings() {
		bluetoothBox.setSelected(CacheValueHelper.getInstance().isBluetoothEnabled());
		// The base call must follow setSelected: on later refreshes the listener is attached, so a
		// changed checkbox state enables Apply, and this call disables it again.
		super.refreshSettings();
	}
}
