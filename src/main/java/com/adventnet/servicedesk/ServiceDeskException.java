/*
 * The error code stays -1 unless setErrorCode is called, since neither constructor takes one, so a
 * caller reading it should treat -1 as meaning no code was set.
 */
package com.adventnet.servicedesk;

/**
 * The product's checked exception, carrying an optional numeric error code that the UI maps to a
 * message (ServiceDeskUtil.handleException).
 */
public class ServiceDeskException extends Exception {

    private int errorCode = -1;

    public ServiceDeskException(String message) {
        super(message);
    }

    public ServiceDeskException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
