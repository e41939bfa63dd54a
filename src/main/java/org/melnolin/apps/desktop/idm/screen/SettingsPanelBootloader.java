/*
 * Lets the user choose a firmware image file and saves its path as the upgrade manager's
 * auto-upgrade file. The constructor sets up a file chooser that only shows .cyacd files. The
 * chooser opens in the stored upgrade file's location when one exists, and otherwise in the
 * working directory. It then lays out one row: a label, a path field that takes the spare width,
 * and a Browse button. refreshSettings copies the stored path into the field, Browse replaces the
 * field text with the picked file's absolute path, and Apply writes the field back to the manager.
 */
package org.melnolin.apps.desktop.idm.screen;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.melnolin.sn.services.http.DeviceUpgradeManager;

public class SettingsPanelBootloader extends SettingsPanelBase {
    private JTextField filenameField;
    private JButton browseButton;
    private DeviceUpgradeManager upgradeManager;

    private JFileChooser fcSend = new JFileChooser();

    public SettingsPanelBootloader() {
        upgradeManager = DeviceUpgradeManager.getInstance();

        FileNameExtensionFilter ffilter = new FileNameExtensionFilter("*.cyacd", "cyacd");
        fcSend.addChoosableFileFilter(ffilter);
        fcSend.setFileFilter(ffilter);

        // The working directory is set first so the chooser already has a usable start if the
        // stored-path lookup below throws.
        File workingDirectory = new File(System.getProperty("user.dir"));
        fcSend.setCurrentDirectory(workingDirectory);
        try {
            String fname = upgradeManager.getAutoUpgradeFile();
            if (fname != null) {
                // The stored value is a file path, not a folder, so JFileChooser opens in that
                // file's parent directory.
                fcSend.setCurrentDirectory(new File(fname));
            }
        } catch (Exception e) {
            // If reading the stored path fails, the chooser falls back to the working directory.
            fcSend.setCurrentDirectory(workingDirectory);
        }

        titleLabel.setText("Cypress PSoC Bootloader Host supporting PSoC3, PSoC4, PSoC5");

        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[]{0, 0, 0, 0};
        gridBagLayout.rowHeights = new int[]{0, 0, 0, 0};
        // Only column 1, the path field, gets extra horizontal space; the label and button keep
        // their preferred widths.
        gridBagLayout.columnWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
        gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};

        contentPanel.setLayout(gridBagLayout);

        JLabel lblNewLabel = new JLabel("Firmware file:");
        GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
        gbc_lblNewLabel.anchor = GridBagConstraints.WEST;
        gbc_lblNewLabel.insets = new Insets(0, 5, 5, 5);
        gbc_lblNewLabel.gridx = 0;
        gbc_lblNewLabel.gridy = 0;
        contentPanel.add(lblNewLabel, gbc_lblNewLabel);


        filenameField = new JTextField();
        filenameField.setColumns(200);
        GridBagConstraints gbc_syncIntervalField = new GridBagConstraints();
        gbc_syncIntervalField.fill = GridBagConstraints.HORIZONTAL;
        gbc_syncIntervalField.insets = new Insets(0, 5, 5, 5);
        gbc_syncIntervalField.anchor = GridBagConstraints.WEST;
        gbc_syncIntervalField.gridx = 1;
        gbc_syncIntervalField.gridy = 0;
        contentPanel.add(filenameField, gbc_syncIntervalField);


        browseButton = new JButton("Browse...");
        GridBagConstraints gbc_browseButton = new GridBagConstraints();
        gbc_browseButton.insets = new Insets(0, 0, 5, 0);
        gbc_browseButton.gridx = 2;
        gbc_browseButton.gridy = 0;
        contentPanel.add(browseButton, gbc_browseButton);


        browseButton.addActionListener(e -> displayFileDialog());

        filenameField.getDocument().addDocumentListener(textListener);
    }

    @Override
    public void refreshSettings() {
        // When no upgrade file is stored, the field is cleared to "" rather than keeping its old
        // text.
        filenameField.setText(Optional.ofNullable(upgradeManager.getAutoUpgradeFile()).orElse(""));
    }

    @Override
    protected void performApplyButtonAction(ActionEvent e) {
        String filename = filenameField.getText();
        if (filename == null) {
            return;
        }
        // The manager is written only when the text differs from the stored value, or when nothing
        // is stored yet. An unchanged path such as "C:/fw/a.cyacd" causes no write.
        if (upgradeManager.getAutoUpgradeFile() == null
                || !upgradeManager.getAutoUpgradeFile().equals(filename)) {
            upgradeManager.setAutoUpgradeFile(filename);
        }
    }

    private void displayFileDialog() {
        fcSend.setDialogTitle("Select firmware upgrade file");
        int returnVal = fcSend.showOpenDialog(SettingsPanelBootloader.this);

        // If the dialog is cancelled or closed, the field keeps its current text.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fcSend.getSelectedFile();
            if (file != null) {
                filenameField.setText(file.getAbsolutePath());
            }
        }
    }
}
