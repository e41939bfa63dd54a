/*
 * Edits the HTTP JSON server settings: enable state, CORS, port, security mode, read timeout, and
 * the maximum sample count per API request. The values come from three places: ServerManager for
 * the running state, port and security mode; ConfigHandler for CORS and timeout; MessageStore for
 * the record limit. On Apply, the timeout and record limit are parsed and saved separately, and a
 * bad value only raises a warning. CORS and the mode code are then written to config, and the
 * server is started or stopped according to the checkbox. Last, the whole panel is reloaded, so
 * the fields show what was actually stored. The private ServerMode enum maps the stored numeric
 * mode codes to the names shown in the combo box.
 */
package org.melnolin.apps.desktop.idm.screen;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.apps.desktop.idm.CacheValueHelper;
import org.melnolin.sn.io.record.MessageStore;
import org.melnolin.sn.services.http.ServerManager;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.ConfigHandler;

public class SettingsPanelHttp extends SettingsPanelBase {

    private static final Logger logger = LogManager.getLogger(SettingsPanelHttp.class);

    private ServerManager serverManager;
    private ConfigHandler configHandler;

    private JTextField httpPortField;
    private JTextField readTimeoutField;
    private JCheckBox httpBox;
    private JCheckBox corsBox;
    private JComboBox sslModeBox;
    private JLabel lblNewLabel_2;
    private JTextField maxRecordsField;

    public SettingsPanelHttp() {
        titleLabel.setText("HTTP Web JSON Server");
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[]{3, 125, 0};
        gridBagLayout.rowHeights = new int[]{0, 0, 23, 14, 0, 0, 0};
        gridBagLayout.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
        gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
        contentPanel.setLayout(gridBagLayout);

        httpBox = new JCheckBox("HTTP server enabled");
        httpBox.setHorizontalAlignment(SwingConstants.CENTER);
        GridBagConstraints gbc_httpBox = new GridBagConstraints();
        gbc_httpBox.gridwidth = 2;
        gbc_httpBox.anchor = GridBagConstraints.WEST;
        gbc_httpBox.insets = new Insets(0, 0, 5, 0);
        gbc_httpBox.gridx = 0;
        gbc_httpBox.gridy = 0;
        contentPanel.add(httpBox, gbc_httpBox);


        corsBox = new JCheckBox("Allow Cross Origin Resource Sharing");
        GridBagConstraints gbc_corsBox = new GridBagConstraints();
        gbc_corsBox.anchor = GridBagConstraints.WEST;
        gbc_corsBox.gridwidth = 2;
        gbc_corsBox.insets = new Insets(0, 0, 5, 0);
        gbc_corsBox.gridx = 0;
        gbc_corsBox.gridy = 1;
        contentPanel.add(corsBox, gbc_corsBox);


        JLabel portLabel = new JLabel("Server port:");
        GridBagConstraints gbc_portLabel = new GridBagConstraints();
        gbc_portLabel.anchor = GridBagConstraints.WEST;
        gbc_portLabel.insets = new Insets(0, 5, 5, 5);
        gbc_portLabel.gridx = 0;
        gbc_portLabel.gridy = 2;
        contentPanel.add(portLabel, gbc_portLabel);

        httpPortField = new JTextField();
        GridBagConstraints gbc_httpPortField = new GridBagConstraints();
        gbc_httpPortField.anchor = GridBagConstraints.WEST;
        gbc_httpPortField.insets = new Insets(0, 5, 5, 0);
        gbc_httpPortField.gridx = 1;
        gbc_httpPortField.gridy = 2;
        contentPanel.add(httpPortField, gbc_httpPortField);
        httpPortField.setColumns(10);

        JLabel lblServerMode = new JLabel("Server mode:");
        GridBagConstraints gbc_lblServerMode = new GridBagConstraints();
        gbc_lblServerMode.anchor = GridBagConstraints.WEST;
        gbc_lblServerMode.insets = new Insets(0, 5, 5, 5);
        gbc_lblServerMode.gridx = 0;
        gbc_lblServerMode.gridy = 3;
        contentPanel.add(lblServerMode, gbc_lblServerMode);

        sslModeBox = new JComboBox();
        GridBagConstraints gbc_sslModeBox = new GridBagConstraints();
        gbc_sslModeBox.insets = new Insets(0, 5, 5, 0);
        gbc_sslModeBox.fill = GridBagConstraints.HORIZONTAL;
        gbc_sslModeBox.gridx = 1;
        gbc_sslModeBox.gridy = 3;
        // The mode list depends on the edition. Without the premium flag, the 2-way SSL entry is
        // never offered.
        sslModeBox.setModel(new DefaultComboBoxModel<>(ServerMode.getValuesForVersion()));
        contentPanel.add(sslModeBox, gbc_sslModeBox);

        JLabel lblNewLabel = new JLabel("HTTP connection timeout [ms]:");
        GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
        gbc_lblNewLabel.anchor = GridBagConstraints.WEST;
        gbc_lblNewLabel.insets = new Insets(0, 5, 5, 5);
        gbc_lblNewLabel.gridx = 0;
        gbc_lblNewLabel.gridy = 4;
        contentPanel.add(lblNewLabel, gbc_lblNewLabel);

        readTimeoutField = new JTextField();
        GridBagConstraints gbc_readTimeoutField = new GridBagConstraints();
        gbc_readTimeoutField.insets = new Insets(0, 5, 5, 0);
        gbc_readTimeoutField.anchor = GridBagConstraints.WEST;
        gbc_readTimeoutField.gridx = 1;
        gbc_readTimeoutField.gridy = 4;
        contentPanel.add(readTimeoutField, gbc_readTimeoutField);
        readTimeoutField.setColumns(10);


        lblNewLabel_2 = new JLabel("Max sample count for HTTP API request:");
        GridBagConstraints gbc_lblNewLabel_2 = new GridBagConstraints();
        gbc_lblNewLabel_2.anchor = GridBagConstraints.EAST;
        gbc_lblNewLabel_2.insets = new Insets(0, 5, 0, 5);
        gbc_lblNewLabel_2.gridx = 0;
        gbc_lblNewLabel_2.gridy = 5;
        contentPanel.add(lblNewLabel_2, gbc_lblNewLabel_2);

        maxRecordsField = new JTextField();
        GridBagConstraints gbc_maxRecordsField = new GridBagConstraints();
        gbc_maxRecordsField.anchor = GridBagConstraints.WEST;
        gbc_maxRecordsField.insets = new Insets(0, 5, 0, 0);
        gbc_maxRecordsField.gridx = 1;
        gbc_maxRecordsField.gridy = 5;
        contentPanel.add(maxRecordsField, gbc_maxRecordsField);
        maxRecordsField.setColumns(10);

        serverManager = ServerManager.getInstance();
        configHandler = ConfigHandler.getInstance();


        // The fields are filled before the listeners are attached, so filling them does not reach
        // textListener or boxListener.
        refreshSettings();

        httpPortField.getDocument().addDocumentListener(textListener);
        readTimeoutField.getDocument().addDocumentListener(textListener);
        maxRecordsField.getDocument().addDocumentListener(textListener);

        httpBox.addItemListener(boxListener);
        corsBox.addItemListener(boxListener);
        sslModeBox.addItemListener(boxListener);
    }

    @Override
    protected void performApplyButtonAction(ActionEvent e) {
        updateHTTPReadTimeout();
        updateMaxRecordsLimit();
        configHandler.setMiscBooleanValue("http_server_cors_enabled", corsBox.isSelected());

        // The combo box model holds only ServerMode values, so this cast matches what was loaded.
        // The numeric code is what gets persisted.
        ServerMode mode = (ServerMode) sslModeBox.getSelectedItem();
        configHandler.setMiscIntegerValue("http_server_security_mode", mode.getCode());
        logger.debug("HTTP server security set to " + mode);

        // The server is started or stopped only after the config values above are written.
        // Reloading the panel afterwards makes the checkbox show the server's real state. If a
        // start fails, the box ends up cleared.
        handleHTTPServer();
        refreshSettings();
    }

    @Override
    public void refreshSettings() {
        // The checkbox reflects whether the server is running now, not a stored preference.
        httpBox.setSelected(serverManager.isHTTPStarted());
        httpPortField.setText("" + serverManager.getHTTPPort());
        corsBox.setSelected(ConfigHandler.getInstance().getMiscBooleanValue("http_server_cors_enabled", true));
        // If no timeout has been stored, 10000 ms is shown.
        int timeout = ConfigHandler.getInstance().getMiscIntegerValue("http_server_read_timeout", 10000);
        readTimeoutField.setText("" + timeout);
        ConfigHandler.getInstance().getMiscIntegerValue("http_server_pin_expiration_timeout", 3600000);

        // The stored security code is turned back into its enum entry so the combo box can select
        // it by identity.
        ServerMode mode = ServerMode.parseMode(serverManager.getSSLMode());
        sslModeBox.setSelectedItem(mode);
        maxRecordsField.setText("" + MessageStore.getMaxRecordCount());
        super.refreshSettings();
    }

    /**
     * An unparsable port such as "80a" reports an error, clears the enable box and returns without
     * touching the server. With the box ticked, the server is started on the port, and the port is
     * saved only if startHTTPServer returns a non-negative result; a negative result clears the
     * box instead. With the box unticked, the port is saved first and then the server is stopped.
     */
    private void handleHTTPServer() {
        int port = 0;
        String p = httpPortField.getText();
        try {
            port = Integer.parseInt(p);
        } catch (NumberFormatException e) {
            Notification.report(this.toString(), Severity.ERROR, "Invalid port entry.");
            httpBox.setSelected(false);
            return;
        }

        if (httpBox.isSelected()) {
            int result = serverManager.startHTTPServer(port);
            if (result < 0) {
                httpBox.setSelected(false);

            } else {
                serverManager.setHTTPPort(port);
            }
        } else {
            serverManager.setHTTPPort(port);
            serverManager.stopHTTPServer(true);
        }
    }

    /**
     * The code values 0 to 4 are what get stored under "http_server_security_mode". The name is
     * the text shown in the combo box through toString.
     */
    private enum ServerMode {
        HTTP("HTTP", 0),
        HTTP_AUTH("HTTP AUTH", 1),
        HTTPS_1WAY_ADMIN("HTTPS 1-way", 2),
        HTTPS_1WAY_AUTH("HTTPS 1-way AUTH", 3),
        HTTPS_2WAY_AUTH("HTTPS 2-way SSL", 4);

        private final String name;
        private final int code;

        /**
         * Maps a stored code back to its entry. Any code outside 0 to 4 gives null.
         */
        public static ServerMode parseMode(int mode) {
            if (mode == 0) return HTTP;
            if (mode == 1) return HTTP_AUTH;
            if (mode == 2) return HTTPS_1WAY_ADMIN;
            if (mode == 3) return HTTPS_1WAY_AUTH;
            if (mode == 4) return HTTPS_2WAY_AUTH;
            return null;
        }

        public int getCode() {
            return code;
        }

        @Override
        public String toString() {
            return this.name;
        }

        ServerMode(String mode, int code) {
            this.name = mode;
            this.code = code;

        }

        /**
         * When isPreminum() is true, all five modes are returned. Otherwise the first four are
         * returned by their position in declaration order, which drops HTTPS_2WAY_AUTH. Reordering
         * the constants would change which mode is left out.
         */
        public static ServerMode[] getValuesForVersion() {
            ServerMode[] data = values();


            if (CacheValueHelper.getInstance().isPreminum()) {
                return data;
            } else {
                return new ServerMode[]{data[0], data[1], data[2], data[3]};
            }
        }


    }

    private void updateHTTPReadTimeout() {
        try {
            // A negative entry is stored as its absolute value, so "-5000" becomes 5000 ms. Empty
            // or non-numeric text leaves the stored timeout unchanged and shows a warning.
            int limit = Math.abs(Integer.parseInt(readTimeoutField.getText()));
            ConfigHandler.getInstance().setMiscIntegerValue("http_server_read_timeout", limit);
            logger.debug("HTTP server read timeout set to " + limit + " ms");
        } catch (Exception ex) {
            Notification.report("SettingsPanel", Severity.WARNING, "Invalid timeout input");
        }
    }

    private void updateMaxRecordsLimit() {
        try {
            int limit = Math.abs(Integer.parseInt(maxRecordsField.getText()));
            // The new limit is applied to MessageStore in memory and also persisted under
            // "records_api_request_limit", so both stay in step. Invalid text changes neither.
            MessageStore.setMaxRecordCount(limit);
            ConfigHandler.getInstance().setMiscIntegerValue("records_api_request_limit", limit);
            logger.debug("Record API request limit set to " + limit);
        } catch (Exception ex) {
            Notification.report("SettingsPanel", Severity.WARNING, "Invalid record limit input");
        }
    }

}
