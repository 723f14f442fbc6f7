package com.galroria.droidicious.exceptions;

/**
 * @class ConnectionThrottled
 *
 * Exception class thrown whenever there are too
 * many HTTP request is done in a pre-determined
 * amount of time
 */
public class ConnectionThrottled extends Exception {
    /**
     * Carries no message or cause; the exception type alone signals throttling.
     */
    private static final long serialVersionUID = -2624041002546197343L;
}
