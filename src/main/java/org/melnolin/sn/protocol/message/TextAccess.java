package org.melnolin.sn.protocol.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.io.AccessFormat;
import org.melnolin.sn.io.AccessParameters;
import org.melnolin.sn.io.JSONAccessFormat;
import org.melnolin.sn.protocol.SNException;
import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.utilities.ByteUtil;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.NumUtil;
import org.melnolin.utilities.Severity;

/**
 * Provides text only access to messages and reply dependencies.
 *
 * Most output is formatted using default access format, another access format may be provided as an argument.
 *
 * Value sets uses traversing approach, i.e individual values within a structure may be auto formatted, momentarily an arbitrary number of nested structures.
 *
 * There is support of both read and write ahead waiting, and generally calls are non-blocking except the wait and force methods which support an optional timeout argument.
 *
 *
 */
public class
TextAccess implements AccessFormat {
    public static final String STATUS_OK = "OK";
    public static final String STATUS_ERROR = "Error";
    private static final String STATUS_TIMEOUT = "Timeout";

    private static final int MAX_TIMESTAMP_FUTURE = 60000;
    private static final int MATCHING_RETRY_COUNT = 3;


    private static final Logger logger = LogManager.getLogger(TextAccess.class);
    private final Properties defaultParams = new Properties();
    private final ArrayList <WaitRequest> requests = new ArrayList <> ();
    private final Lock requestsLock = new ReentrantLock();
    private Device device;
    private int timeout = 15000;
    private MessageCallable messageHandler = null;
    public TextAccess(Device device) {
        setDevice(device);
    }
    public void setMessageHandler(MessageCallable handler){
        messageHandler = handler;
    }
    public String getTag(){
        String label = device.getLabel();
        return label != null ? label : "TextAccess";
    }

    @Nullable
    public String getArguments(int msg, @Nullable AccessFormat format){
        if(format == null) format = this;
        Message m = device.get(msg, null);
        if(m != null && m.getArgs() != null)
            return format.formatArgs(m);
        return null;
    }


    /**
     * Traverse the vector node structure and update values from string representation.
     * Arguments:
     * @param node Top level node representation of vector content
     * @param value Value to process
     */
    public static SNTreeNode prepareVectorSet(SNTreeNode node, String value){
        if((value.startsWith("\"")  || value.startsWith("'" )) && (value.endsWith("\"") || value.endsWith("'") )){
            value = value.substring(1, value.length() - 1); //Strip outer quotes from arrays...
        }
        String fval = Variable.removeformatFromListValue(value);
        String rcheck = fval.startsWith("~") ? fval.substring(1) : fval;
        for(int i = 0; i < node.getChildCount(); i++){
            SNTreeNode child = node.getChildAt(i);
            Variable var = child.getUserObject();
            String [] vals = var.getListValues();
            if(vals != null) {
                boolean valid = false;
                for (String v : vals) {
                    if (v.equals(rcheck)) {
                        valid = true;
                        break;
                    }
                }
                if (!valid) {
                    child.getUserObject().setValue(String.format("~%s", child.getUserObject().getValue().toString()), System.currentTimeMillis());
                    continue;
                }
            }
            child.getUserObject().setValue(fval, System.currentTimeMillis());
        }
        return node;
    }

    /**
     * Set message arguments.
     * Arguments:
     * @param msg Message number
     * @param args Arguments to set
     * @param format Access formatter (e.q JSON), if null the text format is used
     * @return formatted status message
     */
    public String setArguments(int msg, @Nullable byte [] args, @Nullable AccessFormat format){
        if(format == null) format = this;
        Message m = new Message(msg, null, args, MessageFlags.MID_QUERY_ARG);
        device.sendMessage(m);
        return format.formatStatusOutput(STATUS_OK, "Argument update sent", System.currentTimeMillis());
    }

    /**
     * Return raw variable inclusive status and possible error message.
     * Arguments:
     * @param parameter Variable to read
     * @param access Message status
     * @param params Filter parameters
     * @param compareValue value to compare with (when used in set request)
     * @param notifyCompareError if true report value mismatch errors
     * @return NodeWrapper instance with requested variable and possible error information
     */
    public NodeWrapper getRawValue(String parameter, String access, Properties params, SNTreeNode compareValue, boolean notifyCompareError) {
        try {
            boolean res = true;
            if (device.getMessageParser().isExcludedFilter(parameter, params != null ? params : defaultParams))
                return new NodeWrapper(null, access = STATUS_ERROR, parameter + " is in section not available with given access parameters");
            String message = STATUS_OK;
            SNTreeNode node = null;
            if (device.getMessageParser().isVector(parameter, false))
                node = device.getMessageParser().getVectorParameters(parameter, params != null && compareValue == null ? params : defaultParams);
            else
                node = device.getVariableTree(parameter != null ? new Variable(parameter, null, null, Variable.Type.PARAMETER) : null, params != null && compareValue == null ? params : defaultParams); //Do not use parameter filter when used in setvalue matching
            if (node != null) {
                if (compareValue != null && (access.equals(MessageStatus.ACK.toString()) || access.equals(MessageStatus.NORMAL.toString()))) {
                    res = matchingValues(node, compareValue);
                    if (!res) {
                        if(notifyCompareError)
                            Notification.report(getTag(), Severity.ERROR, String.format("Cannot set %s to %s, device responded with %s", parameter, formatNode(compareValue), formatNode(node)));
                        node = null;
                        access = STATUS_ERROR;
                        device.getMessageParser().setStatus(parameter, MessageStatus.ERROR);
                        message = parameter + " values not matching";
                    }
                }
            }
            else {
                access = STATUS_ERROR;
                message = "Unable to get value of " + parameter;
            }
            NodeWrapper wrap = new NodeWrapper(node, access, message);
            wrap.setMatch(res);
            return wrap;
        } catch (IllegalStateException e) {
            access = STATUS_ERROR;
            return new NodeWrapper(null, access, String.format("Exception while getting value of %s:%s ", parameter, e.getMessage()));
        }
    }
    /**
     * Return variables for given message request parameter.
     *
     * @param parameter  Name of requested parameter. If null input request message tree is returned
     * @param access  Message status
     * @param ap    Access parameters
     * @param format Access formatter (e.q JSON), if null the text format is used
     * @param params Filter parameters
     * @param compareValue  If set then the read value is matched against it
     * @return formatted message representation
     *
     * Note
     *Parameters p1 and p2 are both optional, syntax for specifying a specific section is <parameter_name>(p1, p2)
     */
    public String getValue(String parameter, String access, long timestamp, AccessParameters ap, AccessFormat format, Properties params, SNTreeNode compareValue) {
        NodeWrapper wrap = getRawValue(parameter, access, params, compareValue, true);
        SNTreeNode node = wrap.getNode();
        if(format == null) format = this;
        if(node != null)
            return format.formatVariableOutput(node, access, ap);
        return format.formatStatusOutput(STATUS_ERROR, "Unable to get value of " + parameter, System.currentTimeMillis());
    }

    /**
     * Return variables for given message request parameter.
     *
     *
     * @param parameter  Name of requested parameter. If null input request message tree is returned
     * @param access     Message status
     * @param timestamp  Time stamp when last updated
     * @param ap         Access parameters
     * @param params     Filter parameters
     * @return NodeWrapper instance with requested variable and possible error information
     *
     * Note
     *Parameters p1 and p2 are both optional, syntax for specifying a specific section is <parameter_name>(p1, p2)
     */
    public NodeWrapper getRawValue(String parameter, String access, long timestamp, AccessParameters ap, Properties params){
        return getRawValue(parameter, access, params, null, true);
    }
    /**
     * Return variables for given message request parameter.
     *
     *
     * @param parameter  Name of requested parameter. If null input request message tree is returned
     * @param access     Message status
     * @param timestamp  Time stamp when last updated
     * @param ap         Access parameters
     * @param format Access formatter (e.q JSON), if null the text format is used
     * @param params     Filter parameters
     * @return formatted message representation
     *
     * Note
     *Parameters p1 and p2 are both optional, syntax for specifying a specific section is <parameter_name>(p1, p2)
     */
    //Formatted version
    public String getValue(String parameter, String access, long timestamp, AccessParameters ap, AccessFormat format, Properties params){
        return getValue(parameter, access, timestamp, ap, format, params, null);
    }
    /**
     * Return variables for given message request parameter.
     *
     *
     * @param parameter  Name of requested parameter. If null input request message tree is returned
     * @param unit       set to true if unit is to be appended
     * @return formatted message representation
     *
     * Note
     *Parameters p1 and p2 are both optional, syntax for specifying a specific section is <parameter_name>(p1, p2)
     */

    public String getValue(String parameter, boolean unit, Properties params){
        AccessParameters ap = new AccessParameters();
        ap.unit = unit;
        return getValue(parameter, STATUS_OK, -1, ap, null, params);
    }

    /**
     * Return variables for given message request parameter.
     * Supports after and until timestamps, which does not linger after the request returns and may handle multiple read wait requests.
     *
     * @param parameter  Name of requested parameter. If null input request message tree is returned
     * @param ap         Access parameters
     * @param after timestamp after which to consider replies
     * @param until timestamp to consider for replies
     * @param params     Filter parameters
     * @param timeout max time to wait in ms
     * @param query if true query status is queried from the device if replies are not satisfying the time constraints
     * @return NodeWrapper instance with requested variable and possible error information
     *
     * Note
     *Parameters p1 and p2 are both optional, syntax for specifying a specific section is <parameter_name>(p1, p2)
     */
    public NodeWrapper waitRawValue(String parameter, AccessParameters ap, int timeout, long after, long until, Properties params, boolean query){
        if(after < 0) after = 0;
        if(!isTimestampValid(after)) return new NodeWrapper(null, STATUS_ERROR, "Invalid after timestamp: " + after);
        timeout = checkTimeout(timeout);
        try {

            if (after > 0 || until > 0) {

                waitTimeStamp(after);

                int [] dependencies = device.getMessageDependencyList(parameter, false, true);
                ArrayList <Integer> needsUpdate = new ArrayList<>();
                long now = System.currentTimeMillis();
                for(int d : dependencies){
                    Message ms = device.get(d, null);
                    if(((after > 0 &&ms.getLastUpdated() < after) || (until > 0 && ms.getLastUpdated() < now)))
                        needsUpdate.add(d);
                }
                if(!needsUpdate.isEmpty()) {
                    WaitRequest req = new WaitRequest(needsUpdate, System.currentTimeMillis());

                    requestsLock.lock();
                    try {
                        requests.add(req);
                        if(query)
                            sendNecessaryQueries(needsUpdate, until);

                        if(!performWait(req, needsUpdate, timeout, until))
                            return new NodeWrapper(null, STATUS_TIMEOUT, "Request timeout");

                    } finally {
                        requests.remove(req);
                        requestsLock.unlock();
                    }

                    return getRawValue(parameter, req.getStatus().toString(), -1, ap, params);
                }
                else
                    return getRawValue(parameter, STATUS_OK, -1, ap, params);

            } else
                return getRawValue(parameter, STATUS_OK, -1, ap, params);
        } catch (IllegalStateException | InterruptedException e) {
            return new NodeWrapper(null, STATUS_ERROR, "Exception while performing wait request: " + e.getMessage());
        }
    }

    private boolean performWait(WaitRequest req,  ArrayList <Integer> needsUpdate, int timeout, long until) throws InterruptedException {
        long now = System.currentTimeMillis();
        long timeoutFirst = timeout;
        long timeoutSecond = 0;
        if(until > now && (until - now) < timeout) {
            timeoutFirst = until - now;
            timeoutSecond = timeout - timeoutFirst;
        }

        while(req.getStatus() == MessageStatus.WAITING) {
            if (!req.statusChangeCondition.await(timeoutFirst, TimeUnit.MILLISECONDS)) {
                if (timeoutSecond > 0){
                    sendNecessaryQueries(needsUpdate, until);
                    return req.statusChangeCondition.await(timeoutSecond, TimeUnit.MILLISECONDS);
                }
                return false;
            }
        }
        return true;
    }

    private void sendNecessaryQueries( ArrayList <Integer> needsUpdate, long until){
        if(until <= System.currentTimeMillis()) {
            for (int msg : needsUpdate) {
                Message m = new Message(msg, null, null, MessageFlags.MID_QUERY_ARG);
                device.put(m, null);
                logger.debug("Send query for " + msg);
            }
        }
    }

    /**
     * Return variables for given message request parameter.
     *
     * Supports after and until timestamps, which does not linger after the request returns and may handle multiple read wait requests.
     *
     * @param parameter  Name of requested parameter. If null input request message tree is returned
     * @param ap         Access parameters
     * @param format     Access format for error or status headers, if null the standard text format is used
     * @param timeout    max time to wait in ms
     * @param after timestamp after which to consider replies
     * @param until timestamp to consider for replies
     * @param params     Filter parameters
     * @param query if true query status is queried from the device if replies are not satisfying the time constraints
     * @return formatted message representation
     *
     * Note
     *Parameters p1 and p2 are both optional, syntax for specifying a specific section is <parameter_name>(p1, p2)
     */
    public String waitValue(String parameter, AccessParameters ap, AccessFormat format , int timeout, long after, long until, Properties params, boolean query){
        if(format == null) format = this;
        NodeWrapper wrap = waitRawValue(parameter, ap, timeout, after, until, params, query);
        SNTreeNode node = wrap.getNode();
        if(node != null)
            return format.formatVariableOutput(node, wrap.getStatus(), ap);
        else
            return format.formatStatusOutput(wrap.getStatus(), wrap.getMessage(), System.currentTimeMillis());

    }

    /**
     * Return variables for given message request parameter.
     * @param parameter  Name of requested parameter. If null input request message tree is returned
     * @param unit  set to true if unit is to be appended
     * @param params     Filter parameters
     * @return formatted message representation
     *
     * Note
     *Parameters p1 and p2 are both optional, syntax for specifying a specific section is <parameter_name>(p1, p2)
     */
    public String waitValue(String parameter, boolean unit, Properties params){
        AccessParameters ap = new AccessParameters();
        ap.unit = unit;
        return waitValue(parameter, ap,  null, timeout, -1, -1, params, true);
    }

    /**
     * Set variables parameter.
     * @param node  Tree node with content to set to device.
     * @return  message numbers updated by the set, empty on failure
     */
    public int [] setValue(SNTreeNode node) {
        try {
            Notification.report(getTag(), Severity.FLOW, System.currentTimeMillis() + " setValue " + node);
            return device.setValue(node);
        }catch (IllegalArgumentException | SNException | NullPointerException e) {
            return new int []{};
        }
    }
    /**
     * Send device variables parameter.
     * @param node  Tree node with content to send to device (i.e. with values).
     * @param format Output format for error or status headers
     * @return formatted status message
     */
    public String sendValue(SNTreeNode node, AccessFormat format) throws SNException{
        if(format == null) format = this;
        Notification.report(getTag(), Severity.FLOW, System.currentTimeMillis() + " setValue " + node);
        prepareTraverseValues(node);
        device.sendValue(node);
        return format.formatStatusOutput(STATUS_OK, "Value sent", System.currentTimeMillis());
    }
    /**
     * Parse and set variable given string value.
     *
     * Compared to other setValue methods the message status responses are not handled
     * @param parameter Variable to fetch, value example person.name=\"bill\" or raw value messageX=byte value list
     * @param value String formatted value to set
     * @param format Access formatter (e.q JSON), if null the text format is used
     * @return status string possibly with message
     *
     */
    public String setValue(String parameter, String value, AccessFormat format){
        if(format == null) format = this;
        try {
            Variable request = new Variable(parameter, value, null, Variable.Type.PARAMETER);
            if((value.startsWith("\"")  || value.startsWith("'" )) && (value.endsWith("\"") || value.endsWith("'" ))){
                value = value.substring(1, value.length() - 1); //Strip outer quotes from arrays...
            }
            Serializable val = device.parseValue(parameter, value);
            if(device.isSoftValue(value))
                request.setSoftValue(true);
            request.setValue(val, System.currentTimeMillis());
            Notification.report(getTag(), Severity.FLOW, System.currentTimeMillis() + " setValue " + parameter + " value: " + value);
            String res = device.setValue(request) ? STATUS_OK : STATUS_ERROR;
            return format.formatCommandOutput(res);
        }catch (IllegalArgumentException | SNException | NullPointerException e) {
            return format.formatStatusOutput(STATUS_ERROR,"Exception while setting value: " + e.getMessage(), System.currentTimeMillis());
        }
    }

    /**
     * Simple set value without AccessFormat but output in same fashion, a string representation of the value.
     *
     * @param parameter Variable to fetch, value example person.name=\"bill\" or raw value messageX=byte value list
     * @param value String formatted value to set
     * @return status string
     *
     */
    public String setValue(String parameter, String value){
        return setValue(parameter, value, null);
    }

    /**
     * Send data dependencies queries for parameter.
     *
     *
     * @param parameter Variable to fetch, value example person.name=\"bill\" or raw value messageX=byte value list
     * @param format Output format for error or status headers
     * @return status string
     */
    public String sendQueries(String parameter, AccessFormat format){
        if(format == null) format = this;
        int [] depend = device.getMessageDependencyList(parameter, false, true);
        for(int msg : depend){
            if(device.getMessageHandler() != null && device.getMessageHandler().getPendingMessage(msg, false) == null)
                device.put(new Message(msg, null, null, MessageFlags.MID_QUERY_ARG), null);
            else
                return format.formatStatusOutput(STATUS_ERROR, "Unable to send queries, message layer unavailable or query already present", System.currentTimeMillis());
        }
        return format.formatStatusOutput(STATUS_OK, "Queries sent", System.currentTimeMillis());
    }

    /**
     * Traverse the node structure and update values from string representation.
     * Arguments:
     * @param node Top level node representation of vector content
     * @return result node with parsed data
     */
    private SNTreeNode prepareTraverseValues(SNTreeNode node) throws SNException {
        if(node != null) {
            Variable var = node.getUserObject();
            if(var.getType() == Variable.Type.PARAMETER) {
                if (var.getRawValue() != null) {
                    String parameter = var.getName();
                    String value = var.getRawValue().toString().trim();
                    if ((value.startsWith("\"") || value.startsWith("'")) && (value.endsWith("\"") || value.endsWith("'"))) {
                        value = value.substring(1, value.length() - 1); //Strip outer quotes from arrays...
                    }
                    Serializable val = device.parseValue(parameter, value);
                    if (device.isSoftValue(value))
                        var.setSoftValue(true);
                    var.setValue(val, System.currentTimeMillis());
                }
            }
            else if(var.getType() == Variable.Type.STRUCTURE) {
                for (int i = 0; i < node.getChildCount(); i++) {
                    SNTreeNode child = node.getChildAt(i);
                    prepareTraverseValues(child);
                }
            }
        }
        return node;
    }

    /**
     * Set and force
     * Arguments:
     * @param node  Tree node with content to set to device.
     *
     * @return raw data structure inclusive status and message
     */
    public NodeWrapper setAndForceRawValue(SNTreeNode node, AccessParameters ap, int timeout, long after, Properties params){
        timeout = checkTimeout(timeout);
        NodeWrapper result = null;
        try {
            Variable var = node.getUserObject();
            String parameter = var.getName();
            node = prepareTraverseValues(node);
            int [] depend = device.getMessageDependencyList(parameter, false, true);
            if(depend.length == 0){
                Notification.report(getTag(), Severity.FLOW, "setValue abort, unable to calculate dependencies. ");
                return new NodeWrapper(null, STATUS_ERROR, " Unable to calculate message dependencies");
            }
            waitTimeStamp(after);

            long time  = System.currentTimeMillis();

            for(int retry = 0; retry < MATCHING_RETRY_COUNT && (System.currentTimeMillis() - time) < timeout; retry++) {
                WaitRequest req = new WaitRequest(depend, time);
                // registered before the message is sent: a virtual device answers within setValue
                requestsLock.lock();
                requests.add(req);
                requestsLock.unlock();
                int [] msgs = setValue(node);
                requestsLock.lock();
                try {
                    if(msgs.length > 0){
                        for(int i : depend){
                            if(!contains(msgs, i))
                                req.updateMsg(i, req.getStatus(), true);
                        }
                    }
                    else{
                        Notification.report(getTag(), Severity.FLOW, "setValue abort, unable to calculate message updates. ");
                        return new NodeWrapper(null, STATUS_ERROR, "Unable to calculate message updates. ");
                    }
                    if(req.getRemainingMsgCount() == 0)
                        req.setStatus(MessageStatus.NORMAL);
                    while (req.getStatus() == MessageStatus.WAITING) {
                        if (!req.statusChangeCondition.await(timeout, TimeUnit.MILLISECONDS)) {
                            device.getMessageParser().setStatus(parameter, MessageStatus.ERROR);
                            return new NodeWrapper(null, STATUS_TIMEOUT, "Request timeout");
                        }
                    }
                } finally {
                    requests.remove(req);
                    requestsLock.unlock();
                }
                if(req.getStatus() == MessageStatus.WRITE_ONLY)
                    return new NodeWrapper(null, req.getStatus().toString(), "Write request complete");
                // Mismatches are only reported on the last attempt
                result = getRawValue(parameter, req.getStatus().toString(), params, node, retry == MATCHING_RETRY_COUNT - 1);
                if(result.isMatch()) {
                    Notification.report(getTag(), Severity.FLOW, "Finished setValue wait request " + result);
                    return result;
                }
                else{
                    if(device.getMessageHandler() != null)
                        waitTime(device.getMessageHandler().getRoundtripInterval());
                }
            }
        }  catch (IllegalStateException | InterruptedException | SNException e) {
            Notification.report(getTag(), Severity.WARNING, System.currentTimeMillis() + " setValue abort, exception: " + e.getMessage());
            return new NodeWrapper(null, STATUS_ERROR, "Value set exception " + e.getMessage());
        }
        return result != null ? result :  new NodeWrapper(null, STATUS_ERROR, "Unable to complete value set request");
    }
    /**
     * Formatted set and force
     * Arguments:
     * @param data  Tree node with content to set to device.
     * @param params     Filter parameters. Note that input node is not filtered
     * @return formatted message representation
     */
    public String setAndForceValue(SNTreeNode data, Properties params){
        AccessParameters ap = new AccessParameters();
        NodeWrapper wrap = setAndForceRawValue(data, ap, timeout,  -1, params);
        return wrap.getNode() != null ? formatVariableOutput(wrap.getNode(), wrap.getStatus(), ap) : formatStatusOutput(wrap.getStatus(), wrap.getMessage(), System.currentTimeMillis());
    }

    /**
     * Formatted set and force
     * Arguments:
     * @param data  Tree node with content to set to device.
     * @param ap Access parameters
     * @param format Output format for error or status headers
     * @param timeout Max wait time in ms
     * @param after Do not consider message reply before given timestamp
     * @param params     Filter parameters. Note that input node is not filtered
     * @return formatted message representation
     */
    public String setAndForceValue(SNTreeNode data, AccessParameters ap, AccessFormat format, int timeout, long after, Properties params){
        if(format == null) format = this;
        NodeWrapper wrap = setAndForceRawValue(data, ap, timeout, after, params);
        return wrap.getNode() != null ? format.formatVariableOutput(wrap.getNode(), wrap.getStatus(), ap) : format.formatStatusOutput(wrap.getStatus(), wrap.getMessage(), System.currentTimeMillis());
    }

    /**
     * Set and force value based on string input.
     * @param parameter Variable to set
     * @param value String representation of value to set
     * @return formatted value or status message
     */
    public String setAndForceValue(String parameter, String value, boolean unit, Properties params){
        AccessParameters ap = new AccessParameters();
        ap.unit = unit;
        return setAndForceValue(parameter, value, ap, null, timeout, -1, params);
    }


    /**
     * Output device cache tree as HTML.
     * @param root  Variable path to view
     * @return HTML representation of device cache tree

     */
    public String getHTMLContent(String root, Properties params, int timeout, long after, long until){
        return getHTMLContent(root, params, 0, 1024, timeout, after, until);
    }
    /**
     * Output device cache tree as HTML.
     * @param root  Variable path to view
     * @param msgStart Message range start
     * @param msgEnd Message range end
     * @return HTML representation of device cache tree

     */
    public String getHTMLContent(String root, Properties params, int msgStart, int msgEnd, int timeout, long after, long until){
        if(device != null) {
            if (after > 0 || until > 0) {
                NodeWrapper res = waitAndQuery(root, msgStart, msgEnd, timeout, after, until);
                if(!res.getStatus().equalsIgnoreCase(STATUS_OK))
                    return formatStatusOutput(res.getStatus(), res.getMessage(), System.currentTimeMillis());
            }
            return device.outputHTML(root, (params != null ? params : defaultParams), true, msgStart, msgEnd);
        }
        return null;
    }
    public String getTextContent(String root, Properties params, int timeout, long after, long until){
        return getTextContent(root, params, 0, 1024, timeout, after, until);
    }
    public String getTextContent(String root, Properties params, int msgStart, int msgEnd, int timeout, long after, long until){
        if(device != null) {
            if (after > 0 || until > 0) {
                NodeWrapper res = waitAndQuery(root, msgStart, msgEnd, timeout, after, until);
                if(!res.getStatus().equalsIgnoreCase(STATUS_OK))
                    return formatStatusOutput(res.getStatus(), res.getMessage(), System.currentTimeMillis());

            }
            return device.outputDevice(root, (params != null ? params : defaultParams), msgStart, msgEnd);
        }
        return null;
    }
    /**
     * Performs a wait and query for all messages used by the given parameter
     * @param parameter Variable path
     * @param msgStart Message range start
     * @param msgEnd Message range end
     * @param timeout Max wait time
     * @param after Only consider replies after given timestamp
     * @param until Only consider replies before given timestamp
     *
     * @return NodeWrapper
     */
    public NodeWrapper waitAndQuery(String parameter, int msgStart, int msgEnd, int timeout, long after, long until){
        if(after <= 0 && until <= 0){
            return new NodeWrapper(null, STATUS_OK, "");
        }
        if(!isTimestampValid(after)) return new NodeWrapper(null, STATUS_ERROR, "Invalid after timestamp: " + after);
        timeout = checkTimeout(timeout);
        try {

            waitTimeStamp(after);
            int [] dependencies = device.getMessageDependencyList(parameter, false, true);
            ArrayList <Integer> needsUpdate = new ArrayList<>();
            long now = System.currentTimeMillis();
            for(int d : dependencies){
                if(d >= msgStart && d <= msgEnd) {
                    Message ms = device.get(d, null);
                    if (((after > 0 && ms.getLastUpdated() < after) || (until > 0 && ms.getLastUpdated() < now)))
                        needsUpdate.add(d);
                }
            }
            if(!needsUpdate.isEmpty()) {
                WaitRequest req = new WaitRequest(needsUpdate, System.currentTimeMillis());

                requestsLock.lock();
                try {
                    requests.add(req);
                    sendNecessaryQueries(needsUpdate, until);
                    performWait(req, needsUpdate, timeout, until);
                    while (req.getStatus() == MessageStatus.WAITING) {
                        if (!req.statusChangeCondition.await(timeout, TimeUnit.MILLISECONDS)) {
                            return new NodeWrapper(null, STATUS_TIMEOUT, "Request timeout");
                        }
                    }
                } finally {
                    requests.remove(req);
                    requestsLock.unlock();
                }
                return new NodeWrapper(null, STATUS_OK, "");
            }
            else
                return new NodeWrapper(null, STATUS_OK, "");
        } catch (IllegalStateException | InterruptedException e) {
            return new NodeWrapper(null, STATUS_ERROR, "Exception while performing request: " + e.getMessage());
        }
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void notifyUpdate(Message msg){
        requestsLock.lock();

        try {
            for (WaitRequest req : requests) {
                if (req.msgs.contains(msg.getNumber())) {
                    req.updateMsg(msg.getNumber(), msg.getStatus(), false);
                    req.setLastUpdated(msg.getLastSent());
                    Notification.report(getTag(), Severity.FLOW, " Update reply for " + msg.getNumber() + " status: " + msg.getStatus());
                    if (req.getRemainingMsgCount() == 0)
                        req.statusChangeCondition.signal();
                }
            }
        }
        finally{
            requestsLock.unlock();
        }
    }

    public void notifyDiscard(Message msg){
        requestsLock.lock();

        try {
            for (WaitRequest req : requests) {
                if (req.msgs.contains(msg.getNumber())) {
                    req.updateMsg(msg.getNumber(), msg.getStatus(), false);
                    req.setLastUpdated(msg.getLastSent());
                    Notification.report(getTag(), Severity.FLOW, System.currentTimeMillis() + " Discard reply for " + msg.getNumber() + " status: " + msg.getStatus());
                    if (req.getRemainingMsgCount() == 0)
                        req.statusChangeCondition.signal();
                }
            }
        }
        finally{
            requestsLock.unlock();
        }
    }

    public static boolean contains(int [] array, int key){
        for(int i : array){
            if(i == key)
                return true;
        }
        return false;
    }

    @Override
    public String formatVariableOutput(SNTreeNode node, String access, AccessParameters ap) {
        if (node != null && node.getChildCount() == 0) {
            Variable v = node.getUserObject();
            double acc = v.getAccuracy();
            String un = v.getUnit();
            String r = v.getFormattedValueString() + (ap.accuracy && !Double.isNaN(acc) ? "+-" + NumUtil.getFormattedPrecision(acc) : "") + (un != null && ap.unit ? " " + un : "");
            return (ap.absolutePath ? v.getName() : v.getShortName()) + " = " + r;
        }
        else if (node != null && node.getChildCount() > 0) {
            StringBuilder sb = new StringBuilder();
            traverse(node, sb, ap.unit, ap.accuracy, 0, ap.absolutePath);
            return sb.toString();
        }
        else if (access != null) {
            return access;
        }
        return null;
    }

    @Override
    public String formatStatusOutput(String access, String message, long timestamp) {
        return access;
    }

    @Override
    public String formatCommandOutput(String output) {
        return output;
    }

    @Override
    public String formatArgs(Message msg) {
        if(msg.getArgs() != null)
            return ByteUtil.bytesToHexNoSpaces(msg.getArgs());
        return "";
    }

    private static String formatNode(SNTreeNode node){
        Variable v = node.getUserObject();
        if(v.getType() == Variable.Type.PARAMETER)
            return node.getUserObject().getFormattedValueString();
        else
            return JSONAccessFormat.formatVariableOutput(node);
    }

    /**
     * Set and force value based on string input.
     * @param parameter Variable to set
     * @param value String representation of value to set
     * @return formatted value or status message
     */
    private String setAndForceValue(String parameter, String value, AccessParameters ap, AccessFormat format, int timeout, long timestamp, Properties params){
        if((value.startsWith("\"")  || value.startsWith("'" )) && (value.endsWith("\"") || value.endsWith("'" ))) {
            value = value.substring(1, value.length() - 1); //Strip outer quotes from arrays...
        }
        timeout = checkTimeout(timeout);
        if(format == null) format = this;
        try {
            Variable v = new Variable(parameter, value, null, Variable.Type.PARAMETER);
            if(device != null) {
                int msg = device.getMessageNum(v);
                if(msg >= 0) {
                    waitTimeStamp(timestamp);
                    long time  = System.currentTimeMillis();
                    for(int retry = 0; retry < MATCHING_RETRY_COUNT && (System.currentTimeMillis() - time) < timeout; retry++) {
                        WaitRequest req = null;
                        requestsLock.lock();
                        try {
                            // registered before the message is sent: a virtual device answers within setValue
                            req = new WaitRequest(msg,  time);
                            requests.add(req);
                            if (!setValue(parameter, value, null).equals(STATUS_OK))
                                return format.formatStatusOutput(STATUS_ERROR, "Unable to set new value " + value, System.currentTimeMillis());
                            while (req.getStatus() == MessageStatus.WAITING) {
                                if (!req.statusChangeCondition.await(timeout, TimeUnit.MILLISECONDS)) {
                                    device.getMessageParser().setStatus(parameter, MessageStatus.ERROR);
                                    return format.formatStatusOutput(STATUS_TIMEOUT, "Request timoeut", System.currentTimeMillis());
                                }
                            }
                            if (req.getStatus() == MessageStatus.WRITE_ONLY)
                                return format.formatStatusOutput(req.getStatus().toString(), "New value sent", req.getLastUpdated());
                            else {
                                // Mismatches are only reported on the last attempt
                                NodeWrapper wrap = getRawValue(parameter, req.getStatus().toString(), params, new SNTreeNode(v), retry == MATCHING_RETRY_COUNT - 1);
                                if (wrap.isMatch()) {
                                    SNTreeNode node = wrap.getNode();
                                    if (node != null)
                                        return format.formatVariableOutput(node, wrap.getStatus(), ap);
                                    else
                                        return format.formatStatusOutput(STATUS_ERROR, "Unable to get value of " + parameter, System.currentTimeMillis());
                                }
                                else{
                                    if (device.getMessageHandler() != null)
                                        waitTime(device.getMessageHandler().getRoundtripInterval());
                                }
                            }
                        } finally {
                            if(req != null)
                                requests.remove(req);
                            requestsLock.unlock();
                        }
                    }
                }
            }
        }
        catch (IllegalStateException | InterruptedException e) { }
        return format.formatStatusOutput(STATUS_ERROR, "Unable to process value set request", System.currentTimeMillis());
    }

    private void waitTimeStamp(long timestamp){
        if (timestamp > 0 && isTimestampValid(timestamp)){
            long delay = timestamp - System.currentTimeMillis();
            if(delay > 0 ) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private void waitTime(long delay){
        if(delay > 0 ) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void setDevice(Device device) {
        if(device != null) {
            this.device = device;
            defaultParams.setProperty("advanced", "true");
            defaultParams.setProperty("development", "true");
            defaultParams.setProperty("hidden", "true");
        }
    }
    private static void traverse(SNTreeNode source, StringBuilder sb, boolean unit, boolean accuracy, int depth, boolean absolutePath)
    {
        if (source != null)
        {

            Variable var = source.getUserObject();
            for(int i = 0; i < depth; i++)
                sb.append("  ");
            if(var.getType() == Variable.Type.PARAMETER) {
                String un = var.getUnit();
                double acc = var.getAccuracy();
                String r = var.getFormattedValueString() + (accuracy && !Double.isNaN(acc) ? "+-" + NumUtil.getFormattedPrecision(acc) : "") + (un != null && unit ? " " + un : "");
                sb.append(absolutePath ? var.getName() : var.getShortName()).append(" = ").append(r).append("\n");
            }
            else if(var.getType() == Variable.Type.STRUCTURE) {
                sb.append(absolutePath ? var.getName() : var.getShortName()).append("\n");
            }
            if (source.getChildCount() > 0)
            {
                for(int i = 0; i < source.getChildCount(); i++){
                    SNTreeNode child = source.getChildAt(i);
                    traverse(child, sb, unit, accuracy, depth + 1, absolutePath);
                }
            }
        }
    }

    private int checkTimeout(int timeout){
        if(messageHandler != null) {
            int tout = (messageHandler.getTimeoutInterval() * messageHandler.getMaxRetryCount() * 2) + 100;
            if (timeout < tout)
                timeout = tout;
        }
        return timeout;
    }

    private boolean isTimestampValid(long timestamp){
        return  timestamp < (System.currentTimeMillis() + MAX_TIMESTAMP_FUTURE);
    }

    /**
     * Match node values with one another.
     * Arguments:
     * @param node1 first node to check
     * @param node2 node matching values with node1
     * @return true if matching otherwise false
     */
    private static boolean matchingValues(SNTreeNode node1, SNTreeNode node2) {
        Variable var1 = node1.getUserObject();
        Variable var2 = node2.getUserObject();
        if (var1.getType() == Variable.Type.PARAMETER) {
            var2.setPrecision(var1.getPrecision());
            if(var1.getAccess() != Variable.Access.WRITE_ONLY && var2.getAccess() != Variable.Access.WRITE_ONLY) {
                if (!var2.isSoftValue() && (!Variable.compareValues(var1.getFormattedValueString(), var2.getFormattedValueString(), var1.getPrecision()) && !Variable.compareValues(var1.getFormattedValueDecimalString(), var2.getFormattedValueDecimalString(), var1.getPrecision()))) {
                    return false;
                }
            }
        }
        if(node2.getChildCount() > 0){
            for(int i = 0; i < node2.getChildCount(); i++){
                SNTreeNode child2 = node2.getChildAt(i);
                SNTreeNode child1 = getMatchingNode(node1, child2);
                if(child1 == null) return false;
                boolean res = matchingValues(child1, child2);
                if(!res)
                    return  false;
            }
        }
        return true;
    }

    /**
     * Find the child of source with the same name as the given node.
     * Arguments:
     * @param child node to match for
     * @param source node to check for matching
     * @return node found after match, null if none found
     */
    private static SNTreeNode getMatchingNode(SNTreeNode source, SNTreeNode child) {
        String name = child.getUserObject().getName();
        for(int i = 0; i < source.getChildCount(); i++){
            SNTreeNode c = source.getChildAt(i);
            Variable var = c.getUserObject();
            if(var.getName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    private class WaitRequest {
        private final List <Integer> msgs = new ArrayList<>();
        private final long timestamp;
        private final Condition statusChangeCondition = requestsLock.newCondition();
        private long updated;
        private MessageStatus status = MessageStatus.WAITING;
        WaitRequest(int msg, long timestamp){
            msgs.add(msg);
            this.timestamp = timestamp;
            this.updated = System.currentTimeMillis();
        }
        WaitRequest(int [] messages, long timestamp){
            for(int m : messages){
                msgs.add(m);
            }
            this.timestamp = timestamp;
            this.updated = System.currentTimeMillis();
        }
        WaitRequest(ArrayList <Integer> messages, long timestamp){
            msgs.addAll(messages);
            this.timestamp = timestamp;
            this.updated = System.currentTimeMillis();
        }
        public int [] getMsg(){
            int [] t = new int[msgs.size()];
            for(int i = 0; i < msgs.size(); i++){
                t[i] = msgs.get(i);
            }
            return t;
        }
        public long getTimestamp(){
            return timestamp;
        }
        public long getLastUpdated(){ return updated;}
        void setLastUpdated(long updated){this.updated = updated;}
        public MessageStatus getStatus() { return status;}

        private void setStatus(MessageStatus status) { this.status = status;}

        public boolean isExpired(int timeout){
            return (System.currentTimeMillis() - timestamp) >= timeout;
        }

        int getRemainingMsgCount(){
            return msgs.size();
        }

        boolean containsMsg(int msg){
            return msgs.contains(msg);
        }
        void updateMsg(Integer msg, MessageStatus status, boolean discard){
            if(msgs.contains(msg)) {
                setStatus(status);
                if(status == MessageStatus.ACK || status == MessageStatus.TIMEOUT_NACK || status == MessageStatus.TIMEOUT || status == MessageStatus.NORMAL || discard)
                    msgs.remove(msg);
            }
        }
    }
    public static class NodeWrapper{
        public final String message;
        private final SNTreeNode node;
        private final String status;
        private boolean match = true;
        NodeWrapper(SNTreeNode node, String status, String message){
            this.node = node;
            this.status = status;
            this.message = message;
        }
        public SNTreeNode getNode() { return node;}
        public String getStatus() { return status;}
        public String getMessage() { return message;}
        public boolean isMatch(){return match;}
        public void setMatch(boolean mode) { this.match = mode;}
    }
}
