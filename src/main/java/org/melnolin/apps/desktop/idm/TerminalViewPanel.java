package org.melnolin.apps.desktop.idm;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.io.CommandInterpreter;
import org.melnolin.sn.io.CommandInterpreter.CommandAccess;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.frame.SNFrameProtocol;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.services.GlobalCommandInterpreter;
import org.melnolin.utilities.LocaleUtil;
import org.melnolin.utilities.OutputCallable;
import org.melnolin.utilities.config.ConfigHandler;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

/**
 * Terminal tab of the protocol view: shows the output of the adapter and of the command interpreter, 
 * sends typed commands to the command interpreter and any other typed line to the physical adapter.
 */
public class TerminalViewPanel extends JPanel implements OutputCallable {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger(TerminalViewPanel.class);
	private static final String PHY = "phy";
	/** The preset ConfigHandler reads for an adapter without one */
	private static final String DEFAULT_PRESET = "default_preset";
	/** Number of characters kept in the output area */
	private static final int MAX_LENGTH = 200000;

	private final OutputCallable owner;
	private final JTextArea outputArea = new JTextArea();
	private final JTextField inputField = new JTextField();

	private transient CommandInterpreter commandInterpreter;
	private transient ConfigHandler config;
	private transient SNPhysicalProtocol phy;
	private boolean autoScroll = true;

	/**
	 * Creates the terminal and registers the owner for activity notifications.
	 * 
	 * @param owner receives the output of the commands entered here
	 * @param inter command interpreter of the <code>$commands</code>
	 * @param config configuration holding the preset settings
	 * @param phy physical adapter the typed text is sent to, may be null
	 */
	public TerminalViewPanel(OutputCallable owner, CommandInterpreter inter, ConfigHandler config, SNPhysicalProtocol phy) {
		super(new BorderLayout(0, 5));
		this.owner = owner;

		outputArea.setEditable(false);
		outputArea.setLineWrap(true);
		outputArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		outputArea.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Any click in the output stops following new output until setAutoScroll() is
				// called.
				autoScroll = false;
			}
		});
		add(new JScrollPane(outputArea), BorderLayout.CENTER);

		inputField.addActionListener(e -> {
			processInput(inputField.getText());
			inputField.setText("");
		});
		add(inputField, BorderLayout.SOUTH);

		// The owner is registered for all activity reports, not only this terminal's commands.
		ActivityNotification.addOutputCallable(owner);
		reinitHandlers(inter, config, phy);
	}

	/**
	 * Binds the terminal to the given interpreter, configuration and physical adapter.
	 */
	public void reinitHandlers(CommandInterpreter inter, ConfigHandler config, SNPhysicalProtocol phy) {
		// Detaches from the previous interpreter first, so output is not received from both.
		closeTerminal();
		this.commandInterpreter = inter;
		this.config = config;
		this.phy = phy;

		if (inter instanceof GlobalCommandInterpreter) {
			((GlobalCommandInterpreter) inter).addOutputCallable(this);
		}
	}

	/**
	 * Unregisters the terminal from the command interpreter output.
	 */
	public void closeTerminal() {
		if (commandInterpreter instanceof GlobalCommandInterpreter) {
			((GlobalCommandInterpreter) commandInterpreter).removeOutputCallable(this);
		}
	}

	/**
	 * Scrolls to the end of the output and follows new output again.
	 */
	public void setAutoScroll() {
		autoScroll = true;
		outputArea.setCaretPosition(outputArea.getDocument().getLength());
	}

	/**
	 * Sets a terminal option, see <code>$setEditOptions</code>: echo, dump, CRC, ping or regional.
	 * 
	 * @return 0 if set, -1 for an unknown option or a missing adapter
	 */
	public int handleEditSettings(String option, boolean enable) {
		// Without an adapter or preset, settings go to the default preset.
		String preset = phy != null && phy.getPreset() != null ? phy.getPreset() : DEFAULT_PRESET;

		// Echo and regional work without an adapter; the other options return -1 when phy is null.
		if ("echo".equalsIgnoreCase(option)) {
			config.setEchoMode(preset, enable);
		} else if ("regional".equalsIgnoreCase(option)) {
			LocaleUtil.setUseLocalSettings(enable);
			config.setMiscBooleanValue(LocaleUtil.LOCALE_ENABLED, enable);
		} else if (phy == null) {
			return -1;
		} else if ("dump".equalsIgnoreCase(option)) {
			// Dump applies to the adapter only and is not written to the configuration.
			phy.setDumpData(enable);
		} else if ("ping".equalsIgnoreCase(option)) {
			phy.setHeartbeatPing(enable);
			config.setHeartbeatPingMode(preset, enable);
		} else if ("crc".equalsIgnoreCase(option)) {
			// CRC checking is set on every frame layer bound above the adapter.
			for (SNProtocol upper : phy.getUpperBinds()) {
				if (upper instanceof SNFrameProtocol) {
					((SNFrameProtocol) upper).setCheckCRC(enable);
				}
			}
			config.setCRCMode(preset, enable);
		} else {
			return -1;
		}

		logger.debug("Edit option " + option + ": " + enable);
		return 0;
	}

	/**
	 * Runs a typed line: a command or alias goes to the command interpreter, any other text to the adapter.
	 */
	void processInput(String line) {
		// config must be set; with no adapter the echo mode of a null preset is read.
		boolean echo = config.getEchoMode(phy != null ? phy.getPreset() : null);

		if (echo) {
			append(line, true);
		}

		if (commandInterpreter.isCommand(line) || commandInterpreter.isAlias(line)) {
			Properties params = new Properties();

			if (phy != null && phy.getID() != null) {
				params.setProperty(PHY, phy.getID());
			}

			// Results go to the owner; the adapter ID, when known, is passed as the "phy"
			// parameter.
			commandInterpreter.scheduleCommand(line, true, echo, owner, CommandAccess.TERMINAL, params);
		} else if (phy != null) {
			// Captured so a later reinitHandlers cannot redirect a send already queued.
			final SNPhysicalProtocol target = phy;
			// The adapter's line break is appended; getBytes() uses the platform default charset.
			final byte[] data = (line + target.getLineBreak()).getBytes();
			// Sent on the executor so the event dispatch thread never waits on the adapter.
			DefaultScheduledExecutor.getExecutor().execute(() -> target.sendData(data, 0, data.length, null));
		} else {
			postUpdate(null, OutputType.WARNING, "No adapter selected, text not sent", null);
		}
	}

	@Override
	public void postUpdate(String _source, OutputType _type, String _msg, String _details) {
		// Trace and debug output and null messages are never shown.
		if (_msg == null || _type == OutputType.TRACE || _type == OutputType.DEBUG) {
			return;
		}

		switch (_type) {
		case OUTPUT:
		case OUTPUT_ECHO:
			// adapter data and interpreter output come as they are
			SwingUtilities.invokeLater(() -> append(_msg, false));
			break;
		case REGULAR:
		case REGULAR_ECHO:
			SwingUtilities.invokeLater(() -> append(_msg, true));
			break;
		default:
			// Other types are shown on their own line, prefixed with the type name, e.g. "WARNING:
			// text".
			SwingUtilities.invokeLater(() -> append(_type + ": " + _msg, true));
		}
	}

	/**
	 * Runs on the event dispatch thread. With line true the text starts and ends on its own line.
	 */
	private void append(String text, boolean line) {
		int length = outputArea.getDocument().getLength();

		try {
			if (line && length > 0 && !"\n".equals(outputArea.getDocument().getText(length - 1, 1))) {
				text = "\n" + text;
			}
		} catch (BadLocationException e) {
			logger.error(e);
		}

		outputArea.append(line && !text.endsWith("\n") ? text + "\n" : text);

		if (outputArea.getDocument().getLength() > MAX_LENGTH) {
			// Example: at 200050 characters the first 50 are removed.
			outputArea.replaceRange("", 0, outputArea.getDocument().getLength() - MAX_LENGTH);
		}

		if (autoScroll) {
			outputArea.setCaretPosition(outputArea.getDocument().getLength());
		}
	}
}
