/*
 * Builds a non-modal dialog that edits a ScopeMultiRender. setScope copies the scope's render mode
 * and pass count into the controls, and OK writes mode, passes and the sync flag back through
 * applySettings before hiding the dialog. Cancel only hides it, so edits are dropped and the next
 * setScope reloads the scope's values. The dialog is hidden rather than disposed, so it can be
 * shown again for the same or another scope.
 */
package org.melnolin.apps.desktop.idm.graphic;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

import org.melnolin.apps.desktop.idm.scope.ScopeRenderMode;
import org.melnolin.apps.desktop.idm.swingx.util.GridBagConstraintsCreator;

/**
 * Settings dialog of the scope: render mode, number of DPO passes and sync.
 */
@SuppressWarnings("serial")
public class ScopeSettingsDialog extends JDialog {

	private final JComboBox<ScopeRenderMode> modeBox = new JComboBox<>(ScopeRenderMode.values());
	/**
	 * Starts at 5 with a range of 1 to 100 in steps of 1; setScope replaces the start value with
	 * the scope's own.
	 */
	private final JSpinner passesSpinner = new JSpinner(new SpinnerNumberModel(5, 1, 100, 1));
	/**
	 * Checked at creation; setScope does not load this box, so it keeps the state last chosen in
	 * this dialog.
	 */
	private final JCheckBox syncBox = new JCheckBox("Sync", true);
	private ScopeMultiRender scope;

	public ScopeSettingsDialog(ScopeMultiRender scope, Frame owner) {
		super(owner, "Scope Settings");
		setResizable(false);
		getContentPane().setLayout(new BorderLayout());

		JPanel contentPanel = new JPanel(new GridBagLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		addRow(contentPanel, 0, new JLabel("Render mode:"), modeBox);
		addRow(contentPanel, 1, new JLabel("DPO passes:"), passesSpinner);
		contentPanel.add(syncBox, GridBagConstraintsCreator.creator().anchor(GridBagConstraints.WEST)
				.insets(new Insets(0, 5, 5, 5)).gridx(0).gridy(2).gridwidth(2).get());

		JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton okButton = new JButton("OK");
		okButton.addActionListener(e -> {
			applySettings();
			setVisible(false);
		});
		buttonPane.add(okButton);
		getRootPane().setDefaultButton(okButton);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> setVisible(false));
		buttonPane.add(cancelButton);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		// Called before pack, so the combo box and spinner already hold the scope's values when
		// the layout is sized.
		setScope(scope);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Sets the scope the dialog edits and shows its settings.
	 */
	public void setScope(ScopeMultiRender scope) {
		this.scope = scope;
		modeBox.setSelectedItem(scope.getRenderMode());
		passesSpinner.setValue(scope.getMaxPases());
	}

	private void applySettings() {
		scope.setRenderMode((ScopeRenderMode) modeBox.getSelectedItem());
		// The cast to Integer holds because the spinner model was built from int values.
		scope.setMaxPasses((Integer) passesSpinner.getValue());
		scope.setSync(syncBox.isSelected());
	}

	/**
	 * Puts a left-aligned label in column 0 and the field, stretched horizontally, in column 1 of
	 * the given grid row.
	 */
	private static void addRow(JPanel panel, int row, JLabel label, Component field) {
		panel.add(label, GridBagConstraintsCreator.creator().anchor(GridBagConstraints.WEST)
				.insets(new Insets(0, 5, 5, 5)).gridx(0).gridy(row).get());
		panel.add(field, GridBagConstraintsCreator.creator().fill(GridBagConstraints.HORIZONTAL)
				.insets(new Insets(0, 5, 5, 5)).gridx(1).gridy(row).get());
	}
}
