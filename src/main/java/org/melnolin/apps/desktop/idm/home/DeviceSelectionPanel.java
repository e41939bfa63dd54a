/*
 * Wraps a SelectionTable built from the device manager in a scroll pane that fills the panel, and
 * exposes the table through getTable for other code to use.
 */
package org.melnolin.apps.desktop.idm.home;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.melnolin.sn.protocol.message.DeviceManager;

/**
 * Panel holding the device and adapter selection table.
 */
public class DeviceSelectionPanel extends JPanel {
    private final SelectionTable table;

    public DeviceSelectionPanel(DeviceManager deviceManager) {
        super(new BorderLayout());
        table = new SelectionTable(deviceManager);
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    public SelectionTable getTable() {
        return table;
    }
}
