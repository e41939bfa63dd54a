/*
 * Dialog for changing a RecordTable's history sample limit and UTC flag. The constructor lays out
 * a three-row grid with a heading, a number field and a check box, adds OK and Cancel buttons, and
 * then calls setTable to copy the table's current values into the controls. OK parses the field,
 * writes both settings back to that table and refreshes it. Both buttons hide and dispose the
 * dialog.
 */
package org.melnolin.apps.desktop.idm;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.text.NumberFormatter;

import org.melnolin.apps.desktop.idm.screen.RecordTable;
import org.melnolin.apps.desktop.idm.swingx.util.GridBagConstraintsCreator;
import org.melnolin.apps.desktop.idm.swingx.util.JLabelCreator;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public final class HistoryDialog extends JDialog {
	
	private final JTextField samplesField;
	private final JCheckBox utcBox;
	private RecordTable table;

	/**
	 * Create the dialog.
	 */
	public HistoryDialog(RecordTable table) {
		setResizable(false);
		setTitle("Records Settings");
	
		// The icon path comes from CacheValueHelper and is resolved through this class's
		// getResource.
		ImageIcon image = new ImageIcon(getClass().getResource(CacheValueHelper.getInstance().getMainIconPath()));
		setIconImage(image.getImage());
		
		setBounds(100, 100, 360, 160);
		getContentPane().setLayout(new BorderLayout());
		JPanel contentPanel = new JPanel();
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(createLayout());
				
		{
			contentPanel.add(
				JLabelCreator.creator("Enter History Table settings")
				.font(new Font("Trebuchet MS", Font.PLAIN, 11)).get(), 
				GridBagConstraintsCreator.creator()
				.ipady(10).anchor(GridBagConstraints.WEST).gridwidth(2).insets(new Insets(0, 5, 5, 0))
				.gridx(0).gridy(0).get());
		}
		
		{
			contentPanel.add(
				JLabelCreator.creator("Records sample count:").font(new Font("Tahoma", Font.PLAIN, 11)).get(), 
				GridBagConstraintsCreator.creator().anchor(GridBagConstraints.WEST).ipadx(5).insets(new Insets(0, 5, 5, 5)).gridx(0).gridy(1).get());
		}
		
		{
			// The formatter limits this field to non-negative integers while the user types; see
			// createNumberFormatter.
			samplesField = new JFormattedTextField(createNumberFormatter());
			contentPanel.add(samplesField, 
					GridBagConstraintsCreator.creator().anchor(GridBagConstraints.WEST).insets(new Insets(0, 5, 5, 0))
					.ipadx(5).fill(GridBagConstraints.HORIZONTAL).gridx(1).gridy(1).get());
		}
		
		{
			utcBox = new JCheckBox("UTC after format");
			contentPanel.add(utcBox, 
					GridBagConstraintsCreator.creator().anchor(GridBagConstraints.WEST)
					.gridwidth(2).insets(new Insets(0, 0, 5, 5)).gridx(0).gridy(2).get());
		}
		
		{
			getContentPane().add(createButtonPane(), BorderLayout.SOUTH);
		}

		setTable(table);
	}

	/**
	 * A null table is ignored, so the controls keep their defaults and the table field keeps its
	 * previous value.
	 */
	public void setTable(RecordTable table) {
		if (table == null) {
			return;
		}

		this.table = table;
		
		// Written with Integer.toString, so a limit of 5000 shows as "5000" with no grouping
		// separator.
		samplesField.setText(Integer.toString(table.getMaxHistorySize()));
		utcBox.setSelected(table.isUTCFormat());
	}
	
	private JPanel createButtonPane() {
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		JButton okButton = new JButton("OK");
		okButton.addActionListener(e -> {
			try {
				// The text is parsed again here rather than read from the field's value. For
				// example, "250" sets a limit of 250, then the UTC flag is applied and the table
				// is refreshed.
				int limit = NumberFormat.getIntegerInstance().parse(samplesField.getText()).intValue();
				table.setMaxHistorySize(limit);
				table.setUTCFormat(utcBox.isSelected());
				table.refreshTable(-2, -1);
			} catch (Exception e1) {
				Notification.report(this.toString(), Severity.WARNING, "Invalid History size limit input");
			}
			
			setVisible(false);
			dispose();
		});
		
		okButton.setActionCommand("OK");
		buttonPane.add(okButton);
		// Making OK the default button lets Enter confirm the dialog.
		getRootPane().setDefaultButton(okButton);
		
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> {
			setVisible(false);
			dispose();
		});
		cancelButton.setActionCommand("Cancel");
		buttonPane.add(cancelButton);
		
		return buttonPane;
	}
	
	private static GridBagLayout createLayout() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] {0, 0, 0};
		gridBagLayout.rowHeights = new int[] {0, 0, 0, 0};
		// Column 1 has weight 1.0 and takes all extra width, so the number field stretches; rows
		// with weight 0.0 keep their preferred heights.
		gridBagLayout.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		
		return gridBagLayout;
	}
	
	private static NumberFormatter createNumberFormatter() {
		NumberFormatter result = new NumberFormatter(NumberFormat.getIntegerInstance()) {
			@Override
			public Object stringToValue(String text) throws ParseException {
				// Mapping empty text to null lets the user clear the field completely. Without it,
				// the setting below would reject deleting the last digit, because "" cannot be
				// parsed.
				return text.isEmpty() ? null : super.stringToValue(text);
			}
		};
		
		result.setValueClass(Integer.class);
		// With invalid edits disallowed, each keystroke whose result does not parse as an integer
		// is refused as it is typed, and the minimum of 0 excludes negative values.
		result.setAllowsInvalid(false);
		result.setMinimum(0);
		
		return result;
	}
}
