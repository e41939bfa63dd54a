/*
 * Listens on a TCP port and, on a background thread, turns each accepted socket into a TCPService,
 * keeping in a session list those whose connect succeeded. The constructor registers the server as
 * a Service status listener, and onStop removes a session from the list when it stops. stop stops
 * every session and closes the server socket, which makes the blocked accept throw and ends the
 * loop. It then joins the thread and clears it, so start may be called again.
 */
package org.melnolin.sn.services.tcp;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;

import org.melnolin.sn.services.Service;
import org.melnolin.sn.services.ServiceStatusListener;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public class TCPStreamServer implements ServiceStatusListener {
    public TCPStreamServer() {
        Service.addStatusListener(this);
    }

    public int start(int port) {
        // Refuses a second start while the accept thread still exists.
        if (port < 0 || myThread != null)
            return -1;
        try {
            myServerSocket = new ServerSocket(port);
        } catch (IOException ioe) {
            Notification.report(TAG, Severity.ERROR, "Failed to start service TCP Server on " + port);
            return -1;
        }
        Notification.report(TAG, Severity.INFO, "Service TCP Server starting on port " + port);

        myThread = new Thread(new Runnable() {
            public void run() {
                int connections = 0;
                TCPService s;
                int result;
                try {
                    for (; ; ) {
                        s = new TCPService();
                        // accept blocks until a client arrives; an IOException, including the one
                        // raised when stop closes the socket, ends the loop.
                        result = s.connect(myServerSocket.accept());
                        if (result >= 0) {
                            sessions.add(s);
                            Notification.report(TAG, Severity.INFO, "New service connected");
                        } else {
                            Notification.report(TAG, Severity.INFO, "Service connection failed");
                            // A service whose connect failed is still stopped so listeners hear of
                            // it; onStop ignores it because it was never added.
                            s.stop("Service connection failed");
                        }
                    }
                } catch (IOException ioe) {
                    // server socket closed, stop accepting connections
                }
            }
        });
        myThread.start();
        return 0;

    }

    public int stop() {
        try {
            for (int i = 0; i < sessions.size(); i++) sessions.get(i).stop("Stopping TCP server");
            sessions.clear();
            myServerSocket.close();
            // Waits for the accept loop to exit after the socket close above.
            myThread.join();
        } catch (IOException ioe) {
            return -1;
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns -2 without clearing myThread, so start keeps
            // refusing.
            Thread.currentThread().interrupt();
            return -2;
        }

        myThread = null;
        Notification.report(TAG, Severity.INFO, "Stopping Service TCP server");

        return 0;
    }

    @Override
    public void onStart(Service service) {

    }

    @Override
    public void onStop(Service service, String reason) {
        // The listener is registered through a static Service call, so stops of services outside
        // this list also arrive here and are ignored.
        if (sessions.contains(service)) {
            sessions.remove(service);
            Notification.report(TAG, Severity.INFO, "Service disconnected: " + service.getServiceName() + " : " + reason);
        }
    }

    @Override
    public void onIdent(Service service) {
        Notification.report(TAG, Severity.INFO, "Service identified as: " + service.getServiceName());
    }

    private final ArrayList<TCPService> sessions = new ArrayList<>();
    int port = 9003;
    private Thread myThread;
    private ServerSocket myServerSocket;
    private static final String TAG = "Service TCP Server";
}
