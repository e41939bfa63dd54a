/*
 * Shares one scheduled pool of ten core daemon threads through an enum singleton.
 */
package org.melnolin.utilities.threads;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The default scheduled executor. 
 */
public enum DefaultScheduledExecutor {
    INSTANCE;
    
    private ScheduledThreadPoolExecutor poolExecutor = new ScheduledThreadPoolExecutor(10, (Runnable r) -> {
        final Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    
    private DefaultScheduledExecutor() {
        // Cancelled tasks leave the queue at once instead of waiting out their delay.
        this.poolExecutor.setRemoveOnCancelPolicy(true);
    }
    
    public static ScheduledThreadPoolExecutor getExecutor() {
        return INSTANCE.poolExecutor;
    }
}
