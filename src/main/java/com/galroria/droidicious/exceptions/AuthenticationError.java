package com.galroria.droidicious.exceptions;

/**
 * @class AuthenticationError
 *
 * Exception class thrown whenever there's an
 * authentication failure
 */
public class AuthenticationError extends Exception {
    /**
     * Fixed so serialized instances stay compatible when the class changes compatibly.
     */
    private static final long serialVersionUID = 4048925967391002575L;
}
