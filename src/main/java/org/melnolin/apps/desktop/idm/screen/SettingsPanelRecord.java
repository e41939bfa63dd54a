/*
 * Controls message recording: a check box that turns global automatic recording on or off, a sync
 * interval in seconds, and a button that syncs the default message store at once. Apply stores the
 * interval first, then the recording state in both MessageStore and the config, and finally
 * refreshes the widgets from MessageStore's static state.
 */
package org.melnolin.apps.desktop.idm.screen;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.io.record.MessageStore;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.ConfigHandler;

public class SettingsPanelRecord extends SettingsPanelBase
{
	private static final Logger logger = LogManager.getLogger(SettingsPanelRecord.class);
	
	private JTextField syncIntervalField;
	private JCheckBox recordsEnabledBox;
	private JButton syncButton;

	public SettingsPanelRecord()
	{
		titleLabel.setText("Recordings");
		
		GridBagLayout 		gridBagLayout 	= new GridBagLayout();
		// Three column entries plus the trailing weight; only column 1 takes extra width.
		gridBagLayout.columnWidths 			= new int[] {0, 0, 0, 0};
		gridBagLayout.rowHeights 			= new int[] {0, 0, 0, 0};
		gridBagLayout.columnWeights 		= new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights 			= new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		contentPanel.setLayout(gridBagLayout);
		
		recordsEnabledBox = new JCheckBox("Global record storage enabled");
		GridBagConstraints gbc_recordsEnabledBox = new GridBagConstraints();
		gbc_recordsEnabledBox.anchor = GridBagConstraints.WEST;
		gbc_recordsEnabledBox.gridwidth = 2;
		gbc_recordsEnabledBox.insets = new Insets(0, 0, 5, 5);
		gbc_recordsEnabledBox.gridx = 0;
		gbc_recordsEnabledBox.gridy = 0;
		contentPanel.add(recordsEnabledBox, gbc_recordsEnabledBox);
		
		JLabel lblNewLabel = new JLabel("Record store sync interval [s]:");
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel.insets = new Insets(0, 5, 5, 5);
		gbc_lblNewLabel.gridx = 0;
		gbc_lblNewLabel.gridy = 1;
		contentPanel.add(lblNewLabel, gbc_lblNewLabel);
		
		syncIntervalField = new JTextField();
		GridBagConstraints gbc_syncIntervalField = new GridBagConstraints();
		gbc_syncIntervalField.insets = new Insets(0, 5, 5, 5);
		gbc_syncIntervalField.anchor = GridBagConstraints.WEST;
		gbc_syncIntervalField.gridx = 1;
		gbc_syncIntervalField.gridy = 1;
		contentPanel.add(syncIntervalField, gbc_syncIntervalField);
		syncIntervalField.setColumns(10);
		
		syncButton = new JButton("Sync Now");
		// The button acts on the default store at click time. If there is no store, the click does
		// nothing and reports nothing.
		syncButton.addActionListener((l) -> 
		{
			MessageStore store = MessageStore.getDefaultMessageStore();
			if(store != null)
			{
				store.syncData();
				Notification.report("SettingsPanel", Severity.INFO, "Performed manual record storage synchronization");
			}
		});
		
		GridBagConstraints gbc_syncButton = new GridBagConstraints();
		gbc_syncButton.fill = GridBagConstraints.HORIZONTAL;
		gbc_syncButton.insets = new Insets(0, 5, 5, 5);
		gbc_syncButton.anchor = GridBagConstraints.WEST;
		gbc_syncButton.gridx = 0;
		gbc_syncButton.gridy = 2;
		contentPanel.add(syncButton, gbc_syncButton);

		// Listeners
		syncIntervalField.getDocument().addDocumentListener(textListener);
		recordsEnabledBox.addItemListener(boxListener);
	}
	
	@Override
	protected void performApplyButtonAction(ActionEvent e)
	{
		updateSyncInterval();
		
		// The default store is passed along with the flag, which lets MessageStore tie automatic
		// recording to that store.
		MessageStore.setAutoRecording(recordsEnabledBox.isSelected(),
			MessageStore.getDefaultMessageStore());
		
		// The stored config flag is the same value just given to MessageStore, not a value read
		// back from it.
		ConfigHandler.getInstance().setMiscBooleanValue("records_enabled", recordsEnabledBox.isSelected());
		
		refreshSettings();
	}

	@Override
	public void refreshSettings()
	{
		recordsEnabledBox.setSelected(MessageStore.isAutoRecording());
		syncIntervalField.setText("" + MessageStore.getSyncInterval());
		// Manual sync is offered only while automatic recording is on, as last read from
		// MessageStore.
		syncButton.setEnabled(MessageStore.isAutoRecording());
		super.refreshSettings();
	}
	
	/**
	 * Parses and stores the sync interval. A sign is discarded, so "-30" becomes 30. Text that is
	 * not an integer, such as "", "1.5" or "abc", is caught, leaves both MessageStore and the
	 * config untouched, and raises a warning.
	 */
	private void updateSyncInterval()
	{
		try
		{
			int sync = Math.abs(Integer.parseInt(syncIntervalField.getText()));
			MessageStore.setSyncInterval(sync);
			// Saved only after MessageStore accepted the value without throwing, so the config
			// never records an interval that was not applied.
			ConfigHandler.getInstance().setMiscIntegerValue("records_sync_interval", sync);
			logger.debug("Record sync interval set to " + sync + " s");
		}
		catch(Exception ex)
		{
			Notification.report("SettingsPanel", Severity.WARNING, "Invalid sync interval input");
		}
	}
}
