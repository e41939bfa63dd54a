/*
 * Samples a protocol's receive and transmit counters on a schedule and posts the per-second rates
 * as an info update. start() records a baseline and schedules the sampler on the shared executor,
 * first after 100 ms and then every five seconds. Each run divides the counter deltas by the
 * elapsed seconds and then moves the baseline forward. start() calls stop() first, so a restart
 * replaces the earlier schedule.
 */
package org.melnolin.apps.desktop.idm.measure;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.utilities.OutputCallable;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public final class ProtocolTransferAnalysis {

  private static final int INTERVAL = 5000;

  private SNProtocol protocol = null;
  private OutputCallable output = null;
  private ScheduledFuture<?> calcFuture = null;

  private long lastTs = 0;
  private long lastRx = 0;
  private long lastTx = 0;

  public ProtocolTransferAnalysis(OutputCallable output) {
    this.output = output;
  }

  public void start(SNProtocol protocol) {
    stop();
    this.protocol = protocol;
    lastTs = System.currentTimeMillis();
    lastRx = protocol.getRxCount();
    lastTx = protocol.getTxCount();
    calcFuture = DefaultScheduledExecutor.getExecutor().scheduleAtFixedRate(() -> calculateTransferRate(), 
        100, INTERVAL, TimeUnit.MILLISECONDS);
  }

  public void stop() {
    if (calcFuture != null)
      calcFuture.cancel(true);
    calcFuture = null;
  }

  private void calculateTransferRate() {
    long ts = System.currentTimeMillis();
    long rx = protocol.getRxCount();
    long tx = protocol.getTxCount();

    // Elapsed milliseconds become seconds. For example, 5000 ms gives 5.0, so a receive delta of
    // 1200 yields Math.round(240.0) = 240 units per second.
    double secs = (ts - lastTs) * 0.001;
    long rxs = Math.round((rx - lastRx) / secs);
    long txs = Math.round((tx - lastTx) / secs);

    String msg = String.format("Transfer Rate Receive = %d %s/s, Send = %d %s/s", 
                               rxs, protocol.getDataUnit(), txs, protocol.getDataUnit());
    output.postUpdate("Transfer", OutputCallable.OutputType.INFO, msg, null);

    lastTs = ts;
    lastRx = rx;
    lastTx = tx;
  }
}
