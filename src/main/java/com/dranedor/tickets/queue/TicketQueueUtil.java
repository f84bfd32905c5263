/*
 * Builds SupportTicket and Comment messages from form-style inputs and sends them as objects to a
 * JMS queue. Each generate method fills a new HashMap of string parameters under the fixed key
 * names, derives a summary, picks a SupportType and passes the ticket to enqueue; addComment wraps
 * its arguments in a Comment the same way. Sending uses one JmsTemplate built from the injected
 * ConnectionFactory together with the queue bean qualified as ticketsQueue. That queue is injected
 * into the field after construction, so no method should run before the container has finished
 * wiring.
 */
package com.dranedor.tickets.queue;

import com.dranedor.domain.User;
import com.dranedor.jms.JmsUtils;
import com.dranedor.tickets.Comment;
import com.dranedor.tickets.SupportTicket;
import com.dranedor.tickets.Ticket;

import java.util.HashMap;
import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.jms.Queue;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.stereotype.Component;

@Component
public class TicketQueueUtil {

    /**
     * These strings are the keys of each ticket's params map; different ticket kinds fill
     * different subsets of them.
     */
    private static final String TICKET_PARAM_FROMADDRESS = "fromAddress";
    private static final String TICKET_PARAM_FULLNAME = "fullName";
    private static final String TICKET_PARAM_ACCOUNTTYPE = "accountType";
    private static final String TICKET_PARAM_CONTACTREASON = "contactReason";
    private static final String TICKET_PARAM_HASACCOUNT = "hasAccount";
    private static final String TICKET_PARAM_DESC = "description";
    private static final String TICKET_PARAM_COUNTRY = "country";
    private static final String TICKET_PARAM_HOW = "how";
    private static final String TICKET_PARAM_PHONE = "phone";
    private static final String TICKET_PARAM_SUMMARY = "summary";

    /**
     * Limit, counting the trailing ellipsis, for summaries built with StringUtils.abbreviate; e.g.
     * a 100-character description becomes its first 61 characters plus "...", while one of 64 or
     * fewer is kept whole.
     */
    private static final int SUMMARY_MAX_WIDTH = 64;

    // Queue that tickets and comments are sent to
    @Autowired
    @Qualifier("ticketsQueue")
    private Queue ticketsQueue;
    /**
     * Created here rather than injected, so it runs with JmsTemplate's default settings over the
     * given factory.
     */
    private final JmsTemplate jmsTemplate;
    private final JmsUtils jmsUtils;

    @Autowired
    public TicketQueueUtil(ConnectionFactory connectionFactory) {
        this.jmsTemplate = new JmsTemplate(connectionFactory);
        this.jmsUtils = new JmsUtils();
    }

    /**
     * Summary is name and contact reason joined by " - ", e.g. "A" and "B" give "A - B"; string
     * concatenation writes a null argument as the text null.
     */
    public void generateRegistrationTicket(String email, String name, String accountType, String contactReason, String description) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(TICKET_PARAM_FROMADDRESS, email);
        params.put(TICKET_PARAM_FULLNAME, name);
        params.put(TICKET_PARAM_ACCOUNTTYPE, accountType);
        params.put(TICKET_PARAM_CONTACTREASON, contactReason);
        params.put(TICKET_PARAM_DESC, description);
        params.put(TICKET_PARAM_SUMMARY, name + " - " + contactReason);

        enqueue(new SupportTicket(SupportTicket.SupportType.REGISTRATION, params));
    }

    /**
     * Same parameters and summary as registration; only the SupportType, and so the space code
     * TEC, differs.
     */
    public void generateTechnicalTicket(String email, String name, String accountType, String contactReason, String description) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(TICKET_PARAM_FROMADDRESS, email);
        params.put(TICKET_PARAM_FULLNAME, name);
        params.put(TICKET_PARAM_ACCOUNTTYPE, accountType);
        params.put(TICKET_PARAM_CONTACTREASON, contactReason);
        params.put(TICKET_PARAM_DESC, description);
        params.put(TICKET_PARAM_SUMMARY, name + " - " + contactReason);

        enqueue(new SupportTicket(SupportTicket.SupportType.TECHNICAL_SUPPORT, params));
    }

    /**
     * Same parameters and summary as registration; only the SupportType, and so the space code
     * BIL, differs.
     */
    public void generateBillingTicket(String email, String name, String accountType, String contactReason, String description) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(TICKET_PARAM_FROMADDRESS, email);
        params.put(TICKET_PARAM_FULLNAME, name);
        params.put(TICKET_PARAM_ACCOUNTTYPE, accountType);
        params.put(TICKET_PARAM_CONTACTREASON, contactReason);
        params.put(TICKET_PARAM_DESC, description);
        params.put(TICKET_PARAM_SUMMARY, name + " - " + contactReason);

        enqueue(new SupportTicket(SupportTicket.SupportType.BILLING, params));
    }

    /**
     * Adds country, how-heard and phone, plus hasAccount stored as the strings YES or NO rather
     * than a boolean.
     */
    public void generateGeneralTicket(String email, String name, String accountType, String contactReason, String description, String country,
                    String howHeard, String phoneNumber, boolean hasAccount) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(TICKET_PARAM_FROMADDRESS, email);
        params.put(TICKET_PARAM_FULLNAME, name);
        params.put(TICKET_PARAM_ACCOUNTTYPE, accountType);
        params.put(TICKET_PARAM_CONTACTREASON, contactReason);
        params.put(TICKET_PARAM_HASACCOUNT, hasAccount ? "YES" : "NO");
        params.put(TICKET_PARAM_DESC, description);
        params.put(TICKET_PARAM_COUNTRY, country);
        params.put(TICKET_PARAM_HOW, howHeard);
        params.put(TICKET_PARAM_PHONE, phoneNumber);
        // Summary is the name followed by the abbreviated description in parentheses, e.g. name
        // "A" and description "help" give "A (help)"; the full description is kept separately.
        params.put(TICKET_PARAM_SUMMARY, name + " (" + StringUtils.abbreviate(description, SUMMARY_MAX_WIDTH) + ")");
        enqueue(new SupportTicket(SupportTicket.SupportType.GENERAL, params));
    }

    /**
     * Address and full name come from the User, first and last name joined by one space; the
     * summary is the description cut to 64 characters.
     */
    public void generateFeedbackTicket(User user, String description) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(TICKET_PARAM_FROMADDRESS, user.getEmail());
        params.put(TICKET_PARAM_FULLNAME, user.getFirstName() + " " + user.getLastName());
        params.put(TICKET_PARAM_SUMMARY, StringUtils.abbreviate(description, SUMMARY_MAX_WIDTH));
        params.put(TICKET_PARAM_DESC, description);

        enqueue(new SupportTicket(SupportTicket.SupportType.FEEDBACK, params));
    }

    /**
     * The summary is used as given, with no abbreviation, and the ticket goes to CATCH_ALL, space
     * SUP.
     */
    public void generateSupportTicket(String fromAddress, String summary, String description) {
        Map<String, String> params = new HashMap<String, String>();

        params.put(TICKET_PARAM_FROMADDRESS, fromAddress);
        params.put(TICKET_PARAM_SUMMARY, summary);
        params.put(TICKET_PARAM_DESC, description);

        enqueue(new SupportTicket(SupportTicket.SupportType.CATCH_ALL, params));
    }

    /**
     * Every message, support request or comment, leaves through this one method to the same queue.
     */
    private void enqueue(Ticket ticket) {
        jmsUtils.sendObject(this.jmsTemplate, this.ticketsQueue, ticket);
    }

    /**
     * ticketId names an existing item; in JtracProcessor it becomes the item element of the
     * comment request, and the map is stored in the Comment without copying.
     */
    public void addComment(String ticketId, String commentStr, Map<String, Object> props) {
        enqueue(new Comment(ticketId, commentStr, props));
    }
}
