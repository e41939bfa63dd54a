/*
 * Edits the description text of a device's messages in a two-column table and writes the edits
 * back to the device. The table model keeps its own copy of the descriptions, keyed by row index,
 * and reloads it from the bound device whenever the device reports a loading event. Apply first
 * parses the table contents into a scratch device. Only when that parse reports no errors are the
 * resulting messages written into the bound device and synced to the default message store. Rows
 * that failed to parse are remembered by index and painted in the error colour; rows whose text
 * differs from the device's current description are painted in the changed colour.
 */
package org.melnolin.apps.desktop.idm.protocol;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.swing.DefaultCellEditor;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.io.record.MessageStore;
import org.melnolin.sn.protocol.message.DefaultDevice;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceStateListener;
import org.melnolin.sn.protocol.message.Message;
import org.melnolin.sn.protocol.message.MessageFlags;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.RegexUtil;
import org.melnolin.utilities.Severity;

public class DescriptionPanel extends JPanel implements DeviceStateListener {

    private static final Color CELL_BACKGROUND_COLOR_DEFAULT = Color.WHITE;
    private static final Color CELL_BACKGROUND_COLOR_ERROR = new Color(255, 127, 80);
    private static final Color CELL_BACKGROUND_COLOR_CHANGED = new Color(247, 254, 46);

    /**
     * Upper limit on table rows; addRow returns without change once the model holds this many.
     */
    private static final int MAX_MSG = 127;

    private final Logger logger = LogManager.getLogger(DescriptionPanel.class);

    private JTable table;

    private transient Device device = null;
    private DescriptionTableModel model;
    private JTextArea statusArea;

    /**
     * Row indexes reported by the last failed apply, which the renderer uses to colour error rows.
     * Adding or deleting a row shifts the indexes, so both actions clear this list rather than
     * leave marks on the wrong rows.
     */
    private List<Integer> parseErrorMsgs = new CopyOnWriteArrayList<>();

    /**
     * Create the panel.
     */
    public DescriptionPanel() {

	setBounds(200, 200, 600, 500);

	setLayout(new BorderLayout(0, 0));

	JScrollPane scrollPane = new JScrollPane();

	statusArea = new JTextArea(6, 100);
	JScrollPane statusPane = new JScrollPane(statusArea);
	statusArea.setEditable(false);
	add(statusPane, BorderLayout.SOUTH);
	add(scrollPane, BorderLayout.CENTER);

	model = new DescriptionTableModel();
	table = new JTable(model);
	CellRenderer renderer = new CellRenderer();
	table.getColumnModel().getColumn(0).setCellRenderer(renderer);
	table.getColumnModel().getColumn(1).setCellRenderer(renderer);
	scrollPane.setViewportView(table);

	// The message column only shows the row index, so it is kept narrow beside the description
	// column.
	table.getColumnModel().getColumn(0).setPreferredWidth(20);
	table.getColumnModel().getColumn(1).setPreferredWidth(450);

	// The editor uses a monospaced font at the default size, so text being edited lines up the
	// same way as the renderer's monospaced display.
	JTextField textField = new JTextField();
	textField.setFont(new Font("Monospaced", Font.PLAIN,
		textField.getFont().getSize()));
	DefaultCellEditor dce = new DefaultCellEditor(textField);

	table.getColumnModel().getColumn(1).setCellEditor(dce);

	table.setRowHeight(table.getRowHeight() + 5);
    }

    public void setDevice(@Nonnull Device dev) {
	Objects.requireNonNull(dev);
	// Detaching first removes this panel as listener of any earlier device, so that device's load
	// events no longer overwrite the table.
	clearDevice();
	this.device = dev;
	this.device.addDeviceStateListener(this);
	model.refreshDescription(this.device.getDescriptions());
    }

    public void clearDevice() {
	if (this.device != null) {
	    this.device.removeDeviceStateListener(this);
	    this.device = null;
	}
    }

    public void refreshDescription() {
	if (device != null) {
	    model.refreshDescription(this.device.getDescriptions());
	}
    }

    public void processAdd() {
	// Inserts after the selected row, or appends when nothing is selected (-1).
	model.addRow(table.getSelectedRow());
	parseErrorMsgs.clear();
	repaint();
    }

    public void processRevert() {
	int row = table.getSelectedRow();
	if (row >= 0) {
	    byte[] descriptions = device.getDescriptions().get(row);
	    if (descriptions != null) {
		// Restores the device's stored bytes, unescaped the same way the model does on load, so
		// the cell matches the device again and loses the changed colour.
		table.getModel().setValueAt(
			RegexUtil.unEscapeString(new String(descriptions,
				StandardCharsets.UTF_8)), row, 1);
		if (parseErrorMsgs.contains(row)) {
		    // The boxed value makes this call remove(Object), dropping the value row, rather than
		    // remove(int), which would drop the element at position row.
		    parseErrorMsgs.remove(new Integer(row));
		}
	    }
	}
	repaint();
    }

    public void processDelete() {
	int row = table.getSelectedRow();
	if (row >= 0) {
	    model.deleteRow(row);
	}
	parseErrorMsgs.clear();
	repaint();
    }

    public void processApply() {

	// Commits any text still in the cell editor to the model; otherwise the row being typed in
	// would be parsed with its old value.
	if (table.isEditing()) {
	    table.getCellEditor().stopCellEditing();
	}

	// Scratch device that receives the table contents, so a failed parse never touches the bound
	// device.
	Device dev = new DefaultDevice(false);
	try {
	    logger.debug("Description Editor Apply process start");
	    dev = loadRecordDevice(dev, device);

	    int errors = dev.getMessageParser().getParseErrorNum(true);
	    boolean success = (errors <= 0);
	    parseErrorMsgs.clear();

	    if (success) {
		statusArea.setText("Descriptions parsed successfully");
	    } else {
		statusArea.setText("Unable to parse descriptions, " + errors
			+ " errors found:");
		Map<Integer, Throwable> exc = dev.getMessageParser()
			.getParseExceptions();
		// Each parse exception goes on its own line with its key, and the key is stored as an
		// error row for the renderer.
		exc.forEach((k, v) -> {
		    statusArea.append(String.format("%n%d - %s", k,
			    v.getMessage()));
		    parseErrorMsgs.add(k);
		});

	    }
	    statusArea.repaint();

	    if (success) {

		// Automatic and record loading are switched off while the message set is replaced, and
		// switched back on, in reverse order, once the new messages are in and the store is
		// synced.
		device.setAutoLoad(false);
		device.setLoadFromRecords(false);
		device.setLoaded(false);
		device.clearMessages(); // ensure only new messages made
					// available

		device.disableDescriptionParsing(10000);

		List<Message> list = new ArrayList<>();
		// Copies each message parsed by the scratch device, by index from 0 up to its loaded
		// count.
		for (int i = 0; i < dev.getLoadedMessageCount(); i++) {
		    Message msg = dev.get(i, null);
		    list.add(msg);
		}

		device.putMessages(list, true);

		device.setLoaded(true);

		device.enableDescriptionParsing();

		MessageStore.getDefaultMessageStore().syncData(
			device.getLabel());

		device.setLoadFromRecords(true);
		device.setAutoLoad(true);

		logger.debug("Description Editor Apply process finish");

	    }

	} catch (Exception e) {
	    // A failure while building or applying is shown as a notification instead of being thrown
	    // to the Swing caller.
	    Notification.report("Description Editor", Severity.ERROR,
		    "Unable to process new descriptions: " + e.getMessage());
	}
	table.repaint();
    }

    @Override
    public void onDescriptionZeroLoaded(Device device) {
	// All three device callbacks reload the table from the device's descriptions, which discards
	// any edits not yet applied.
	refreshDescription();
    }

    @Override
    public void onFinishedLoading(Device device) {

	refreshDescription();
    }

    @Override
    public void onLoadingError(Device device) {

	refreshDescription();
    }

    /**
     * Fills recDevice with one message per table row and returns it; rows become messages only
     * when recDevice has none loaded yet. Each row's text is escaped and UTF-8 encoded as message
     * i with the MID_UPDATE flag. The arguments and last-update time of the reference device's
     * message i are copied over, so only the description differs.
     */
    private Device loadRecordDevice(Device recDevice, Device reference) {

	recDevice.setAutoLoad(false);
	recDevice.setLoadFromRecords(false);
	recDevice.disableDescriptionParsing(10000);

	List<Message> list = new ArrayList<>();

	if (recDevice.getLoadedMessageCount() == 0) {

	    for (int i = 0; i < model.getRowCount(); i++) {

		String desc = model.getValueAt(i, 1).toString();
		desc = RegexUtil.escapeString(desc);

		Message msg = new Message(i, desc.getBytes(StandardCharsets.UTF_8),
			null, MessageFlags.MID_UPDATE);

		Message rmsg = reference.get(i, null);
		if (rmsg != null) {

		    msg.setArgs(rmsg.getArgs(), rmsg.getLastUpdated());
		}

		list.add(msg);

	    }

	}

	recDevice.putMessages(list, true); // process any description
					   // commands

	recDevice.enableDescriptionParsing();
	recDevice.setAutoLoad(true);
	recDevice.setLoaded(true);

	return recDevice;
    }

    /**
     * Holds row text in a map keyed by row index; insert and delete rebuild the map so the keys
     * stay contiguous from 0.
     */
    private class DescriptionTableModel extends AbstractTableModel {

	private final String[] columnNames = { "Message", "Description" };

	private Map<Integer, String> descriptions = new HashMap<>();

	void refreshDescription(Map<Integer, byte[]> data) {

	    descriptions.clear();
	    data.forEach((k, v) -> {
		// Stored bytes are decoded and unescaped for display; loadRecordDevice escapes them again
		// when applying.
		descriptions.put(k, RegexUtil.unEscapeString(new String(v)));
	    });
	    fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
	    return descriptions.size();
	}

	@Override
	public int getColumnCount() {
	    return columnNames.length;
	}

	@Override
	public Object getValueAt(int row, int column) {

	    if (descriptions.size() > row) {
		if (column == 0) {
		    // The message column shows the row index itself, which is also the message index used
		    // by loadRecordDevice.
		    return row;
		}
		return descriptions.get(row);
	    }
	    return null;
	}

	@Override
	public String getColumnName(int column) {
	    return columnNames[column];
	}

	@Override
	public Class getColumnClass(int c) {
	    return getValueAt(0, c).getClass();
	}

	@Override
	public boolean isCellEditable(int row, int col) {

	    // Only the description column is editable, and never in the first row.
	    if (col == 1 && row > 0) {
		return true;
	    }
	    return false;
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
	    if (descriptions.size() > row) {
		descriptions.put(row, value.toString());
		DescriptionPanel.this.repaint();
	    }
	}

	/**
	 * Returns without change at MAX_MSG rows, and an index outside 0..size-1 appends a blank row
	 * at key size. Example with rows 0-3 and inx 1: keys 0 and 1 keep their text, a blank row
	 * takes key 2, and old rows 2 and 3 move to keys 3 and 4.
	 */
	private void addRow(int inx) {

	    if (descriptions.size() >= MAX_MSG) {
		return;
	    }

	    if (inx >= 0 && inx < descriptions.size()) {

		Map<Integer, String> temp = new HashMap<>();
		descriptions.forEach((k, v) -> {
		    if (k <= inx) {
			temp.put(k, v);
		    }
		    if (k == inx) {
			temp.put(inx + 1, "");
		    }
		    if (k > inx) {
			temp.put(k + 1, v);
		    }
		});

		descriptions.clear();
		temp.forEach((k, v) -> descriptions.put(k, v));

	    } else {
		descriptions.put(descriptions.size(), "");
	    }

	    fireTableDataChanged();
	}

	/**
	 * Drops key inx and moves every higher key down one; with rows 0-3 and inx 1, old rows 2 and 3
	 * become 1 and 2. An inx with no key leaves the map as it was but still fires a change.
	 */
	private void deleteRow(int inx) {

	    Map<Integer, String> temp = new HashMap<>();
	    descriptions.forEach((k, v) -> {
		if (k < inx) {
		    temp.put(k, v);
		} else if (k > inx) {
		    temp.put(k - 1, v);
		}
	    });

	    descriptions.clear();
	    temp.forEach((k, v) -> descriptions.put(k, v));

	    fireTableDataChanged();
	}
    }

    private class CellRenderer extends DefaultTableCellRenderer {

	CellRenderer() {
	    super();
	    setHorizontalAlignment(SwingConstants.LEFT);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table,
		Object value, boolean isSelected, boolean hasFocus, int row,
		int column) {
	    setText(value != null ? value.toString() : "");
	    // The monospaced font is set on every call, so descriptions align in columns.
	    setFont(new Font("Monospaced", Font.PLAIN, getFont().getSize()));

	    // The selection colour takes precedence over the error and changed colours.
	    if (isSelected) {
		setBackground(UIManager.getColor("Table.selectionBackground"));
	    } else {
		setBackground(getCellBackgroundColor(row));
	    }

	    return this;
	}

	private Color getCellBackgroundColor(int row) {
	    if (row < model.getRowCount()) {
		Object cell = model.getValueAt(row, 1);
		if (cell != null) {
		    return getDeviceMessageBackgroundColor(row, cell.toString());
		}
	    }
	    return CELL_BACKGROUND_COLOR_DEFAULT;
	}

	/**
	 * An error mark comes first. Otherwise a row is flagged as changed when its table text differs
	 * from the unescaped description of the device's message with the same index. It keeps the
	 * default colour when there is no device, no such message or no description.
	 */
	private Color getDeviceMessageBackgroundColor(int row,
		String messageDescription) {
	    if (device != null) {
		if (parseErrorMsgs.contains(row)) {
		    return CELL_BACKGROUND_COLOR_ERROR;
		}
		Message msg = device.get(row, null);
		if (msg != null && msg.getDescription() != null) {
		    String deviceMessageDescription = RegexUtil
			    .unEscapeString(new String(msg.getDescription(),
				    StandardCharsets.UTF_8));
		    if (!deviceMessageDescription.equals(messageDescription)) {
			return CELL_BACKGROUND_COLOR_CHANGED;
		    }
		}
	    }
	    return CELL_BACKGROUND_COLOR_DEFAULT;
	}
    }
}
