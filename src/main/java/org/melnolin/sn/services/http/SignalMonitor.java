package org.melnolin.sn.services.http;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.melnolin.sn.io.AccessParameters;
import org.melnolin.sn.io.JSONAccessFormat;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.Driver;
import org.melnolin.sn.protocol.message.MessageFlags;
import org.melnolin.sn.services.Service;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

/**
 * Watches connected parameters of a device and forwards their changes
 * to a service as data signals.
 */
public class SignalMonitor implements Driver 
{
	/**
	 * Instantiate the SignalMonitor class.
	 * Requires a service object, a proper device object and a device name
	 */
	public SignalMonitor(Service service, Device device, String deviceName)
	{
		this.service = service;
		this.device = device;
		this.deviceName = deviceName;
		filters = new Properties();
		ap = new AccessParameters();
	}
	
	/**
	 * Subscribe to a message by name and set optional configuration
	 * @param parameter - parameter to be monitored for changes
	 * @param debounceTime - time in ms to wait until the next message callback is fired
	 * @param sendData - whether to send the data value together with the signal or not
	 * @return true if the parameter was successfully connected
	 */
	public synchronized boolean connectParameter(String parameter, int debounceTime, boolean sendData)
	{
		// Without a device there are no message dependencies to look up, so nothing can be
		// connected.
		if(device == null){return false;}
		// A parameter is connected only once. A repeat call returns false and keeps the first
		// debounce and data settings.
		if(parameters.containsKey(parameter)){return false;}
		int[] dependencies =  device.getMessageDependencyList(parameter, true, true);
		// A parameter with no message dependencies could never fire, so it is rejected instead of
		// stored.
		if(dependencies == null || dependencies.length == 0){return false;}
		// The monitor becomes a driver on the first connection. The check keeps later connections
		// from registering it twice.
		if(!device.isRegisteredDriver(this)){device.addDriver(this);}
		parameters.put(parameter, new SignalConnection(dependencies, debounceTime, sendData));
		return true;
	}
	
	/**
	 * Subscribe to a message by name and set optional configuration
	 * @param parameter - parameter to be monitored for changes
	 * @return true if the parameter was successfully connected
	 */
	public boolean connectParameter(String parameter)
	{
		return connectParameter(parameter, DEBOUNCE_TIME, SEND_DATA);
	}
	
	/**
	 * Disconnects a message
	 * @param parameter - an already connected parameter name
	 * @return true if the parameter has been disconnected
	 */
	public synchronized boolean disconnectParameter(String parameter)
	{
		boolean res = false; 
		if(parameters.containsKey(parameter))
		{
			parameters.remove(parameter);
			res = true;
			// The monitor stays a registered driver only while at least one parameter is
			// connected.
			if(parameters.size() == 0 && device != null){device.clearDriver(this);}
		}
		return res;
	}
	
	/**
	 * Disconnect from all devices and reset the signal monitor
	 */
	public synchronized void disconnectAllParameters()
	{
		if(device != null){device.clearDriver(this);}
		parameters.clear();
	}
	
	/**
	 * Check if a parameter is connected
	 * @param parameter - name of the parameter
	 * @return true if the parameter is already connected.
	 */
	public synchronized boolean isConnectedParameter(String parameter)
	{
		if(parameters.containsKey(parameter)){return true;}
		return false;
	}
	
	/**
	 * Returns the service object
	 */
	public Service getService(){return service;}
	
	/**
	 * Returns the device name
	 */
	public String getDeviceName(){return deviceName;}
	
	/**
	 * Returns the internal device reference
	 */
	protected Device getDevice(){return device;}
	
	/**
	 * Sets a device reference to this signal monitor
	 * @param dev - the device reference to be set to this monitor
	 */
	protected void setDevice(Device dev)
	{
		// The registration moves from the old device to the new one. Connected parameters and
		// their dependency lists are kept unchanged.
		if(device!=null){device.clearDriver(this);}
		if(dev!=null){dev.addDriver(this);}
		device = dev;
	}
	
	/**
	 * Returns the list of connected parameters
	 */
	public synchronized ArrayList<String> getConnectedParameters()
	{
		ArrayList<String> params = new ArrayList<String>();
		for(String p : parameters.keySet())
		{
			params.add(p);
		}
		return params;
	}
	
	@Override
	public int getResponsiveness() {return 100;}

	@Override
	public int getRoundtripInterval() {return 1000;}

	@Override
	public int getTimeoutInterval() {return 5000;}

	@Override
	public boolean getAutoRefresh() {return false;}

	@Override
	public MessageFlags getMessageFilter(int msgno) {return MessageFlags.MID_UPDATE;}

	@Override
	public void notifyRelaxStatus(int updaterelax, int queryrelax) {}

	@Override
	public void messageCallback(final int msgno, Device dev) 
	{
		// All callbacks run on one worker thread, so signals reach the service one at a time and
		// in arrival order, without blocking the device's calling thread.
		executor.submit(new Runnable()
		{
			@Override
			public void run()
			{
				// If the service has stopped, every parameter is dropped. The snapshot below is
				// then empty and no signal is sent.
				if(!service.isRunning() && device.isRegisteredDriver(SignalMonitor.this))
				{
					disconnectAllParameters();	// just to make sure
				}
				try
				{
					if(!device.isFinishedLoading()){return;}
					ArrayList<Map.Entry<String, SignalConnection>> entries;
					// The snapshot is taken under the monitor lock, so connect and disconnect
					// calls can proceed while signals are being sent.
					synchronized(SignalMonitor.this){entries = new ArrayList<Map.Entry<String, SignalConnection>>(parameters.entrySet());}
					for(Map.Entry<String, SignalConnection> entry : entries)
					{
						String param = entry.getKey();
						SignalConnection dep = entry.getValue();
						long curr_time = System.currentTimeMillis();
						// A message fires only after more than debounceTime ms since this
						// parameter's last signal. With 10 ms, a message at t=1005 after one at
						// t=1000 is dropped, not deferred. Because the timestamp starts at 0, the
						// first message always fires.
						if(contains(dep.dependencies, msgno) && (curr_time - dep.timestamp) > dep.debounceTime)
						{
							String data = null;
							if(dep.sendData)
							{
								// The value is read when the worker runs, so it can be newer than
								// the message that triggered it.
								data = device.getTextAccess().getValue(param, "OK", 0L, ap, jsonFormat, filters);
							}
							service.handleDataSignal(deviceName, param, data, SignalMonitor.this);
							// The timestamp advances only after the service has accepted the
							// signal. An exception skips this and ends the pass over the remaining
							// parameters.
							dep.timestamp = curr_time;
						}
					}
				}
				catch(Exception e) {Notification.report("SignalMonitor", Severity.WARNING, "Error while processing signal callback for  "+getDeviceName()+" : " + e.getMessage());}
			}
		});
		// The callback is acknowledged right after it is queued, before the worker has processed
		// it.
		if(device != null){device.acknowledgeCallback(this);}
	}

	@Override
	public void discardCallback(int msgno, Device dev) {}
	
	private boolean contains(int[] data, int val)
	{
		for(int d : data){if(d == val){return true;}}
		return false;
	}
	
	private Service service;
	private Device device;
	private String deviceName;
	public static final boolean SEND_DATA = true;
	public static final int DEBOUNCE_TIME = 10;
	private Properties filters;
	private AccessParameters ap;
	
	private final HashMap<String, SignalConnection> parameters = new HashMap<String, SignalConnection>();
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final JSONAccessFormat jsonFormat = new JSONAccessFormat(null);
	
	/**
	 * Per-parameter state. After construction, only the worker thread updates the timestamp.
	 */
	private class SignalConnection
	{
		public SignalConnection(int[] dependencies, int debounceTime, boolean sendData)
		{
			this.dependencies = dependencies;
			this.debounceTime = debounceTime;
			this.sendData = sendData;
		}
		
		public int[] dependencies;
		public int debounceTime;
		public boolean sendData;
		public long timestamp = 0L;
	}
}
