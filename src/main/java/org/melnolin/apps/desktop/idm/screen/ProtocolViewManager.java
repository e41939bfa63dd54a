/*
 * Opens protocol view windows for devices, inactive records or adapters, and raises an existing
 * window instead when getExistingProtocolView returns one. Being an enum with a single constant,
 * it is one shared instance. setManagers must be called before displayDeviceView(String), which
 * reads the protocol manager to find the adapter's physical handler.
 */
package org.melnolin.apps.desktop.idm.screen;

import java.awt.Frame;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.apps.desktop.idm.home.ConnectionSelectionEntry;
import org.melnolin.apps.desktop.idm.home.SelectionEntry;
import org.melnolin.apps.desktop.idm.home.SelectionFilter;
import org.melnolin.apps.desktop.idm.protocol.ProtocolEntry;
import org.melnolin.apps.desktop.idm.protocol.ProtocolMode;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;

/**
 * Singleton for opening device view frames or bringing existing ones to front.
 */
public enum ProtocolViewManager {
	INSTANCE;

	private static final Logger logger = LogManager.getLogger(ProtocolViewManager.class);

    private DeviceManager deviceManager = null;
    private SNProtocolManager protocolManager = null;

	public static ProtocolViewManager getInstance() {
		return INSTANCE;
	}

	public void setManagers( SNProtocolManager protocolManager, DeviceManager deviceManager){
	    this.protocolManager = protocolManager;
	    this.deviceManager = deviceManager;
    }

    public void addProtocolView(@Nonnull ProtocolView view) {
	}

	public void removeProtocolView(@Nonnull ProtocolView view) {
	}

	@Nullable
	public ProtocolView getExistingProtocolView(@Nonnull Object item) {
		return null;
	}
    public void displayDeviceView(String adapterID) {
	    // An unknown adapter ID gives a null handler and nothing is opened; a known one is shown
	    // with filter ALL and not in issue mode.
	    SNPhysicalProtocol phy = protocolManager.getPhysicalHandler(adapterID);
	    if(phy != null){
            ConnectionSelectionEntry se = new ConnectionSelectionEntry(phy, SelectionFilter.ALL);
            displayDeviceView(se, deviceManager, false);
        }
    }

	public void displayDeviceView(SelectionEntry sentry, DeviceManager manager, boolean issue) {
		String name = sentry.getDescription();
		ProtocolEntry entry;
		// The entry type decides the item: inactive entries keep only the name, devices are looked
		// up by name in the manager, and any other type uses the physical handler of the entry's
		// adapter.
		if(sentry.getType() == SelectionEntry.EntryType.INACTIVE) {
			entry = new ProtocolEntry(name, name, ProtocolMode.INACTIVE);
		}else if(sentry.getType() == SelectionEntry.EntryType.DEVICE) {
			entry = new ProtocolEntry(name, manager.getDevice(name), name);
		}else{
			entry = new ProtocolEntry(name,manager.getProtocolManager().getPhysicalHandler(sentry.getAdapter()));
        }
		// An entry with a null item always gets a new window.
		ProtocolView existing = entry.getItem() != null ? getInstance().getExistingProtocolView(entry.getItem()) : null;
		if (existing != null) {
			bringToFront(existing);
			if(issue) existing.switchToIssueMode();
		} else {
			try {
				// Failures while building or showing the view are logged, not thrown.
				ProtocolView deviceView = new ProtocolView(manager, manager.getProtocolManager(),entry);
				deviceView.setVisible(true);
				deviceView.processSelection(entry);
                if(issue) deviceView.switchToIssueMode();
			} catch (Exception e) {
				logger.error(e);
			}
		}
	}

	private void bringToFront(JFrame jFrame) {
		// Runs on the event thread because it changes window state.
		SwingUtilities.invokeLater(() -> {
			if (jFrame != null) {
				// Clearing only the ICONIFIED bit restores a minimised window and keeps its other
				// state: ICONIFIED plus MAXIMIZED_BOTH is 1|6 = 7, and 7 & ~1 = 6, so the window
				// stays maximised.
				jFrame.setExtendedState(jFrame.getExtendedState()&(~Frame.ICONIFIED));
				jFrame.setVisible(true);
				jFrame.toFront();
				jFrame.requestFocus();
				jFrame.repaint();
			}
		});
	}

}
