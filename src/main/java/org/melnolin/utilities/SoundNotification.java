/*
 * Holds a shared on/off switch for sound notifications. playBeep only logs, at info level when
 * sound is on and at debug level when it is off. getInstance creates the shared object on its
 * first call, and setInstance replaces it.
 */
package org.melnolin.utilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SoundNotification {
		
	public static final String SOUND_ENABLED_KEY = "enable_sound_notifications";
	
	private static final Logger logger = LogManager.getLogger(SoundNotification.class);
	
	
	public static SoundNotification getInstance(){
		if( instance == null )
			instance = new SoundNotification();
		return instance;
	}

	public static void setInstance(SoundNotification instance) {
		SoundNotification.instance = instance;
	}

	public void setSoundEnabled(boolean mode){
		soundEnabled = mode;
	}
	
	public boolean isSoundEnabled(){
		return soundEnabled;
	}

	public void playBeep(){
		if( soundEnabled ){
			logger.info("Beep sound playback not implemented");		
		} else {
			logger.debug("Sound disabled");
		}
	}
	
	private static SoundNotification instance = null;
	
	/**
	 * Off until setSoundEnabled(true) is called.
	 */
	private boolean soundEnabled = false;

}
