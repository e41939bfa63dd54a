package org.melnolin.sn.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.ConfigHandler;

/**
 * Keeps the list of running services and the pending PINs. The constructor registers this object
 * as a Service status listener, so the registry is filled from onStart, onStop and onIdent.
 */
public class ServiceManager implements ServiceStatusListener {

    /**
     * Get service manager instance. Always successful.
     *
     * @return ServiceManager instance
     */
    public static ServiceManager getInstance() {
        // Created on first call. Creating it registers the listener and reads the connection wait
        // from config.
        if (instance == null) instance = new ServiceManager();
        return instance;
    }

    /**
     * Get list of currently registered service IDs.
     *
     * @return array of service IDs
     */
    public String[] getServiceList() {
        ArrayList<String> data = new ArrayList<>();
        for (Service s : services) {
            data.add(s.getServiceID());
        }
        String[] d = new String[data.size()];
        return data.toArray(d);
    }

    /**
     * Get formatted (aligned) service list.
     *
     * @param json - if true, output is in JSON
     * @return service list string
     */
    public String getFormattedServiceList(boolean json) {
        if (json) {
            ObjectMapper mapper = new ObjectMapper();
            ArrayNode array = mapper.createArrayNode();
            for (Service s : services) {
                ObjectNode node = array.addObject();
                node.put("id", s.getServiceID());
                if (s.getServiceName() != null) node.put("name", s.getServiceName());
            }
            return array.toString();
        } else {
            StringBuilder sb = new StringBuilder("Services:\n\n");
            String delimeter = "\t";
            for (Service s : services) {
                sb.append(s.getServiceID());
                if (s.getServiceName() != null) sb.append(delimeter + s.getServiceName());
                sb.append("\n");
            }
            return sb.toString();
        }
    }

    /**
     * Get formatted pin entry string.
     *
     * @param name - service name for pin entry
     * @param pin - pin value
     * @return JSON string representing pin entry
     */
    public String getFormattedPinEntry(String name, int pin) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();
        node.put("pin", pin);
        node.put("name", name);
        return node.toString();
    }

    /**
     * Get service by service ID. Returns null if it does not exist. This method may block to ensure services are
     * spun up over network, so only call it when you expect for a connection to exist.
     *
     * @param id - service ID
     * @param timeout - true to block until successful or timeout, otherwise false
     * @return Service instance, or null if it does not exist
     */
    public Service getService(String id, boolean timeout) {
        long start = System.currentTimeMillis();
        if (timeout) {
            // This loop is here to account for fact that network services may not be present when they are requested
            while (System.currentTimeMillis() - start < service_connection_wait_timeout - 2000) {
                Service service = getService(id);
                if (service != null) return service;
                waitFor(100);
            }
            return null;
        } else return getService(id);
    }

    /**
     * Wait for a specified amount of milliseconds.
     *
     * @param delay - delay in milliseconds
     */
    public void waitFor(int delay) {
        // Restores the interrupt flag so the caller can still see the interruption. The wait just
        // ends early.
        try { Thread.sleep(delay); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /**
     * Get service by service ID. Returns null if it does not exist.
     *
     * @param id - service ID
     * @return Service instance, or null if it does not exist
     */
    public Service getService(String id) {
        // Underscores may stand for spaces in a name, so "my_sensor" matches a service named "my
        // sensor". The ID or exact name is checked before the underscore form, and the first match
        // in registration order is returned.
        String under_id = id.replace('_', ' ');
        for (Service s : services) {
            if ((s.getServiceID() != null && id.equals(s.getServiceID())) || (s.getServiceName() != null && id.equals(s.getServiceName()))) return s;
            else if (s.getServiceName() != null && under_id.equals(s.getServiceName())) return s;
        }
        return null;
    }

    public boolean isPinModeEnabled() {
        return pin_mode;
    }

    public void setPinMode(boolean mode) {
        pin_mode = mode;
    }

    @Override
    public void onStart(Service service) {
        // A repeated onStart for the same instance is ignored. An ID is assigned only when the
        // service has none.
        if (!services.contains(service)) {
            if (service.getServiceID()==null) {
                String id =  getNextServiceID();
                service.setServiceID(id);
            }
            services.add(service);
        }
    }

    @Override
    public void onStop(Service service, String reason) {
        if (services.contains(service)) {
            services.remove(service);
        }
        // IDs restart at "service0" once no service is left, so a new service can get the ID of
        // one that has stopped.
        if (services.size() == 0) increment = 0;
    }

    @Override
    public void onIdent(Service service) {
        String name = service.getServiceName();
        boolean stop = false;
        if (name != null) {

            // PIN check (if enabled)
            if (isPinModeEnabled()) {
                // A missing or non-numeric "pin" property makes parseInt throw, which counts as a
                // failed check.
                String p = service.getProperty("pin");
                try {
                    int pin = Integer.parseInt(p);
                    // A successful check removes the pending entry, so each PIN can be used only
                    // once.
                    stop = !checkPin(name, pin);
                }
                catch (Exception e) { stop = true; }
            }

            // Duplicates check
            for (Service s : services) {
                // Another registered service with the same name causes the identifying one to be
                // stopped. The service registered earlier is kept.
                if (s.equals(service)) continue;
                else if (s.getServiceName() != null && name.equals(s.getServiceName())) {stop = true; break;}
            }
        }
        else stop = true;

        // if the PIN is invalid or if there is already a named service in services, end service
        if (stop) {
            Notification.report(TAG, Severity.WARNING, "Duplicate or invalid service detected: " + service.getServiceName());
            // The stop request is sent on its own thread, so this callback returns without waiting
            // for it.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    service.sendStopRequest();
                }
            };
            Thread t = new Thread(r);
            t.start();
        }

        // Expired PINs are purged only here, once per identified service.
        checkPendingTimeout();
    }

    public String getNextServiceID() {
        // Returns the current value, then increments it: the first call gives "service0".
        int inx = increment;
        increment++;
        return "service" + inx;
    }

    public int generatePinEntry(String name) {
        // A repeat request returns the pending PIN and keeps its timestamp, so the first 60 s
        // window is not extended.
        if (pending.containsKey(name)) return pending.get(name).pin;

        Random rand = new SecureRandom();
        int minimum = 100000;
        int maximum = 999998;
        // nextInt(899999) yields 0 to 899998, so the PIN lies between 100000 and 999998 inclusive
        // and always has six digits.
        int pin = minimum + rand.nextInt(1 + (maximum - minimum));
        PendingService p = new PendingService(name, pin);
        pending.put(name, p);
        Notification.report(TAG, Severity.INFO, "Generated PIN for service: "+name);
        return pin;
    }

    boolean checkPin(String name, int pin) {
        // Looks up the name as given, then with underscores turned into spaces. Removal uses the
        // stored name.
        String under_name = name.replace('_', ' ');
        PendingService p = null;
        if (pending.containsKey(name)) p = pending.get(name);
        else if (pending.containsKey(under_name)) p = pending.get(under_name);
        if (p != null) {
            // The PIN is accepted only within pin_timeout ms of when it was generated.
            if (pin == p.pin && ((System.currentTimeMillis()-p.timestamp)<pin_timeout)) {
                pending.remove(p.name);
                return true;
            }
        }
        return false;
    }

    private void checkPendingTimeout() {
        // Keys are collected first and removed afterwards, because removing from a HashMap while
        // iterating its entrySet throws ConcurrentModificationException.
        ArrayList<String> delete = new ArrayList<String>();
        for (Map.Entry<String, PendingService> entry : pending.entrySet()) {
            if (System.currentTimeMillis() - entry.getValue().timestamp>pin_timeout) delete.add(entry.getKey());
        }
        for (String s : delete) pending.remove(s);
    }

    private ServiceManager() {
        Service.addStatusListener(this);

        // Load misc config in
        ConfigHandler config = ConfigHandler.getInstance();
        // Reads the wait from config with 8000 as the default, then writes it back so the key is
        // present in config.
        service_connection_wait_timeout = config.getMiscIntegerValue(SERVICES_CONNECTION_WAIT, service_connection_wait_timeout);
        config.setMiscIntegerValue(SERVICES_CONNECTION_WAIT, service_connection_wait_timeout);
    }

    private int increment = 0;
    /**
     * Milliseconds. This is the PIN lifetime used by checkPin and checkPendingTimeout.
     */
    private int pin_timeout = 60000;
    private int service_connection_wait_timeout = 8000;
    private boolean pin_mode = false;
    private final ArrayList<Service> services = new ArrayList<>();
    private final HashMap<String, PendingService> pending = new HashMap<>();

    private static final String TAG = "Service Manager";
    protected static final String SERVICES_CONNECTION_WAIT = "services_connection_wait_time";

    private static ServiceManager instance;

    private class PendingService {
        public final int pin;
        public final String name;
        public final long timestamp;

        public PendingService(String name, int pin) {
            this.name = name;
            this.pin = pin;
            this.timestamp = System.currentTimeMillis();
        }
    }

}
