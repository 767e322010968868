/*
 * A checked exception that validateMessage throws to refuse a request. It carries only a message
 * and no cause.
 */
package com.cloudbees.opscenter.plugins.notification.endpoint.exceptions;

/**
 * A notification that the endpoint refuses to take.
 */
public class ForbiddenNotificationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ForbiddenNotificationException(String message) {
        super(message);
    }
}
