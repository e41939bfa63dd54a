/*
 * Throttles refreshes: updateView runs the subclass's update only if more than 100 ms have passed
 * since the last run, and drops the calls in between.
 */
package org.melnolin.apps.desktop.idm.protocol;

import javax.swing.JPanel;

public abstract class BaseProtocolView extends JPanel {

  private static final int PERIOD = 100;

  private long lastUpdated = 0;

  protected abstract void update();

  public void updateView() {
    long now = System.currentTimeMillis();
    if (now - lastUpdated > PERIOD) {
      lastUpdated = now;
      update();
    }
  }
}
