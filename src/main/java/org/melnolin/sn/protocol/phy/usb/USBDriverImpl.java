/*
 * Drives interface 0 of a javax.usb device with one thread per endpoint. The constructor claims
 * the interface and sorts its endpoints into input and output pipes; start opens every pipe, fills
 * a pool of 64-byte buffers and launches a reader per input pipe and a writer per output pipe, the
 * control pipe included. A sender takes a free buffer, fills it and queues it, and whichever
 * writer polls first submits it and returns it to the pool. Readers keep two IRPs in flight and
 * pass received data to the processor in 64-byte slices. stop clears active, joins every thread
 * and closes the pipes.
 */
package org.melnolin.sn.protocol.phy.usb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.usb.UsbConfiguration;
import javax.usb.UsbDevice;
import javax.usb.UsbDisconnectedException;
import javax.usb.UsbEndpoint;
import javax.usb.UsbException;
import javax.usb.UsbInterface;
import javax.usb.UsbIrp;
import javax.usb.UsbNotOpenException;
import javax.usb.UsbPipe;
import javax.usb.util.DefaultUsbIrp;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.utilities.ByteUtil;

final public class USBDriverImpl implements USBDriver {
    private static final byte USB_INTERFACE_NUMBER = 0;
    private static final byte CONTROL_ENDPOINT_NUMBER = 1;

    /**
     * Size of each pooled outgoing buffer and of each slice handed to the processor.
     */
    private static final int MAXIMUM_PACKET_SIZE = 64;
    /**
     * Each input IRP buffer holds 1024 × 64 = 65536 bytes.
     */
    private static final int MULTIPLE_PACKET_COUNT = 1024;
    private static final int ANALOG_PACKET_QUEUE_SIZE = 1024;
    /**
     * Two IRPs per reader let one fill while the other is processed; the mask selects one only
     * because this count is a power of two.
     */
    private static final int INPUT_THREAD_IRP_ELEMENT_COUNT = 2;
    private static final int INPUT_THREAD_IRP_ELEMENT_MASK = INPUT_THREAD_IRP_ELEMENT_COUNT - 1;

    private static final Logger logger = LogManager.getLogger(USBDriverImpl.class);

    private final UsbPipe controlPipe;
    private final List<UsbPipe> inputPipes = new ArrayList<>();
    private final List<UsbPipe> outputPipes = new ArrayList<>();
    private String serialNumber;

    private List<Thread> readers;
    private List<Thread> writers;
    /**
     * Volatile because reader and writer threads poll it to decide when to stop.
     */
    private volatile boolean active;
    private UsbInterface usbInterface;

    /**
     * A buffer pool: the free queue holds empty buffers, the active queue holds filled ones
     * awaiting a writer.
     */
    private ArrayBlockingQueue<ByteBuffer> streamingOutPacketsActive;
    private ArrayBlockingQueue<ByteBuffer> streamingOutPacketsFree;

    private ArrayBlockingQueue<ByteBuffer> msgOutPacketsActive;
    private ArrayBlockingQueue<ByteBuffer> msgOutPacketsFree;

    private USBDriverPacketProcessor packetProcessor;

    public USBDriverImpl(@Nonnull UsbDevice usbDevice) {
        Objects.requireNonNull(usbDevice, "UsbDevice can't be null");
        try {
            // A missing configuration, interface or control endpoint throws
            // IllegalArgumentException via checkNull; a UsbException is rethrown as
            // IllegalStateException.
            serialNumber = getSerial(usbDevice);
            UsbConfiguration activeUsbConfiguration = checkNull(usbDevice.getActiveUsbConfiguration(), "unable to get active configuration");
            usbInterface = checkNull(activeUsbConfiguration.getUsbInterface(USB_INTERFACE_NUMBER), "unable to get usb interface");
            // Claims the interface; close releases it.
            usbInterface.claim();
            controlPipe = checkNull(usbInterface.getUsbEndpoint(CONTROL_ENDPOINT_NUMBER), "control endpoint not found").getUsbPipe();
            //noinspection unchecked
            for (UsbEndpoint ep : (List<UsbEndpoint>) usbInterface.getUsbEndpoints()) {
                // Endpoints whose address equals CONTROL_ENDPOINT_NUMBER are skipped here, because
                // that pipe is kept in controlPipe.
                if (ep.getUsbEndpointDescriptor().bEndpointAddress() == CONTROL_ENDPOINT_NUMBER) continue;

                // A negative direction byte marks an IN endpoint, whose address has bit 7 set;
                // masking with 0x7f logs just the endpoint number.
                if (ep.getDirection() < 0) {
                    logger.debug("found input EP: {}", ep.getUsbEndpointDescriptor().bEndpointAddress() & 0x7f);
                    inputPipes.add(ep.getUsbPipe());
                } else {
                    logger.debug("found output EP: {}", ep.getUsbEndpointDescriptor().bEndpointAddress() & 0x7f);
                    outputPipes.add(ep.getUsbPipe());
                }
            }
        } catch (UsbException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        // Threads are joined and pipes closed before the interface is released; a release failure
        // is only logged.
        stop();
        ignoreUsbException(usbInterface::release);
    }

    @Override
    public void start(@Nonnull final USBDriverPacketProcessor usbDriverPacketProcessor) {
        try {
            // Each pipe must be closed on entry; a UsbException while opening closes whatever was
            // opened and rethrows as IllegalStateException.
            if (controlPipe.isOpen()) throw new IllegalStateException("output pipe already opened");
            controlPipe.open();
            for (UsbPipe p : inputPipes) {
                if (p.isOpen()) throw new IllegalStateException("input pipe already opened");
                p.open();
            }

            for (UsbPipe p : outputPipes) {
                if (p.isOpen()) throw new IllegalStateException("output pipe already opened");
                p.open();
            }

        } catch (UsbException e) {
            if (controlPipe.isOpen())
                ignoreUsbException(controlPipe::close);
            ignoreUsbException(USBDriverImpl::closePipes, inputPipes);
            ignoreUsbException(USBDriverImpl::closePipes, outputPipes);
            throw new IllegalStateException(e);
        }
        // Added after opening so the control pipe gets its own writer thread, fed from the same
        // outgoing queue as the other output pipes.
        outputPipes.add(controlPipe);

        packetProcessor = usbDriverPacketProcessor;
        readers = new ArrayList<>();
        writers = new ArrayList<>();

        // Set before any thread starts, since every thread loops only while active is true.
        active = true;
        streamingOutPacketsActive = new ArrayBlockingQueue<>(ANALOG_PACKET_QUEUE_SIZE);
        streamingOutPacketsFree = new ArrayBlockingQueue<>(ANALOG_PACKET_QUEUE_SIZE);
        msgOutPacketsActive = new ArrayBlockingQueue<>(ANALOG_PACKET_QUEUE_SIZE);
        msgOutPacketsFree = new ArrayBlockingQueue<>(ANALOG_PACKET_QUEUE_SIZE);

        // Pre-allocates 1024 buffers of 64 bytes so sending never allocates; when all are in use,
        // senders wait up to their timeout.
        for (int i = 0; i < ANALOG_PACKET_QUEUE_SIZE; i++) {
            streamingOutPacketsFree.add(ByteBuffer.allocate(MAXIMUM_PACKET_SIZE).order(ByteOrder.LITTLE_ENDIAN));
        }

        for (int i = 0; i < ANALOG_PACKET_QUEUE_SIZE; i++) {
            msgOutPacketsFree.add(ByteBuffer.allocate(MAXIMUM_PACKET_SIZE).order(ByteOrder.LITTLE_ENDIAN));
        }

        for (UsbPipe p : inputPipes) {
            Thread t = new Thread(getInputRunnable(p));
            t.setName(p.toString());
            readers.add(t);
            t.start();
        }

        for (UsbPipe p : outputPipes) {
            Thread t = new Thread(getOutputRunnable(p));
            t.setName(p.toString());
            writers.add(t);
            t.start();
        }
    }

    @Override
    public void stop() {
        // Once active clears, every thread ends its current wait (100 ms on an IRP, 500 ms on the
        // queue) and exits, so the joins below finish.
        active = false;
        logger.trace("Joining reader threads");
        for (Thread t : readers) {
            try {
                t.join();
            } catch (InterruptedException e) {
                // Restores the interrupt status and keeps joining the remaining threads.
                Thread.currentThread().interrupt();
            }
        }
        readers = null;
        logger.trace("Joining writer threads");
        for (Thread t : writers) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        writers = null;
        logger.trace("Closing pipes");
        // closePipes skips closed pipes, so closing controlPipe again through outputPipes, where
        // start added it, has no effect.
        closePipes(Arrays.asList(controlPipe));
        closePipes(inputPipes);
        closePipes(outputPipes);
        streamingOutPacketsActive = null;
        streamingOutPacketsFree = null;
        msgOutPacketsActive = null;
        msgOutPacketsFree = null;
        packetProcessor = null;
    }

    @Override
    public void sendPacket(@Nonnull final byte[] packet, int offset, int length, final long timeout) throws InterruptedException {
        // Throws before start and after stop, when the control pipe is closed.
        if (!controlPipe.isOpen()) throw new IllegalStateException("output pipe is closed [" + serialNumber + "]");
        final byte[] offer;

        // A whole array is queued as-is; a slice is copied first. length must be at most 64, or
        // the put below throws BufferOverflowException.
        if (offset == 0 && length == packet.length) {
            offer = packet;
        } else {
            offer = new byte[length];
            System.arraycopy(packet, offset, offer, 0, length);
        }
        if (logger.isTraceEnabled())
            logger.printf(Level.TRACE,"sending packet to usb device [%s]: len: %d, [%s]", serialNumber, length, ByteUtil.bytesToHex(offer));
        // Waits up to timeout ms for a free buffer; on timeout the packet is dropped with only a
        // warning.
        ByteBuffer byteBuffer = streamingOutPacketsFree.poll(timeout, TimeUnit.MILLISECONDS);
        if (byteBuffer == null) {
            logger.warn("output stream timeout [" + serialNumber + "]");
            return;
        }
        byteBuffer.put(offer);
        byteBuffer.flip();
        // With 1024 buffers in total and 1024 slots in the active queue, a buffer taken from the
        // pool always finds room.
        streamingOutPacketsActive.offer(byteBuffer, timeout, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean sendStreamingOutPacket(@Nonnull final byte[] packet, final long timeout) throws InterruptedException {
        if (logger.isTraceEnabled())
            logger.printf(Level.TRACE,"sending streaming packet to usb device [%s]: len: %d, [%s]", serialNumber, packet.length, ByteUtil.bytesToHex(packet));

        // Returns false when no free buffer appears within timeout ms; the packet must fit in 64
        // bytes.
        ByteBuffer byteBuffer = streamingOutPacketsFree.poll(timeout, TimeUnit.MILLISECONDS);
        if (byteBuffer == null) {
            logger.warn("output stream timeout [" + serialNumber + "]");
            return false;
        }
        byteBuffer.put(packet);
        byteBuffer.flip();

        return streamingOutPacketsActive.offer(byteBuffer, timeout, TimeUnit.MILLISECONDS);
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public int getMaximumPacketSize() {
        return MAXIMUM_PACKET_SIZE;
    }

    private static void closePipes(final Collection<UsbPipe> pipes) {
        for (UsbPipe p : pipes) {
            if (p.isOpen()) {
                logger.trace("aborting all submissions for {}", p);
                // Outstanding IRPs are aborted before closing; errors in either step are only
                // logged.
                ignoreUsbException(p::abortAllSubmissions);
                ignoreUsbException(p::close);
            }
        }
        logger.trace("all submissions aborted");
    }

    private static String getSerial(UsbDevice usbDevice) {
        return USBUtils.getSerial(usbDevice);
    }

    private static <T> T checkNull(T o, String msg) {
        if (o == null) throw new IllegalArgumentException(msg);
        return o;
    }

    @FunctionalInterface
    private interface ConsumerWithUsbException<T> {
        void accept(T t) throws UsbException;
    }

    /**
     * Logs at warn; UsbDisconnectedException is unchecked, so catching it keeps a vanished device
     * from stopping cleanup.
     */
    private static <T> void ignoreUsbException(ConsumerWithUsbException<T> consumer, T t) {
        try {
            consumer.accept(t);
        } catch (UsbException | UsbDisconnectedException e) {
            logger.warn(e);
        }
    }

    @FunctionalInterface
    private interface VoidWithUsbException {
        void call() throws UsbException;
    }

    /**
     * Same handling as the consumer variant above, but for no-argument calls, logged at debug.
     */
    private static void ignoreUsbException(VoidWithUsbException method) {
        try {
            method.call();
        } catch (UsbException | UsbDisconnectedException e) {
            logger.debug(e);
        }
    }

    private Runnable getInputRunnable(final UsbPipe usbPipe) {
      return () -> {
            int elementCounter = 0;
            // One 65536-byte buffer per IRP.
            final byte[][] data = new byte[INPUT_THREAD_IRP_ELEMENT_COUNT][MULTIPLE_PACKET_COUNT * MAXIMUM_PACKET_SIZE];
            final UsbIrp[] usbIRPs = new UsbIrp[INPUT_THREAD_IRP_ELEMENT_COUNT];
            try {
                for (int i = 0; i < INPUT_THREAD_IRP_ELEMENT_COUNT; i++) {
                    usbIRPs[i] = new DefaultUsbIrp(data[i]);
                    // Both IRPs are queued up front; if either submission fails, the thread ends
                    // without reporting.
                    usbPipe.asyncSubmit(usbIRPs[i]);
                }
            } catch (UsbException | UsbNotOpenException e) {
                return;
            }

            while (active) {
                try {
                    // elementCounter & 1 alternates 0, 1, 0, ..., so IRPs are consumed in the
                    // order they were submitted.
                    UsbIrp irp = usbIRPs[elementCounter & INPUT_THREAD_IRP_ELEMENT_MASK];
                    for (;;) {
                        if (!active)
                            break;
                        // Waits in 100 ms steps so a cleared active flag is seen promptly; an IRP
                        // error is reported as fatal and ends the thread.
                        irp.waitUntilComplete(100);
                        if (irp.isUsbException()) {
                            packetProcessor.reportException(irp.getUsbException(), true);
                            return;
                        }
                        if (irp.isComplete())
                            break;
                    }
                    if (!active) return;
                    long ts = System.currentTimeMillis();

                    // A zero-length completion is not passed on, only resubmitted.
                    if (irp.getActualLength() > 0) {
                        if (logger.isTraceEnabled()){
                            logger.printf(Level.TRACE,"received packet from ep: %2d, len: %2d, [%s]",
                                usbPipe.getUsbEndpoint().getUsbEndpointDescriptor().bEndpointAddress() & 0x7f,
                                irp.getActualLength(),
                                ByteUtil.bytesToHex(irp.getData(), irp.getActualLength()));
                        }

                        // Example: 150 received bytes are passed as slices at offset 0 (64), 64
                        // (64) and 128 (22).
                        for (int i = 0; i < irp.getActualLength(); i += MAXIMUM_PACKET_SIZE) {
                            logger.trace( "process start " + ts );
                            int packetSize = irp.getActualLength() - i;
                            packetProcessor.process(irp.getData(), i, (packetSize > MAXIMUM_PACKET_SIZE) ? MAXIMUM_PACKET_SIZE : packetSize);
                            logger.trace( "process complete " + ts );
                        }
                    }

                    // The same IRP just processed, reset so it can be submitted again.
                    UsbIrp u = usbIRPs[elementCounter & INPUT_THREAD_IRP_ELEMENT_MASK];
                    u.setComplete(false);
                    u.setActualLength(0);
                    usbPipe.asyncSubmit(u);
                    // Overflow keeps the low bit alternating: MAX_VALUE is odd and wraps to
                    // MIN_VALUE, which is even.
                    elementCounter++;
                } catch (UsbException | UsbNotOpenException | UsbDisconnectedException e) {
                    packetProcessor.reportException(e, true);
                    return;
                }
            }
        };
    }

    private Runnable getOutputRunnable(final UsbPipe usbPipe) {
       logger.debug("getOutputRunnable for " + usbPipe );
       return () -> {
            // One IRP is reused for every packet; it is resubmitted only after the previous
            // transfer completed.
            final UsbIrp irp = new DefaultUsbIrp();
            while (active) {
                final ByteBuffer data;
                try {
                    // All writers poll the same queue, so a packet leaves through whichever output
                    // pipe, the control pipe included, takes it first.
                    data = streamingOutPacketsActive.poll(500, TimeUnit.MILLISECONDS);
                    if (data == null)
                        continue;
                } catch (InterruptedException e) {
                    this.packetProcessor.reportException(e, true);
                    Thread.currentThread().interrupt();
                    return;
                }

                try {
                    irp.setComplete( false );
                    // allocate gives arrayOffset zero, and after flip remaining is the filled
                    // length.
                    irp.setData(data.array(), data.arrayOffset(), data.remaining());
                    usbPipe.asyncSubmit(irp);
                    if (logger.isTraceEnabled()){
                        logger.printf(Level.TRACE,"sending packet to ep: %2d, len: %2d, [%s]",
                                                 usbPipe.getUsbEndpoint().getUsbEndpointDescriptor().bEndpointAddress() & 0x7f,
                                                 data.remaining(),
                                                 ByteUtil.bytesToHex(data.array(), data.arrayOffset(), data.remaining()));
                    }
                    do {
                        // If active clears mid-transfer, the wait ends and the buffer still goes
                        // back to the pool.
                        if (!active)
                            break;
                        irp.waitUntilComplete(100);
                        if (irp.isComplete())
                            break;
                        if (irp.isUsbException())
                            return;
                    } while (true);
                } catch (UsbException | UsbNotOpenException | UsbDisconnectedException e) {
                    packetProcessor.reportException(e, true);
                    return;
                }
                // clear resets position and limit so the buffer can be refilled.
                data.clear();
                streamingOutPacketsFree.add(data);
            }

        };
    }

}
