/*
 * Builds the navigation tree for a home screen, offering two fixed menus: device categories
 * (DEVICE) or settings pages (SETTINGS). Every rebuild goes through reinit, which hands the work
 * to the Swing event thread. There it creates fresh ProtocolTreeNode objects, installs a new
 * DefaultTreeModel rooted at top, and adds children according to the mode and to the
 * CacheValueHelper flags. It then expands every row, hides the root and only then makes the tree
 * visible. Because the rebuild is queued rather than run in place, callers of the constructor,
 * setTabMode or reinit return before the new tree exists.
 */
package org.melnolin.apps.desktop.idm.home;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeSelectionModel;

import org.melnolin.apps.desktop.idm.CacheValueHelper;
import org.melnolin.apps.desktop.idm.protocol.ImageCellRenderer;
import org.melnolin.apps.desktop.idm.protocol.ProtocolEntry;
import org.melnolin.apps.desktop.idm.protocol.ProtocolMode;
import org.melnolin.apps.desktop.idm.protocol.ProtocolTreeNode;

class SelectionTree extends JTree {
	/**
	 * Command strings stored in each node's ProtocolEntry alongside its display label; several are
	 * shared as labels too, such as ABOUT_SELECT_COMMAND.
	 */
	public static final String SERIAL_DEVICES_COMMAND = "SerialOptions";
	public static final String BLUETOOTH_OPTIONS_COMMAND = "BluetoothOptions";
	public static final String BLUETOOTH_DEVICES_COMMAND = "BluetoothDevices";
	public static final String UDP_OPTIONS_COMMAND = "UDPOptions";
	public static final String UDP_DEVICES_COMMAND = "UDPDevices";
	public static final String UDP_NEW_CLIENT_COMMAND = "UDPNewClient";
	public static final String TCP_NEW_CLIENT_COMMAND = "TCPNewClient";
	public static final String TCP_DEVICES_COMMAND = "TCPDevices";
	public static final String USB_NEW_CLIENT_COMMAND = "USBNewClient";
	public static final String HTTP_OPTIONS_COMMAND = "HTTPOptions";
	public static final String MQTT_OPTIONS_COMMAND = "MQTTOptions";
	public static final String API_COMMAND = "APIOptions";
	public static final String BT_OPTIONS_COMMAND = "BTOptions";
	public static final String MISC_OPTIONS_COMMAND = "MIscOptions";
	public static final String SERVICE_OPTIONS_COMMAND = "ServiceOptions";
	public static final String BOOTLOADER_OPTIONS_COMMAND = "BootloaderOptions";
	public static final String RECORD_OPTIONS_COMMAND = "RecordOptions";
	public static final String INACTIVE_OPTIONS_COMMAND = "InactiveOptions";
	public static final String VIRTUAL_OPTIONS_COMMAND = "VirtualOptions";
	public static final String USB_DEVICES_COMMAND = "UsbDevices";
	public static final String PHYSICAL_SELECT_COMMAND = "PhysicalDevices";
	public static final String NETWORK_SELECT_COMMAND = "NetworkDevices";
	public static final String SETTINGS_COMMAND = "IDM Settings";
	public static final String ABOUT_SELECT_COMMAND = "About";
	public static final String START_PAGE_LABEL = "myLab Panel";
	/**
	 * Tooltip texts; within this class only SERIAL_CONNECTIONS_TOOLTIP is passed to a node, and
	 * the others are public for use elsewhere.
	 */
	public static final String SERIAL_CONNECTIONS_TOOLTIP = "Serial devices and connections management";
	public static final String NEW_SERIAL_CONNECTIONS_TOOLTIP = "Double click to refresh serial ports. Right click for more options";
	public static final String NEW_BLUETOOTH_CONNECTIONS_TOOLTIP = "Double click to refresh bluetooth devices. Right click for more options";
	public static final String USB_CONNECTION_TOOLTIP = "USB devices and connections management";
	public static final String UDP_CONNECTION_TOOLTIP = "UDP devices and connections management";
	public static final String TCP_CONNECTION_TOOLTIP = "TCP devices and connections management";
	public static final String PHYSICAL_CONNECTION_TOOLTIP = "Physical devices and connections management";
	public static final String NETWORK_CONNECTION_TOOLTIP = "Network devices and connections management";
	public static final String BT_CONNECTION_TOOLTIP = "Bluetooth devices and connections management";	
	public static final String SERIAL_PRESET_TOOLTIP = "Double click to open detailed view. Right click for more options";
	public static final String NEW_SERIAL_PRESET_TOOLTIP = "Double click to connect. Right click for more options";
	public static final String DEVICE_SELECTION_TOOLTIP = "Double click or select 'Advanced View' from the right-click menu to open detailed view";

	/**
	 * Selects which of the two menus reinit builds.
	 */
	public enum TabMode {
		DEVICE, SETTINGS
	}
	/**
	 * Current menu; reinit overwrites it on every call, so it always names the menu last
	 * requested.
	 */
	private TabMode mode = TabMode.DEVICE;
	/**
	 * Set while the expand-and-show step runs; a rebuild that finds it set keeps its new model but
	 * skips expansion and showing.
	 */
	private boolean inprog = false;
	private ImageIcon icon;
	private ImageIcon rootIcon;
	private ImageIcon bluetoothIconSmall;
	private ImageIcon comIconSmall;
	private ImageIcon settingsIcon;
	private ImageIcon usbIcon;
	private ImageIcon aboutIcon;
	private ImageIcon udpIcon;
	private ImageIcon inactiveIcon;
	private ImageIcon physicalDeviceIcon;
	private int font_size;
	/**
	 * Root of the current model; replaced, not reused, on every rebuild.
	 */
	private ProtocolTreeNode top;
	private static final long serialVersionUID = 2340452838999146524L;

	/**
	 * Loads icons from the classpath, configures selection and row layout, then queues the first
	 * rebuild in DEVICE mode.
	 */
	public SelectionTree() {
		// Stays hidden until the queued rebuild has filled and expanded the model.
		setVisible(false);
		
		// JTree is not registered with the shared ToolTipManager by default, and without this
		// getToolTipText would never be consulted on hover.
		ToolTipManager.sharedInstance().registerComponent(this);
		
		icon = new ImageIcon(getClass().getResource(
				"/org/freedesktop/tango/22x22/devices/network-wired.png"));
		rootIcon = new ImageIcon(getClass().getResource(
				"/images/my_lab_48.png"));
		bluetoothIconSmall = new ImageIcon(getClass().getResource(
				"/images/bluetooth-icon-32.png"
		));
		comIconSmall = new ImageIcon(getClass().getResource(
				"/images/SerialPortIcon_22x22.png"
		));

		inactiveIcon = new ImageIcon(getClass().getResource(
				"/org/freedesktop/tango/22x22/devices/drive-harddisk.png"));

		physicalDeviceIcon = new ImageIcon(getClass().getResource(
				"/images/device-24px.png"
		));
		usbIcon = new ImageIcon(getClass().getResource(
				"/images/USB-icon.png"
		));
		settingsIcon = new ImageIcon(getClass().getResource("/images/settings-22.png"));
		aboutIcon = new ImageIcon(getClass().getResource("/images/about-24.png"));
		udpIcon = new ImageIcon(getClass().getResource(
				"/org/freedesktop/tango/22x22/status/network-transmit-receive.png"));
		// Single selection means at most one menu entry is selected at a time.
		getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
		Font currentFont = getFont();
		font_size = currentFont.getSize() + 2;
		// Adds a platform-dependent amount to the current row height: 35 on Linux, 20 elsewhere.
		setRowHeight(rowHeight + (CacheValueHelper.getInstance().isLinux() ? 35 : 20));
		// Cells are drawn by ImageCellRenderer, not by the nested SelectionTreeCellRenderer.
		setCellRenderer(new ImageCellRenderer());
		setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
		reinit(mode);
	}

	/**
	 * Defers entirely to JTree, which asks the renderer component of the hovered row for its
	 * tooltip.
	 */
	@Override
	public String getToolTipText(MouseEvent event) {
		return super.getToolTipText(event);
	}

	public TabMode getMode() {
		return mode;
	}

	/**
	 * Rebuilds only on a real change; calling with the current mode does nothing, unlike calling
	 * reinit directly.
	 */
	public void setTabMode(TabMode mode) {
		if(mode != this.mode){
			this.mode = mode;
			reinit(mode);
		}
		
	}

	/**
	 * Records the mode at once, but the tree is rebuilt later on the event thread, so getMode can
	 * report a mode whose tree is not yet shown.
	 */
	public void reinit(final TabMode mode) {
		this.mode = mode;
		// The background thread only posts a task with invokeLater, so all model and component
		// changes still happen on the event thread.
		Thread t = new Thread(new Runnable() {

			@Override
			public synchronized void run() {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public synchronized void run() {
						// Hides the tree so the half-built model is never painted.
						setVisible(false);

						// Every node is created anew on each rebuild, so nothing from a previous
						// menu survives.
						top = new ProtocolTreeNode(rootIcon,
								new ProtocolEntry(START_PAGE_LABEL), null);
						top.setBold(true);
						// The third constructor argument receives a tooltip only here; every other
						// node passes null.
						ProtocolTreeNode uart_node = new ProtocolTreeNode(
								comIconSmall,
								new ProtocolEntry("Serial Devices",
										SERIAL_DEVICES_COMMAND, ProtocolMode.DEFAULT), SERIAL_CONNECTIONS_TOOLTIP);
						
						ProtocolTreeNode usb_node = new ProtocolTreeNode(usbIcon,
								new ProtocolEntry("USB Devices",
										USB_DEVICES_COMMAND, ProtocolMode.DEFAULT), null);
						
						
						ProtocolTreeNode 
						bluetooth_node = new ProtocolTreeNode(
								
								
								bluetoothIconSmall,
								new ProtocolEntry("Bluetooth Devices",
										BLUETOOTH_DEVICES_COMMAND, ProtocolMode.DEFAULT), null);
					
						ProtocolTreeNode udp_node = new ProtocolTreeNode(udpIcon,
								new ProtocolEntry("UDP Server",
										UDP_DEVICES_COMMAND, ProtocolMode.DEFAULT), null);
						ProtocolTreeNode udp_remote_node = new ProtocolTreeNode(udpIcon,
								new ProtocolEntry("UDP Remote",
										UDP_NEW_CLIENT_COMMAND, ProtocolMode.DEFAULT), null);
						ProtocolTreeNode 
						tcp_remote_node = new ProtocolTreeNode(udpIcon,
								new ProtocolEntry("TCP Remote",
										TCP_NEW_CLIENT_COMMAND, ProtocolMode.DEFAULT), null);
						ProtocolTreeNode bluetooth_options_node = new ProtocolTreeNode(
								settingsIcon,
								new ProtocolEntry("Bluetooth",
										BLUETOOTH_OPTIONS_COMMAND, ProtocolMode.DEFAULT), null);
						ProtocolTreeNode 
						udp_options_node = new ProtocolTreeNode(
								settingsIcon,
								new ProtocolEntry("Device UDP Server",
										UDP_OPTIONS_COMMAND, ProtocolMode.DEFAULT), null);
						ProtocolTreeNode  
						http_node = new ProtocolTreeNode(
								settingsIcon,
								new ProtocolEntry("HTTP Web JSON Server",
										HTTP_OPTIONS_COMMAND, ProtocolMode.DEFAULT), null);
						ProtocolTreeNode  
						mqtt_node = new ProtocolTreeNode(
								settingsIcon,
								new ProtocolEntry("MQTT",
										MQTT_OPTIONS_COMMAND, ProtocolMode.DEFAULT), null);
						
						ProtocolTreeNode 
						misc_node = new ProtocolTreeNode(
								settingsIcon,
								new ProtocolEntry("Miscellaneous",
										MISC_OPTIONS_COMMAND, ProtocolMode.DEFAULT), null);
						
						ProtocolTreeNode
						record_node = new ProtocolTreeNode(
								settingsIcon,
								new ProtocolEntry("Recordings",
										RECORD_OPTIONS_COMMAND, ProtocolMode.DEFAULT), null);
						ProtocolTreeNode  
						service_node = new ProtocolTreeNode(settingsIcon,
								new ProtocolEntry("Service API",
										SERVICE_OPTIONS_COMMAND, ProtocolMode.DEFAULT), null);

						ProtocolTreeNode  
						bootloader_node = new ProtocolTreeNode(settingsIcon,
								new ProtocolEntry("PSoC Bootloader Host",
										BOOTLOADER_OPTIONS_COMMAND, ProtocolMode.DEFAULT), null);

						
						ProtocolTreeNode about_node = new ProtocolTreeNode(aboutIcon,
								new ProtocolEntry(ABOUT_SELECT_COMMAND, ABOUT_SELECT_COMMAND, ProtocolMode.DEFAULT), null);
						
						ProtocolTreeNode inactive_node = new ProtocolTreeNode(inactiveIcon,
								new ProtocolEntry("Inactive Devices",
										INACTIVE_OPTIONS_COMMAND, ProtocolMode.DEFAULT), null);
						
						ProtocolTreeNode virtual_node = new ProtocolTreeNode(udpIcon,
								new ProtocolEntry("Web API",
										VIRTUAL_OPTIONS_COMMAND, ProtocolMode.DEFAULT), null);
						
						ProtocolTreeNode physical_node = new ProtocolTreeNode(physicalDeviceIcon,
								new ProtocolEntry("Physical Devices",
										PHYSICAL_SELECT_COMMAND, ProtocolMode.DEFAULT), null);
						
						ProtocolTreeNode network_node = new ProtocolTreeNode(udpIcon,
								new ProtocolEntry("Network Devices",
										NETWORK_SELECT_COMMAND, ProtocolMode.DEFAULT), null);
						

						// The new model replaces the old one before children are attached to top.
						TreeModel model = new DefaultTreeModel(top);
						setModel(model);

						// The root must be a row while rows are expanded so that row 0 is top
						// itself.
						setRootVisible(true);
						top.removeAllChildren();
						
						// DEVICE menu: Physical Devices (Serial, USB, optional Bluetooth), Network
						// Devices (UDP Server, UDP Remote, TCP Remote, Web API), then Inactive
						// Devices.
						if(mode == TabMode.DEVICE){
							top.add(physical_node);
							
							top.add(network_node);
							physical_node.add(uart_node);
							
							network_node.add(udp_node);
							network_node.add(udp_remote_node);
							network_node.add(tcp_remote_node);
							network_node.add(virtual_node);
							
							physical_node.add(usb_node);
							// The flag is read at each rebuild, so a changed setting appears only
							// after the next reinit.
							if (CacheValueHelper.getInstance().isBluetoothEnabled()) {
								physical_node.add(bluetooth_node);
							}
							
							top.add(inactive_node);
						}else{
							// SETTINGS menu: a flat list under top in this fixed order, with
							// Service API inserted after HTTP only when isPreminum returns true.
							top.add(http_node);
							
							if (CacheValueHelper.getInstance().isPreminum()) {
								top.add(service_node);
							}
							
							top.add(record_node);
							top.add(udp_options_node);
							top.add(bluetooth_options_node);
							top.add(mqtt_node);
							top.add(bootloader_node);
							top.add(misc_node);
							top.add(about_node);
						}
						// An early return here leaves the tree hidden, because setVisible(true) is
						// reached only further down.
						if (inprog) {
							return;
						}
						inprog = true;
						try {
							// getRowCount is re-read on every pass, so the rows revealed by an
							// expansion are expanded too. For DEVICE: i=0 opens top and gives 4
							// rows; i=1 opens Physical Devices, inserting Serial and USB; the loop
							// then reaches Network Devices and opens it as well.
							for (int i = 0; i < getRowCount(); i++) {
								expandRow(i);
							}
							// Once everything is expanded, the root row is hidden, leaving the
							// category nodes as the top level.
							setRootVisible(false);
							setVisible(true);
							revalidate();
							repaint();
						} catch (Exception e) {
							e.printStackTrace();
						}
						inprog = false;
					}
					
				});
			}
		});
		t.start();
	}

	/**
	 * Draws each ProtocolTreeNode with its own icon in every state; it assumes every tree value is
	 * a ProtocolTreeNode, so any other node type fails the cast.
	 */
	class SelectionTreeCellRenderer extends DefaultTreeCellRenderer {

		public SelectionTreeCellRenderer() {
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * javax.swing.tree.DefaultTreeCellRenderer#getTreeCellRendererComponent
		 * (javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int,
		 * boolean)
		 */
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean selected, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {

			ProtocolTreeNode node = (ProtocolTreeNode) value;
			// A node icon replaces the closed, open and leaf icons alike, so a node looks the same
			// whether expanded or not.
			if (node.getIcon() != null) {
				setClosedIcon(node.getIcon());
				setOpenIcon(node.getIcon());
				setLeafIcon(node.getIcon());
			} else {
				// The renderer instance is reused for every row, so the defaults must be restored
				// here; otherwise an icon set for an earlier row would carry over.
				setClosedIcon(getDefaultClosedIcon());
				setLeafIcon(getDefaultLeafIcon());
				setOpenIcon(getDefaultOpenIcon());
			}
			
			// The superclass picks the closed, open or leaf icon set above and fills in the text;
			// it configures this same component, which is then returned.
			super.getTreeCellRendererComponent(tree, value, selected,
					expanded, leaf, row, hasFocus);

			return this;
		}
	}

}
