/*
 * Checked exception given to OaidCallback.onOaidError; ServiceBinder wraps unexpected failures
 * through the Throwable constructor.
 */
package com.open.ad.device.oaid;

/**
 * Why an OAID could not be read: the provider's own message, or the exception it caught.
 */
public class OAIDException extends Exception {

    public OAIDException(String message) {
        super(message);
    }

    public OAIDException(Throwable cause) {
        super(cause);
    }
}
