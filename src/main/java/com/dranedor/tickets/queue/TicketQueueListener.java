/*
 * Receives JMS messages and expects each to be an object message holding a Ticket, then dispatches
 * on the ticket's type. Support tickets go to the processor's generateTicket with their support
 * type and params, and comments go to addComment. Every failure, including a bad cast, is logged
 * and swallowed, so onMessage never throws.
 */
package com.dranedor.tickets.queue;

import com.dranedor.tickets.Comment;
import com.dranedor.tickets.SupportTicket;
import com.dranedor.tickets.Ticket;
import com.dranedor.tickets.proc.TicketProcessor;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Takes each ticket off the tickets queue and hands it to the processor by its type.
 */
@Component
public class TicketQueueListener implements MessageListener {

    private static final transient Logger LOG = Logger.getLogger(TicketQueueListener.class.getName());

    @Autowired
    private TicketProcessor ticketProcessor;

    @Override
    public void onMessage(Message message) {
        try {
            // A message that is not an ObjectMessage, or whose object is not a Ticket, throws
            // ClassCastException here, and the catch below logs it.
            Ticket ticket = (Ticket) ((ObjectMessage) message).getObject();
            // A type with no case is skipped silently, while a null type makes the enum switch
            // throw NullPointerException, which is logged.
            switch (ticket.getType()) {
            case SUPPORT:
                SupportTicket supportTicket = (SupportTicket) ticket;
                ticketProcessor.generateTicket(supportTicket.getSupportType(), supportTicket.getParams());
                break;
            case COMMENT:
                ticketProcessor.addComment((Comment) ticket);
                break;
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to process message " + message, e);
        }
    }
}
