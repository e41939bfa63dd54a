/*
 * Shows, as a Swing tree, the protocol stack reachable from one chosen physical adapter or device:
 * in hierarchy mode each accepted physical handler heads a subtree of the protocols bound above
 * it, and message layers get a child node for their first bound device. Protocol and device
 * manager callbacks, mode changes and a periodic error-count check all funnel into init(), which
 * rebuilds the whole model on the event thread, expands every row and tells the registered
 * listener on a new thread. The filters set in the constructor decide which handlers isValidEntry
 * accepts and whether the full hierarchy or only a single device node is built. setSelection
 * searches the current root for a matching item and reports the hit to the listener.
 */
package org.melnolin.apps.desktop.idm.protocol;

import java.awt.Component;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.apps.desktop.idm.CacheValueHelper;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.SNProtocolManagerListener;
import org.melnolin.sn.protocol.frame.SNFrameProtocol;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceListener;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.message.SNMessageProtocol;
import org.melnolin.sn.protocol.phy.AdapterType;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.protocol.phy.tcp.TCPConnectionManager;
import org.melnolin.sn.protocol.stream.SNStreamProtocol;
import org.melnolin.sn.protocol.transport.SNTransportProtocol;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

/**
 * Implements a complete protocol tree view for connected ports and devices.
 */
public class SNProtocolTree extends JTree implements DeviceListener,
		SNProtocolManagerListener {
	/** label for the root node of the tree */
	public static final String START_PAGE_LABEL = "Home";

	/**
	 * Used only to record exceptions thrown while init expands rows.
	 */
	private static final Logger logger = LogManager
			.getLogger(SNProtocolTree.class);

	private static final long serialVersionUID = 2340452838999146524L;

	/**
	 * Loaded once in the constructor; getPhyIcon picks among these by adapter type.
	 */
	private final ImageIcon bluetoothIconSmall;
	private final ImageIcon usbIcon;
	private final ImageIcon udpIcon;

	/**
	 * Guards the row-expansion loop in init; a run that finds it set skips expansion.
	 */
	private boolean inprog = false;
	private DeviceManager deviceManager;
	private SNProtocolManager protocolManager;
	/**
	 * ID of the physical adapter the tree is rooted on; null when the entry resolved no adapter,
	 * which also means unbound mode and disables the error check.
	 */
	private String phyFilter = null;
	/**
	 * IDs of the physical handlers accepted by the last setupHierarchy, summed by
	 * performErrorCheck. Copy-on-write lets the scheduler thread iterate it while the event thread
	 * clears and refills it.
	 */
	private List<String> phyStreams = new CopyOnWriteArrayList<>();

	/**
	 * Device label, or an inactive item's text, that the tree is restricted to; when set,
	 * isValidEntry accepts the adapter that device is bound to.
	 */
	private String devFilter = null;
	/**
	 * True when no physical adapter came from the entry; init then always builds the single device
	 * node.
	 */
	private boolean unboundMode = false;
	private boolean developmentMode = false;
	private boolean advancedMode = false;

	private ImageIcon icon;
	private ImageIcon comIcon;

	private ProtocolTreeChangeListener callback = null;
	private ProtocolTreeNode top;

	/**
	 * Set at the start of each rebuild and cleared once the listener has been told of the new
	 * model.
	 */
	private boolean pendingNotify = false;
	/**
	 * Last error sum seen by performErrorCheck; any difference triggers a rebuild so the counts in
	 * the labels refresh.
	 */
	private long lastErrorSum = 0;
	/**
	 * Handle of the periodic error check; null after shutdownRefesh has cancelled it.
	 */
	private ScheduledFuture<?> refreshFuture;

	/**
	 * Creates a new tree for displaying connected ports and devices
	 * 
	 * @param manager       the device manager to use
	 * @param protocolManager the protocol stack manager to use
	 * @param entry  selects the source port of the tree
	 */
	public SNProtocolTree(DeviceManager manager, SNProtocolManager protocolManager, ProtocolEntry entry) {
		// Registering before the first build means every later manager event reaches init().
		this.deviceManager = manager;
		this.protocolManager = protocolManager;
		this.deviceManager.addDeviceListener(this);
		this.protocolManager.addProtocolListener(this);

		SNPhysicalProtocol phy = null;

		// The entry mode decides the filters: a DEVICE entry gives its label and bound adapter, an
		// INACTIVE entry only a label from its item's text, and the three connection modes give
		// the adapter directly; any other mode sets neither.
		if (entry.getMode() == ProtocolMode.DEVICE) {
			Device dev = (Device) entry.getItem();
			devFilter = manager.getDeviceLabel(dev);
			phy = protocolManager.getPhysicalAdapter(dev);
		} else if (entry.getMode() == ProtocolMode.INACTIVE) {
			devFilter = entry.getItem().toString();
		} else if (entry.getMode() == ProtocolMode.PHYSICAL || entry.getMode() == ProtocolMode.PRESET_CONNECTION
				|| entry.getMode() == ProtocolMode.NEW_PRESET_CONNECTION) {
			phy = (SNPhysicalProtocol) entry.getItem();
		}

		// Example: an INACTIVE entry leaves phy null, so unboundMode is set, phyFilter stays null
		// and the tree shows only that label as one inactive node.
		if (phy == null) {
			unboundMode = true;
		} else {
			phyFilter = phy.getID();
		}

		icon = new ImageIcon(getClass().getResource(
				"/org/freedesktop/tango/22x22/devices/network-wired.png"));
		comIcon = new ImageIcon(getClass().getResource(
				"/images/SerialPortIcon_22x22.png"));
		bluetoothIconSmall = new ImageIcon(getClass().getResource(
				"/images/bluetooth-icon-32.png"));
		usbIcon = new ImageIcon(getClass().getResource("/images/USB-icon.png"));
		udpIcon = new ImageIcon(
				getClass()
						.getResource(
								"/org/freedesktop/tango/22x22/status/network-transmit-receive.png"));

		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		// With a base row height of 16, rows become 56 pixels on Linux and 41 elsewhere.
		setRowHeight(this.rowHeight + (CacheValueHelper.getInstance().isLinux() ? 40 : 25)); 
		// the extra row height allows the images to be displayed fully

		setCellRenderer(new ImageCellRenderer());
		setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));

		// First check after 2 s, then every second, but only while the tree is on screen; this
		// runs on the executor's thread, not the event thread.
		refreshFuture = DefaultScheduledExecutor.getExecutor().scheduleAtFixedRate(() -> {
				if (isShowing())
					performErrorCheck();
		}, 2000,1000, TimeUnit.MILLISECONDS);

		// Only queues the first build; the model is filled later on the event thread.
		init();
	}

	/**
	 * Sums the stack error counts of the bound adapter and every ID in phyStreams and rebuilds
	 * only when the sum changes; counts of 3 and 2 give 5, and a later 3 and 2 cause no rebuild.
	 * In unbound mode phyFilter is null and nothing is checked.
	 */
	private void performErrorCheck() {
		if (phyFilter != null) {
			long count = this.protocolManager.getProtocolStackErrorCount(phyFilter);
			for (String stream : phyStreams)
				count += this.protocolManager.getProtocolStackErrorCount(stream);

			if (count != lastErrorSum) {
				lastErrorSum = count;
				init();
			}
		}
	}

	/**
	 * Stops the internal refresh mechanism
	 */
	public void shutdownRefesh() {
		// cancel(true) may interrupt a check in progress; clearing the field makes repeat calls do
		// nothing.
		if (null != refreshFuture) {
			refreshFuture.cancel(true);
			refreshFuture = null;
		}
	}

	/**
	 * Sets development mode. In this mode, protocol layers are displayed with low-level information
	 *
	 * @param mode <code>true</code> sets development (debug) mode
	 */
	public void setDevelopmentMode(final boolean mode) {
		// Rebuilds only when the flag actually flips.
		if (mode != developmentMode) {
			developmentMode = mode;
			init();
		}
	}

	/**
	 * Sets extended view mode. In this mode, protocol layers are added, i.e. transport layer.
	 * This mode does not affect debug information
	 *
	 * @param mode <code>true</code> sets advanced mode
	 */
	public void setAdvancedMode(final boolean mode) {
		// As with development mode, either flag set on a bound tree switches init to the full
		// hierarchy.
		if (mode != advancedMode) {
			advancedMode = mode;
			init();
		}
	}

	/**
	 * Register a listener to pick up if the tree changes
	 *
	 * @param listener the listener to register
	 */
	public void setProtocolTreeChangeListener(ProtocolTreeChangeListener listener) {
		// Only one listener is kept: a new one replaces the old, and null turns notifications off.
		callback = listener;
	}

	/**
	 * Sets the 'selected' protocol instance for the tree. The rows are based upon the SNProtocol
	 * passed in. this method will set the selected row to the object in the tree which matches
	 * the instances passed in
	 * 
	 * @param item an object to select
	 */
	public void setSelection(final Object item) {
		// Queued on the event thread, so it runs after any rebuild init has already queued and
		// searches that newest root. The first match is selected and reported; with no match the
		// selection is left as it was.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public synchronized void run() {
				synchronized (this) {
					traverse(top, item);
				}
			}
		});
	}

	/**
	 * @return <code>true</code> if tree is unbound to physical layer instances
	 */
	public boolean isUnboundMode() {
		return unboundMode;
	}

	// callback from SNProtocolManager
	@Override
	public void onAddProtocolInstance(SNProtocol instance, int code) {
		// Every protocol and device event, whatever its arguments, leads to a full rebuild.
		init();
	}

	@Override
	public void onRemoveProtocolInstance(SNProtocol instance, int code) {
		init();
	}

	// callback from DeviceManager
	@Override
	public void onBindDevice(SNMessageProtocol msg, Device device) {
		init();
	}

	@Override
	public void onReleaseDevice(SNMessageProtocol msg, Device device) {
		init();
	}

	@Override
	public void onAddDevice(String deviceName, boolean loaded) {
		init();
	}

	@Override
	public void onRemoveDevice(String deviceName, boolean loaded) {
		init();
	}

	@Override
	public void onChangeDevice(String deviceName, boolean loaded) {
		init();
	}

	/**
	 * Each notification starts a fresh thread, so the listener runs off the event thread and init
	 * does not wait for it.
	 */
	private void notifyListener() {
		if (null != callback) {
			Runnable runnable = () -> {
				callback.protocolTreeChanged();
			};

			Thread thread = new Thread(runnable);
			thread.start();
		}
	}

	/**
	 * Same pattern for selection reports, which come from the search started by setSelection.
	 */
	private void notifyListener(ProtocolTreeNode node) {
		if (null != callback) {
			Runnable runnable = () -> {
				callback.selectionChanged(node);
			};

			Thread thread = new Thread(runnable);
			thread.start();
		}
	}


	/**
	 * Rebuilds from scratch: new root and model, then the hierarchy or the single unbound node,
	 * then the change notice, then all rows expanded and the root hidden.
	 */
	private void init() {

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public synchronized void run() {
				synchronized (this) {
					pendingNotify = true;
					// A new root each time drops earlier selection and expansion state, which is
					// why every row is expanded again below.
					top = new ProtocolTreeNode(icon, new ProtocolEntry(START_PAGE_LABEL), null);

					TreeModel model = new DefaultTreeModel(top);
					setModel(model);
					setRootVisible(true);
					top.removeAllChildren();

					// The full hierarchy needs both a bound adapter and a detailed mode; otherwise
					// even a bound tree shows only the node for devFilter.
					if (!unboundMode && (developmentMode || advancedMode)) {
						setupHierarchy(top);
					} else {
						setupUnboundNode(top);
					}
				}

				if (pendingNotify) {
					notifyListener();
				}

				pendingNotify = false;

				if (inprog)
					return;
				inprog = true;
				int i = 0;

				try {
					// getRowCount is read on each pass because expanding a row adds its children
					// as rows, so the loop also reaches nested nodes.
					for (; i < getRowCount(); i++) {
						expandRow(i);
					}
					// The root stays visible while rows expand and is hidden afterwards, leaving
					// the top-level nodes as the first rows.
					setRootVisible(false);

					revalidate();
					repaint();
				} catch (Exception e) {
					logger.error(e);
				}

				inprog = false;
			}
		});
	}

	/**
	 * Adds one node for devFilter: a DEVICE node if the manager still knows the device, otherwise
	 * an INACTIVE node holding only the label; with devFilter null nothing is added. In advanced
	 * mode stream protocols from the device's adapter stack are added first, as siblings of that
	 * node.
	 */
	private void setupUnboundNode(ProtocolTreeNode top) {
		if (devFilter != null) {
			Device dev = deviceManager.getDevice(devFilter);
			ProtocolTreeNode node;

			if (dev != null) {
				node = new ProtocolTreeNode(icon, new ProtocolEntry(devFilter, dev, ProtocolMode.DEVICE), null);
			} else {
				node = new ProtocolTreeNode(icon, new ProtocolEntry(devFilter, devFilter, ProtocolMode.INACTIVE), null);
			}

			if (advancedMode && dev != null) {
				SNPhysicalProtocol phy = protocolManager.getPhysicalAdapter(dev);

				if (phy != null) {
					// Only stream protocols from this stack get nodes, labelled with their
					// port-qualified ID.
					SNProtocol[] dump = SNProtocolManager.getProtocolStack(phy, SNProtocol.Layer.CUSTOM);
					for (SNProtocol p : dump) {
						if (p instanceof SNStreamProtocol) {
							top.add(new ProtocolTreeNode(icon, new ProtocolEntry(((SNStreamProtocol) p).getIDWithPort(), p),
									null));
						}
					}
				}
			}

			top.add(node);
		}
	}

	/**
	 * Resets phyStreams and, when bound, adds one subtree per physical handler that isValidEntry
	 * accepts, recording each accepted ID so the error check covers it.
	 */
	private void setupHierarchy(ProtocolTreeNode top) {
		phyStreams.clear();
		SNPhysicalProtocol[] phy_handlers = protocolManager.getPhysicalHandlers();

		if (phyFilter != null) {
			SNPhysicalProtocol phyLayer = protocolManager.getPhysicalHandler(phyFilter);
			// TCP stream ports connected through the bound adapter; a TCP client handler whose ID
			// is listed here is shown beside the bound adapter.
			List<String> streams = TCPConnectionManager.getConnectedStreamPorts(phyLayer);

			for (int i = 0; i < phy_handlers.length; i++) {
				SNPhysicalProtocol phy = phy_handlers[i];
				if (isValidEntry(phy, streams)) {
					String id = phy.getID();
					if (!phyStreams.contains(id))
						phyStreams.add(id);
					traverse(phy, top);
				}
			}
		}
	}

	/**
	 * Depth-first build: the instance's node is attached to root, then each upper-bound protocol
	 * recursively below it, so the tree follows the bind chain upward.
	 */
	private void traverse(SNProtocol instance, ProtocolTreeNode root) {
		ProtocolTreeNode node = setupNode(instance);

		root.add(node);

		SNProtocol[] binds = instance.getUpperBinds();
		for (SNProtocol p : binds) {
			traverse(p, node);
		}
	}

	/**
	 * UDP client, UDP session and TCP client share the network icon; any other type falls back to
	 * the serial-port icon.
	 */
	private ImageIcon getPhyIcon(final SNPhysicalProtocol phy) {
		final AdapterType type = phy.getAdapterType();
		if (type == AdapterType.BLUETOOTH) {
			return bluetoothIconSmall;
		} else if (type == AdapterType.USB) {
			return usbIcon;
		} else if (type == AdapterType.UDP_CLIENT || type == AdapterType.UDP_SESSION || type == AdapterType.TCP_CLIENT) {
			return udpIcon;
		}

		return comIcon;
	}

	/**
	 * Appends the error sum only when positive: an ID "X" with 4 errors shows "X (4)", and with 0
	 * errors just "X".
	 */
	private String formatID(final SNProtocol instance) {
		final long errors = instance.getErrorCountSum();
		return errors > 0 ? String.format("%s (%d)", instance.getID(), errors) : instance.getID();
	}
	
	/**
	 * Like formatID but with the port-qualified ID and no space before the parenthesis, e.g.
	 * "X(4)".
	 */
	private String formatStreamID(final SNStreamProtocol instance) {
		final long errors = instance.getErrorCountSum();
		return errors > 0 ? String.format("%s(%d)", instance.getIDWithPort(), errors) : instance.getIDWithPort();
	}

	/**
	 * The layer picks the node's entry; physical nodes get the adapter icon and every other node
	 * the wired-network icon.
	 */
	private ProtocolTreeNode setupNode(SNProtocol instance) {
		final SNProtocol.Layer layer = instance.getLayer();

		final ProtocolTreeNode node;

		if (layer == SNProtocol.Layer.PHYSICAL) {
			SNPhysicalProtocol phy = (SNPhysicalProtocol) instance;
			node = new ProtocolTreeNode(getPhyIcon(phy), new ProtocolEntry(formatID(instance), phy), null);
		} else if (layer == SNProtocol.Layer.FRAME) {
			node = new ProtocolTreeNode(icon, new ProtocolEntry(formatID(instance), (SNFrameProtocol) instance), null);
		} else if (layer == SNProtocol.Layer.MESSAGE) {
			SNMessageProtocol msg = (SNMessageProtocol) instance;

			node = new ProtocolTreeNode(icon, new ProtocolEntry(formatID(instance), msg), null);

			// Only the first device gets a child node, and only when the manager returns a label
			// for it.
			Device[] devs = msg.getDevices();
			if (devs.length > 0) {
				String devname = deviceManager.getDeviceLabel(devs[0]);
				if (devname != null) {
					ProtocolTreeNode devNode = new ProtocolTreeNode(icon, new ProtocolEntry(devname, devs[0]), null);
					devNode.setItalic(false);
					node.add(devNode);
				}
			}
		} else if (layer == SNProtocol.Layer.TRANSPORT) {
			node = new ProtocolTreeNode(icon, new ProtocolEntry(formatID(instance), (SNTransportProtocol) instance), null);
		} else if (layer == SNProtocol.Layer.CUSTOM && instance instanceof SNStreamProtocol) {
			node = new ProtocolTreeNode(icon, new ProtocolEntry(formatStreamID((SNStreamProtocol) instance), instance), null);
		} else {
			node = new ProtocolTreeNode(icon, new ProtocolEntry(formatID(instance), instance), null);
		}
		return node;
	}

	/**
	 * Pre-order search: a node is tested before its children and the first match ends the search,
	 * selecting its path and notifying the listener. A node with a null item is never matched, but
	 * its children are still searched.
	 */
	private boolean traverse(ProtocolTreeNode root, Object target) {

		if (root != null) {
			ProtocolEntry entry = (ProtocolEntry) root.getUserObject();
			if ((entry.getItem() != null) && matchesItem(entry.getItem(), target)) {
				TreePath path = new TreePath(root.getPath());
				setSelectionPath(path);

				notifyListener(root);
				return true;
			}

			for (int i = 0; i < root.getChildCount(); i++) {
				ProtocolTreeNode child = (ProtocolTreeNode) root.getChildAt(i);

				if (traverse(child, target))
					return true;
			}
		}
		return false;
	}

	/**
	 * Falls back from equals to looser rules: devices match on equal non-null labels, and
	 * protocols match when both resolve to physical handlers with the same ID and their own IDs
	 * are equal. Any other pairing, or a protocol without a handler, does not match.
	 */
	private boolean matchesItem(Object item1, Object item2) {
		if (item1.equals(item2)) {
			return true;
		}

		if (item1 instanceof Device && item2 instanceof Device) {
			String l1 = ((Device) item1).getLabel();
			String l2 = ((Device) item2).getLabel();
			return (l1 != null && l2 != null && l1.equals(l2));
		} else if (item1 instanceof SNProtocol && item2 instanceof SNProtocol) {
			SNProtocol p1 = (SNProtocol) item1;
			SNProtocol p2 = (SNProtocol) item2;

			SNPhysicalProtocol phy1 = protocolManager.getPhysicalHandler(p1);
			SNPhysicalProtocol phy2 = protocolManager.getPhysicalHandler(p2);

			if (phy1 != null && phy2 != null && phy1.getID().equals(phy2.getID())) {
				String l1 = p1.getID();
				String l2 = p2.getID();
				return l1.equals(l2);
			}

		}

		return false;
	}

	/**
	 * The bound adapter passes only when no device filter is set; another adapter passes only if
	 * it is a TCP client listed in streamPorts. If that fails and a device filter exists, the
	 * adapter passes only when it is the one that device is bound to; with both filters set, the
	 * bound adapter fails the first test and can pass only the second.
	 */
	private boolean isValidEntry(SNPhysicalProtocol phy, List<String> streamPorts) {
		boolean condition = false;

		if (phyFilter != null && phy != null) {
			if (!phyFilter.equals(phy.getID())) {
				condition = (phy.getAdapterType() == AdapterType.TCP_CLIENT) && streamPorts.contains(phy.getID());
			} else {
				if (devFilter == null) {
					condition = true;
				}
			}
		}

		if (!condition && (devFilter != null)) {
			// check if we are bound to an existing device
			Device dev = deviceManager.getDevice(devFilter);

			if (dev != null && (protocolManager.getPhysicalAdapter(dev) != null)
					&& protocolManager.getPhysicalAdapter(dev).equals(phy))
				condition = true;
			else
				condition = false;
		}

		return condition;
	}

	/**
	 * Gives each node its own icon for the closed, open and leaf states, or the defaults when it
	 * has none.
	 */
	class ProtocolTreeCellRenderer extends DefaultTreeCellRenderer {

		public ProtocolTreeCellRenderer() {
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {

			ProtocolTreeNode node = (ProtocolTreeNode) value;

			if (node.getIcon() != null) {
				setClosedIcon(node.getIcon());
				setOpenIcon(node.getIcon());
				setLeafIcon(node.getIcon());
			} else {
				setClosedIcon(getDefaultClosedIcon());
				setLeafIcon(getDefaultLeafIcon());
				setOpenIcon(getDefaultOpenIcon());
			}

			// The icons are set before this call because the base renderer picks one of them by
			// the leaf and expanded state.
			super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

			return this;
		}
	}

	/**
	 * Implemented callback interface
	 */
	public interface ProtocolTreeChangeListener {
		/**
		 * Method is called when tree model changes
		 */
		void protocolTreeChanged();

		/**
		 * Method is called when selected entry has changed
		 * 
		 * @param entry the newly selected node
		 */
		void selectionChanged(ProtocolTreeNode entry);
	}
}
