/*
 * Checked exception thrown by the lat/long parsing helpers with a message.
 */
package com.bribetor.commonutils;

public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
