package org.melnolin.sn.services.http;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.melnolin.sn.io.record.FileMessageStore;
import org.melnolin.sn.io.record.MessageStore;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceListener;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.services.Service;

/**
 * The SignalMonitor manager is responsible to handle an entire pool of signal monitors
 * for all currently active services.  
 *  
 */
public final class SignalMonitorManager implements DeviceListener
{	
	/**
	 * Instantiates the signal monitor manager
	 */
	public SignalMonitorManager(DeviceManager deviceManager)
	{
		// The manager registers itself here, so it receives device events from construction on.
		this.deviceManager = deviceManager; 
		this.deviceManager.addDeviceListener(this);
	}
	
	/**
	 * Sets the singleton instance
	 */
	public static void setInstance(SignalMonitorManager manager){instance = manager;}
	
	/**
	 * Returns the singleton instance
	 */
	public static SignalMonitorManager getInstance(){return instance;}
	
	@Override
	public void onAddDevice(String deviceName, boolean loaded) 
	{
		// Only loaded devices affect monitors.
		if(loaded){processDeviceChange(deviceName, false);}
	}

	@Override
	public void onRemoveDevice(String deviceName, boolean loaded) 
	{
		if(loaded){processDeviceChange(deviceName, true);}
	}

	@Override
	public void onChangeDevice(String deviceName, boolean loaded) 
	{
		if(loaded){processDeviceChange(deviceName, false);}
	}

	private void processDeviceChange(String deviceName, boolean removed)
	{
		// Monitors are matched by label. A removed device's name is used as the label directly,
		// without asking the device manager.
		String label = (removed) ? deviceName : deviceManager.getDeviceLabel(deviceName);
		SignalMonitor[] dev_monitors = getMonitors(label);
		if(dev_monitors.length == 0){return;}
		Device dev = null;
		if(!removed){dev = deviceManager.getDevice(label);}
		else
		{
			MessageStore store = FileMessageStore.getInstance();
			if(store != null)
			{
				String[] records = store.getDeviceList();
				for(String s : records){if(s.equals(label)){dev = store.getRecordDevice(label, null);}}
			}
		}
		for(SignalMonitor monitor : dev_monitors)
		{
			monitor.setDevice(dev);
		}
	}
	
	
	/**
	 * Retrieves an already instantiated signal monitor for the device name provided
	 * @param service - a valid service object
	 * @param deviceName - a valid device label
	 * @param create - if true, instantiates a new signal monitor if not already present
	 * @return a SignalMonitor object or null
	 */
	public SignalMonitor getSignalMonitor(Service service, String deviceName, boolean create)
	{
		assert(service != null);
		SignalMonitor instance = getMonitor(service,deviceName);
		// A monitor that already exists is returned with its original service and device, even
		// when create is true.
		if(instance != null || !create){return instance;}
		else
		{
			Device dev = deviceManager.getDevice(deviceName);
			if(dev != null)
			{
				instance = new SignalMonitor(service, dev, deviceName);
				insertMonitor(service, instance);
			}
			else
			{
				// If no live device has this name, a recorded device from the file store is used.
				// Null is returned when neither exists.
				MessageStore store = FileMessageStore.getInstance();
				if(store != null)
				{
					String[] records = store.getDeviceList();
					for(String s : records)
					{
						if(s.equals(deviceName))
						{
							Device d = store.getRecordDevice(deviceName, null);
							instance = new SignalMonitor(service, d, deviceName);
							insertMonitor(service, instance);
						}
					}
				}
			}
		}
		return instance;
	}
	
	/**
	 * Retrieves a list of signal monitors for the specified service object
	 * @param service - the service object for which to retrieve all signal monitors 
	 * @return an array with all signal monitors registered to that service
	 */
	public SignalMonitor[] getSignalMonitors(Service service)
	{
		if(monitors.containsKey(service))
		{
			List<SignalMonitor> list = monitors.get(service);
			SignalMonitor[] array = new SignalMonitor[list.size()];
			return list.toArray(array);
		}
		return new SignalMonitor[0];
	}
	
	/**
	 * Closes a certain signal monitor
	 * @param service - the service object which contains the specified device
	 * @param device - the device to which the monitor is attached
	 * @return always false
	 */
	public boolean closeSignalMonitor(Service service, String device)
	{
		if(monitors.containsKey(service))
		{
			List<SignalMonitor> list = monitors.get(service);
			for(SignalMonitor m : list)
			{
				if(m.getDeviceName().equals(device))
				{
					m.disconnectAllParameters();
					// Breaking right after the remove keeps the for-each loop from throwing
					// ConcurrentModificationException.
					list.remove(m);
					break;
				}
			}
			// A service with no monitors left is dropped, so containsKey means the service has at
			// least one monitor.
			if(list.size() == 0){monitors.remove(service);}
			return false;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Closes all signal monitors of a service object
	 * @param service - the service object whose monitors should be closed
	 * @return the number of closed signal monitors for this service
	 */
	public int closeSignalMonitors(Service service)
	{
		int count = 0;
		if(monitors.containsKey(service))
		{
			SignalMonitor[] list = getSignalMonitors(service);
			for(SignalMonitor m : list){m.disconnectAllParameters(); count++;}
			monitors.remove(service);
		}
		// Every device listed under the service's name is closed, even when the service had no
		// monitors.
		deviceManager.getDeviceList(service.getServiceName()).forEach(deviceManager::removeAndCloseDevice);
		return count;
	}
	
	/**
	 * Disconnect a connected parameter
	 * @param service - a valid service object
	 * @param device - a valid and connected device label
	 * @param parameter - a connected parameter name
	 * @return true if the parameter was disconnected
	 */
	public boolean disconnectParameter(Service service, String device, String parameter)
	{
		SignalMonitor monitor = getMonitor(service, device);
		if(monitor != null && monitor.isConnectedParameter(parameter))
		{
			monitor.disconnectParameter(parameter);
			// Once its last parameter is gone, the monitor is closed and removed from the service.
			if(monitor.getConnectedParameters().size() == 0){closeSignalMonitor(service, device);}
			return true;
		}
		else{return false;}
	}
	
	/**
	 * Connects the specified message
	 * @param service - a valid service object
	 * @param device - a connected device label
	 * @param parameter - a message name
	 * @param debounceTime - time in ms that must pass since the last callback before the next one is fired
	 * @param sendData - whether to send the message with the signal or not
	 * @return true if the message was successfully connected to the callback
	 */
	public boolean connectParameter(Service service, String device, String parameter, int debounceTime, boolean sendData)
	{
		SignalMonitor monitor = getSignalMonitor(service, device, true);
		// This also creates the monitor when it is missing. A failed connect leaves that new
		// monitor registered.
		if(monitor != null && !monitor.isConnectedParameter(parameter))
		{
			return monitor.connectParameter(parameter, debounceTime, sendData);
		}
		else{return false;}
	}
	
	private SignalMonitor getMonitor(Service service, String device)
	{
		if(monitors.containsKey(service))
		{
			List<SignalMonitor> list = monitors.get(service);
			for(SignalMonitor m : list)
			{
				if(m.getDeviceName().equals(device)){return m;}
			}
		}
		return null;
	}
	
	/**
	 * This searches every service, so one device change can reach monitors owned by several
	 * services.
	 */
	private SignalMonitor[] getMonitors(String device)
	{
		ArrayList<SignalMonitor> list = new ArrayList<>();
		for(List<SignalMonitor> ms : monitors.values())
		{
			for(SignalMonitor m : ms)
			{
				if(m.getDeviceName().equals(device)){list.add(m);}
			}
		}
		SignalMonitor[] data = new SignalMonitor[list.size()];
		return list.toArray(data);
	}
	
	private void insertMonitor(Service service, SignalMonitor monitor)
	{
		if(monitors.containsKey(service))
		{
			List<SignalMonitor> list = monitors.get(service);
			list.add(monitor);
		}
		else
		{
			List<SignalMonitor> list = new ArrayList<>();
			list.add(monitor);
			monitors.put(service, list);
		}
	}
	
	private final Map<Service, List<SignalMonitor>> monitors = new ConcurrentHashMap<>();
	
	private DeviceManager deviceManager = null;
	
	/**
	 * getInstance returns null until setInstance has been called.
	 */
	private static SignalMonitorManager instance = null; 
}
