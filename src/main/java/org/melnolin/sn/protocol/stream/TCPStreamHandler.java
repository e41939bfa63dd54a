/*
 * A TCP server on one port that accepts any number of clients, each wrapped in a TCPStreamSession
 * with its own threads. writeData fans data out to every live session, and both writeData and
 * getClientIDList destroy and drop sessions that stopped running. Ports are assigned from 33100
 * upward, and the last port used for each preset and protocol ID pair is remembered so a reopened
 * stream tends to reuse it. closeStream destroys all sessions and closes the server socket, which
 * ends the accept loop, then joins that thread.
 */
package org.melnolin.sn.protocol.stream;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

/**
 * This class allows for a TCP socket based interface to a component
 */
public final class TCPStreamHandler extends StreamHandler {
    private static final Logger logger = LogManager.getLogger(TCPStreamHandler.class);

    /**
     * Maps "preset:protocolID" to the last port handed out; it is static and never cleared, so it
     * lasts for the life of the JVM.
     */
    private static final Map<String, Integer> previouslyUsedPorts = new ConcurrentHashMap<>();

    private static final String TAG = "TCP Stream Handler";
    private static final int DEFAULT_FIRST_TCP_SERVICE_PORT = 33100;
    private static final int DEFAULT_LAST_TCP_SERVICE_PORT = 33200;

    /**
     * Copy-on-write so the accept thread can add sessions while writeData and getClientIDList
     * iterate.
     */
    private final List<TCPStreamSession> sessions = new CopyOnWriteArrayList<>();

    private Thread serverThread;
    private ServerSocket serverSocket;

    private int port;

    /**
     * Cleared in closeStream before the server socket closes, so the accept failure that follows
     * is not logged as an error.
     */
    private volatile boolean active = true;

    /**
     * Constructor
     *
     * @param port The TCP port number on which the new TCPStream will listen
     */
    TCPStreamHandler(final int port) {
        this.port = port;
    }

    /**
     * Starts the TCPSession's server thread.
     *
     * @return true if stream was started
     */
    public boolean start() {
        return start(port);
    }


    private boolean start(final int port) {
        boolean status = false;
        // A non-null serverThread blocks a second start on the same instance, and negative ports
        // are refused.
        if ((port >= 0) && (serverThread == null)) {
            this.port = port;
            try {
                serverSocket = new ServerSocket(port);
            } catch (IOException ioe) {
                Notification.report(TAG, Severity.ERROR, "Failed to start TCP Stream on " + port);
                return false;
            }
            Notification.report(TAG, Severity.INFO, "TCP Stream starting on port " + port);

            serverThread = new Thread(() -> {
                while (true) {
                    try {
                        final Socket socket = serverSocket.accept();
                        try {
                            // The session constructor starts its own threads. If it throws, the
                            // client socket is closed and the loop waits for the next client.
                            sessions.add(new TCPStreamSession(TCPStreamHandler.this, socket));
                        } catch (IOException e) {
                            logger.error("stream session creation failed", e);
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                                // nothing more can be done for this client
                            }
                            continue;
                        }
                        logger.debug(String.format("New stream client connected to port %d from %s:%d", port,
                                socket.getInetAddress().getHostAddress(), socket.getPort()));
                    } catch (IOException e) {
                        // accept throws once the server socket is closed, and the loop ends either
                        // way; the error is logged only while still active.
                        if (active) {
                            logger.error("socket accept failed", e);
                        }
                        break;
                    }
                }
            }, String.format("TCP-Stream-%d", port));
            serverThread.start();
            status = true;
        }
        return status;
    }

    @Override
    public String getReferenceID() {
        // For example "33100.1" for port 33100 and protocol ID 1.
        return port + "." + protocolID;
    }

    @Override
    public boolean close() {
        // Skips the base-class registry removal and running check, so SNStreamProtocol removes the
        // instance itself.
        return closeStream();
    }

    @Override
    public String getPort() {
        return Integer.toString(port);
    }

    @Override
    public void writeData(byte[] buffer, int index, int length) {
        // Dead sessions are gathered first and destroyed after the loop. Each destroy triggers
        // notifyDestroy, which sends an end-of-stream frame downward.
        final Iterator<TCPStreamSession> sessionIterator = sessions.iterator();
        List<TCPStreamSession> remove = new ArrayList<>();
        while (sessionIterator.hasNext()) {
            TCPStreamSession tcpStreamSession = sessionIterator.next();
            if (tcpStreamSession.isRunning()) {
                tcpStreamSession.writeData(buffer, index, length);
            } else {
                remove.add(tcpStreamSession);
            }
        }
        for (TCPStreamSession s : remove) {
            logger.debug("removing inactive session");
            s.destroy();
            sessions.remove(s);
        }
    }

    @Override
    public StreamType getType() {
        return StreamType.TCP;
    }

    @Override
    public List<String> getClientIDList() {
        // Has the same pruning side effect as writeData, so a status query can close sessions.
        List<TCPStreamSession> remove = new ArrayList<>();
        List<String> list = new ArrayList<>();
        for (TCPStreamSession s : sessions) {
           if (s.isRunning()) {
               list.add(s.getId());
           } else {
               remove.add(s);
           }
        }
        for (TCPStreamSession s : remove) {
            logger.debug("removing inactive session");
            s.destroy();
            sessions.remove(s);
        }

        return list;
    }

    @Override
    protected boolean openStream() {
        return start();
    }

    @Override
    protected boolean closeStream() {
        try {
            // Set before the server socket closes so the accept thread sees inactive when its
            // accept call fails.
            active = false;
            for (TCPStreamSession session : sessions) {
                session.destroy();
            }
            sessions.clear();

            if (serverSocket != null) {
                serverSocket.close();
            }
            if (serverThread != null) {
                // Waits for the accept loop, which exits once the closed socket makes accept
                // throw.
                serverThread.join();
            }
        } catch (IOException ioe) {
            logger.warn("TCP stream close exception " + ioe.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.warn("TCP stream close exception " + e.getMessage());
        }
        serverThread = null;
        logger.debug("Stopping TCP stream " + getReferenceID());
        return true;
    }

    /**
     * With no TCP handlers open, it returns the remembered port or 33100. With ports 33100 and
     * 33101 in use and a remembered 33100, the scan picks 33102. A free remembered port is reused.
     * A result equal to 33200 raises IllegalArgumentException, so the ports actually assigned are
     * 33100 to 33199.
     */
    static synchronized int getNextPortNumber(String preset, int protocolID) {
        StreamHandler[] existing = StreamHandler.getStreamList(StreamHandler.StreamType.TCP);
        String id = String.format("%s:%d", preset, protocolID);
        int nextAvailablePort = DEFAULT_FIRST_TCP_SERVICE_PORT;
        if (previouslyUsedPorts.containsKey(id)) {
            nextAvailablePort = previouslyUsedPorts.get(id);
        }
        if (existing.length == 0) {
            previouslyUsedPorts.put(id, nextAvailablePort);
            return nextAvailablePort;
        } else {
            List<Integer> taken = new ArrayList<>();
            for (StreamHandler s : existing) {
                taken.add(Integer.parseInt(s.getPort()));
            }
            if (taken.contains(nextAvailablePort)) {
                for (int i = DEFAULT_FIRST_TCP_SERVICE_PORT; i <= DEFAULT_LAST_TCP_SERVICE_PORT; ++i) {
                    nextAvailablePort = i;
                    if (!taken.contains(i)) {
                        break;
                    }
                }
            }
            if (nextAvailablePort == DEFAULT_LAST_TCP_SERVICE_PORT) {
                throw new IllegalArgumentException("Cannot assign stream TCP port");
            }
            previouslyUsedPorts.put(id, nextAvailablePort);
            return nextAvailablePort;
        }
    }
}
