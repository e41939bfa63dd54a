/*
 * A Swing panel that shows a physical-layer handler's description, state, communication parameters
 * and status, and can turn its data dump on or off. setPhysicalHandler unregisters the panel from
 * the previous handler, registers it with the new one, and fills the labels through update. The
 * handler then calls postUpdate, and TRACE outputs refresh the labels while the panel is on
 * screen. The constructor flag decides whether the dump checkbox is offered.
 */
package org.melnolin.apps.desktop.idm.protocol;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.utilities.OutputCallable;

public class PhysicalProtocolView extends BaseProtocolView implements OutputCallable
{

	private static final String		TITLE		= "Physical Layer Status: ";
	private JLabel					statusLabel;
	private JLabel					titleLabel;
	private JCheckBox				chckbxDump;
	private SNPhysicalProtocol		snHandler	= null;
	private JLabel					modeLabel;
	private JLabel parameterLabel;

	/**
	 * When advanced is false, the dump checkbox is both disabled and hidden, so the user can never
	 * toggle it.
	 */
	public PhysicalProtocolView(boolean advanced)
	{
		setBorder(BorderFactory.createLineBorder(new Color(238, 238, 238), 20));
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] {0, 0};
		gridBagLayout.rowHeights = new int[] {0, 0, 0, 0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[] {1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);

		titleLabel = new JLabel(TITLE);
		titleLabel.setFont(new Font("Tahoma", Font.PLAIN, 13));
		GridBagConstraints gbc_titleLabel = new GridBagConstraints();
		gbc_titleLabel.ipady = 5;
		gbc_titleLabel.insets = new Insets(0, 0, 5, 0);
		gbc_titleLabel.fill = GridBagConstraints.HORIZONTAL;
		gbc_titleLabel.gridx = 0;
		gbc_titleLabel.gridy = 0;
		add(titleLabel, gbc_titleLabel);

		modeLabel = new JLabel(" ");
		GridBagConstraints gbc_modeLabel = new GridBagConstraints();
		gbc_modeLabel.ipady = 5;
		gbc_modeLabel.anchor = GridBagConstraints.WEST;
		gbc_modeLabel.insets = new Insets(0, 0, 5, 0);
		gbc_modeLabel.gridx = 0;
		gbc_modeLabel.gridy = 1;
		add(modeLabel, gbc_modeLabel);

		parameterLabel = new JLabel("Parameters: ");
		GridBagConstraints gbc_parameterLabel= new GridBagConstraints();
		gbc_parameterLabel.ipady = 5;
		gbc_parameterLabel.anchor = GridBagConstraints.WEST;
		gbc_parameterLabel.insets = new Insets(0, 0, 5, 0);
		gbc_parameterLabel.gridx = 0;
		gbc_parameterLabel.gridy = 2;
		add(parameterLabel, gbc_parameterLabel);
		
		statusLabel = new JLabel(" ");
		GridBagConstraints gbc_statusLabel = new GridBagConstraints();
		gbc_statusLabel.anchor = GridBagConstraints.WEST;
		gbc_statusLabel.ipady = 5;
		gbc_statusLabel.insets = new Insets(0, 0, 5, 0);
		gbc_statusLabel.gridx = 0;
		gbc_statusLabel.gridy = 3;
		add(statusLabel, gbc_statusLabel);

		
		chckbxDump = new JCheckBox("Dump Data");
		GridBagConstraints gbc_chckbxDump = new GridBagConstraints();
		gbc_chckbxDump.anchor = GridBagConstraints.WEST;
		gbc_chckbxDump.gridx = 0;
		gbc_chckbxDump.gridy = 4;
		add(chckbxDump, gbc_chckbxDump);
		// An ActionListener fires only on user clicks, not on setSelected, so update() can mirror
		// the handler's flag into the box without calling setDumpData back.
		chckbxDump.addActionListener(event->{
				if(snHandler != null)
					snHandler.setDumpData(chckbxDump.isSelected());
		});
		
		if(!advanced)
		{
			chckbxDump.setEnabled(false);
			chckbxDump.setVisible(false);
		}
		
		
	}

	/**
	 * The panel is unregistered from the old handler first, so the old handler does not keep
	 * calling postUpdate. A null argument returns right after that step.
	 */
	public void setPhysicalHandler(SNPhysicalProtocol handler)
	{
		if(this.snHandler != null)
			this.snHandler.removeOutputCallable(this); // avoid leaks
		
		if(handler == null)
			return;
		
		this.snHandler = handler;
		
		handler.addOutputCallable(this);
		// Replaces the TITLE text with the handler's own string form.
		titleLabel.setText(handler.toString());
		
		update();

	}

	@Override
	protected void update()
	{
	
		if (snHandler != null)
		{
			chckbxDump.setSelected(snHandler.isDumpEnabled());
			statusLabel.setText(snHandler.getStatus(false));
			
			modeLabel.setText(snHandler.getState().toString());
			parameterLabel.setText(snHandler.getCommunicationParameters());

		}
	
	}

	/**
	 * Called by the handler it is registered with. Outputs are ignored while the panel is not
	 * showing, and only TRACE outputs trigger a re-read of the handler.
	 */
	@Override
	public void postUpdate(String module, OutputType type, String update, String device)
	{
	
		if (!isShowing())
			return;
		
		if (type == OutputType.TRACE)
			update();
		
	}

}
