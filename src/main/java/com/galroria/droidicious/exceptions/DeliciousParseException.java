/*
 * Wraps a parse failure and its cause, while getMessage returns the stored text instead of the
 * cause's message.
 */
package com.galroria.droidicious.exceptions;

/**
 * @class DeliciousParseException
 * 
 * Parse exception stylized to prettify our code
 */
public class DeliciousParseException extends Exception {
    private static final long serialVersionUID = -7343847498086781250L;
 
    private String message;
 
    public DeliciousParseException(String msg, String content, Throwable throwable) {
        super(throwable);
        // The message is msg, a colon, a newline, then the content.
        this.setMessage(msg + ":\n" + content);
    }
    
    private void setMessage(String message) {
        this.message = message;
    }
 
    @Override
    public String getMessage() {
        return this.message;
    }
}
