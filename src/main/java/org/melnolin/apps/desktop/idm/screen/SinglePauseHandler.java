/*
 * Binds a Pause and a Single toggle button to a Device's update mode, and registers itself as a
 * Driver on that device so it hears each update. Pressing Pause switches between PAUSE and NORMAL;
 * pressing Single asks for SINGLE_SHOT, and when the next update arrives messageCallback drops
 * back to PAUSE, giving one update per press. A device must be set with setDevice first; without
 * one, either button reports a warning and unselects itself.
 */
package org.melnolin.apps.desktop.idm.screen;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.Driver;
import org.melnolin.sn.protocol.message.MessageFlags;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public class SinglePauseHandler implements Driver 
{
	private static final Logger logger = LogManager.getLogger(SinglePauseHandler.class);

	private final JToggleButton tglbtnPause;
	private final JToggleButton tglbtnSingle;
	private Device device;		
		
	public SinglePauseHandler(JToggleButton tglbtnPause, JToggleButton tglbtnSingle) 
	{		
		this.tglbtnPause = tglbtnPause;
		this.tglbtnSingle = tglbtnSingle;
		
		// button listeners
		tglbtnPause.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setPause(tglbtnPause.isSelected());
			}
		});
		tglbtnSingle.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setSingle(tglbtnSingle.isSelected());
			}
		});
	}	
	
	public void setDevice(Device device)
	{
		this.device = device;
		this.device.addDriver(this);
	}
	
	public void clearDevice()
	{
		if(device != null)
		{
			device.clearDriver(this);
			device = null;
		}
	}
	
	@Override
	public int getResponsiveness() 
	{
		return 0;
	}

	@Override
	public int getRoundtripInterval() 
	{
		return 0;
	}

	/**
	 * Fixed driver parameters: a timeout interval of 100, auto refresh on, and the MID_UPDATE
	 * filter for every message number.
	 */
	@Override
	public int getTimeoutInterval() 
	{
		return 100;
	}

	@Override
	public boolean getAutoRefresh() 
	{
		return true;
	}

	@Override
	public MessageFlags getMessageFilter(int msgno) 
	{
		return MessageFlags.MID_UPDATE;
	}

	@Override
	public void notifyRelaxStatus(int updateRelax, int queryRelax) 
	{
		
	}

	@Override
	public void messageCallback(int msgno, Device device) 
	{
		if(device != null)
		{
			// After a single-shot update, Single is released and Pause set, so the device stays
			// paused until the next press; the callback is acknowledged whether or not a single
			// shot was pending.
			if(tglbtnSingle.isSelected())
			{
				setSingle(false);
				setPause(true);
			}
			device.acknowledgeCallback(this);
		}
	}

	@Override
	public void discardCallback(int msgno, Device device)
	{
		
	}
	
	private void setPause(boolean mode) 
	{
		if(device != null)
		{
			if (mode) 
			{
				logger.debug("Setting Pause update mode");
				device.setUpdateMode(Device.UpdateMode.PAUSE);
			} 
			else 
			{
				logger.debug("Setting Normal update mode");
				device.setUpdateMode(Device.UpdateMode.NORMAL);
			}
			tglbtnPause.setSelected(mode);
		}
		else 
		{
			Notification.report("Advanced", Severity.WARNING, "Unable to set update mode, device not loaded");
			tglbtnPause.setSelected(false);
		}
	}

	private void setSingle(boolean mode) 
	{
		tglbtnPause.setSelected(false);
		if(device != null)
		{
			// The mode follows the button's current state rather than the mode argument; from the
			// button both agree, but from messageCallback Single is still selected here, so
			// SINGLE_SHOT is set once more before setPause(true) switches to PAUSE.
			if (tglbtnSingle.isSelected()) 
			{
				logger.debug("Setting SINGLE_SHOT update mode");
				device.setUpdateMode(Device.UpdateMode.SINGLE_SHOT);
			} 
			else 
			{
				device.setUpdateMode(Device.UpdateMode.PAUSE);
			}
			tglbtnSingle.setSelected(mode);
		}
		else 
		{
			Notification.report("Advanced", Severity.WARNING, "Unable to set update mode, device not loaded");
			tglbtnSingle.setSelected(false);
		}
	}	

}
