/*
 * Shows a Swing table of the devices, open connections, adapters and saved presets that match the
 * chosen connection filter, and rebuilds it whenever any of its device, protocol, physical-link or
 * upgrade callbacks fire. Each rebuild gathers device rows and adapter/preset rows on the calling
 * thread, sorts them together, then hands them to the model on the event thread and resizes the
 * rows. The refreshInProgress, pendingRefresh and lastRefresh fields throttle rebuilds, and a 500
 * ms timer either repaints or runs a deferred rebuild. Clicks on the first or fifth line of the
 * status column open the device in a browser or in a protocol view.
 */
package org.melnolin.apps.desktop.idm.home;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.apps.desktop.idm.home.SelectionEntry.EntryType;
import org.melnolin.apps.desktop.idm.screen.ProtocolViewManager;
import org.melnolin.sn.io.record.FileMessageStore;
import org.melnolin.sn.io.record.MessageStore;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.SNProtocolManagerListener;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceListener;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.message.SNMessageProtocol;
import org.melnolin.sn.protocol.phy.AdapterEntry;
import org.melnolin.sn.protocol.phy.AdapterType;
import org.melnolin.sn.protocol.phy.PhysicalProtocolListener;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol.State;
import org.melnolin.sn.services.AdapterUtility;
import org.melnolin.sn.services.bootloader.DeviceUpgradeListener;
import org.melnolin.sn.services.http.DeviceUpgradeManager;
import org.melnolin.sn.services.http.ServerManager;
import org.melnolin.utilities.config.ConfigHandler;
import org.melnolin.utilities.config.PresetEntry;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

/**
 * Registers itself as a listener on four sources in the constructor, so every device, protocol,
 * link or upgrade event it receives leads to a rebuild or a repaint.
 */
public class SelectionTable extends JTable implements DeviceListener, SNProtocolManagerListener, PhysicalProtocolListener, DeviceUpgradeListener {
    private final transient DeviceManager deviceManager;
    private final transient SNProtocolManager protocolManager;
    private SelectionTableModel model;
    /**
     * Set when a rebuild starts and cleared on the event thread once the new rows are in the
     * model; checkInactivity skips its scan while it is set.
     */
    private boolean refreshInProgress = false;
    /**
     * Set when refreshTable is throttled; the 500 ms timer sees it and runs the deferred rebuild.
     */
    private boolean pendingRefresh = false;
    /**
     * Time in milliseconds when the last rebuild finished on the event thread, used for the
     * one-second throttle window.
     */
    private long lastRefresh = 0;
    /**
     * Pixel height of one text line in a multi-line cell, used by the click handler to tell which
     * line was hit; e.g. a 12-point font gives 15.
     */
    private int lineSize = 15;
    private SelectionFilter filter = SelectionFilter.SERIAL;
    /**
     * Upper and lower clamps for each row height in updateRowHeights.
     */
    private static final int ROW_MAX_LIMIT = 180;
    private static final int ROW_MIN_LIMIT = 45;

    private static final Logger logger = LogManager.getLogger(SelectionTable.class);
    /**
     * Handle of the repeating 500 ms refresh task started in the constructor.
     */
    private ScheduledFuture<?> refreshFuture;

    @SuppressWarnings("serial")
    public SelectionTable(final DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
        protocolManager = deviceManager.getProtocolManager();
        this.deviceManager.addDeviceListener(this);
        protocolManager.addProtocolListener(this);
        SNPhysicalProtocol.addPhysicalProtocolListener(this);
        DeviceUpgradeManager.getInstance().addListener(this);

        model = new SelectionTableModel();
        setModel(model);

        // Font size plus 3 is the line height the click handler relies on.
        lineSize = getFont().getSize() + 3;

        MultiLineTableCellRenderer renderer = new MultiLineTableCellRenderer();
        addMouseListener(linkListener);

        // Columns 0 and 2 hold String arrays and are drawn one element per line; cells declared as
        // String use the top-aligned renderer set just below.
        getColumnModel().getColumn(0).setCellRenderer(renderer);
        getColumnModel().getColumn(2).setCellRenderer(renderer);

        SelectionTableCellRenderer centerRenderer = new SelectionTableCellRenderer();
        centerRenderer.setVerticalAlignment(SwingConstants.TOP);
        setDefaultRenderer(String.class, centerRenderer);

        refreshTable();

        // Runs every 500 ms off the event thread but touches the table only through invokeLater.
        // While any adapter row is INACTIVE, or a rebuild was deferred, it rebuilds; otherwise it
        // only repaints, so status text drawn from live objects stays current.
        refreshFuture = DefaultScheduledExecutor.getExecutor().scheduleAtFixedRate(() -> {
            if (isShowing()) {
                SwingUtilities.invokeLater(() -> {
                    if (!checkInactivity() && !pendingRefresh) {
                        repaint();
                    }
                    else {
                        refreshTable();
                    }
                });
            }
        }, 500, 500, TimeUnit.MILLISECONDS);
    }

    public SelectionFilter getSelectedFilter() {
        return filter;
    }

    public SelectionEntry getSelectedEntry() {
        return getSelectedEntry(getSelectedRow());
    }

    private SelectionEntry getSelectedEntry(int row) {
        return model.getSelectionEntry(row);
    }

    /**
     * Rebuilds only when the filter actually changes; selecting the same filter again does
     * nothing.
     */
    public void setSelectedFilter(SelectionFilter filter) {
        if (filter != this.filter) {
            this.filter = filter;
            refreshTable();
        }
    }

    @Override
    public void onAddProtocolInstance(SNProtocol instance, int code) {
        refreshTable();
    }

    @Override
    public void onRemoveProtocolInstance(SNProtocol instance, int code) {
        refreshTable();
    }

    @Override
    public void onBindDevice(SNMessageProtocol msg, Device device) {
        refreshTable();
    }

    @Override
    public void onReleaseDevice(SNMessageProtocol msg, Device device) {
        refreshTable();
    }

    @Override
    public void onAddDevice(String deviceName, boolean loaded) {
        refreshTable();
    }

    @Override
    public void onRemoveDevice(String deviceName, boolean loaded) {
        refreshTable();
    }

    @Override
    public void onChangeDevice(String deviceName, boolean loaded) {
        refreshTable();
    }

    @Override
    public void onConnect(SNPhysicalProtocol phy) {
        refreshTable();
    }

    @Override
    public void onStartDisconnect(SNPhysicalProtocol phy) {
        refreshTable();
    }

    @Override
    public void onDisconnect(SNPhysicalProtocol phy) {
        refreshTable();
    }

    @Override
    public void onDeviceEvent(String id) {
        refreshTable();
    }

    @Override
    public void onUpgradeStart(short vid, short pid, String serial) {
        // Upgrade events only repaint, since the rows stay the same and only how they render may
        // change.
        SwingUtilities.invokeLater(this::repaint);
    }

    @Override
    public void onUpgradeFinish(short vid, short pid, String serial, boolean success) {
        SwingUtilities.invokeLater(this::repaint);
    }

    /**
     * Throttles rebuilds: if one is running and the last finished at most 1000 ms ago, the call
     * only marks pendingRefresh. E.g. last finish at t=0, a call at t=200 starts a rebuild, a call
     * at t=700 while it runs is deferred to the timer, and a call at t=1200 runs even if the
     * earlier one is still going. The entries are computed on the caller's thread, but the model,
     * row heights and layout change only on the event thread.
     */
    void refreshTable() {
        if (refreshInProgress && System.currentTimeMillis() - lastRefresh <= 1000) {
            pendingRefresh = true;
            return;
        }

        pendingRefresh = false;
        refreshInProgress = true;
        List<SelectionEntry> entries = calculateEntries();

        SwingUtilities.invokeLater(() -> {
            if (entries != null) {
                model.refreshData(entries);
            }
            updateRowHeights();
            doLayout();
            revalidate();
            repaint();
            // Cleared only after the model holds the new rows, so checkInactivity never scans a
            // half-swapped model.
            refreshInProgress = false;
            lastRefresh = System.currentTimeMillis();
        });
    }

    /**
     * Returns true when no rebuild is running and some DEVICE or CONNECTION row reports INACTIVE
     * in the first element of its adapter status; the timer then keeps rebuilding until no such
     * row remains. It returns false at once while a rebuild is in progress.
     */
    private synchronized boolean checkInactivity() {
        if (!refreshInProgress) {
            for (int i = 0; i < model.getRowCount(); i++) {
                SelectionEntry entry = model.getSelectionEntry(i);
                if (entry.getType() == EntryType.DEVICE || entry.getType() == EntryType.CONNECTION) {
                    String[] status = entry.getAdapterStatus();
                    State state = State.parseState(status[0]);
                    if (state != null && state == State.INACTIVE) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sizes each row to its tallest rendered cell, starting from the table's default row height
     * and clamping to 45..180. E.g. a cell that prefers 200 px gives a 180 px row, and a row whose
     * cells all prefer 30 px is raised to 45 px.
     */
    private void updateRowHeights() {
        for (int row = 0; row < getRowCount(); row++) {
            int rowHeight = getRowHeight();

            for (int column = 0; column < getColumnCount(); column++) {
                Component comp = prepareRenderer(getCellRenderer(row, column), row, column);
                rowHeight = Math.max(rowHeight, comp.getPreferredSize().height);
                rowHeight = Math.min(rowHeight, ROW_MAX_LIMIT);
                rowHeight = Math.max(rowHeight, ROW_MIN_LIMIT);
            }

            setRowHeight(row, rowHeight);
        }
    }

    /**
     * Appends adapter and preset rows to the device rows and sorts the combined list in
     * SelectionEntry's natural order, so the two groups can interleave. The device list must be
     * mutable, which holds because every device helper here builds a new ArrayList.
     */
    private synchronized List<SelectionEntry> calculateEntries() {
        List<SelectionEntry> entries = calculateDeviceEntries(filter);
        List<SelectionEntry> adapters = calculateAdaptersAndPresets(filter);
        entries.addAll(adapters);
        Collections.sort(entries);
        return entries;
    }

    /**
     * Only the SERIAL, USB, UDP_CLIENT, BLUETOOTH and TCP_CLIENT filters list presets and
     * adapters; any other filter gets an empty list here. The two client filters also get one
     * extra "Connect" adapter row.
     */
    private List<SelectionEntry> calculateAdaptersAndPresets(SelectionFilter filter) {
        List<SelectionEntry> entries = new ArrayList<>();

        if (filter == SelectionFilter.SERIAL || filter == SelectionFilter.USB || filter == SelectionFilter.UDP_CLIENT || filter == SelectionFilter.BLUETOOTH
            || filter == SelectionFilter.TCP_CLIENT) {
            entries = calculatePresetsAndAdapters(filter);
        }

        if (filter == SelectionFilter.UDP_CLIENT) {
            entries.add(new BasicSelectionEntry(EntryType.ADAPTER, "Connect", "", SelectionFilter.UDP_CLIENT));
        }
        else if (filter == SelectionFilter.TCP_CLIENT) {
            entries.add(new BasicSelectionEntry(EntryType.ADAPTER, "Connect", "", SelectionFilter.TCP_CLIENT));
        }

        return entries;
    }

    /**
     * Lists presets of the filter's adapter type first, then any leftover available adapters. A
     * preset whose identifier matches an available port claims that port and appears as
     * AVAIL_PRESET; otherwise it is UNAVAIL_PRESET, except under UDP or TCP client filters, where
     * it is still shown as available. A preset or adapter that already has a physical handler is
     * left out, because it already shows up as a connection or device row.
     */
    private List<SelectionEntry> calculatePresetsAndAdapters(SelectionFilter filter) {
        AdapterUtility util = AdapterUtility.getInstance();
        ConfigHandler config = ConfigHandler.getInstance();
        List<SelectionEntry> entries = new ArrayList<>();
        String[] presets = config.getPresets();

        // Create available presets and available adapters
        // also create unavailable presets
        List<String> takenPorts = new ArrayList<>();
        AdapterType type = SelectionFilter.getAdapterType(filter);
        List<String> availPorts = util.listAvailableAdapterID(type);
        List<AdapterEntry> availEntries = util.listAvailableAdapters(type);

        for (String preset : presets) {
            PresetEntry entry = config.getPreset(preset);
            // A name with no stored preset gives a null entry and a null type, so it never matches
            // the filter's type and is skipped.
            AdapterType presetType = entry != null ? entry.getAdapter().getType() : null;
            if (entry != null && presetType == type) {
                String cport = util.getManager(presetType).calculateIdentifier(entry.getAdapter());
                if (availPorts.contains(cport)) {
                    // The port is claimed even when it already has a handler and gets no row, so
                    // the loop below won't list it again as a plain adapter.
                    takenPorts.add(cport);
                    if (protocolManager.getPhysicalHandler(cport) == null) {
                        entries.add(new BasicSelectionEntry(EntryType.AVAIL_PRESET, new String[] { cport, preset }, "", filter));
                    }
                }
                else {
                    if (protocolManager.getPhysicalHandler(cport) == null) {
                        // treat client entries differently
                        entries.add(new BasicSelectionEntry(filter == SelectionFilter.UDP_CLIENT || filter == SelectionFilter.TCP_CLIENT ? EntryType.AVAIL_PRESET
                            : EntryType.UNAVAIL_PRESET, new String[] { cport, preset }, "", filter));
                    }
                }
            }
        }

        // add remaining entries
        for (AdapterEntry e : availEntries) {
            // Identifiers come from the same adapter manager as the preset loop, so the takenPorts
            // check compares like with like.
            String id = util.getManager(type).calculateIdentifier(e);
            String desc = e.getDescription();
            if (!takenPorts.contains(id)) {
                if (protocolManager.getPhysicalHandler(id) == null) {
                    entries.add(processAdapterEntry(id, desc, filter));
                }
            }
        }

        return entries;
    }

    /**
     * Under the USB filter, an adapter whose identifier matches the upgrade manager's bootloader
     * filter becomes a bootloader row. Any other adapter becomes a plain ADAPTER row with its
     * description, or an empty string when there is none.
     */
    private SelectionEntry processAdapterEntry(String id, String desc, SelectionFilter filter) {
        if (filter == SelectionFilter.USB && DeviceUpgradeManager.getInstance().isMatchingBootloaderFilter(id)) {
            return new BootloaderSelectionEntry(new String[] { id }, filter);
        }
        else {
            return new BasicSelectionEntry(EntryType.ADAPTER, id, desc != null ? desc : "", filter);
        }
    }

    /**
     * INACTIVE and VIRTUAL filters list stored or virtual devices; every other filter lists
     * devices on open links that match it.
     */
    private List<SelectionEntry> calculateDeviceEntries(SelectionFilter filter) {
        if (filter == SelectionFilter.INACTIVE) {
            return getInactiveDevices();
        }
        else if (filter == SelectionFilter.VIRTUAL) {
            return getVirtualDevices();
        }
        else {
            return calculateConnectedDeviceEntries(filter);
        }

    }

    /**
     * Adds one row per connected device on each matching link. A link with no devices still gets a
     * single ConnectionSelectionEntry, so open adapters stay visible. Each row's filter comes from
     * its link rather than from the requested filter.
     */
    private synchronized List<SelectionEntry> calculateConnectedDeviceEntries(SelectionFilter filter) {
        List<SelectionEntry> entries = new ArrayList<>();

        SNPhysicalProtocol[] adapters = protocolManager.getPhysicalHandlers();
        for (SNPhysicalProtocol phy : adapters) {
            if (SelectionFilter.isMatchingFilter(phy, filter)) {
                Device[] devs = protocolManager.getConnectedDevices(phy);
                if (devs.length > 0) {
                    for (Device dev : devs) {
                        SelectionEntry entry = new DeviceSelectionEntry(phy, dev, deviceManager.getDeviceLabel(dev), deviceManager.getDeviceName(dev),
                            SelectionFilter.getSelectionFilter(phy));
                        entries.add(entry);
                    }
                }
                else {
                    SelectionEntry entry = new ConnectionSelectionEntry(phy, SelectionFilter.getSelectionFilter(phy));
                    entries.add(entry);
                }
            }
        }

        return entries;
    }

    /**
     * Virtual devices have no link, so their rows carry a null physical protocol and the table's
     * current filter field.
     */
    private List<SelectionEntry> getVirtualDevices() {
        List<SelectionEntry> entries = new ArrayList<>();

        deviceManager.getDeviceList().forEach(d -> {
            Device dev = deviceManager.getDevice(d);
            if (deviceManager.isVirtual(dev)) {
                entries.add(new DeviceSelectionEntry(null, dev, deviceManager.getDeviceLabel(dev), deviceManager.getDeviceName(dev), filter));
            }
        });

        return entries;
    }

    /**
     * Lists devices recorded in the file message store that the device manager does not currently
     * know, each as an INACTIVE row with "(none)" in place of an adapter.
     */
    private List<SelectionEntry> getInactiveDevices() {
        List<SelectionEntry> entries = new ArrayList<>();
        MessageStore store = FileMessageStore.getInstance();
        String[] records = store.getDeviceList();
        for (int i = 0; i < records.length; i++) {
            String desc = records[i];
            if (deviceManager.getDevice(desc) == null) {
                entries.add(new BasicSelectionEntry(EntryType.INACTIVE, "(none)", desc, filter));
            }
        }

        return entries;
    }

    /**
     * One instance is shared by columns 0 and 2; each cell's String array becomes the list data,
     * one line per element. The value must be a String[] or the cast fails.
     */
    public class MultiLineTableCellRenderer extends JList<String> implements TableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            setListData((String[]) value);
            SelectionEntry entry = model.getSelectionEntry(row);
            if (isSelected) {
                // The selection color comes from the look and feel; unselected cells take the
                // status color of their row's entry.
                setBackground(UIManager.getColor("Table.selectionBackground"));
            }
            else {
                setBackground(getCellColor(entry));
            }
            setFont(getCellFont(entry, getFont()));
            return this;
        }

    }

    /**
     * Top-aligned renderer for single String cells, colored and styled from the row's entry in the
     * same way as the multi-line renderer.
     */
    public class SelectionTableCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            SelectionEntry entry = model.getSelectionEntry(row);
            setText((String) value);
            if (isSelected) {
                setBackground(UIManager.getColor("Table.selectionBackground"));
            }
            else {
                setBackground(getCellColor(entry));
            }
            setFont(getCellFont(entry, getFont()));
            return this;
        }
    }

    /**
     * Handles single clicks in the status column (column 2), whose first element holds a device
     * link as HTML. A click within the first lineSize pixels of the cell opens the device in a
     * browser; a click between 3.5 and 4.5 line heights down opens the protocol device view. E.g.
     * with lineSize 15, that band runs from 52.5 to 67.5 px below the cell top.
     */
    private MouseListener linkListener = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            Point p = e.getPoint();
            int row = rowAtPoint(p);
            int col = columnAtPoint(p);
            if (e.getClickCount() == 1 && row >= 0 && col == 2) {
                String[] status = (String[]) model.getValueAt(row, col);
                String dev = status[0];

                if (isDeviceEntry(dev)) {
                    SelectionEntry entry = model.getSelectionEntry(row);
                    dev = getDeviceName(dev);
                    Rectangle rect = getCellRect(row, col, false);

                    if (rect.contains(p) && p.getY() - rect.getY() < lineSize) {
                        showDeviceInBrowser(dev);
                    }
                    else if (rect.contains(p) && p.getY() - rect.getY() > 3.5 * lineSize && p.getY() - rect.getY() < 4.5 * lineSize) {
                        ProtocolViewManager.getInstance().displayDeviceView(entry, deviceManager, true);
                    }
                }
            }
        }

        // Returns the text between the fixed link prefix and the next '<'; e.g. "<html><a
        // href=\"\">Pump1</a>" yields "Pump1". The prefix is assumed to have an empty href.
        private String getDeviceName(String input) {
            int start = "<html><a href=\"\">".length();
            int end = input.indexOf('<', start);
            return input.substring(start, end);
        }

        private boolean isDeviceEntry(String input) {
            return input.startsWith("<html><a href=");
        }

        // Acts only when the platform supports Desktop and the embedded HTTP server is running. It
        // looks up the device's label, replaces spaces with underscores, and opens the local API
        // path under /api/v1/me/ for it, using https when the SSL mode is above 1. E.g. the label
        // "My Dev" becomes "My_Dev". Any failure is logged and not rethrown.
        private void showDeviceInBrowser(String device) {
            if (Desktop.isDesktopSupported()) {
                try {
                    ServerManager manager = ServerManager.getInstance();

                    if (manager.isHTTPStarted()) {
                        device = SelectionTable.this.deviceManager.getDeviceLabel(device);
                        device = device.replace(" ", "_");
                        String url = String.format("http%s://localhost:%d/api/v1/me/%s", manager.getSSLMode() > 1 ? "s" : "", manager.getHTTPPort(), device);
                        Desktop.getDesktop().browse(new URI(url));
                    }
                }
                catch (Exception t) {
                    logger.error(t);
                }
            }
        }
    };

    /**
     * DEVICE and CONNECTION rows are white while their link's state is CONNECTED or CONNECTING and
     * light gray otherwise. Bootloader rows are always white and every other row type is light
     * gray.
     */
    private static Color getCellColor(SelectionEntry entry) {
        Color c = null;
        EntryType type = entry.getType();
        if (type == EntryType.DEVICE || type == EntryType.CONNECTION) {
            String[] status = entry.getAdapterStatus();
            State state = State.parseState(status[0]);
            if (state != null && (state == State.CONNECTED || state == State.CONNECTING)) {
                c = Color.WHITE;
            }
            else {
                c = new Color(238, 238, 238);
            }
        }
        else if (type == EntryType.BOOTLOADER) {
            c = Color.WHITE;
        }
        else {
            c = new Color(238, 238, 238);
        }
        return c;
    }

    /**
     * Only UNAVAIL_PRESET rows are italic; all others are plain, keeping the current font's name
     * and size.
     */
    private static Font getCellFont(SelectionEntry entry, Font currentFont) {
        int style = (entry.getType() == EntryType.UNAVAIL_PRESET) ? Font.ITALIC : Font.PLAIN;
        return new Font(currentFont.getFontName(), style, currentFont.getSize());
    }

}
