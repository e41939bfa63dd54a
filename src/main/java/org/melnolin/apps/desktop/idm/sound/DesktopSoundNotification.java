/*
 * Plays a notification beep through the AWT default toolkit when the inherited isSoundEnabled
 * check passes, and otherwise only logs at debug level; exceptions thrown by the beep() call are
 * logged as errors instead of propagating.
 */
package org.melnolin.apps.desktop.idm.sound;

import java.awt.Toolkit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.utilities.SoundNotification;

public class DesktopSoundNotification extends SoundNotification{
	private static final Logger logger = LogManager.getLogger(DesktopSoundNotification.class);
	@Override
	public void playBeep() {
		if(isSoundEnabled()) {
			Toolkit.getDefaultToolkit().beep();
			try {
				beep();
			}catch(Exception e) {
				logger.error("Unable to play notification sound: "+e.getMessage());
			}
		}else {
			logger.debug("Sound disabled");
		}
	}
	
	public void beep() {
		Toolkit.getDefaultToolkit().beep();
	}
	
}
