/*
 * Reads a file in 8192-byte chunks on whatever thread runs it and pushes each chunk down through
 * the parent layer. A physical parent gets the chunk written directly in pieces no larger than its
 * transmit limit; any other layer receives it through sendStreamingData. The parent is told when
 * sending starts and finishes, with a success flag, and gets progress text along the way.
 * interrupt() stops the loop between chunks.
 */
package org.melnolin.sn.protocol;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.utilities.OutputCallable;

/**
 * Class for sending files asynchronously
 */
public class SendFileRunnable implements Runnable {
    private File file;
    /**
     * Volatile so that a call to interrupt() from another thread is seen by the read loop.
     */
    private volatile boolean interrupt = false;
    private boolean success = true;
    private SNProtocol parent;

    public SendFileRunnable(File file, SNProtocol parent) {
        this.file = file;
        this.parent = parent;
    }

    public void interrupt() {
        interrupt = true;
    }

    @Override
    public void run() {
        // Clears the flag, so an interrupt() made before run starts has no effect.
        interrupt = false;
        parent.notifySendFileStart();
        String prefix = file.getAbsolutePath();
        parent.sendOutput(OutputCallable.OutputType.INFO, "Sending file " + prefix);

        try (InputStream fis = new FileInputStream(file);
             BufferedInputStream inputStream = new BufferedInputStream(fis)) {
            byte[] buffer = new byte[8192];
            int len;

            // Both stop signals are checked before each read, so a chunk already being sent is
            // finished first.
            while (!interrupt && !Thread.currentThread().isInterrupted() && (len = inputStream.read(buffer)) != -1) {
                if(parent.getLayer() == SNProtocol.Layer.PHYSICAL) {
                    sendData(buffer, 0, len, (SNPhysicalProtocol) parent);
                } else {
                    parent.sendStreamingData(buffer, 0, len, parent);
                }
            }
            // A stop request leaves the file partly sent and marks the run unsuccessful.
            if (interrupt || Thread.currentThread().isInterrupted()) {
                success = false;
            } else {
                parent.sendOutput(OutputCallable.OutputType.INFO, prefix + " successfully sent.");
            }
        } catch (IOException e) {
            parent.sendOutput(OutputCallable.OutputType.ERROR, "IOException " + e.getMessage());
            success = false;
        } catch(NullPointerException ex) {
            parent.sendOutput(OutputCallable.OutputType.WARNING, "Unable to read data/file");
            success = false;
        }
        // Reached after every caught failure as well, so each start notification is paired with a
        // finish.
        parent.notifySendFileFinish(success);
    }

    private void sendData(byte[] buffer, int index, int length, SNPhysicalProtocol handler) {
        // Pieces are one byte under the limit; with a limit of 64, an 8192-byte chunk goes out as
        // 130 writes of 63 bytes plus one of 2.
        int maxSize = handler.getMaxTxSize() - 1;
        int sent = 0;
        while(sent < length) {
            int len = length - sent;
            if(len > maxSize) {
                len = maxSize;
            }
            // A fresh array holds each piece because writeDirectly takes an array and a length but
            // no offset.
            byte[] data = new byte[len];
            System.arraycopy(buffer, index + sent, data, 0, len);
            handler.writeDirectly(data, data.length);
            sent += len;
        }
    }
}
