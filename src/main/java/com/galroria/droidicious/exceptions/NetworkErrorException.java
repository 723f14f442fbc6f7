package com.galroria.droidicious.exceptions;

/**
 * @class NetworkErrorException
 *
 * Catch-all exception class for
 * wrapping any exception that
 * may be thrown
 */
public class NetworkErrorException extends Exception {
  private static final long serialVersionUID = -4270984768211742243L;
  private Exception e;

  /**
   * The wrapped exception is kept only in a field, so getCause() and getMessage() return null.
   */
  public NetworkErrorException(Exception e) {
    this.e = e;
  }

  public Exception getOriginalException() {
    return this.e;
  }
}
