/*
 * Common layout for settings panels: a bold title and separator at the top, a content grid in the
 * center and an Apply button at the bottom. Subclasses fill contentPanel, override
 * performApplyButtonAction and refreshSettings, and attach textListener or boxListener to their
 * inputs. Any edit enables Apply. Pressing Apply runs the subclass action and then disables the
 * button until the next change.
 */
package org.melnolin.apps.desktop.idm.screen;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Base class for settings panels.
 *
 */
public class SettingsPanelBase extends JPanel {

	protected JPanel buttonPanel;

	protected JPanel contentPanel;

	protected JPanel titlePanel;

	protected JLabel titleLabel;

	protected JSeparator separator;

	protected JButton applyButton;

	/**
	 * The same listener instance serves every text field of a subclass; each insert, removal or
	 * attribute change enables Apply.
	 */
	protected TextListener textListener = new TextListener();

	protected BoxListener boxListener = new BoxListener();

	protected static final String TAG = "SettingsPanel"; //$NON-NLS-1$

	public SettingsPanelBase() {
		setBorder(new EmptyBorder(5, 5, 5, 5));
		setLayout(new BorderLayout(0, 0));

		buttonPanel = new JPanel();
		add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));

		applyButton = new JButton("Apply"); //$NON-NLS-1$
		applyButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// The subclass action runs first and Apply is disabled afterwards, so the button
				// stays enabled while the action runs.
				performApplyButtonAction(e);
				applyButton.setEnabled(false);
			}
		});
		buttonPanel.add(applyButton);

		contentPanel = new JPanel();
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		add(contentPanel, BorderLayout.CENTER);
		// Single-cell grid; subclasses install their own GridBagLayout on contentPanel.
		final GridBagLayout gbl_contentPanel = new GridBagLayout();
		gbl_contentPanel.columnWidths = new int[] { 0 };
		gbl_contentPanel.rowHeights = new int[] { 0 };
		gbl_contentPanel.columnWeights = new double[] { Double.MIN_VALUE };
		gbl_contentPanel.rowWeights = new double[] { Double.MIN_VALUE };
		contentPanel.setLayout(gbl_contentPanel);

		titlePanel = new JPanel();
		titlePanel.setBorder(new EmptyBorder(5, 5, 10, 5));
		add(titlePanel, BorderLayout.NORTH);
		titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.Y_AXIS));

		titleLabel = new JLabel("Title"); //$NON-NLS-1$
		titleLabel.setFont(new Font("Tahoma", Font.BOLD, 14)); //$NON-NLS-1$
		titlePanel.add(titleLabel);

		separator = new JSeparator();
		titlePanel.add(separator);

		// Apply starts disabled, so it turns on only after an edit.
		applyButton.setEnabled(false);
	}

	protected void performRestoreDefaultsButtonAction(final ActionEvent e) {
		// perform action only in successors
	}

	protected void performApplyButtonAction(final ActionEvent e) {
		// perform action only in successors
	}

	/**
	 * Disables Apply, treating the values now shown as saved; subclasses call this after loading
	 * their values.
	 */
	public void refreshSettings() {
		applyButton.setEnabled(false);
	}

	/**
	 * Only ever enables the button, so repeated change events while it is already enabled have no
	 * effect.
	 */
	private void notifyChange() {
		if (!applyButton.isEnabled()) {
			applyButton.setEnabled(true);
		}
	}

	/**
	 * Text field listener.
	 */
	protected class TextListener implements DocumentListener {
		@Override
		public void insertUpdate(final DocumentEvent e) {
			notifyChange();
		}

		@Override
		public void removeUpdate(final DocumentEvent e) {
			notifyChange();
		}

		@Override
		public void changedUpdate(final DocumentEvent e) {
			notifyChange();
		}
	}

	/**
	 * Box item listener.
	 */
	protected class BoxListener implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent e) {
			notifyChange();
		}

	}
}
