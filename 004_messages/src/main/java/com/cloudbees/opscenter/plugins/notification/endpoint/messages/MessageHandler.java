/*
 * Base class for the handlers of one message format at the notification endpoint. A subclass
 * supplies the query string a sender must append and a masked copy of it for display, and decides
 * in validateMessage whether a request may deliver a message. The format and the whitelist
 * settings sit in protected final fields for subclasses to read.
 */
package com.cloudbees.opscenter.plugins.notification.endpoint.messages;

import com.cloudbees.opscenter.plugins.notification.endpoint.exceptions.ForbiddenNotificationException;

import javax.servlet.http.HttpServletRequest;

/**
 * Handles the messages that reach the notification endpoint in a given format.
 */
public abstract class MessageHandler {

    protected final String format;
    protected final boolean enforceWhitelist;
    protected final String whitelist;

    public MessageHandler(String format, boolean enforceWhitelist, String whitelist) {
        this.format = format;
        this.enforceWhitelist = enforceWhitelist;
        this.whitelist = whitelist;
    }

    public MessageHandler(String format) {
        // With this constructor, the whitelist is not enforced and there is none.
        this(format, false, null);
    }

    /**
     * The query string that a sender appends to the endpoint's URL, empty when none is needed.
     */
    public abstract String getQueryString();

    /**
     * The query string as it is shown, with any secret masked.
     */
    public abstract String getMaskedQueryString();

    /**
     * @throws ForbiddenNotificationException when the request may not deliver the message
     */
    public abstract boolean validateMessage(HttpServletRequest req, String message) throws ForbiddenNotificationException;
}
