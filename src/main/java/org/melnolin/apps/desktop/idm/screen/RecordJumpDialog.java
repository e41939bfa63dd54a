/*
 * Modal dialog, opened at the mouse pointer, that reads a time typed by the user and asks the
 * owning RecordTable to reload around it. Enter in the text field or OK parses the text and then
 * either calls refreshTable or reports a warning. Parsing tries a time of day on today's date,
 * then a full date and time, then a raw millisecond number. Escape or Cancel only hides the
 * dialog. The table fills the field through setDisplayedTime before showing it, and
 * finalizeAndCleanUp removes the Escape binding and the field's Enter listener.
 */
package org.melnolin.apps.desktop.idm.screen;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.apps.desktop.idm.CacheValueHelper;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public class RecordJumpDialog extends JDialog {
	
	private static final Logger logger = LogManager.getLogger(RecordJumpDialog.class);
	private final JTextField field;
	/**
	 * Full date patterns; the first one matches the table's non-UTC timestamp text for rows not
	 * from today.
	 */
	private final List<DateTimeFormatter> dateFormats;
	/**
	 * Time-only patterns that are combined with today's date; the first one matches the table's
	 * timestamp text for rows from today.
	 */
	private final List<DateTimeFormatter> sameDayFormats;
	private RecordTable table;
	/**
	 * Source name for the warning notification; setDisplayedTime replaces it with the device name.
	 */
	private String moduleName = RecordTable.class.getSimpleName();
	/**
	 * Held in a field so finalizeAndCleanUp can remove the same listener instance from the text
	 * field.
	 */
	private ActionListener okAction = e -> processOKAction();
	private ActionListener hideAction = e -> setVisible(false);
	
	@SuppressWarnings("serial")	
    public RecordJumpDialog(RecordTable table) { 
		
		this.dateFormats = new ArrayList<>(Arrays.asList(
			DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss.SSS"), 
			DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"),
			DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"),
			DateTimeFormatter.ofPattern("dd/MM/yyyy HH"),
			DateTimeFormatter.ofPattern("dd/MM/yyyy")
		));
		
		this.sameDayFormats = new ArrayList<>(Arrays.asList(
			DateTimeFormatter.ofPattern("HH:mm:ss.SSS"), 
			DateTimeFormatter.ofPattern("HH:mm:ss"),
			DateTimeFormatter.ofPattern("HH:mm"),
			DateTimeFormatter.ofPattern("HH")
		));	
		
		this.table = table;
		setTitle("Enter after to move table to");
		setModalityType(ModalityType.APPLICATION_MODAL);
		final PointerInfo pointerInfo = MouseInfo.getPointerInfo();
		Point location = pointerInfo.getLocation();
		final int x = (int) location.getX();
		final int y = (int) location.getY();
		// Places the top-left corner at the pointer position, with a size of 300 by 120 pixels.
		setBounds(x, y, 300, 120);
		JPanel panel = new JPanel();
		ImageIcon image = new ImageIcon(getClass().getResource(CacheValueHelper.getInstance().getMainIconPath()));
		setIconImage(image.getImage());
		getContentPane().add(panel, BorderLayout.SOUTH);
		panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		JButton okButton = new JButton("OK");
		okButton.addActionListener(e -> processOKAction());
		okButton.setActionCommand("OK");
		panel.add(okButton);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> setVisible(false));
		cancelButton.setActionCommand("Cancel");
		panel.add(cancelButton);
		JPanel inputPanel = new JPanel();
		inputPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		inputPanel.setLayout(new BorderLayout());
		
		field = new JTextField(40);
		field.addActionListener(okAction); 
		inputPanel.add(field, BorderLayout.NORTH);
		
		getContentPane().add(inputPanel, BorderLayout.CENTER);
		// Escape hides the dialog whenever any component inside it has focus.
		getRootPane().registerKeyboardAction(hideAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW); 		
		 
	}

	/**
	 * A null device keeps the previous module name, so notifications still carry a source.
	 */
	public void setDisplayedTime(String time, String device) {
		field.setText(time);
		if (device != null) {
			moduleName = device;
		}
	}

	/**
	 * The dialog hides after every attempt; a failed parse only leaves a warning notification.
	 */
	private void processOKAction() {
		processJump(field.getText());
		setVisible(false);
	}
	
	public void finalizeAndCleanUp() {
		getRootPane().unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)); 
		field.removeActionListener(okAction);
	}
	
	/**
	 * Example: "14:05" fails the first two same-day patterns, matches HH:mm and becomes today at
	 * 14:05 in the system zone. The table then reloads with ts+1 as its upper argument. Text that
	 * matches neither pattern list is tried as a long, so the raw epoch-millisecond value the
	 * table shows in UTC mode is accepted too. Negative numbers and unparsable text end in the
	 * warning.
	 */
	private void processJump(String value) {
		
		// Any value below zero means nothing has been parsed yet; only a value of 0 or more
		// triggers the reload.
		long ts = -2;		
		Date date = parseDate(value, true);		
		if (date == null) {
			date = parseDate(value, false);
		}
		if (date != null) {
			ts = date.getTime();
		}
		if (ts < 0) {
			try {
				ts = Long.parseLong(value);
			}
			catch (NumberFormatException e) {}
		}
		if (ts >= 0) {
			table.refreshTable(-2, ts+1);
		}
		else {
			Notification.report(moduleName, Severity.WARNING, "Unable to parse after for record table: " + value);
		}	
	}
	
	@SuppressWarnings("null")
	private Date parseDate(final String input, boolean sameDay) {
		LocalDateTime dt = null;
		if (sameDay) {
			LocalDate datePart = LocalDate.now();
			LocalTime timePart = null;
			for (DateTimeFormatter format : sameDayFormats) {
				try {
					timePart = LocalTime.parse(input, format);
				} catch (DateTimeParseException e) {}
			}
			if (timePart != null) {
				dt = LocalDateTime.of(datePart, timePart);
			}
		}
		else {
			for (DateTimeFormatter format : dateFormats) {
				try {
					dt = LocalDateTime.parse(input, format);
				} catch (DateTimeParseException e) {
					try {
						dt = LocalDate.parse(input, format).atStartOfDay();
					} catch (DateTimeParseException e2) {}
				}
			}
		}
		return dt != null ? Date.from(dt.atZone(ZoneId.systemDefault()).toInstant()) : null;
	}
	
}
