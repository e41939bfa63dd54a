/*
 * A Swing panel that shows a message-layer handler's status and pending-message counts and lets
 * the user edit its timeout and retry count. setMessageHandler stores the handler, refreshes the
 * labels through update, and fills both text fields from the handler's getters. Pressing Enter in
 * a field and clicking its Update button both go to the same method, which parses the text, takes
 * its absolute value, passes it to the handler and then rewrites the field from the handler. Until
 * a handler has been set, every button and field action does nothing.
 */
package org.melnolin.apps.desktop.idm.protocol;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.melnolin.sn.protocol.message.SNMessageProtocol;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public class MessageProtocolView extends BaseProtocolView
{

	/**
	 * Tag passed to Notification.report, so input warnings from this panel can be told apart from
	 * others.
	 */
	private static final String					TAG				= "Message Layer Screen";																										;
	private JLabel								statusLabel		;
	private JLabel								advancedLabel		;
	/**
	 * Stays null until setMessageHandler gets a non-null argument; every listener checks it before
	 * use.
	 */
	private SNMessageProtocol						handler			= null;
	private JButton								resetButton		;
	private JLabel								timeoutLabel		;
	private JLabel								retryLabel		;

	private JTextField							textField			;

	private JTextField							timeoutField		;
	
	private JTextField							retryField		;
	private JButton								timeoutButton		;
	private JButton								retryButton		;
	
	public MessageProtocolView()
	{
	
		setBorder(BorderFactory.createLineBorder(new Color(238, 238, 238), 20));
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Three columns hold components, the first at least 132 pixels wide; the fourth entry and
		// the last row entry, weighted Double.MIN_VALUE, hold no component.
		gridBagLayout.columnWidths = new int[] {132, 0, 0, 0};
		gridBagLayout.rowHeights = new int[] {0, 0, 0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[] {0.0, 0.0, 0.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		JLabel labelTitle = new JLabel("Message Layer Status");
		labelTitle.setFont(new Font("Tahoma", Font.PLAIN, 13));
		GridBagConstraints gbc_Title = new GridBagConstraints();
		gbc_Title.gridwidth = 3;
		gbc_Title.ipady = 5;
		gbc_Title.insets = new Insets(0, 0, 5, 0);
		gbc_Title.fill = GridBagConstraints.HORIZONTAL;
		gbc_Title.gridx = 0;
		gbc_Title.gridy = 0;
		add(labelTitle, gbc_Title);
		
		statusLabel = new JLabel(" ");
		GridBagConstraints gbc_statusLabel = new GridBagConstraints();
		gbc_statusLabel.gridwidth = 3;
		gbc_statusLabel.anchor = GridBagConstraints.WEST;
		gbc_statusLabel.ipady = 5;
		gbc_statusLabel.insets = new Insets(0, 0, 5, 0);
		gbc_statusLabel.gridx = 0;
		gbc_statusLabel.gridy = 1;
		add(statusLabel, gbc_statusLabel);
		
		advancedLabel = new JLabel(" ");
		GridBagConstraints gbc_advancedLabel = new GridBagConstraints();
		gbc_advancedLabel.gridwidth = 3;
		gbc_advancedLabel.anchor = GridBagConstraints.WEST;
		gbc_advancedLabel.ipady = 5;
		gbc_advancedLabel.insets = new Insets(0, 0, 5, 0);
		gbc_advancedLabel.gridx = 0;
		gbc_advancedLabel.gridy = 2;
		add(advancedLabel, gbc_advancedLabel);
			
		// Created here but added to the grid only at the end of the constructor, in row 5 below
		// the retry row.
		resetButton = new JButton("Reset State");
		resetButton.addActionListener(e->{
			
			// The argument true is passed through unchanged; its meaning lies in resetParameters.
			if (handler != null)
				handler.resetParameters(true);
				
		});
		
		timeoutLabel = new JLabel("Message Timeout");
		GridBagConstraints gbc_timeoutLabel = new GridBagConstraints();
		gbc_timeoutLabel.anchor = GridBagConstraints.WEST;
		gbc_timeoutLabel.insets = new Insets(0, 0, 5, 5);
		gbc_timeoutLabel.gridx = 0;
		gbc_timeoutLabel.gridy = 3;
		add(timeoutLabel, gbc_timeoutLabel);
		
		timeoutField = new JTextField();
		// A JTextField fires its action on Enter, so typing a value and pressing Enter acts the
		// same as clicking the Update button beside it.
		timeoutField.addActionListener(e->{
			updateTimeout();
		});
		GridBagConstraints gbc_timeoutField = new GridBagConstraints();
		gbc_timeoutField.anchor = GridBagConstraints.WEST;
		gbc_timeoutField.insets = new Insets(0, 0, 5, 5);
		gbc_timeoutField.gridx = 1;
		gbc_timeoutField.gridy = 3;
		add(timeoutField, gbc_timeoutField);
		timeoutField.setColumns(10);
		
		timeoutButton = new JButton("Update");
		timeoutButton.addActionListener(e->{
			updateTimeout();
		});
		GridBagConstraints gbc_timeoutButton = new GridBagConstraints();
		gbc_timeoutButton.anchor = GridBagConstraints.WEST;
		gbc_timeoutButton.insets = new Insets(0, 0, 5, 0);
		gbc_timeoutButton.gridx = 2;
		gbc_timeoutButton.gridy = 3;
		add(timeoutButton, gbc_timeoutButton);
		
		retryLabel = new JLabel("Message Retry Count");
		GridBagConstraints gbc_retryLabel = new GridBagConstraints();
		gbc_retryLabel.anchor = GridBagConstraints.WEST;
		gbc_retryLabel.insets = new Insets(0, 0, 5, 5);
		gbc_retryLabel.gridx = 0;
		gbc_retryLabel.gridy = 4;
		add(retryLabel, gbc_retryLabel);
		
		retryField = new JTextField();
		retryField.addActionListener(e->{
			updateRetry();
		});
		GridBagConstraints gbc_retryField = new GridBagConstraints();
		gbc_retryField.anchor = GridBagConstraints.WEST;
		gbc_retryField.insets = new Insets(0, 0, 5, 5);
		gbc_retryField.gridx = 1;
		gbc_retryField.gridy = 4;
		add(retryField, gbc_retryField);
		retryField.setColumns(10);
		
		retryButton = new JButton("Update");
		retryButton.addActionListener(e->{
			updateRetry();
		});
		GridBagConstraints gbc_retryButton = new GridBagConstraints();
		gbc_retryButton.anchor = GridBagConstraints.WEST;
		gbc_retryButton.insets = new Insets(0, 0, 5, 0);
		gbc_retryButton.gridx = 2;
		gbc_retryButton.gridy = 4;
		add(retryButton, gbc_retryButton);
		GridBagConstraints gbc_resetButton = new GridBagConstraints();
		gbc_resetButton.insets = new Insets(0, 0, 0, 5);
		gbc_resetButton.anchor = GridBagConstraints.NORTHWEST;
		gbc_resetButton.gridx = 0;
		gbc_resetButton.gridy = 5;
		add(resetButton, gbc_resetButton);	
		
		
	}
	
	/**
	 * A null argument is ignored and the previous handler stays in place. The handler is stored
	 * before update() runs, because update reads the field.
	 */
	public void setMessageHandler(SNMessageProtocol handler)
	{
	
		if (handler != null)
		{
			this.handler = handler;
			update();
			// The text fields are filled only here and after an edit, never in update(), so a
			// refresh of the labels does not overwrite what the user is typing.
			timeoutField.setText(""+handler.getTimeout());
			retryField.setText(""+handler.getMaxRetryCount());
		}
		
	}
	
	@Override
	protected void update()
	{
	
		if (handler != null)
		{
			statusLabel.setText(handler.getStatus(false));
			// Builds text such as "Pending Messages: 3, Max: 10" from the two counts.
			advancedLabel.setText("Pending Messages: " + handler.getPendingMessageCount() + ", Max: " + handler.getMaximumPendingMessageCount());
		}
		
	}

	private void updateTimeout()
	{
		if (handler != null)
		{
			try
			{
				// For example, "-500" parses to -500, and Math.abs makes it 500 before
				// setTimeout(500) is called. Text such as "abc" makes parseInt throw, so
				// setTimeout is not called and a warning is reported.
				handler.setTimeout(Math.abs(Integer.parseInt(timeoutField.getText())));
			}
			catch (Exception ex)
			{
				Notification.report(TAG, Severity.WARNING, "Invalid timeout input");
			}
			// This line runs whether or not parsing succeeded, so bad input is replaced by the
			// value the handler actually holds.
			timeoutField.setText(""+handler.getTimeout()); // coerce text field into correct range
		}
	}

	/**
	 * Works the same way as updateTimeout, for the retry count: "-3" becomes 3 before
	 * setMaxRetryCount is called.
	 */
	private void updateRetry()
	{
		if (handler != null)
		{
			try
			{
				handler.setMaxRetryCount(Math.abs(Integer.parseInt(retryField.getText())));
			}
			catch (Exception ex)
			{
				Notification.report(TAG, Severity.WARNING, "Invalid retry count input");
			}
			retryField.setText(""+handler.getMaxRetryCount()); // coerce text field into correct range
		}
	}

}
