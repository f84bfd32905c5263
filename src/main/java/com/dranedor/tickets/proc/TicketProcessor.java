package com.dranedor.tickets.proc;

import com.dranedor.tickets.Comment;
import com.dranedor.tickets.SupportTicket;

import java.util.Map;

/**
 * Backend that turns tickets and comments into items in a tracking system.
 */
public interface TicketProcessor {

    /**
     * Failures come back as TicketException, whereas generateTicket reports failure by returning
     * null.
     */
    void addComment(Comment comment) throws TicketException;

    /**
     * @param type of the ticket (e.g. REGISTRATION)
     * @param fields mapping of the ticket's fields
     * @return ticket id in the implementing system (or null if failed)
     */
    String generateTicket(SupportTicket.SupportType type, Map<String, String> fields);

}
