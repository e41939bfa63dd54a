package org.melnolin.sn.protocol;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceListener;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.message.SNMessageProtocol;
import org.melnolin.utilities.config.ConfigHandler;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

/**
 * Base class for the forwarding service applied to a specific protocol layer.<br/>
 * Several forwarding implementations may exist.
 * <p>
 * <b>Automatic forwarding</b><br/>
 * When the configuration option <i>udp_auto_forward</i> is set and the host and port field have been set,
 * the service will periodically check that the relevant registered devices (defined by the filter option) are forwarded.
 * The filter option is a list of strings, that are matched against the start of the device labels.
 * <br/>Only the first entry of the option is used.
 * <p>
 * Example:
 * <blockquote>
 * <pre>
 * udp_auto_forward [
 * 	{
 * 		"host":"192.168.1.200",
 * 		"port":12345,
 * 		"filter":[
 * 					"sensor",
 * 					"filter",
 * 					"example"
 * 				 ]
 * 	}
 * ]
 * </pre>
 * </blockquote>
 * Port must be greater than 0 for auto forward to be enabled
 *
 */
public abstract class ForwardService {
	
	/** Logger interface for the Forward Service class */
	private static final Logger logger = LogManager.getLogger(ForwardService.class);
	
	/** Collection of current active forward sessions */
	protected final List<ForwardSession> sessions = new CopyOnWriteArrayList<>();
	/** Internal interface listener for SNTool event, used for automatic forwarding support */
	private static ProtocolListener listener = new ProtocolListener();
	/** Reference to interface to map devices, used in automatic forwarding support */
	private static SNProtocolManager protocolManager = null;
	/** Reference to interface to manage devices, used in automatic forwarding support */
	private static DeviceManager deviceManager = null;
	
	/** Reference to protocol layer specific forward factory */
	private static ForwardServiceFactory factory = null;
	/** Abstract factory method interface definition used to create new instances of forwarding service */
	public interface ForwardServiceFactory {
		ForwardService createNewForwardService();
	}
	
	/** Global setting for the Automatic Forwarding support */
	private static boolean autoForwardEnabled = false;
	/** Destination host address for the automatic forward */
	private static String autoHost = null;
	/** Destination port for the automatic forward */
	private static int autoPort = -1;
	/** Handle to scheduled check task for automatic forwarding */
	private static ScheduledFuture<?> forwardFuture;
	
	/** Automatic forward filter, read at service initialization (once) */
	private static final List<String> autoFilter = new CopyOnWriteArrayList<>();
	private static final String FIELD_AUTO_FORWARD = "udp_auto_forward";
	private static final String FIELD_HOST = "host";
	private static final String FIELD_PORT = "port";
	private static final String FIELD_FILTER = "filter";
	
	/**
	 * Internal registering method for support for automatic forwarding
	 * @param protocolManager - protocol manager interface
	 * @param deviceManager - device manager interface
	 * @param factory - factory interface to create forwarding instances
	 * @param parseAuto - flag specifying whether to parse auto forwarding feature
	 */
	public static void setParameters(SNProtocolManager protocolManager, DeviceManager deviceManager, ForwardServiceFactory factory, boolean parseAuto) {
		// Must run before any other static method, since they use these references without null
		// checks. The listener observes both managers.
		ForwardService.protocolManager = protocolManager;
		ForwardService.protocolManager.addProtocolListener(listener);
		ForwardService.deviceManager = deviceManager;
		ForwardService.deviceManager.addDeviceListener(listener);
		ForwardService.factory = factory;
		
		if(parseAuto)
			parseAutoFilter();
	}
	
	public static ForwardService createNewForwardService() {
		// Throws NullPointerException until setParameters has provided a factory.
		return factory.createNewForwardService();
	}
	
	public static boolean IsAutoForwardEnabled() {
		return ForwardService.autoForwardEnabled;
	}
	
	public static SNProtocol getProtocolLayer(String deviceName) {
		Device device = ForwardService.deviceManager.getDevice(deviceName);
		if(device != null) {
			SNProtocol forwardLayer = ForwardService.protocolManager.getPhysicalAdapter(device);
			if(forwardLayer != null) {
				// If several upper binds are FRAME layers, the last one wins; with none, the
				// physical adapter itself is used.
				SNProtocol[] binds = forwardLayer.getUpperBinds();
				for(SNProtocol bind : binds) {
					if(bind.getLayer() == SNProtocol.Layer.FRAME)
						forwardLayer = bind;
				}
			}
			
			// May be null when the device has no physical adapter.
			return forwardLayer;
		}
		
		return null;
	}
	
	public static boolean isActiveForwarding(String deviceName) {
		Device device = ForwardService.deviceManager.getDevice(deviceName);
		if(device != null) {
			SNProtocol forwardLayer = ForwardService.protocolManager.getPhysicalAdapter(device);
			if(forwardLayer != null) {
				SNProtocol[] binds = forwardLayer.getUpperBinds();
				for(SNProtocol bind : binds) {
					if(bind.getLayer() == SNProtocol.Layer.FRAME)
						forwardLayer = bind;
				}
			}
			
			if(forwardLayer != null)
				return forwardLayer.isForwardEnabled();
		}
		return false;
	}
	
	/**
	 * Updates forwarding session list, removing the disconnected session.
	 * Forwarding on the protocol is stopped once no sessions remain.
	 * @param session - removed forwarding session
	 * @param protocol - protocol layer being forwarded
	 */
	public void notifyDisconnect(ForwardSession session, SNProtocol protocol) {
		//Remove session if not removed
		if(this.sessions.contains(session))
			this.sessions.remove(session);
		
		// Forwarding stops whenever the list is empty afterwards, also when the session was not in
		// it.
		if(this.sessions.isEmpty())
			protocol.stopForwarding();
	}
	
	/**
	 * Default receiving method for forwarded data, which inserts requested data into active sessions.
	 * @param buffer - reference to source data
	 * @param index - offset to start of data
	 * @param length - size of data to write
	 * @param reference - calling reference
	 * @return number of sessions the data was passed to
	 */
	public int receiveData(byte[] buffer, int index, int length, SNProtocol reference) {
		// The copy-on-write list iterates over a snapshot, so sessions removed concurrently still
		// get this write. The returned size counts sessions regardless of their connection state.
		for(ForwardSession s : this.sessions) {
			s.sendData(buffer, index, length);
		}
		
		return this.sessions.size();
	}
	
	/**
	 * Fetches a list of active connected sessions to which data is being forwarded to.
	 * @return list of connected sessions - empty if none
	 */
	public List<ForwardSession> getActiveSessions() {
		List<ForwardSession> data = new ArrayList<>();
		for(ForwardSession s : this.sessions) {
			if(s.isConnected())
				data.add(s);
		}
		
		return data;
	}
	
	/**
	 * Reports active sessions IP:port address information
	 * @return list of active sessions, empty if no sessions are connected
	 */
	public List<String> getActiveSessionReport() {
		List<String> data = new ArrayList<>();
		for(ForwardSession s : this.sessions) {
			if(s.isConnected()) {
				data.add(String.format("%s:%d", s.getHostname(), s.getPort()));
			}
		}
		
		return data;
	}
	
	/**
	 * Checks whether this ForwardService has an active or inactive connection.
	 * @return true if the connection is active, false otherwise
	 */
	boolean isActive() {
		// Only the first session decides the state.
		if(!this.sessions.isEmpty()) {
			ForwardSession s = this.sessions.get(0);
			return s != null && s.isConnected();
		}
		
		return false;
	}
	
	/**
	 * Opens a forwarding connection.
	 * @param host - destination for forwarding
	 * @param port - destination port
	 * @param requester - protocol requesting the connection, usually the receiving layer
	 * @return false if any errors were detected on connection
	 */
	public abstract boolean connect(String host, int port, SNProtocol requester);
	
	/**
	 * Closes any active forwarding connections
	 */
	public void disconnectAll() {
		for(ForwardSession s : this.sessions) {
			s.disconnect(false);
		}
		
		// The list is cleared regardless of whether each disconnect succeeded.
		sessions.clear();
	}
	
	/**
	 * Parses the ST configuration file udp_auto_forward field
	 */
	private static void parseAutoFilter() {
		ConfigHandler config = ConfigHandler.getInstance();
		String input = config.getMiscNode(FIELD_AUTO_FORWARD);
		if(input == null) {
			// Writes a placeholder "[{}]" and leaves auto forwarding disabled.
			createDefaultConfigNode();
			return;
		}
		
		ObjectMapper mapper = new ObjectMapper();
		try {
			ArrayNode array = mapper.readValue(input, ArrayNode.class);
			if(array.has(0)) {
				// Only the first entry is used. A non-object entry or non-array filter throws
				// ClassCastException, caught below.
				ObjectNode node = (ObjectNode) array.get(0);
				if(node.has(FIELD_HOST))
					autoHost = node.get(FIELD_HOST).asText();
				
				if(node.has(FIELD_PORT))
					autoPort = node.get(FIELD_PORT).asInt(-1);
				
				if(node.has(FIELD_FILTER)) {
					// The previous filter is kept when the field is absent.
					autoFilter.clear();
					ArrayNode filter = (ArrayNode) node.get(FIELD_FILTER);
					for(JsonNode n : filter) {
						logger.debug("Added device to Auto Forward filter: "+n.asText());
						autoFilter.add(n.asText());
					}
				}
				
				// Both host and port must be valid; a port of 0 or less disables auto forwarding.
				if(autoHost != null && autoPort > 0) {
					logger.debug("Auto Forward enabled on "+autoHost+":"+autoPort);
					autoForwardEnabled = true;
					
					schedulePeriodicForwardCheck();
				}
			}
		} catch(Exception e) {
			logger.error("Invalid auto forward settings format: "+e);
		}
	}
	
	/**
	 * Schedules a periodic check for new devices, which is done to ensure that all relevant devices are forwarded
	 */
	private static void schedulePeriodicForwardCheck() {
		// The first check runs after 60 s, then every 60 s. Devices loaded in between are handled
		// by onChangeDevice.
		forwardFuture = DefaultScheduledExecutor.getExecutor().scheduleAtFixedRate(ForwardService::performDeviceForwardCheck, 60l, 60l, TimeUnit.SECONDS);
	}
	
	/**
	 * Method used to create a configuration node for the automatic forward settings field, if not present 
	 */
	private static void createDefaultConfigNode() {
		ConfigHandler config = ConfigHandler.getInstance();
		ObjectMapper mapper = new ObjectMapper();
		ArrayNode node = mapper.createArrayNode();
		node.addObject();
		try {
			config.setMiscNode(FIELD_AUTO_FORWARD, node.toString());
		} catch(NullPointerException | IOException e) {
			logger.warn(e);
		}
	}
	
	/**
	 * Utility method used to restart forwarding on a device by a given checking routine.
	 * @param deviceName - device to start forwarding on
	 */
	private static void processDevice(String deviceName) {
		if(deviceName == null)
			return;
		
		if(matchesAutoFilter(deviceName)) {
			SNProtocol layer = getProtocolLayer(deviceName);
			if(layer != null) {
				// Starts only when not already forwarding, so repeated checks do not open
				// duplicate sessions.
				if(!layer.isForwardEnabled())
					layer.startForwarding(createNewForwardService(), ForwardService.autoHost, ForwardService.autoPort);
			}
		}
	}
	
	/**
	 * Checks whether the device identifier (label) matches the configured filtering keywords list<br/>
	 * Returns true if the filter list is empty or any filter matches the start of the identifier
	 * @param deviceName - device identifier specifying device, typically corresponding to the device label
	 * @return true it is a valid device, false otherwise
	 */
	private static boolean matchesAutoFilter(String deviceName) {
		// An empty filter accepts every device.
		if(autoFilter.isEmpty())
			return true;
		
		// Spaces and underscores are treated alike. For "Temp Sensor_1", the filter "Temp_Sensor"
		// matches via modified and "Temp Sensor 1" via modified2.
		String modified = deviceName.replace(' ', '_');
		String modified2 = deviceName.replace('_', ' ');
		for(String f : autoFilter) {
			if(deviceName.startsWith(f) || modified.startsWith(f) || modified2.startsWith(f))
				return true;
		}
		return false;
	}
	
	/**
	 * Performs a check on devices, verifying that all devices matching the filter are forwarded
	 */
	private static void performDeviceForwardCheck() {
		List<String> devs = ForwardService.deviceManager.getDeviceList();
		for(String dev : devs) {
			String label = deviceManager.getDeviceLabel(dev);
			
			// Devices without a label are skipped.
			if(label != null)
			    processDevice(label);
		}
	}
	
	/**
	 * Internal interface class used for automatic forwarding functions
	 */
	private static class ProtocolListener implements SNProtocolManagerListener, DeviceListener {

		@Override
		public void onAddDevice(String deviceName, boolean loaded) {}

		@Override
		public void onRemoveDevice(String deviceName, boolean loaded) {}

		@Override
		public void onChangeDevice(String deviceName, boolean loaded) {
			// Only changes to loaded devices trigger forwarding, and only when auto forwarding is
			// enabled.
			if(autoForwardEnabled) {
				if(loaded) {
					processDevice(ForwardService.deviceManager.getDeviceLabel(deviceName));
				}
			}
		}

		@Override
		public void onAddProtocolInstance(SNProtocol instance, int code) {}

		@Override
		public void onRemoveProtocolInstance(SNProtocol instance, int code) {
			// Forwarding is stopped on removed instances even when auto forwarding is off.
			if(instance.isForwardEnabled())
				instance.stopForwarding();
		}

		@Override
		public void onBindDevice(SNMessageProtocol msg, Device device) {}

		@Override
		public void onReleaseDevice(SNMessageProtocol msg, Device device) {}
		
	}
	
}
