/*
 * Wraps a Paho MqttClient for one broker connection and passes incoming messages to the owning
 * MQTTManager. connect stores the host and client ID, closes any live connection, and builds a
 * fresh client with this object as its callback, so messageArrived receives payloads from
 * subscribed topics. The connecting flag and lastConnectAttempt timestamp are shared with
 * scheduleReconnect. That method queues a new attempt on the shared executor only when there is no
 * connection, none is in progress, and more than RECONNECT_PERIOD ms have passed. After a
 * successful reconnect, the manager subscribes its topics again.
 */
package org.melnolin.sn.services.mqtt;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public class MQTTClient implements MqttCallback {
    private final static Logger logger = LogManager.getLogger(MQTTClient.class);

    private MqttClient client;
    private MQTTManager manager;
    int qos		= 2;
    
    /**
     * Time in ms of the latest connect call, whether it succeeded or not; scheduleReconnect
     * measures its throttle from here.
     */
    private long lastConnectAttempt = 0;
    /**
     * True only while connect is running, so scheduleReconnect does not queue a second attempt
     * during a slow connect.
     */
    private boolean connecting = false;
    
    /**
     * Minimum gap in ms between attempts: after an attempt at t=1000, scheduleReconnect queues
     * nothing until t=6001 because the check is a strict greater-than.
     */
    private static final int RECONNECT_PERIOD = 5000;
    
    private static final String TAG = "MQTT";
    
    /**
     * Remembered by connect so the reconnect task can reuse the last settings; both stay null
     * until the first connect call.
     */
    private String hostname = null;
    private String clientID = null;
    
    MQTTClient(MQTTManager manager) {
        this.manager = manager;
    }

    
    @Override
    public void connectionLost(Throwable throwable) {
        
    }

    
    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
        try {
            // The payload bytes are decoded with the platform default charset.
            String payload = new String(mqttMessage.getPayload());
            manager.handleReceivedMessage(topic, payload);
        } catch(Exception e) {
            // Errors from the manager are logged here instead of propagating to Paho, which closes
            // the connection when a callback throws.
            logger.error(e);
        }
    }

    
    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        
    }

    
    /**
     * Connect to the broker using clientID
     *
     * @param hostname  host to be used.
     * @param clientID  client ID to be used.
     * @return valid connection
     */
    boolean connect(String hostname, String clientID) {
        Notification.report(TAG, Severity.INFO, "Connecting to MQTT broker at: " + hostname + ", client ID: " + clientID);

        this.hostname = hostname;
        this.clientID = clientID;
        // Set before the attempt, so a failed attempt also delays the next scheduled reconnect.
        lastConnectAttempt = System.currentTimeMillis();
        
        if (isConnected()) {
            disconnect();
        }

        connecting = true;
        
        boolean result = false;
        
        try {
            client   = new MqttClient(hostname, clientID);
            // The callback is registered before connecting so that no delivery on the new session
            // is missed.
            client.setCallback(this);
            client.connect();
            result = true;
            Notification.report(TAG, Severity.INFO, "Connection to MQTT broker established successfully");
        } catch (MqttException e) {
            Notification.report(TAG, Severity.WARNING, "Failed to connect to MQTT broker: " + e);
            logger.error(e);
        }
        
        // Reached on both success and failure because MqttException is caught above, so the flag
        // is always cleared.
        connecting = false;
        
        return result;
    }

    
    boolean isConnected() {
        return client != null && client.isConnected();
    }
    
    
    /**
     * Close the connection.
     *
     * @return always <code>true</code>.
     */
    boolean disconnect() {
        if (client != null) {
            Notification.report(TAG, Severity.INFO, "Disconnecting MQTT client");
            try {
                client.disconnect();
            } catch (MqttException e) {
                try {
                    // A forcible disconnect is used only when the normal disconnect throws.
                    client.disconnectForcibly();
                } catch (MqttException e1) {
                   logger.error(e1);
                }
            }
        
            // Cleared even if both disconnects failed, so isConnected then reports false and the
            // next connect builds a new client.
            client = null;
        }
        return true;
    }

    
    boolean subscribeTo(String topic) {
        // Returns false without subscribing while disconnected; the manager subscribes all mapped
        // topics again after each successful connect.
        if (isConnected() && client != null) {
            logger.debug("Subscribing to: " + topic);
            try {
                client.subscribe(topic);
                return true;
            } catch (MqttException e) {
                logger.error(e);
            }
        }
        return false;
    }

    
    boolean unsubscribeFrom(String topic) {
        if (client != null) {
            try {
                client.unsubscribe(topic);
                return true;
            } catch (MqttException e) {
                logger.error(e);
            }
        }
        return false;
    }


    boolean publishData(String topic, String content) {
        // Encoded with the platform default charset; the method expects connect to have created a
        // client.
        MqttMessage message = new MqttMessage(content.getBytes());
        try {
            // The broker keeps the last retained value per topic and sends it to subscribers that
            // join later.
            message.setRetained(true);
            logger.trace(String.format("Publishing to: %s : %s", topic, content));
            client.publish(topic, message);
            return true;
        } catch(MqttException e) {
            logger.error(e);
        }
        return false;
    }


    void scheduleReconnect() {
        if (!isConnected() && !connecting && System.currentTimeMillis() - lastConnectAttempt > RECONNECT_PERIOD) {
            logger.debug("Scheduling mqtt reconnect");
            Runnable r = () -> {
                // Does nothing until a first connect has stored host and ID; a fresh client has no
                // subscriptions, so success triggers the manager to subscribe again.
                if (hostname != null && clientID != null && connect(hostname, clientID)) {
                    manager.handleSubscriptions();
                }
            };

            // A zero delay runs the attempt at once, but on an executor thread, so the caller does
            // not block on the broker.
            DefaultScheduledExecutor.getExecutor().schedule(r, 0, TimeUnit.MILLISECONDS);
        }
    }

}
