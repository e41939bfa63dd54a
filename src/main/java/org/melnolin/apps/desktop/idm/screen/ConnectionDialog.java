/*
 * Modal dialog for opening a serial connection. setPreset or setParameters refill the port and
 * preset lists and the driver fields, and setFieldSettings sets the three stack check boxes.
 * Choosing a known preset in the editable preset box reloads every field from it, with the
 * updating flag guarding against reloads while the lists are refilled. On OK, connect validates
 * the port and frame timeout and builds the driver and stack settings. It then saves them under
 * the typed preset name through savePreset, hides the dialog and passes both to the callback's
 * connectSerial; Cancel only hides it.
 */
package org.melnolin.apps.desktop.idm.screen;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.melnolin.apps.desktop.idm.CacheValueHelper;
import org.melnolin.apps.desktop.idm.swingx.util.GridBagConstraintsCreator;
import org.melnolin.sn.protocol.phy.SerialDriverSettings;
import org.melnolin.sn.protocol.phy.SerialDriverSettings.BaudRate;
import org.melnolin.sn.protocol.phy.SerialDriverSettings.DataBits;
import org.melnolin.sn.protocol.phy.SerialDriverSettings.FlowControl;
import org.melnolin.sn.protocol.phy.SerialDriverSettings.LineBreak;
import org.melnolin.sn.protocol.phy.SerialDriverSettings.Parity;
import org.melnolin.sn.protocol.phy.SerialDriverSettings.StopBits;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.PresetConfig;
import org.melnolin.utilities.config.ProtocolStackSettings;

/**
 * Serial connection dialog: port, preset and driver settings. OK stores the settings in the named preset
 * and hands them to the serial callback to connect.
 */
public class ConnectionDialog extends JDialog
{
	private static final String TAG = "Serial Connection Dialog";

	/**
	 * Marked transient, like presets below, so these helpers are left out if the dialog is
	 * serialized.
	 */
	private final transient SerialConnectionUtil callback;
	private final transient PresetConfig presets;

	private final JComboBox<String> portBox = new JComboBox<>();
	private final JComboBox<String> presetBox = new JComboBox<>();
	private final JComboBox<BaudRate> baudBox = new JComboBox<>(BaudRate.values());
	private final JComboBox<DataBits> dataBox = new JComboBox<>(DataBits.values());
	private final JComboBox<StopBits> stopBox = new JComboBox<>(StopBits.values());
	private final JComboBox<Parity> parityBox = new JComboBox<>(Parity.values());
	private final JComboBox<FlowControl> flowBox = new JComboBox<>(FlowControl.values());
	private final JComboBox<LineBreak> breakBox = new JComboBox<>(LineBreak.values());
	private final JTextField timeoutField = new JTextField(10);
	private final JCheckBox crcBox = new JCheckBox("CRC check");
	private final JCheckBox dumpBox = new JCheckBox("Dump data");
	private final JCheckBox pingBox = new JCheckBox("Heartbeat ping");

	// set while the fields are filled, so the preset selection does not reload them
	private boolean updating = false;

	public ConnectionDialog(SerialConnectionUtil callback, PresetConfig presets)
	{
		this.callback = callback;
		this.presets = presets;
		setTitle("Serial Connection");
		setIconImage(new ImageIcon(getClass().getResource(CacheValueHelper.getInstance().getMainIconPath())).getImage());
		setModal(true);
		setResizable(false);
		// Fixed bounds of 340 by 440 at 100,100; the dialog is never packed, so any added rows
		// must fit within this size.
		setBounds(100, 100, 340, 440);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		JButton okButton = new JButton("OK");
		okButton.addActionListener(e -> connect());
		buttonPanel.add(okButton);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> setVisible(false));
		buttonPanel.add(cancelButton);
		getRootPane().setDefaultButton(okButton);

		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(panel, BorderLayout.CENTER);
		portBox.setEditable(true);
		// Editable so a new preset name can be typed; connect reads the editor text, not the
		// selected item.
		presetBox.setEditable(true);
		// Fires on every selection change, including those caused by removeAllItems and addItem in
		// setParameters, which updating suppresses. Only names that already have stored
		// communication settings reload the fields, so typing a new name keeps the current values.
		presetBox.addActionListener(e -> {
			if (!updating && presets.getCommunicationPreset((String) presetBox.getSelectedItem()) != null)
				setPreset((String) presetBox.getSelectedItem());
		});
		// fields and labels are paired by index, and each pair takes one grid row; entries must be
		// added to both arrays together.
		JComponent[] fields = {portBox, presetBox, baudBox, dataBox, stopBox, parityBox, flowBox, breakBox, timeoutField};
		String[] labels = {"Port:", "Preset:", "Baud rate:", "Data bits:", "Stop bits:", "Parity:", "Flow control:", "Line break:", "Frame timeout (ms):"};
		for (int i = 0; i < fields.length; i++)
		{
			panel.add(new JLabel(labels[i]), GridBagConstraintsCreator.creator().anchor(GridBagConstraints.WEST).insets(new Insets(0, 5, 5, 5)).gridx(0).gridy(i).get());
			// weightx 1.0 gives all extra width to the field column.
			panel.add(fields[i], GridBagConstraintsCreator.creator().fill(GridBagConstraints.HORIZONTAL).weightx(1.0).insets(new Insets(0, 5, 5, 0)).gridx(1).gridy(i).get());
		}
		JCheckBox[] boxes = {crcBox, dumpBox, pingBox};
		for (int i = 0; i < boxes.length; i++)
			panel.add(boxes[i], GridBagConstraintsCreator.creator().anchor(GridBagConstraints.WEST).gridx(1).gridy(fields.length + i).get());

		JPanel headerPanel = new JPanel();
		headerPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.Y_AXIS));
		getContentPane().add(headerPanel, BorderLayout.NORTH);
		JLabel header = new JLabel("Serial port connection parameters");
		header.setFont(new Font("Tahoma", Font.PLAIN, 11));
		headerPanel.add(header);
		headerPanel.add(new JSeparator());
	}

	/**
	 * Fills the dialog with the settings of the given preset, or with defaults for a new preset of this name.
	 *
	 * @param preset the preset name
	 */
	public void setPreset(String preset)
	{
		SerialDriverSettings settings = presets.getCommunicationPreset(preset);
		// For a name with no stored settings, fresh settings with a null port and this preset name
		// are shown, so the typed name stays in the preset box.
		setParameters(settings != null ? settings : new SerialDriverSettings(null, preset));
		// Null makes setFieldSettings load the CRC, dump and ping modes stored for the preset now
		// selected.
		setFieldSettings(null);
	}

	/**
	 * Fills the port, preset and driver fields, refreshing the port and preset lists.
	 *
	 * @param settings the serial settings to show
	 */
	public void setParameters(SerialDriverSettings settings)
	{
		// Set first so the preset box listener ignores the selection changes caused by refilling
		// the lists below.
		updating = true;
		portBox.removeAllItems();
		// The port list is fetched again on every call, so ports attached since the last call
		// appear.
		for (String port : SerialConnectionUtil.getInstance().getPortList(null, 0))
			portBox.addItem(port);
		presetBox.removeAllItems();
		for (String preset : presets.getPresets())
			presetBox.addItem(preset);
		// A port or preset that is missing from the refreshed list is still shown, because both
		// boxes are editable.
		portBox.setSelectedItem(settings.port);
		presetBox.setSelectedItem(settings.preset);
		baudBox.setSelectedItem(settings.baudRate);
		dataBox.setSelectedItem(settings.dataBits);
		stopBox.setSelectedItem(settings.stopBits);
		parityBox.setSelectedItem(settings.parity);
		flowBox.setSelectedItem(settings.flowControl);
		breakBox.setSelectedItem(settings.lineBreak);
		timeoutField.setText(Integer.toString(settings.frameTimeout));
		updating = false;
	}

	/**
	 * Sets the protocol stack options.
	 *
	 * @param settings the options to show, or null for those stored with the selected preset
	 */
	public void setFieldSettings(ProtocolStackSettings settings)
	{
		String preset = (String) presetBox.getSelectedItem();
		// Each box takes the given option when settings is present, otherwise the mode stored for
		// the selected preset.
		crcBox.setSelected(settings != null ? settings.crcCheck : presets.getCRCMode(preset));
		dumpBox.setSelected(settings != null ? settings.dumpPhy : presets.getDumpDataMode(preset));
		pingBox.setSelected(settings != null ? settings.autoPing : presets.getHeartbeatPingMode(preset));
	}

	private void connect()
	{
		String port = (String) portBox.getSelectedItem();
		if (port == null || port.trim().isEmpty())
		{
			Notification.report(TAG, Severity.WARNING, "Invalid port input");
			return;
		}
		// A name typed but not yet committed with Enter is still picked up here.
		String preset = (String) presetBox.getEditor().getItem(); // also a name just typed
		// Port and name are trimmed, e.g. " COM3 " connects to "COM3"; a blank name becomes null,
		// which makes savePreset store nothing.
		SerialDriverSettings settings = new SerialDriverSettings(port.trim(), preset == null || preset.trim().isEmpty() ? null : preset.trim());
		try
		{
			// Math.abs turns "-50" into 50, while non-numeric text reports a warning and returns
			// with the dialog still open.
			settings.frameTimeout = Math.abs(Integer.parseInt(timeoutField.getText().trim()));
		}
		catch (NumberFormatException ex)
		{
			Notification.report(TAG, Severity.WARNING, "Invalid frame timeout input");
			return;
		}
		settings.baudRate = (BaudRate) baudBox.getSelectedItem();
		settings.dataBits = (DataBits) dataBox.getSelectedItem();
		settings.stopBits = (StopBits) stopBox.getSelectedItem();
		settings.parity = (Parity) parityBox.getSelectedItem();
		settings.flowControl = (FlowControl) flowBox.getSelectedItem();
		settings.lineBreak = (LineBreak) breakBox.getSelectedItem();
		// The stack options carry the same preset name as the driver settings, which may be null.
		ProtocolStackSettings stack = new ProtocolStackSettings(settings.preset);
		stack.crcCheck = crcBox.isSelected();
		stack.dumpPhy = dumpBox.isSelected();
		stack.autoPing = pingBox.isSelected();
		// Saved before connecting, so the preset is stored whether or not the connection then
		// succeeds.
		savePreset(presets, settings, stack);
		setVisible(false);
		callback.connectSerial(settings, stack, false);
	}

	/**
	 * Creates or updates the preset named in the settings, with its port, driver settings and stack options.
	 * Nothing is stored when the settings name no preset.
	 */
	static void savePreset(PresetConfig presets, SerialDriverSettings settings, ProtocolStackSettings stack)
	{
		// Without a preset name nothing is written, so a one-off connection leaves the stored
		// presets unchanged.
		if (settings.preset == null)
			return;
		// addPreset also replaces the port of an existing preset
		presets.addPreset(settings.preset, settings.port);
		presets.setCommunicationPreset(settings);
		// The three modes are stored per preset under the same name that setFieldSettings later
		// uses to read them back.
		presets.setCRCMode(settings.preset, stack.crcCheck);
		presets.setDumpDataMode(settings.preset, stack.dumpPhy);
		presets.setHeartbeatPingMode(settings.preset, stack.autoPing);
	}
}
