package org.melnolin.sn.io.record;

import java.util.ArrayDeque;
import java.util.Deque;

import org.melnolin.sn.protocol.message.DefaultDevice;
import org.melnolin.sn.protocol.message.Device;

/**
 * Small pool of light weight devices used to parse recorded messages.
 * Borrowing never blocks: a new device is created when none is idle.
 */
final class DevicePool {
    /**
     * Used as a stack: the device returned last is borrowed next.
     */
    private final Deque<Device> idle = new ArrayDeque<>();

    /**
     * Create a pool.
     *
     * @param size Number of devices created up front.
     */
    DevicePool(int size) {
        for (int i = 0; i < size; i++) {
            idle.push(new DefaultDevice(false));
        }
    }

    /**
     * @return An idle device or a new one.
     */
    synchronized Device borrowObject() {
        Device dev = idle.poll();
        // The size given at creation is no limit; devices created here join the idle stack once
        // returned.
        return dev != null ? dev : new DefaultDevice(false);
    }

    /**
     * @param device Device borrowed from this pool.
     */
    synchronized void returnObject(Device device) {
        idle.push(device);
    }

    /**
     * Shut down and drop the idle devices.
     */
    synchronized void shutdown() {
        // Only idle devices are shut down; a device still borrowed is left running and joins the
        // emptied stack if returned later.
        idle.forEach(Device::shutdown);
        idle.clear();
    }
}
