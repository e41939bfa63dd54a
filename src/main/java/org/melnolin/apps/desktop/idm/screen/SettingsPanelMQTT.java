/*
 * Edits the MQTT connection settings: whether the connection is enabled, the broker host, the
 * client identifier, and whether devices auto publish. All four values are read from and written
 * back to the shared MQTTManager instance. The constructor lays out one checkbox row, two labelled
 * text rows and a second checkbox row. It fills them through refreshSettings before attaching the
 * base class listeners, so the initial load does not reach them. Apply passes all four values to
 * the manager in a single call, and Restore Defaults is overridden to do nothing on this panel.
 */
package org.melnolin.apps.desktop.idm.screen;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.melnolin.sn.services.mqtt.MQTTManager;

public class SettingsPanelMQTT extends SettingsPanelBase {
    private JTextField hostField;
    private JTextField clientField;
    private JCheckBox mqttEnabledCheckBox;

    private MQTTManager manager;

    private JCheckBox autoPublishEnabledCheckBox;


    public SettingsPanelMQTT() {

        titleLabel.setText("MQTT");
        manager = MQTTManager.getInstance();

        // The 5-pixel empty border keeps the controls off the panel's edges.
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[]{0, 0, 0};
        gridBagLayout.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0};
        gridBagLayout.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
        // Only the field column grows with the panel. Just four of the declared rows are used by
        // the components added below.
        gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};

        contentPanel.setLayout(gridBagLayout);

        mqttEnabledCheckBox = new JCheckBox("MQTT connection enabled");
        GridBagConstraints gbc_udpEnabledCheckBox = new GridBagConstraints();
        gbc_udpEnabledCheckBox.gridwidth = 2;
        gbc_udpEnabledCheckBox.anchor = GridBagConstraints.WEST;
        gbc_udpEnabledCheckBox.insets = new Insets(0, 0, 5, 0);
        gbc_udpEnabledCheckBox.gridx = 0;
        gbc_udpEnabledCheckBox.gridy = 0;
        contentPanel.add(mqttEnabledCheckBox, gbc_udpEnabledCheckBox);

        JLabel udpPortLabel = new JLabel("Broker host/address:");
        GridBagConstraints gbc_udpPortLabel = new GridBagConstraints();
        gbc_udpPortLabel.insets = new Insets(0, 5, 5, 5);
        gbc_udpPortLabel.anchor = GridBagConstraints.WEST;
        gbc_udpPortLabel.gridx = 0;
        gbc_udpPortLabel.gridy = 1;
        contentPanel.add(udpPortLabel, gbc_udpPortLabel);

        hostField = new JTextField();
        GridBagConstraints gbc_udpPortField = new GridBagConstraints();
        gbc_udpPortField.insets = new Insets(0, 5, 5, 0);
        gbc_udpPortField.anchor = GridBagConstraints.WEST;
        gbc_udpPortField.gridx = 1;
        gbc_udpPortField.gridy = 1;
        contentPanel.add(hostField, gbc_udpPortField);
        hostField.setColumns(30);


        JLabel udpMaxLabel = new JLabel("Client identifier:");
        GridBagConstraints gbc_udpMaxLabel = new GridBagConstraints();
        gbc_udpMaxLabel.anchor = GridBagConstraints.WEST;
        gbc_udpMaxLabel.insets = new Insets(0, 5, 0, 5);
        gbc_udpMaxLabel.gridx = 0;
        gbc_udpMaxLabel.gridy = 2;
        contentPanel.add(udpMaxLabel, gbc_udpMaxLabel);

        clientField = new JTextField();
        GridBagConstraints gbc_sessionLimitField = new GridBagConstraints();
        gbc_sessionLimitField.insets = new Insets(0, 5, 0, 0);
        gbc_sessionLimitField.anchor = GridBagConstraints.WEST;
        gbc_sessionLimitField.gridx = 1;
        gbc_sessionLimitField.gridy = 2;
        contentPanel.add(clientField, gbc_sessionLimitField);
        clientField.setColumns(30);


        autoPublishEnabledCheckBox = new JCheckBox("Device auto publish enabled");
        GridBagConstraints gbc_proxyEnabledCheckBox = new GridBagConstraints();
        gbc_proxyEnabledCheckBox.gridwidth = 2;
        gbc_proxyEnabledCheckBox.anchor = GridBagConstraints.WEST;
        gbc_proxyEnabledCheckBox.insets = new Insets(0, 0, 5, 0);
        gbc_proxyEnabledCheckBox.gridx = 0;
        gbc_proxyEnabledCheckBox.gridy = 3;
        contentPanel.add(autoPublishEnabledCheckBox, gbc_proxyEnabledCheckBox);

        // The values are loaded before the listeners are registered, so setting the initial text
        // and checkbox states is not reported to textListener or boxListener.
        refreshSettings();
        hostField.getDocument().addDocumentListener(textListener);
        clientField.getDocument().addDocumentListener(textListener);
        mqttEnabledCheckBox.addItemListener(boxListener);
        autoPublishEnabledCheckBox.addItemListener(boxListener);
    }

    /**
     * This empty override means the Restore Defaults button leaves both the fields and the manager
     * unchanged on this panel.
     */
    @Override
    protected void performRestoreDefaultsButtonAction(ActionEvent e) {
    }

    @Override
    protected void performApplyButtonAction(ActionEvent e) {


        // The field text is passed on exactly as typed, with no trimming or checking, so an empty
        // host or client ID reaches the manager as "".
        boolean enabled = mqttEnabledCheckBox.isSelected();
        boolean autoPublish = autoPublishEnabledCheckBox.isSelected();
        String broker = hostField.getText();
        String client = clientField.getText();

        // All four settings go to the manager together, so it gets the enabled flag alongside the
        // host and client ID that go with it.
        manager.updateSettings(enabled, broker, client, autoPublish);
    }

    @Override
    public void refreshSettings() {
        // The field contents are replaced with the manager's current values, discarding any edits
        // that were not applied.
        mqttEnabledCheckBox.setSelected(manager.isEnabled());
        hostField.setText(manager.getBrokerAddress());
        clientField.setText(manager.getClientID());
        autoPublishEnabledCheckBox.setSelected(manager.isAutoPublishEnabled());
    }
}
