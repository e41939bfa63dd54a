/*
 * Base type for services that talk to an external process over a text protocol and act as a bridge
 * between API requests and that process. Outgoing messages are a command line, a "\r\n", an
 * optional body and a "\n\n" terminator, written through the abstract byte-level sendData.
 * Incoming bytes pass through processReceivedData, which splits them into messages and either
 * handles them on the spot (CONNECT, DISCONNECT, NOTIFY, STOP) or completes the request that
 * sendAndWait is polling. addRequest and removeRequest keep one request active at a time, so each
 * reply goes to the oldest request still waiting. Lifecycle changes go to status listeners that
 * are shared by every instance.
 */
package org.melnolin.sn.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.melnolin.sn.services.http.ApiResponse;
import org.melnolin.sn.services.http.RStatus;
import org.melnolin.sn.services.http.SignalMonitor;
import org.melnolin.sn.services.http.SignalMonitorManager;
import org.melnolin.sn.services.logging.LogEntry;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.NumUtil;
import org.melnolin.utilities.Severity;

/**
 * Abstract class base for all sn services
 *
 */
public abstract class Service
{
    // Service properties and constants

    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_VERSION = "vendor";
    public static final String PROPERTY_VENDOR = "version";
    public static final String PROPERTY_DEBOUNCE = "debounce_time";
    public static final String PROPERTY_SEND = "send_data";
    public static final String PROPERTY_PIN = "pin";

    public static final String PARAMETER_ACTION = "action";
    public static final String PARAMETER_STATUS = "status";

    public static final String ACTION_IDENT = "ident";
    public static final String ACTION_PING = "ping";
    public static final String ACTION_STATUS = "status";
    public static final String ACTION_STOP = "stop";
    public static final String ACTION_START = "start";

    public static final String STATUS_OK = "OK";
    public static final String STATUS_ERROR = "Error";

    public static final String FIELD_MIME = "mime";
    public static final String FIELD_BODY = "body";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_HEADERS = "headers";

    /**
     * Ends every message; processReceivedData splits incoming text on this exact two-character
     * sequence, so a body must not contain a blank line.
     */
    protected static final String TERMINATOR = "\n\n";
    /**
     * Separates a message's first line (keyword plus URI) from its body, both when sending and
     * when trimUri and getBody parse incoming CONNECT and DISCONNECT data.
     */
    protected static final String URI_TERMINATOR = "\r\n";

    /**
     * Static, so one listener list is shared by every Service instance and sees every start, stop
     * and first identification.
     */
    private static final ArrayList<ServiceStatusListener> listeners = new ArrayList<ServiceStatusListener>();
    /**
     * Only these keys are copied from an IDENT or START payload into properties; any other JSON
     * field in the payload is ignored.
     */
    private static final List<String> properties_list = Arrays.asList(
            PROPERTY_NAME,
            PROPERTY_VERSION,
            PROPERTY_VENDOR,
            PROPERTY_PIN);

    /**
     * Reply wait limit in milliseconds, because it is compared against differences of
     * System.currentTimeMillis(); it is static, so changing it affects waits in every service.
     */
    protected static int timeout = 10000;
    /**
     * Keywords that begin protocol messages; incoming messages are matched with startsWith, so
     * each check depends on which keywords are tested before it.
     */
    protected final String KEY_REPLY = "REPLY";
    protected final String KEY_HREPLY = "HREPLY";
    protected final String KEY_CONNECT = "CONNECT";
    protected final String KEY_DISCONNECT = "DISCONNECT";
    protected final String KEY_SIGNAL = "SIGNAL";
    protected final String KEY_IDENT = "IDENT";
    protected final String KEY_START = "START";
    protected final String KEY_STOP = "STOP";
    protected final String KEY_NOTIFY = "NOTIFY";
    protected final String KEY_PING = "PING";

    /**
     * Requests waiting for their turn; addRequest adds at the head and removeRequest takes from
     * the tail, so the oldest waiting request is promoted first.
     */
    private final LinkedList<ServiceRequest> requests = new LinkedList<ServiceRequest>();
    private final Properties properties = new Properties();
    protected boolean running = false;
    protected long start_timestamp = 0;
    protected int sent_count = 0;
    protected int received_count = 0;

    /**
     * External identifier, also used as the display name in the status report when no name
     * property has been received.
     */
    private String id = null;
    /**
     * Raw payload of the last non-empty IDENT or START; while it is null, processReceivedData
     * answers every other message with a stop request.
     */
    private String ident = null;
    /**
     * The single request whose reply processReceivedData is allowed to fill in; access goes
     * through the synchronized addRequest and removeRequest.
     */
    private ServiceRequest processing_request = null;

    public static int getRequestTimeout()
    {
        return timeout;
    }

    public static void setRequestTimeout(int timeout)
    {
        Service.timeout = timeout;
    }

    /**
     * Duplicates and null are ignored, so a listener is called at most once per event.
     */
    public static void addStatusListener(ServiceStatusListener listener)
    {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public static void removeStatusListener(ServiceStatusListener listener)
    {
        if (listener != null && listeners.contains(listener))
            listeners.remove(listener);
    }

    public static void clearStatusListeners()
    {
        listeners.clear();
    }

    /**
     * Starts a service thread or process
     * @param args list of start-up parameters, usually just start command
     * @return 0
     */
    public int start(String[] args)
    {
        // running is set before listeners are told, so a listener that sends data through this
        // service during onStart is not refused.
        running = true;
        start_timestamp = System.currentTimeMillis();
        notifyStart();
        return 0;
    }

    /**
     * Stops service thread or process
     * @param reason - reason reported to status listeners
     * @return result of closing the service
     */
    public int stop(String reason)
    {
        // running goes false before close(), so sendData and sendAndWait refuse new traffic while
        // the connection is being torn down.
        running = false;
        int res = close();

        // Clear any pending services
        if (processing_request != null)
            processing_request.expired = true;

        for (ServiceRequest r : requests)
            r.expired = true;

        // Stop signal forwarding
        SignalMonitorManager.getInstance().closeSignalMonitors(this);
        // Listeners are told only after close and monitor shutdown, so during onStop the service
        // is fully stopped.
        notifyStop(reason);

        return res;
    }

    public boolean isRunning()
    {
        return running;
    }

    /**
     * Handles signals received from SignalMonitor (keeps track of signal requests)
     * @param device - SN device that emitted data signal
     * @param parameter - Id of the parameter that changed its value
     * @param body - payload for SIGNAL - Current value of the data that changed
     * @param reference - SignalMonitor receiving this signal
     * @return status: 0 if signal handled successfully
     */
    public int handleDataSignal(String device, String parameter, String body, SignalMonitor reference)
    {
        // Dotted parameter ids become path segments: device "lamp", parameter "state.on", body "1"
        // produce "SIGNAL me/lamp/state/on\r\n1\n\n", sent with no wait for a reply.
        parameter = parameter.replace('.', '/');
        String uri = "me/" + device + "/" + parameter;
        String res = KEY_SIGNAL + " " + uri + URI_TERMINATOR
                + (body != null ? body : "") + TERMINATOR;
        sendData(res);
        return 0;
    }

    /**
     * Sends request to the service and awaits response
     * @param method - HTTP method to be carried out on the service
     * @param uri - target URI for the service to process
     * @param body - data payload for the serviced request
     * @param parameters - A set of zero or more request parameters associated with the request
     * @param json - Indicates if body data is formatted as JSON
     * @return A response received from the serviced request
     */
    public ApiResponse handleRequest(String method, String uri, String body, Map<String, String> parameters, boolean json)
    {
        // Extract request action to see what type of message this is
        String action = parameters.get(Service.PARAMETER_ACTION);
        // The MIME type only affects the locally built status reply; replies forwarded from the
        // service carry their own type.
        String response_mime = "text/plain";
        if (json)
            response_mime = "application/json";

        // Status is answered from local counters without contacting the service, and a bodyless
        // ping becomes a bare PING message; a bodyless ident or stop gets a JSON body
        // {"action":...} so that parseReplyKeyword can find its reply key.
        if (action != null)
        {
            if (action.equals(Service.ACTION_STATUS))
            { // Received status request
                return new ApiResponse(RStatus.OK, response_mime, getFormattedStatusReport(json));
            } else if (action.equals(ACTION_PING) && body == null)
            {
                return sendPing();
            } else if ((action.equals(ACTION_IDENT) || action.equals(ACTION_STOP)) && body == null)
            { // Arrange body for APP forwarding
                ObjectMapper mapper = new ObjectMapper();
                ObjectNode node = mapper.createObjectNode();
                node.put(Service.PARAMETER_ACTION, action);
                body = node.toString();
            }
        }

        // Process API service request
        String res = method + " " + uri + URI_TERMINATOR
                + (body != null ? body : "") + TERMINATOR;
        // Example: action "stop" with no body yields body {"action":"stop"}, key STOP, and the
        // message "POST uri\r\n{"action":"stop"}\n\n", which then waits for a STOP reply. A null
        // key means any reply completes the request.
        String key = parseReplyKeyword(method, uri, body);
        if (key != null && key.equals(KEY_PING))
        {
            return sendPing();
        } else
            return sendAndWait(res, key);
    }

    /**
     * Goes through handleRequest, so the JSON action maps to reply key STOP, and a STOP that is
     * never confirmed before the timeout schedules a local stop.
     */
    public ApiResponse sendStopRequest()
    {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();
        node.put(Service.PARAMETER_ACTION, Service.ACTION_STOP);
        return handleRequest("POST", "api/v1/me/services/" + getServiceName(), node.toString(), new HashMap<String, String>(), true);
    }

    public ApiResponse sendPing()
    {
        // A PING is a bare keyword plus terminator with no URI line, and any reply may complete it
        // (see the key check in processReceivedData).
        String res = KEY_PING + TERMINATOR;
        String key = KEY_PING;
        return sendAndWait(res, key);
    }

    /**
     * Sends data that is part of connection
     *
     * @param data - String data to send to service
     * @return true if data was written to the service
     */
    public synchronized boolean sendData(String data)
    {
        if (running)
        {
            // Synchronized on the service, so whole messages from different threads are written
            // one after another; getBytes uses the platform default charset, and sent_count counts
            // each attempt made while running, whatever the write result.
            byte[] d = data.getBytes();
            int res = sendData(d, 0, d.length);
            sent_count++;
            if (res > 0)
                return true;
        }
        return false;
    }

    /**
     * Sends data that must convey some reply
     *
     * @param data - String request to send to service
     * @param replyKey - String key for a reply from the service
     */
    public ApiResponse sendAndWait(String data, String replyKey)
    {
        if (running)
        {
            // The admission time is taken before sending, so the timeout covers the write as well
            // as the wait for a reply.
            long time = System.currentTimeMillis();
            ServiceRequest req = new ServiceRequest(time, replyKey);
            boolean r = sendData(data);
            if (r)
            {
                addRequest(req);
                // Polls every 20 ms; the flag finished is set by processReceivedData on the
                // receiving thread once this request is active and a matching reply arrives.
                while (!req.isExpired(timeout) && !req.finished)
                {
                    try
                    {
                        Thread.sleep(20);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }

                // Removing the request promotes the next live queued request, which is why it must
                // happen whether the wait finished or timed out.
                removeRequest(req);

                // For some request types no further processing is necessary
                if (req.isExpired(timeout) && req.key != null && (req.key.equals(KEY_STOP) || req.key.equals(KEY_PING)))
                {
                    // An unconfirmed STOP or PING is reported as OK with a "not confirmed" status,
                    // and the service is then stopped on another thread so this caller gets its
                    // answer without waiting for close() and the listeners.
                    ObjectMapper mapper = new ObjectMapper();
                    ObjectNode node = mapper.createObjectNode();
                    String key = req.key;
                    node.put(Service.FIELD_STATUS, key  + " not confirmed, terminating service");
                    req.response = new ApiResponse(RStatus.OK, "application/json", node.toString());
                    scheduleStop(key + " request timeout");
                    return req.response;
                }

                // Three outcomes: a reply that arrived is returned as is; an expired wait gives
                // REQUEST_TIMEOUT; any other exit from the loop reports a failure to finish.
                long curr = System.currentTimeMillis();
                if (req.finished)
                {
                    return req.response;
                } else if (req.isExpired(timeout))
                {
                    return new ApiResponse(RStatus.REQUEST_TIMEOUT, "application/json", "Timeout reached for " + replyKey + " "+ getServiceName() + " request");
                } else
                {
                    return new ApiResponse(RStatus.REQUEST_TIMEOUT, "application/json", "Failed to finish processing " + replyKey + " "+ getServiceName() + " request");
                }
            } else
            {
                return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, "application/json", "Unable to send request data  to service " + getServiceName());
            }
        } else
        {
            // A call on a service that is not running is treated as a stale instance and stopped
            // in the background.
            scheduleStop("Leftover service detected while processing request");
            return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, "application/json", "Service " + getServiceName() + " not running");
        }
    }

    public String getServiceID()
    {
        return id;
    }

    public void setServiceID(String id)
    {
        this.id = id;
    }

    public String getFormattedStatusReport(boolean json)
    {
        // The name falls back to the service id until an IDENT or START supplies a name property.
        String name = properties.getProperty(PROPERTY_NAME);
        if (name == null)
            name = id;
        String status = running ? "Running" : "Stopped";
        SignalMonitor[] monitors = SignalMonitorManager.getInstance().getSignalMonitors(this);
        if (json)
        {
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode node = mapper.createObjectNode();
            node.put(PROPERTY_NAME, name);
            // Start time is given in seconds, formatted by NumUtil to three decimals, derived from
            // the millisecond timestamp.
            node.put("after", NumUtil.formatNumber(((double) start_timestamp) / 1000, 3, false));
            node.put("received", received_count);
            node.put("sent", sent_count);
            node.put(PARAMETER_STATUS, status);

            if (monitors.length > 0)
            {
                ArrayNode array = node.putArray("connections");
                for (SignalMonitor m : monitors)
                {
                    String dev = m.getDeviceName();
                    ArrayList<String> parms = m.getConnectedParameters();
                    for (String p : parms)
                    {
                        // One entry per connected parameter, with dots turned back into slashes:
                        // device "lamp" with parameter "state.on" lists "lamp/state/on".
                        String entry = dev + "/" + p.replace('.', '/');
                        array.add(entry);
                    }
                }
            }
            return node.toString();
        } else
        {
            StringBuilder sb = new StringBuilder(name);
            sb.append(TERMINATOR);
            sb.append("Connected since " + new Date(start_timestamp));
            sb.append("\n");
            sb.append("Received " + received_count + " packets\n");
            sb.append("Sent " + sent_count + " packets\n");
            sb.append("Status " + status);

            if (monitors.length > 0)
            {
                sb.append("\nConnections:\n");
                for (SignalMonitor m : monitors)
                {
                    String dev = m.getDeviceName();
                    ArrayList<String> parms = m.getConnectedParameters();
                    for (String p : parms)
                    {
                        String entry = dev + "/" + p.replace('.', '/');
                        sb.append(entry + "\n");
                    }
                }
            }
            return sb.toString();
        }
    }

    public String getServiceName()
    {
        return properties.getProperty(PROPERTY_NAME);
    }

    public String getProperty(String property)
    {
        return properties.getProperty(property);
    }

    /**
     * Sends data to the attached service
     *
     * @param buffer - byte[] data buffer
     * @param offset - offset in data buffer
     * @param length - number of bytes to send
     * @return number of bytes successfully written to the service
     */
    abstract protected int sendData(byte[] buffer, int offset, int length);

    abstract protected int close();

    protected void processReceivedData(byte[] buffer, int inx, int len)
    {
        // Copies only the received slice, so the caller may reuse its buffer after this returns.
        byte[] data = new byte[len];
        System.arraycopy(buffer, inx, data, 0, len);

        received_count++;
        String raw = new String(data);
        // received_count counts calls (chunks), not messages; a chunk holding two
        // "\n\n"-terminated messages gives two entries, and a message split across two chunks is
        // handled as two separate pieces.
        String rdata[] = raw.split(TERMINATOR);

        for (String res : rdata)
        {
            // Defaults for each message: plain REPLY key, JSON type and OK status, which the
            // branches below override.
            String rep_data = null;
            ApiResponse response = null;
            String key = KEY_REPLY;
            String response_mime = "application/json";
            RStatus response_code = RStatus.OK;

            // If service has not been identified and this message is not IDENT terminate service
            if (ident == null &&
                    !res.startsWith(KEY_IDENT) &&
                    !res.startsWith(KEY_START))
            {
                // Until identified, every message other than IDENT or START triggers a stop
                // request and is dropped.
                sendStopRequest();
                continue;
            }

            if (res.startsWith(KEY_REPLY))
            {
                // Skips the keyword and one separator character; the key stays REPLY and the rest
                // of the message becomes the reply body.
                rep_data = res.substring(KEY_REPLY.length() + 1);
            } else if (res.startsWith(KEY_HREPLY))
            {
                rep_data = res.substring(KEY_HREPLY.length() + 1);
                // HREPLY carries a JSON envelope with body, status and mime, so a full response is
                // built here and used as is when the request completes.
                response = parseHReponse(rep_data, response_mime, response_code);
            }

            if (res.startsWith(KEY_PING))
            { // Reply to a PING request

                // A PING reply returns the whole received message text as the status field, and
                // its key lets a waiting PING request complete.
                ObjectMapper mapper = new ObjectMapper();
                ObjectNode node = mapper.createObjectNode();
                key = KEY_PING;
                node.put(FIELD_STATUS, res);
                rep_data = node.toString();
            } else if (res.startsWith(KEY_IDENT))
            { // Reply to an IDENT request
                // An IDENT or START with no payload leaves rep_data null, so it is reported as
                // invalid and does not set ident.
                if (res.length() > KEY_IDENT.length() + 1)
                {
                    rep_data = res.substring(KEY_IDENT.length() + 1);
                    processIdent(rep_data);
                    key = KEY_IDENT;
                }
            } else if (res.startsWith(KEY_START))
            {
                if (res.length() > KEY_START.length() + 1)
                {
                    rep_data = res.substring(KEY_START.length() + 1);
                    processIdent(rep_data);
                    key = KEY_START;
                }
            } else if (res.startsWith(KEY_STOP))
            { // Reply to a STOP request
                // A STOP reply both answers the waiting request and stops this service on another
                // thread, so the reply can still be delivered.
                ObjectMapper mapper = new ObjectMapper();
                ObjectNode node = mapper.createObjectNode();
                key = KEY_STOP;
                node.put(FIELD_STATUS, "Stop confirmed");
                rep_data = node.toString();
                scheduleStop("Stop request confirmed");
            } else if (res.startsWith(KEY_NOTIFY))
            {
                // Notifications are forwarded to the Notification reporter and never complete a
                // waiting request.
                if (res.length() > KEY_NOTIFY.length() + 1)
                {
                    rep_data = res.substring(KEY_NOTIFY.length() + 1);
                    LogEntry log = LogEntry.parseNotification(rep_data, getServiceName());
                    if (log != null)
                    {
                        Notification.report(log.module, log.severity, log.message, log.title, log.status);
                    }
                }

                continue;
            } else if (res.startsWith(KEY_CONNECT))
            { // Data signal connect request
                if (res.length() > KEY_CONNECT.length() + 1)
                {
                    rep_data = res.substring(KEY_CONNECT.length() + 1);
                    SignalMonitorManager manager = SignalMonitorManager.getInstance();
                    // rep_data keeps the URI line and any body; trimUri cuts off everything from
                    // the "\r\n" so that only the device and parameter path remain.
                    String dev = getDevice(rep_data);
                    String param = getParameter(rep_data);

                    // Get connection parameters
                    String body = getBody(rep_data);
                    String status = STATUS_ERROR;
                    // Defaults used when there is no body, when it fails to parse, or when a field
                    // has the wrong JSON type: debounce 10, sending on.
                    int debounce = 10;
                    boolean send = true;

                    if (body != null)
                    {
                        ObjectMapper mapper;
                        try
                        {
                            mapper = new ObjectMapper();
                            JsonNode rootNode = null;
                            rootNode = mapper.readValue(body, JsonNode.class);

                            JsonNode n = null;
                            n = rootNode.get(PROPERTY_DEBOUNCE);
                            if (n != null && n.isInt())
                                debounce = n.asInt(10);
                            n = rootNode.get(PROPERTY_SEND);
                            if (n != null && n.isBoolean())
                                send = n.asBoolean(true);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // The reply echoes the whole request text followed by a JSON status: "CONNECT
                    // me/lamp/state\r\n{...}" is answered with "CONNECT
                    // me/lamp/state\r\n{...}\r\n{"status":"OK"}\n\n".
                    if (manager.connectParameter(this, dev, param, debounce, send))
                        status = STATUS_OK;
                    status = formatStatus(status);
                    String finaldata = KEY_CONNECT + " " + rep_data +
                            URI_TERMINATOR + status + TERMINATOR;
                    sendData(finaldata);
                }
                continue;
            } else if (res.startsWith(KEY_DISCONNECT))
            { // Data signal disconnect request
                if (res.length() > KEY_DISCONNECT.length() + 1)
                {
                    rep_data = res.substring(KEY_DISCONNECT.length() + 1);
                    String dev = getDevice(rep_data);
                    String param = getParameter(rep_data);
                    String status = STATUS_ERROR;
                    SignalMonitorManager manager = SignalMonitorManager.getInstance();

                    if (manager.disconnectParameter(this, dev, param))
                        status = STATUS_OK;
                    status = formatStatus(status);
                    String finaldata = KEY_DISCONNECT + " " + rep_data +
                            URI_TERMINATOR + status + TERMINATOR;
                    sendData(finaldata);
                }
                continue;
            }

            // The message is still passed on below, so a waiting request may complete with a null
            // body.
            if (rep_data == null)
            {
                Notification.report(getServiceName(), Severity.WARNING, "Received invalid data from service: " + res);
            }

            // Complete waiting request if it matches reply status code
            if (processing_request != null)
            {
                // A request with no key, or a PING, accepts any reply; otherwise the reply keyword
                // must match, e.g. a STOP request ignores REPLY messages.
                if (processing_request.key == null || processing_request.key.equals(KEY_PING) || processing_request.key.equals(key))
                {
                    if (response == null)
                        response = new ApiResponse(response_code, response_mime, rep_data);
                    processing_request.response = response;
                    processing_request.finished = true;
                }
            }
        }
    }

    /**
     * Determines reply key (see list above) for background service request based on its indicated action
     *
     * @param method - HTTP method of the request
     * @param uri - target URI of the request
     * @param body - JSON payload of the request
     * @return reply key or null if no body action is indicated or the action does not require a reply
     */
    private String parseReplyKeyword(String method, String uri, String body)
    {
        // Extract request action to see what type of message this is
        if (body != null)
        {
            // Only the "action" field of a JSON body matters: stop, ident and ping map to STOP,
            // IDENT and PING; a missing action, any other action or a body that fails to parse
            // gives null.
            JsonNode rootNode;
            ObjectMapper mapper;
            try
            {
                mapper = new ObjectMapper();
                rootNode = mapper.readValue(body, JsonNode.class);

                JsonNode n = null;
                n = rootNode.get(PARAMETER_ACTION);
                if (n == null)
                    return null;

                String action = n.asText();
                if (action.equals(ACTION_STOP))
                    return KEY_STOP;
                else if (action.equals(ACTION_IDENT))
                    return KEY_IDENT;
                else if (action.equals(ACTION_PING))
                    return KEY_PING;
            } catch (Exception e)
            {
                return null;
            }
        }
        return null;
    }

    /**
     * Stops the service on a separate thread
     */
    private void scheduleStop(final String reason)
    {
        // Runs stop on a new thread so that callers already on the receiving or waiting path do
        // not run close() and the listener callbacks themselves.
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                stop(reason);
            }
        });
        t.start();
    }

    /**
     * Allows only request serialization by limiting to one active request
     * @param req - Service request that is about to be processed
     */
    private synchronized void addRequest(ServiceRequest req)
    {
        // If a request is already active, the new one waits at the head of the queue; its
        // sendAndWait loop keeps polling and can time out while it is still queued.
        if (processing_request == null)
        {
            processing_request = req;
        } else
            requests.addFirst(req);
    }

    /**
     * Checks (removes) a serviced request from the queue. Designates a new request to be forwarded for processing and allows next
     * request to be admitted for processing
     *
     * @param req - ServiceRequest that has just been received by this service
     */
    private synchronized void removeRequest(ServiceRequest req)
    {
        // Called by the request's own waiter; if it was the active request, the next one is
        // promoted, otherwise it is just dropped from the queue.
        if (processing_request != null && processing_request.equals(req))
        {
            processing_request = null;
            int size = requests.size();
            // Walks from the oldest entry, discarding expired or finished requests; the loop is
            // bounded by the starting size because each step removes an element.
            for (int i = 0; i < size; i++)
            {
                ServiceRequest new_req = requests.removeLast();
                if (!new_req.isExpired(timeout) && !new_req.finished)
                {
                    processing_request = new_req;
                    return;
                }
            }
        } else if (requests.contains(req))
        {
            requests.remove(req);
        }
    }

    private void notifyStart()
    {
        // Listeners run on the thread that called start, in the order they were added.
        for (ServiceStatusListener l : listeners)
        {
            l.onStart(this);
        }
    }

    private void notifyStop(String reason)
    {
        for (ServiceStatusListener l : listeners)
        {
            l.onStop(this, reason);
        }
    }

    private void notifyIdent()
    {
        for (ServiceStatusListener l : listeners)
        {
            l.onIdent(this);
        }
    }

    /**
     * Builds a response from a JSON envelope. A missing body field ends in the catch block, an
     * unknown status string gives UNPROCESSABLE_ENTITY, and the defaults passed in are used when
     * status or mime is absent. Reassigning the parameters does not affect the caller's values.
     */
    private ApiResponse parseHReponse(String res_data, String response_mime, RStatus response_code)
    {
        try
        {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode rootNode = mapper.readValue(res_data, JsonNode.class);

            // asText on a JSON string returns its text; a nested object or array body does not
            // come back as its JSON text.
            JsonNode n = rootNode.get(FIELD_BODY);
            String body = n.asText();

            // Now get status and mime type of the response if specified
            n = rootNode.get(FIELD_STATUS);
            if (n != null)
            {
                // RStatus.parseStatus returning null is treated as an unrecognised status and
                // rejects the whole reply.
                RStatus rcode = RStatus.parseStatus(n.asText());
                if (rcode == null)
                {
                    return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, "text/plain", "Unknown response status");
                }
                else
                    response_code = rcode;
            }
            n = rootNode.get(FIELD_MIME);
            if (n != null)
                response_mime = n.asText();

            return new ApiResponse(response_code, response_mime, body);
        } catch (Exception e)
        {
            return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, "text/plain", "Unable to parse service reply: " + e.getMessage());
        }
    }

    /**
     * Wraps a status word as {"status":"OK"} or {"status":"Error"} for CONNECT and DISCONNECT
     * replies.
     */
    private String formatStatus(String status)
    {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode n = mapper.createObjectNode();
        n.put(PARAMETER_STATUS, status);
        return n.toString();
    }

    private String getDevice(String data)
    {
        // After trimming, the part before the first slash is the device with underscores turned
        // into spaces: "/me/My_Lamp/state/on" gives "My Lamp". With no slash, or a slash at index
        // 0, the whole trimmed string is returned.
        data = trimUri(data);
        int inx = data.indexOf('/');
        if (inx > 0)
        {
            String dev = data.substring(0, inx);
            // Device names should not have underscore but use spaces instead
            dev = dev.replace('_', ' ');
            return dev;
        }

        return data;
    }

    private String getParameter(String data)
    {
        // The part after the first slash with slashes made into dots: "me/lamp/state/on" gives
        // "state.on". Without such a slash the whole trimmed string is returned, just as getDevice
        // does.
        data = trimUri(data);
        int inx = data.indexOf('/');
        if (inx > 0)
        {
            data = data.substring(inx + 1);
            return data.replace('/', '.');
        }
        return data;
    }

    /**
     * Steps run in this order: cut at "\r\n", drop one leading and one trailing slash, then drop a
     * "me/" prefix. "/me/lamp/x/\r\n{}" becomes "lamp/x".
     */
    private String trimUri(String data)
    {
        int inx = data.indexOf(URI_TERMINATOR);
        if (inx >= 0)
            data = data.substring(0, inx);
        if (data.startsWith("/"))
            data = data.substring(1);
        if (data.endsWith("/"))
            data = data.substring(0, data.length() - 1); // Drop trailing separator
        if (data.startsWith("me/"))
            data = data.substring(3);

        return data;
    }

    private String getBody(String data)
    {
        // Returns the text after the first "\r\n" only if it is not empty; "a/b\r\n" gives null,
        // and "a/b\r\n{}" gives "{}".
        int inx = data.indexOf(URI_TERMINATOR);
        if (inx >= 0 && data.length() > inx + 2)
        {
            return data.substring(inx + 2);
        }
        return null;
    }

    private void processIdent(String data)
    {
        // A parse failure leaves properties unchanged but still sets ident, so the service counts
        // as identified anyway.
        if (data != null && data.length() > 0)
        {
            // Extract all properties that this service needs to know about
            ObjectMapper mapper;
            try
            {
                mapper = new ObjectMapper();
                JsonNode rootNode = null;
                rootNode = mapper.readValue(data, JsonNode.class);

                JsonNode n = null;
                // Values are stored as text, so numbers or booleans in the payload become their
                // string form; keys that are present overwrite earlier values.
                for (String prop : Service.properties_list)
                {
                    n = rootNode.get(prop);
                    if (n != null)
                        properties.setProperty(prop, n.asText());
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            // Listeners hear only the first identification; later IDENT or START messages only
            // refresh ident and the properties.
            if (ident == null)
                notifyIdent();
            ident = data;
        }
    }

    /**
     * Helper class for tracking service (app node) SN requests
     */
    private class ServiceRequest
    {
        /**
         * Milliseconds from System.currentTimeMillis(), set before the request data is sent.
         */
        public long timestamp; // Admission timestamp
        public ApiResponse response = null; // Response received from the serviced request
        public String key; // Expected reply key for this request
        public boolean finished = false;
        public boolean expired = false;

        public ServiceRequest(long timestamp, String key)
        {
            this.timestamp = timestamp;
            this.key = key;
        }

        public boolean isExpired(int timeout)
        {
            // Recomputes expired from the elapsed time on every call, so a value set elsewhere is
            // replaced by the time check; it becomes true once elapsed time reaches timeout, e.g.
            // at 10000 ms with the default.
            expired = System.currentTimeMillis() - timestamp >= timeout;
            return expired;
        }
    }
}
