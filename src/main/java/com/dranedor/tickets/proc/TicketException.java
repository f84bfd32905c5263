/*
 * Checked exception built only around a cause, whose toString becomes its message.
 */
package com.dranedor.tickets.proc;

/**
 * Raised when the tracking system fails to take a ticket or comment.
 */
public class TicketException extends Exception {

    private static final long serialVersionUID = 1L;

    public TicketException(Throwable cause) {
        super(cause);
    }
}
