/*
 * Callback that receives an alarm's time, number and info text.
 */
package org.melnolin.sn.io;

public interface AlarmListener {
    void alarmFired(long time, int alarm, String info);
}
