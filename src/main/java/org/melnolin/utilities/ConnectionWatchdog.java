package org.melnolin.utilities;

import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;

/*******************************************************************************
 * Class: ConnectionWatchdog
 *
 * This class implements a Thread that can be used to monitor the connection
 * of a protocol. If the protocol is still not connected once the watched
 * thread has finished or the timeout has elapsed, the watched thread is stopped.
 *
 ******************************************************************************/
public class ConnectionWatchdog
	extends Thread
{
	Thread watched;
	long timeout;
	boolean verbose = true;
	SNPhysicalProtocol phy;
    /**
     * Constructor.
     * @param watched A Thread to watch.
     */
    public ConnectionWatchdog(Thread watched, long timeout, SNPhysicalProtocol phy, boolean verbose)
    {
        this(null, watched, timeout, phy, verbose);
    }

    /**
     * Constructor, with a thread group.
     * @param threadGroup the ThreadGroup of the watchdog thread. May be
     * <tt>null</tt>.
     * @param watched A Thread to watch.
     */
    public ConnectionWatchdog(ThreadGroup threadGroup, Thread watched, long timeout, SNPhysicalProtocol phy, boolean verbose)
    {
        super(threadGroup, "Watching " + watched);
        this.watched = watched;
        this.timeout = timeout;
        this.phy = phy;
        this.verbose = verbose;
        setDaemon(true);
    }

	/*******************************************************************************
	 * Method: startWatchdog
	 * @param watched A thread to watch.
	 * @param timeout The number of milliseconds in which to watch the thread.
	 *
	 ******************************************************************************/
	public static void startWatchdog(Thread watched, int timeout, SNPhysicalProtocol phy, boolean verbose)
	{
		// Start the thread
		ConnectionWatchdog watch = new ConnectionWatchdog(watched, timeout, phy, verbose);
		Thread t = new Thread(watch);
		t.start();
	}

	public void trigger()
	{
		if (warn()) {
			if (watched.isAlive()) {
				try {
					watched.stop();
				} catch (UnsupportedOperationException e) {
					// runtimes from Java 20 refuse Thread.stop
					watched.interrupt();
				}
			}
			killed();
		}
	}

    public void cease() {
    	interrupt();
	}

    public void run()
    {
    	long start_time = System.currentTimeMillis();

    	try {
    		sleep(2000);
    	} catch (InterruptedException e) {Thread.currentThread().interrupt(); return;}

    	while ((System.currentTimeMillis() - start_time) < timeout) {
			if (!watched.isAlive()) {
				break;
			}
        	try {
        		sleep (1000);
        	} catch (InterruptedException e) {Thread.currentThread().interrupt(); return;}
		}

		if (!phy.isConnected()) {
			trigger();
		}
	}

    protected boolean warn()
    {
		return (true);
	}

    protected void killed()
    {
		if (verbose) {
			Notification.report ("Connection Utility", Severity.WARNING, "Adapter " + phy + " unable to connect.");
		}
	}
}
