/*
 * Carries a comment for an existing ticket as a Ticket of type COMMENT: the target ticket id, the
 * comment text and a property map, each set once in the constructor and exposed only through
 * getters.
 */
package com.dranedor.tickets;

import java.util.Map;

public class Comment extends Ticket {

    private static final long serialVersionUID = 1L;

    private String ticketId; // jtrac item id
    private String comment;
    private Map<String, Object> props;

    public Comment(String ticketId, String comment, Map<String, Object> props) {
        super(Type.COMMENT);
        this.ticketId = ticketId;
        this.comment = comment;
        this.props = props;
    }

    public String getTicketId() {
        return ticketId;
    }

    public String getComment() {
        return comment;
    }

    public Map<String, Object> getProperties() {
        return props;
    }
}
