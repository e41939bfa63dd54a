/*
 * Message states whose toString gives display labels, several sharing one: WRITE_ONLY and NORMAL
 * show OK, both waiting states show Waiting, and NACK and TIMEOUT_NACK show Nack.
 */
package org.melnolin.sn.protocol.message;

public enum MessageStatus {
    WRITE_ONLY, WAITING, WAITING_FEEDBACK, NORMAL, ACK, NACK, TIMEOUT, TIMEOUT_NACK, ERROR;

    @Override
    public String toString() {
        if (this == WRITE_ONLY) {
            return "OK";
        }
        else if (this == WAITING || this == WAITING_FEEDBACK) {
            return "Waiting";
        }
        else if (this == TIMEOUT) {
            return "Timeout";
        }
        else if (this == ERROR) {
            return "Error";
        }
        else if (this == ACK) {
            return "Ack";
        }
        else if (this == NACK) {
            return "Nack";
        }
        else if (this == TIMEOUT_NACK) {
            return "Nack";
        }
        // NORMAL reaches this default.
        return "OK";
    }
}
