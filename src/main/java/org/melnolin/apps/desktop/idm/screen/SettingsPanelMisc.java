/*
 * Edits a group of unrelated application options: number-formatting locale, Java UI scale,
 * Fahrenheit display, sound notifications, minimum ISN protocol version, and automatic
 * device-configuration restore with its delay. Each value belongs to a different singleton
 * (LocaleUtil, UnitUtil, SoundNotification, ProtocolVersionUtil, ParameterRestoreManager,
 * ConfigHandler). refreshSettings copies those values into the widgets. performApplyButtonAction
 * reads the widgets back, checks the numeric fields, pushes the results into the singletons and
 * the config, reports each value, and then refreshes. Because of that final refresh, the panel
 * ends up showing what was actually stored rather than what was typed.
 */
package org.melnolin.apps.desktop.idm.screen;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.melnolin.sn.protocol.message.ParameterRestoreManager;
import org.melnolin.utilities.LocaleUtil;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.SoundNotification;
import org.melnolin.utilities.UnitUtil;
import org.melnolin.utilities.config.ConfigHandler;
import org.melnolin.utilities.config.ProtocolVersionUtil;

public class SettingsPanelMisc extends SettingsPanelBase
{
	private JCheckBox localeBox;
	private JCheckBox fahrenheitBox;
	private JCheckBox soundBox;
	private JTextField protocolVersionField;
	private JTextField uiScaleField;
	private JCheckBox autoRestoreBox;
	private JTextField autoRestoreDelayField;

	public SettingsPanelMisc()
	{
		titleLabel.setText("Miscellaneous");
		
		GridBagLayout 		gridBagLayout 	= new GridBagLayout();
		// Each array has one entry per column or row plus a trailing Double.MIN_VALUE weight. That
		// gives two columns and seven rows; the 1.0 column weight gives any spare width to column
		// 1, the field column.
		gridBagLayout.columnWidths 			= new int[] {0, 0, 0};
		gridBagLayout.rowHeights 			= new int[] {0, 0, 0, 0, 0, 0, 0, 0};
		gridBagLayout.columnWeights 		= new double[]{0.0, 1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights 			= new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		contentPanel.setLayout(gridBagLayout);
		
		localeBox = new JCheckBox("Use computer local settings for number formatting (requires IDM restart)");
		GridBagConstraints gbc_lcoaleBox = new GridBagConstraints();
		// Check boxes span both columns because they have no separate label cell.
		gbc_lcoaleBox.gridwidth = 2;
		gbc_lcoaleBox.anchor = GridBagConstraints.WEST;
		gbc_lcoaleBox.gridx = 0;
		gbc_lcoaleBox.gridy = 0;
		contentPanel.add(localeBox, gbc_lcoaleBox);
		
		JLabel lblScale = new JLabel("Java UI Scale (requires IDM restart):");
		GridBagConstraints gbc_lblScale = new GridBagConstraints();
		gbc_lblScale.insets = new Insets(0, 5, 5, 5);
		gbc_lblScale.anchor = GridBagConstraints.WEST;
		gbc_lblScale.gridx = 0;
		gbc_lblScale.gridy = 1;
		contentPanel.add(lblScale, gbc_lblScale);
		
		uiScaleField = new JTextField();
		GridBagConstraints gbc_uiScaleField = new GridBagConstraints();
		gbc_uiScaleField.insets = new Insets(0, 5, 5, 0);
		gbc_uiScaleField.anchor = GridBagConstraints.WEST;
		gbc_uiScaleField.gridx = 1;
		gbc_uiScaleField.gridy = 1;
		contentPanel.add(uiScaleField, gbc_uiScaleField);
		uiScaleField.setColumns(10);
		
		fahrenheitBox = new JCheckBox("Display temperatures in degree Fahrenheit");
		GridBagConstraints gbc_fahrenheitBox = new GridBagConstraints();
		gbc_fahrenheitBox.gridwidth = 2;
		gbc_fahrenheitBox.anchor = GridBagConstraints.WEST;
		gbc_fahrenheitBox.gridx = 0;
		gbc_fahrenheitBox.gridy = 2;
		contentPanel.add(fahrenheitBox, gbc_fahrenheitBox);
		
		soundBox = new JCheckBox("Enable sound notifications");
		GridBagConstraints gbc_soundBox = new GridBagConstraints();
		gbc_soundBox.gridwidth = 2;
		gbc_soundBox.anchor = GridBagConstraints.WEST;
		gbc_soundBox.gridx = 0;
		gbc_soundBox.gridy = 3;
		contentPanel.add(soundBox, gbc_soundBox);
		
		JLabel lblNewLabel = new JLabel("Minimum compatible ISN protocol version:");
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.insets = new Insets(0, 5, 5, 5);
		// Unlike the other labels in column 0, this one is anchored EAST, so it sits right-aligned
		// against its field.
		gbc_lblNewLabel.anchor = GridBagConstraints.EAST;
		gbc_lblNewLabel.gridx = 0;
		gbc_lblNewLabel.gridy = 4;
		contentPanel.add(lblNewLabel, gbc_lblNewLabel);
		
		protocolVersionField = new JTextField();
		GridBagConstraints gbc_protocolVersion = new GridBagConstraints();
		gbc_protocolVersion.insets = new Insets(0, 5, 5, 0);
		gbc_protocolVersion.anchor = GridBagConstraints.WEST;
		gbc_protocolVersion.gridx = 1;
		gbc_protocolVersion.gridy = 4;
		contentPanel.add(protocolVersionField, gbc_protocolVersion);
		protocolVersionField.setColumns(10);
		
		autoRestoreBox = new JCheckBox("Enable automatic restore of device configuration");
		GridBagConstraints gbc_autoRestoreBox = new GridBagConstraints();
		gbc_autoRestoreBox.gridwidth = 2;
		gbc_autoRestoreBox.anchor = GridBagConstraints.WEST;
		gbc_autoRestoreBox.gridx = 0;
		gbc_autoRestoreBox.gridy = 5;
		contentPanel.add(autoRestoreBox, gbc_autoRestoreBox);
		
		JLabel lblDelay = new JLabel("Automatic configuration restore delay (s):");
		GridBagConstraints gbc_lblDelay = new GridBagConstraints();
		gbc_lblDelay.insets = new Insets(0, 5, 5, 5);
		gbc_lblDelay.anchor = GridBagConstraints.WEST;
		gbc_lblDelay.gridx = 0;
		gbc_lblDelay.gridy = 6;
		contentPanel.add(lblDelay, gbc_lblDelay);
		
		autoRestoreDelayField = new JTextField();
		GridBagConstraints gbc_autoRestoreDelayField = new GridBagConstraints();
		gbc_autoRestoreDelayField.insets = new Insets(0, 5, 5, 0);
		gbc_autoRestoreDelayField.anchor = GridBagConstraints.WEST;
		gbc_autoRestoreDelayField.gridx = 1;
		gbc_autoRestoreDelayField.gridy = 6;
		contentPanel.add(autoRestoreDelayField, gbc_autoRestoreDelayField);
		autoRestoreDelayField.setColumns(10);
		
		// The widgets are filled before the listeners are attached, so the setSelected and setText
		// calls made here are never seen by boxListener or textListener.
		refreshSettings();
		
		// Listeners
		localeBox.addItemListener(boxListener);
		fahrenheitBox.addItemListener(boxListener);
		soundBox.addItemListener(boxListener);
		autoRestoreBox.addItemListener(boxListener);
		
		protocolVersionField.getDocument().addDocumentListener(textListener);
		autoRestoreDelayField.getDocument().addDocumentListener(textListener);
		uiScaleField.getDocument().addDocumentListener(textListener);
	}
	
	@Override
	protected void performApplyButtonAction(ActionEvent e)
	{
		// The check box values are read and applied straight away, so they take effect even if a
		// text field below fails validation.
		boolean locale = localeBox.isSelected();
		boolean fahrenheit = fahrenheitBox.isSelected();
		boolean sound = soundBox.isSelected();
		boolean auto = autoRestoreBox.isSelected();
		
		LocaleUtil.setUseLocalSettings(locale);
		UnitUtil.setFahrenheitDisplay(fahrenheit);
		SoundNotification.getInstance().setSoundEnabled(sound);
		
		// Each value starts as the currently stored setting. A field that fails parsing or range
		// checks leaves its setting unchanged instead of aborting the whole apply.
		int minProtocol = ProtocolVersionUtil.getInstance().getMinimumVersion();
		String input = protocolVersionField.getText();
		String delayInput = autoRestoreDelayField.getText();
		String uiInput = uiScaleField.getText();
		
		// version is the highest protocol version supported and is the upper bound for the
		// minimum. For example, with version 5, input "7" gives a warning and keeps the old
		// minimum, while input "3" sets it to 3.
		int version = ProtocolVersionUtil.getInstance().getProtocolVersion();
		int delay = ParameterRestoreManager.getInstance().getSettingsRestoreDelay();
		String ui = ConfigHandler.getInstance().getMiscStringValue("java_ui_scale", "1");
		
		try
		{
			int min = Integer.parseInt(input);
			if(min > version)
			{
				Notification.report("SettingsPanel", Severity.WARNING,
					"Specified minimum ISN protocol version too high, highest version supported: " + version);
			}
			else
			{
				minProtocol = min;
			}
		}
		catch (NumberFormatException ex)
		{
			Notification.report("SettingsPanel", Severity.WARNING, "Invalid protocol version format: " + input);
		}
		
		try
		{
			int d = Integer.parseInt(delayInput);
			
			// Only negative numbers are rejected; "0" passes and becomes the delay.
			if(d < 0)
				Notification.report("SettingsPanel", Severity.WARNING,
					"Invalid auto restore delay format, must be positive integer: " + delayInput);
			else
				delay = d;
		}
		catch (NumberFormatException ex)
		{
			Notification.report("SettingsPanel", Severity.WARNING, "Invalid auto restore delay format format: " + delayInput);
		}
		
		try
		{
			double d = Double.parseDouble(uiInput);
			
			// The parsed double is used only to check the input. The text as typed is what gets
			// stored, so "1.50" is saved as "1.50". Negative values are rejected; zero is
			// accepted.
			if(d < 0)
				Notification.report("SettingsPanel", Severity.WARNING,
					"Invalid java UI scale format, must be positive decimal: " + uiInput);
			else
				ui = uiInput;
		}
		catch (NumberFormatException ex)
		{
			Notification.report("SettingsPanel", Severity.WARNING, "Invalid java UI scale format: " + uiInput);
		}
		
		// The minimum protocol version is set at runtime here and also persisted below, so the
		// current session and the saved config agree.
		ProtocolVersionUtil.getInstance().setMinimumVersion(minProtocol);
		
		// The UI scale takes effect only through this saved string, which matches the restart note
		// on its label. The auto-restore flag and delay are not written here; they go to
		// ParameterRestoreManager at the end.
		ConfigHandler.getInstance().setMiscBooleanValue("local_settings_formatting_enabled", locale);
		ConfigHandler.getInstance().setMiscStringValue("java_ui_scale", ui);
		ConfigHandler.getInstance().setMiscBooleanValue("display_temperature_fahrenheit", fahrenheit);
		ConfigHandler.getInstance().setMiscBooleanValue("enable_sound_notifications", sound);
		ConfigHandler.getInstance().setMiscIntegerValue("minimum_isn_protocol_version", minProtocol);
		
		Notification.report("SettingsPanel", Severity.INFO, "Locale settings " + (locale ? "enabled" : "disabled"));
		Notification.report("SettingsPanel", Severity.INFO, "Java UI scale: " + ui);
		Notification.report("SettingsPanel", Severity.INFO, "Fahrenheit display " + (fahrenheit ? "enabled" : "disabled"));
		Notification.report("SettingsPanel", Severity.INFO, "Sound notifications " + (sound ? "enabled" : "disabled"));
		Notification.report("SettingsPanel", Severity.INFO, "Minimum ISN protocol version: " + minProtocol);
		
		// The check box state and the checked (or unchanged) delay are passed together in a single
		// call.
		ParameterRestoreManager.getInstance().setSettingsAutoRestore(auto, delay);
		
		// Rereading from the singletons replaces any rejected text with the value still in effect.
		refreshSettings();
	}

	@Override
	public void refreshSettings()
	{
		// Each widget is read back from the component that owns its setting, not from
		// ConfigHandler. The UI scale is the exception: it exists only as a config string and
		// defaults to "1".
		localeBox.setSelected(LocaleUtil.isUsingLocalSettings());
		fahrenheitBox.setSelected(UnitUtil.isFahrenheitDisplay());
		soundBox.setSelected(SoundNotification.getInstance().isSoundEnabled());
		protocolVersionField.setText(Integer.toString(ProtocolVersionUtil.getInstance().getMinimumVersion()));
		autoRestoreBox.setSelected(ParameterRestoreManager.getInstance().isSettingsAutoRestoreEnabled());
		autoRestoreDelayField.setText(Integer.toString(ParameterRestoreManager.getInstance().getSettingsRestoreDelay()));
		uiScaleField.setText(ConfigHandler.getInstance().getMiscStringValue("java_ui_scale", "1"));
		super.refreshSettings();
	}
}
