/*
 * Serializable base for queued messages; the Type tag, fixed by each subclass constructor, marks a
 * support request or a comment.
 */
package com.dranedor.tickets;

import java.io.Serializable;

public class Ticket implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Type {
        SUPPORT, COMMENT, 
    };

    private Type type;

    public Ticket(Type type) {
        this.type = type;
    }

    public Type getType() {
        return this.type;
    }
}
