/*
 * Receives protocol output and terminal service requests. In daemon mode it prints filtered,
 * timestamped updates to standard output; in any mode it loads device descriptions, connects
 * presets or serial ports, and clears device data. The constructor registers it as a protocol
 * listener, so each protocol instance added later gets this object as an output callable and
 * routes its updates to postUpdate. In daemon mode the constructor also starts a thread that idles
 * until the static running flag is cleared.
 */
package org.melnolin.apps.desktop.idm;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.melnolin.apps.desktop.idm.drivers.SerialConnectionRunnable;
import org.melnolin.apps.desktop.idm.screen.SerialConnectionUtil;
import org.melnolin.sn.io.CommandInterpreter;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.SNProtocolManagerListener;
import org.melnolin.sn.protocol.message.DefaultDevice;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.message.SNMessageProtocol;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.protocol.phy.SerialDriverSettings;
import org.melnolin.sn.services.TerminalCallable;
import org.melnolin.utilities.DescriptionParser;
import org.melnolin.utilities.OutputCallable;
import org.melnolin.utilities.config.ConfigHandler;
import org.melnolin.utilities.config.PresetEntry;

public class GlobalTerminal implements TerminalCallable, OutputCallable, SerialCallable, SNProtocolManagerListener {

	private static final String TAG = "Global Terminal";   
    
    private DeviceManager deviceManager;
    private SNProtocolManager protocolManager;
    
	private boolean daemon, debug;
	
	private CommandInterpreter inter;	
	private ConfigHandler config;
	
	/**
	 * One formatter and one Date are reused for every printed line, with the Date reset to the
	 * current time before each format.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
	private Date date = new Date();
	
	/**
	 * Static, so all instances share one flag; the idle thread polls it every 100 ms and its loop
	 * ends once setRunning(false) is called.
	 */
	private static boolean running = true;  // Running only matters in daemon mode
	
	public GlobalTerminal(DeviceManager devManager, SNProtocolManager protocolManager, CommandInterpreter inter, boolean daemon) {
		this.deviceManager = devManager;
		this.protocolManager = protocolManager;
		this.protocolManager.addProtocolListener(this);
		this.daemon = daemon;
		this.inter = inter;
		this.config = ConfigHandler.getInstance();
		
		// The loop does no work and only keeps a thread alive while running is true; an
		// interruption is printed and the loop continues.
		if(daemon) {
			final Runnable s = () -> {
				while(running) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
						
			Thread t = new Thread(s);
			t.start();
		}
	}
	
	/**
	 * Configures the daemon running state, true if running, false otherwise
	 * @param mode new mode
	 */
	public static void setRunning(boolean mode) {
		running = mode;
	}
	
	/**
	 * Returns the daemon running state
	 * @return Running state
	 */
	public static boolean isRunning() {
		return running;
	}
	
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	public void setCommandInterpreter(CommandInterpreter inter) {
	}
	
	@Override
	public void postUpdate(String module, OutputCallable.OutputType type, String update, String receiver) {
		// Only print necessary update from daemon, ignore other update
		if (type == OutputCallable.OutputType.TRACE || type == OutputCallable.OutputType.REGULAR || 
				type == OutputCallable.OutputType.REGULAR_ECHO || type == OutputCallable.OutputType.API) {
			return;
		}
		
		if(daemon) {
			String message = null;
			
			if(update != null) {
				if(module != null) {
					// For example, module "Serial", update "ok" and type INFO at 12:03:44 print as
					// "12:03:44 - INFO: Serial: ok".
					update = module + ": " + update;
				}
				
				date.setTime(System.currentTimeMillis());
				
				if(type == OutputType.ERROR) {
					message = dateFormat.format(date) + " - ERROR: " + update;
				} else if(type == OutputType.WARNING) {
					message = dateFormat.format(date) + " - WARNING: " + update;
				} else if(type == OutputType.DEBUG && debug) {
					message = dateFormat.format(date) + " - DEBUG: " + update;
				} else if(type == OutputType.INFO) {
					message = dateFormat.format(date) + " - INFO: " + update;
				} else {
					message = dateFormat.format(date) + " " + update;
				}
									
				if(message != null) {
					System.out.println(message);
				}
			}
		}
	}
	
	@Override
	public int loadDescriptions(File file) {
		try {
			DescriptionParser.DescriptionWrapper descriptions[] = DescriptionParser.parseFile(file.getPath());
						
			Device dev = new DefaultDevice();
			dev.setAutoLoad(false);
			// Description parsing stays disabled while the parsed descriptions are loaded and is
			// turned back on afterwards. The device is then marked loaded and added under the name
			// the device manager returns next.
			dev.disableDescriptionParsing(4000);
			DescriptionParser.loadVirtualDevice(dev, descriptions, true);
			dev.enableDescriptionParsing();
			dev.setLoaded(true);
			
			String n = deviceManager.getNextDeviceName();
			deviceManager.addDevice(n, dev, inter, false);
			
			// Returns 0 on success. Returns -1 when a NullPointerException or
			// ArrayIndexOutOfBoundsException is thrown, and only the latter prints a stack trace.
			// Other exceptions propagate to the caller.
			return 0;
		} catch(NullPointerException ex) {
			postUpdate("Global Terminal", OutputType.ERROR, "Unable to create device from file " + ex.getMessage(), null);  
		} catch(ArrayIndexOutOfBoundsException ex) {
			postUpdate("Global Terminal", OutputType.ERROR, "Unable to create device from file " + ex.getMessage(), null);  
		
			ex.printStackTrace();
		}
		
		return -1;
	}
	
	@Override
	public int handleEditSettings(String setting, boolean enable) {
		// do nothing
		return 0;
	}

	@Override
	public int connectPreset(String id, boolean consoleMode) {
		int	result = -1;
		
		try {
			SerialConnectionUtil util = SerialConnectionUtil.getInstance();
		
			// Close physical handler if already connected
			SNPhysicalProtocol d = protocolManager.getPhysicalHandler(id);
			// Any existing physical handler for this id is disconnected before a new connection is
			// made for it.
			if(d != null) {
				d.disconnect();
			}
			
			// A known preset id connects by preset, anything else is treated as a serial port
			PresetEntry entry = config.getPreset(id);
    		if(entry != null) {
    			 // The preset branch returns whatever the connection utility reports, while the
    			 // serial branch reports 0 once connectSerial returns. An exception prints its
    			 // stack trace and leaves -1.
    			 result = util.connectPreset(id, true);
            } else {
            	SerialDriverSettings settings = new SerialDriverSettings(id, null);
            	util.connectSerial(settings);
            	result = 0;
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	public int clearDeviceData(boolean clearDescriptions) {
		final List<String> names = deviceManager.getDeviceList();
		for (String name : names) {
			Device device = deviceManager.getDevice(name);
			// When true, each device is reset to an unloaded, auto-loading state with no messages;
			// when false, only its arguments are cleared.
			if (clearDescriptions) {
				// as $clearDescription(<device>) does
				device.clearMessages();
				device.setLoaded(false);
				device.setAutoLoad(true);
			} else {
				device.clearArguments();
			}
		}
		// Returns -1 when the manager lists no devices and 0 otherwise, whatever clearDescriptions
		// is.
		return names.isEmpty() ? -1 : 0;
	}

	@Override
	public void onAddProtocolInstance(SNProtocol instance, int code) {
		// Attaching here and detaching in onRemoveProtocolInstance is what routes each protocol
		// instance's output into postUpdate.
		instance.addOutputCallable(this);
	}

	@Override
	public void onRemoveProtocolInstance(SNProtocol instance, int code) {
		instance.removeOutputCallable(this);
	}

	@Override
	public void onBindDevice(SNMessageProtocol msg, Device device) {
		// do nothing 
	}

	@Override
	public void onReleaseDevice(SNMessageProtocol msg, Device device) {
		// do nothing 
	}

	@Override
	public void connectSerial(SerialDriverSettings settings) {
        // This INFO notice is printed only in daemon mode, following postUpdate's rules.
        postUpdate(TAG, OutputType.INFO, "Connecting to " + settings.port + ". Please wait.", null);
        SerialConnectionRunnable.initiateSerialConnection(this.protocolManager, settings, null);
	}
}
