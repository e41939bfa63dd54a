/*
 * Modal dialog that edits one device variable, or one vector node, and sends the new value to the
 * device in the background. The constructor builds the OK/Cancel bar and the Escape binding once,
 * and reinit swaps in a fresh SetValuePanel, so the same dialog can be reused for another
 * variable. Pressing OK, pressing Enter in the text field or clicking a radio button all lead to
 * processOKAction. That method strips list formatting from the text and schedules the write on the
 * shared executor. The outcome shows only in the variable's status: WAITING_FEEDBACK first, then
 * ERROR if the reply reports an error or the call throws.
 */
package org.melnolin.apps.desktop.idm.screen;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import org.melnolin.apps.desktop.idm.CacheValueHelper;
import org.melnolin.apps.desktop.idm.swingx.JFieldLimit;
import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceAccess;
import org.melnolin.sn.protocol.message.MessageStatus;
import org.melnolin.sn.protocol.message.TextAccess;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

/**
 * Value editing dialog.
 *
 */
class SetValueDialog extends JDialog {

	private SetValuePanel valuePanel;

	private transient Device device;

	private Variable variable;

	private SNTreeNode node;

	SetValueDialog(final Device device, final Variable var, final SNTreeNode node) {

		// Application modality blocks input to the other windows of the application while the
		// dialog is visible.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

		// The dialog opens with its top-left corner at the mouse pointer; the 200x300 size is
		// replaced when reinit calls pack.
		final PointerInfo pointerInfo = MouseInfo.getPointerInfo();
		final Point location = pointerInfo.getLocation();
		final int x = (int) location.getX();
		final int y = (int) location.getY();
		setBounds(x, y, 200, 300);
		setResizable(false);

		final JPanel panel = new JPanel();
		final ImageIcon image = new ImageIcon(getClass().getResource(CacheValueHelper.getInstance().getMainIconPath()));
		setIconImage(image.getImage());

		getContentPane().add(panel, BorderLayout.SOUTH);
		panel.setLayout(new FlowLayout(FlowLayout.RIGHT));

		final JButton okButton = new JButton("OK");
		okButton.addActionListener(e -> processOKAction());
		okButton.setActionCommand("OK");
		panel.add(okButton);

		final JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> setVisible(false));
		cancelButton.setActionCommand("Cancel");
		panel.add(cancelButton);

		final Action escapeAction = new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				setVisible(false);
			}
		};

		// Escape only hides the dialog, like Cancel, and does not dispose it, so it can be shown
		// again after reinit.
		getRootPane().registerKeyboardAction(escapeAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		reinit(device, var, node);
	}

	/**
	 * The device must be stored before the new SetValuePanel is built, because the panel's
	 * constructor reads the device's message parser. The old panel is removed before the new one
	 * is added to the content pane. pack then sizes the dialog to the new panel.
	 */
	public void reinit(final Device dev, final Variable var, final SNTreeNode node) {
		setTitle("Modify " + var.getShortName());
		device = dev;
		variable = var;
		this.node = node;

		if (valuePanel != null) {
			remove(valuePanel);
		}
		valuePanel = new SetValuePanel(var);
		getContentPane().add(valuePanel);
		pack();
	}

	public void focusValue() {
		if (valuePanel != null) {
			valuePanel.requestFocus();
		}
	}

	/**
	 * A non-null node selects the vector path; otherwise the stored variable is written. The
	 * dialog hides straight away and does not wait for the background write.
	 */
	private void processOKAction() {
		// set the value, vector nodes are handled separately
		if (node != null) {
			setVectorValue(node, Variable.removeformatFromListValue(valuePanel.getValue()));
		} else {
			setValue(variable, Variable.removeformatFromListValue(valuePanel.getValue()));
		}

		setVisible(false);
	}

	/**
	 * Prepare the vector modification and send the request in the background.
	 *
	 * @param node  The vector node to modify.
	 * @param value The value to be set.
	 */
	private void setVectorValue(final SNTreeNode node, final String value) {
		// prepareVectorSet runs on the calling thread, and only the device request runs on the
		// executor, with no delay.
		TextAccess.prepareVectorSet(node, value);
		DefaultScheduledExecutor.getExecutor().schedule(() -> {

			final Variable var = node.getUserObject();
			var.setStatus(MessageStatus.WAITING_FEEDBACK);
			try {
				final String res = device.getTextAccess().setAndForceValue(node, DeviceAccess.getFullFilters());
				// Any reply text containing Error marks the variable ERROR; on any other reply
				// this task leaves the status at WAITING_FEEDBACK.
				if (res.contains("Error")) {
					var.setStatus(MessageStatus.ERROR);
				}
			} catch (final Exception ex) {
				var.setStatus(MessageStatus.ERROR);
			}
		}, 0, TimeUnit.MILLISECONDS);
	}

	/**
	 * Send value modification request for the variable in the background.
	 *
	 * @param var   the variable to modify
	 * @param value The value to be set.
	 */
	private void setValue(final Variable var, final String value) {
		final String fval = Variable.removeformatFromListValue(value);
		DefaultScheduledExecutor.getExecutor().schedule(() -> {

			var.setStatus(MessageStatus.WAITING_FEEDBACK);
			try {
				final String res = device.getTextAccess().setAndForceValue(var.getName(), fval, false, DeviceAccess.getFullFilters());
				if (res.contains("Error")) {
					var.setStatus(MessageStatus.ERROR);
				}
			} catch (final Exception ex) {
				var.setStatus(MessageStatus.ERROR);
			}
		}, 0, TimeUnit.MILLISECONDS);
	}

	/**
	 * Internal panel for Variable value modification.
	 */
	private class SetValuePanel extends JPanel implements ActionListener {

		private final JTextField field;

		private final List<JRadioButton> buttons = new ArrayList<>();

		SetValuePanel(final Variable var) {
			setSize(500, 400);
			setBorder(new EmptyBorder(5, 5, 5, 5));
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

			field = new JTextField(25);
			field.addActionListener(e -> processOKAction());

			add(field);

			// A positive maximum from the message parser installs a JFieldLimit document; zero or
			// a negative value leaves the field unlimited. setText comes after, so the initial
			// value goes into the limited document.
			int max = device.getMessageParser().getMaximumValueLength(var.getName());
			if (max > 0) {
				field.setDocument(new JFieldLimit(max));
			}

			field.setText(var.getFormattedValueString());
			field.addFocusListener(new FocusListener() {
				@Override
				public void focusLost(final FocusEvent event) {
					// nothing to do here
				}

				@Override
				public void focusGained(final FocusEvent event) {
					// Selecting all text on focus lets the user overwrite the current value by
					// typing.
					field.selectAll();
				}
			});

			final ButtonGroup group = new ButtonGroup();
			// Radio buttons appear only when the variable has list values. More than 10 values are
			// laid out in three columns, so 12 values give 4 rows of 3; otherwise the values fill
			// a single column.
			final String[] listValues = var.getFormattedListValues();
			if (listValues != null) {
				final JPanel buttonPanel = new JPanel();
				add(buttonPanel);
				final GridLayout layout = new GridLayout(0, listValues.length > 10 ? 3 : 1);
				buttonPanel.setLayout(layout);
				for (final String v : listValues) {
					final JRadioButton button = new JRadioButton(v);
					group.add(button);
					buttonPanel.add(button);
					buttons.add(button);
					button.addActionListener(this);
					// The button matching the current value starts selected. setSelected fires no
					// action event, so this does not submit the value.
					if (v.equals(var.getFormattedValueString())) {
						button.setSelected(true);
					}
				}
			}
		}

		public String getValue() {
			return field.getText();
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			for (final JRadioButton button : buttons) {
				if (button.isSelected()) {
					field.setText(button.getText());
					processOKAction();
				}
			}
		}
	}
}
