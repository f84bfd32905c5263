/*
 * Loads the Spring context from tickets-context.xml and registers a JVM shutdown hook that closes
 * it when the process exits.
 */
package com.dranedor.tickets;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the back end: consumes the tickets queue until the process is stopped.
 */
public class TicketBackend {

    public static void main(String[] args) {
        new ClassPathXmlApplicationContext("tickets-context.xml").registerShutdownHook();
    }
}
