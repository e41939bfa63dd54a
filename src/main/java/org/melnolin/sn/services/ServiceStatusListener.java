package org.melnolin.sn.services;

/**
 * Lifecycle callbacks for services. ServiceManager keeps its registry with onStart and onStop and
 * checks the name and PIN in onIdent.
 */
public interface ServiceStatusListener {

    /**
     * Called when a service starts.
     *
     * @param service - Service instance
     */
    public void onStart(Service service);

    /**
     * Called when a service stops.
     *
     * @param service - a Service instance
     * @param reason - reason for stopping
     */
    public void onStop(Service service, String reason);

    /**
     * Called when service has been identified
     *
     * @param service - Service instance identified
     */
    public void onIdent(Service service);

}
