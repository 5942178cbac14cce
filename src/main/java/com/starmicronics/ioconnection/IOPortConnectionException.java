package com.starmicronics.ioconnection;

/**
 * Raised when the printer port cannot be opened, read or written.
 */
public class IOPortConnectionException extends Exception {
    public IOPortConnectionException(String message) {
        super(message);
    }

    public IOPortConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
