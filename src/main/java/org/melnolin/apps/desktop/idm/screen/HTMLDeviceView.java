/*
 * Renders a device's HTML output in a read-only editor pane and keeps it current while the device
 * reports changes. The view registers itself as the device's driver. Message callbacks queue
 * renders on a private single-thread executor, and each finished render hands its text to the
 * Swing event thread. Clicked links either open in the desktop browser or, for param links, open a
 * value dialog, write a single value directly, or open a scope window. setDevice or
 * setInactiveDevice chooses the source, clearDevice detaches it, and shutdown stops further
 * rendering.
 */
package org.melnolin.apps.desktop.idm.screen;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.List;
import java.util.Properties;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.apps.desktop.idm.graphic.ScopeGUI;
import org.melnolin.sn.io.record.MessageStore;
import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceAccess;
import org.melnolin.sn.protocol.message.Driver;
import org.melnolin.sn.protocol.message.Message;
import org.melnolin.sn.protocol.message.MessageFlags;
import org.melnolin.sn.protocol.message.MessageStatus;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

/**
 * A panel that displays the HTML output of a device.
 */
public class HTMLDeviceView extends JPanel implements Driver {
	public static final String REFRESH_TOOLTIP = "Refresh variable arguments";

	private static final Logger logger = LogManager.getLogger(HTMLDeviceView.class);

	private JEditorPane htmlPane;
	/**
	 * Set while a callback-triggered render is queued or running, so callbacks arriving in that
	 * time are acknowledged without queuing another render.
	 */
	private boolean timerRunning = false;
	private boolean shutdown = false;
	private transient Device device;
	/**
	 * Set when a render starts and cleared on the event thread once the text is in the pane;
	 * non-forced renders are skipped while it is set.
	 */
	private boolean refreshInProgress=false;
	/**
	 * Selects the grey inactive look: updateHTML then adds a grey background to the body tag.
	 */
	private boolean alternateColor = false;
	private final Properties params;
	private SetValueDialog dialog;
	private transient ScheduledExecutorService executor;

	public HTMLDeviceView(Properties params) {
		setLayout(new BorderLayout());
		// A single thread, so renders queued by callbacks, scheduleHTMLUpdate and
		// checkDeviceActivity never run at the same time.
		executor = Executors.newSingleThreadScheduledExecutor();
		htmlPane = new JEditorPane();
		htmlPane.setEditable(false);
		htmlPane.setContentType("text/html");
		htmlPane.setBorder(BorderFactory.createEmptyBorder(30,30,30,30));
		DefaultCaret caret = (DefaultCaret) htmlPane.getCaret();
		// With NEVER_UPDATE, replacing the text does not move the caret and scroll the view.
		caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
		// Without supplied params, advanced, development and hidden are all set to false; these
		// properties are passed to every device query here.
		if (params != null) {
			this.params = params;
		} else {
			this.params = new Properties();
			this.params.setProperty("advanced", String.valueOf(false));
			this.params.setProperty("development", String.valueOf(false));
			this.params.setProperty("hidden", String.valueOf(false));
		}
		JScrollPane htmlScrollPane = new JScrollPane(htmlPane);
		htmlPane.addMouseListener(new HyperlinkMouseListener());
		add(htmlScrollPane, BorderLayout.CENTER);
	}

	/**
	 * Enqueues argument queries for the device's variables.
	 */
	public void sendRefreshQueries() {
		if (device != null) {
			List<Variable[]> data = (List<Variable[]>) device.getVariableList(params, false);
			// Only the first variable array of the list is queried, and variables whose message
			// number is 0 get no query.
			if (!data.isEmpty()) {
				Variable[] vars = data.get(0);
				for (int i = 0; i < vars.length; i++) {
					int msg = device.getMessageNum(vars[i]);
					if (msg != 0) {
						device.put(new Message(msg, null, null, MessageFlags.MID_QUERY_ARG), null);
					}
				}
			}
		}
	}

	/**
	 * Sets the device associated with this view
	 *
	 * @param device The device to be registered as associated device
	 */
	public void setDevice(Device device) {
		// Detaches this view from any previous device and disposes its dialog before the new
		// device is attached.
		clearDevice();
		this.device = device;
		htmlPane.setBorder(BorderFactory.createEmptyBorder(30,30,30,30));
		alternateColor = false;
		device.addDriver(this);
		// Forced, so a render still pending for the old device cannot suppress the first render of
		// the new one.
		scheduleHTMLUpdate(true);
	}

	public Device getDevice() {
		return device;
	}

	/**
	 * Sets an inactive device with the specified name. The device is taken
	 * from the default message store and can only display the values stored
	 * there.
	 *
	 * @param name The name of the device to separate it from every other
	 * device.
	 */
	public void setInactiveDevice(String name) {
		clearDevice();
		alternateColor = true;
		htmlPane.setBorder(BorderFactory.createLineBorder(new Color(238, 238, 238), 30));
		// If no default store exists, the device stays null and the forced update leaves the pane
		// empty.
		MessageStore store = MessageStore.getDefaultMessageStore();
		if (store != null) {
			Device dev = store.getRecordDevice(name, params);
			device = dev;
		}
		scheduleHTMLUpdate(true);
	}

	public void clearDevice() {
		if (device!=null) device.clearDriver(this);
		htmlPane.setText("");
		if (dialog != null) {
			dialog.dispose();
			dialog = null;
		}
		device = null;
	}

	public void shutdown(){
		// Setting the flag makes later callbacks acknowledge at once instead of submitting to the
		// stopped executor.
		shutdown = true;
		executor.shutdown();
	}

	@Override
	public int getResponsiveness() {
		return 100;
	}

	@Override
	public int getRoundtripInterval() {
		return 1000;
	}

	@Override
	public int getTimeoutInterval() {
		return 5000;
	}

	@Override
	public boolean getAutoRefresh() {
		return true;
	}

	@Override
	public MessageFlags getMessageFilter(int msgno) {
		// Every message number is filtered to updates.
		return MessageFlags.MID_UPDATE;
	}

	@Override
	public void notifyRelaxStatus(int updateRelax, int queryRelax) {
		return;
	}

	@Override
	public void messageCallback(int msgno, Device device) {
		if (device != null) {
			// Coalesces bursts: the first callback queues one render and acknowledges after it,
			// while callbacks arriving meanwhile are acknowledged immediately.
			if (!timerRunning && !shutdown) {
				timerRunning = true;
				executor.submit(new TimerTask() {
					@Override
					public void run() {
						// Rendering is skipped while the panel is not on screen, but the callback
						// is still acknowledged.
						if (isShowing()) {
							updateHTML(false);
						}
						device.acknowledgeCallback(HTMLDeviceView.this);
						timerRunning = false;
					}
				});
			} else {
				device.acknowledgeCallback(this);
			}
		}
	}

	@Override
	public void discardCallback(int msgno, Device device) {
		return;
	}

	public void checkDeviceActivity() {
		// A device without a message handler gets the same grey border and background as an
		// inactive device.
		if (device!=null && device.getMessageHandler() == null) {
			alternateColor = true;
			htmlPane.setBorder(BorderFactory.createLineBorder(new Color(238, 238, 238), 30));
			scheduleHTMLUpdate(false);
		}
	}

	public void scheduleHTMLUpdate(boolean force) {
		executor.submit(() -> updateHTML(force));
	}

	private void updateHTML(boolean force) {
		// A forced call renders even while another render is pending.
		if(!refreshInProgress || force) {
			refreshInProgress = true;
			String h = "";
			try {
				if (device != null) {
					h = device.outputLinkHTML(null, params, false);
					if (alternateColor) {
						// For example <body> becomes <body bgcolor="#EEEEEE">, matching the grey
						// border.
						h = h.replace("<body>", "<body bgcolor=\"#EEEEEE\">");
					}
				}
			} catch (Exception e) {
				// On failure the pane is set to empty text.
				h="";
				refreshInProgress = false;
				logger.warn(e.getMessage());
			}
			String data = h;
			// The pane is only changed on the event thread, and the flag is cleared there after
			// the text is set.
			SwingUtilities.invokeLater(() -> {
				htmlPane.setText(data);
				refreshInProgress=false;
			});
		}
	}

	/**
	 * Mouse Listener class which gets assigned to the {@code JEditorPane} component.
	 */
	private final class HyperlinkMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// Any click passes this test; the button only decides which action a param link gets.
			if (e.getClickCount() >= 1 || e.getButton() == MouseEvent.BUTTON3) {
				Element h = getHyperlinkElement(e);
				if (h != null) {
					Object attribute = h.getAttributes().getAttribute(HTML.Tag.A);
					if (attribute instanceof AttributeSet) {
						AttributeSet set = (AttributeSet) attribute;
						String href = (String) set.getAttribute(HTML.Attribute.HREF);
						if (href != null) {
							// A link starting with param names a variable: a right click opens a
							// scope and other clicks open the setting dialog. Any other link is
							// opened as a URL.
							if (href.startsWith("param")) {
								if (e.getButton() == MouseEvent.BUTTON3) {
									displayScope(href);
								} else {
									handleSettingDialog(href);
								}
							} else {
								openURL(href);
							}
						}
					}
				}
			}
		}

		private void openURL(String href) {
			if (Desktop.isDesktopSupported()) {
				try {
					Desktop.getDesktop().browse(URI.create(href));
				} catch (Throwable t) {
					logger.warn(t.getMessage());
				}
			}
		}

		private Element getHyperlinkElement(MouseEvent event) {
			JEditorPane editor = (JEditorPane)event.getSource();
			int pos = editor.getUI().viewToModel(editor, event.getPoint());
			// viewToModel returns -1 when the point maps to no text position.
			if ((pos >= 0) && (editor.getDocument() instanceof HTMLDocument)) {
				HTMLDocument hdoc = (HTMLDocument) editor.getDocument();
				Element elem = hdoc.getCharacterElement(pos);
				if (elem.getAttributes().getAttribute(HTML.Tag.A) != null) {
					return elem;
				}
			}
			return null;
		}
		private void handleSettingDialog(String input) {
			if(input.startsWith("param:")) {
				try {
					int inx = input.indexOf('=');
					// The name runs from after "param:" to the first '=', or to the end if there
					// is none: "param:gain=5" gives gain, and "param:gain" also gives gain.
					String param = input.substring("param:".length(),inx>0?inx:input.length());
					// Only an href without '=' is checked for being a vector; a vector's variable
					// comes from its tree node, which is also passed to the dialog.
					boolean vector = inx<0?device.getMessageParser().isVector(param):false;
					SNTreeNode node = vector?device.getMessageParser().getVectorParameters(param, params):null;
					Variable var = vector?(Variable)node.getUserObject():device.getVariable(param, params);
					if(var != null && device.getMessageParser().isSettable(param)) {
						String[] vals = var.getListValues();
						// A masked variable with exactly one list value is written directly,
						// without a dialog.
						if(var.isMasked() && (vals!=null && vals.length == 1)){
							setPush(var);
						}else {
							// One dialog is kept per view and reinitialised for each variable.
							if (dialog == null) {
								dialog = new SetValueDialog(device, var, node);
							} else {
								dialog.reinit(device, var, node);
							}
							dialog.setVisible(true);
							dialog.focusValue();
						}
					}
				}catch(Exception e) {
					logger.warn(e);
				}
			}
		}
	}

	private void setPush(Variable var) {
		// The value written is the single list value with its formatting removed.
		String fval = Variable.removeformatFromListValue(var.getListValues()[0]);
		// Runs on the shared scheduler with no delay, so the click handler does not wait for the
		// device.
		DefaultScheduledExecutor.getExecutor().schedule(()->{
			var.setStatus(MessageStatus.WAITING_FEEDBACK);
			try {
				String res = device.getTextAccess().setAndForceValue(var.getName(), fval,false, DeviceAccess.getFullFilters());
				// A reply containing Error, or any exception, marks the variable as ERROR;
				// otherwise the status is not changed here.
				if(res.contains("Error")) var.setStatus(MessageStatus.ERROR);
			} catch (Exception ex) {
				var.setStatus(MessageStatus.ERROR);
			}
		},0,TimeUnit.MILLISECONDS);
	}

	private void displayScope(String input){
		if(device == null) return;
		if(input.startsWith("param:")) {
			try {
				// This path needs an '='; without one indexOf gives -1, substring throws, and the
				// exception is caught and logged.
				String param = input.substring("param:".length(),input.indexOf('='));
				ScopeGUI scopeGUI = new ScopeGUI(params);
				scopeGUI.setDevice(device);
				scopeGUI.setParameter(param);
				scopeGUI.setVisible(true);
			} catch (Exception e) {
				logger.warn(e);
			}
		}
	}
}
