/*
 * Drives tickets end to end through the program's Spring context, which starts once for the class
 * and closes after the last test. A new JtracStub runs around each test on the port from the
 * jtracProperties bean's create URL. Each test calls one TicketQueueUtil method, then blocks on
 * the stub's received queue, because delivery through the queue listener is asynchronous. The
 * assertions pin down the space prefix, fields and summary that each ticket type produces.
 */
package com.dranedor.tickets.queue;

import static org.junit.Assert.assertEquals;

import com.dranedor.domain.User;
import com.dranedor.jms.JmsUtils;
import com.dranedor.tickets.SupportTicket;
import com.dranedor.tickets.TicketBackend;

import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import jtrac.JtracStub;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jms.core.JmsTemplate;

/**
 * Each ticket goes through the program's own context: TicketQueueUtil, the in-VM broker, the
 * listener, JtracProcessor and the tracker stand-in on the port the settings name.
 */
public class TicketFlowTest {

    /**
     * Static so one context, with its broker and listener, serves every test in the class.
     */
    private static ClassPathXmlApplicationContext context;
    private static TicketQueueUtil tickets;
    private JtracStub stub;

    @BeforeClass
    public static void startContext() {
        context = new ClassPathXmlApplicationContext("tickets-context.xml");
        tickets = context.getBean(TicketQueueUtil.class);
    }

    @AfterClass
    public static void closeContext() {
        context.close();
    }

    @Before
    public void startTracker() throws Exception {
        // Read from the context rather than the file, so the port comes from the settings the
        // context itself loaded.
        Properties props = context.getBean("jtracProperties", Properties.class);
        stub = new JtracStub(new URL(props.getProperty("jtrac.api.create.url")).getPort(), null, null, null);
    }

    @After
    public void stopTracker() {
        stub.stop();
    }

    private Map<String, String> awaitItem(String id) throws InterruptedException {
        // The stub adds an id only after writing its reply, so this waits up to ten seconds for
        // the listener to finish. On timeout, poll returns null and the equality fails. Each
        // test's new stub restarts counters at 1.
        assertEquals(id, stub.received.poll(10, TimeUnit.SECONDS));
        return stub.items.get(id);
    }

    @Test
    public void registrationTicket() throws Exception {
        tickets.generateRegistrationTicket("ann@example.com", "Ann Lee", "free", "Login", "Cannot sign in");
        // The REG prefix shows registration tickets land in their own space; the other tests check
        // TEC, BIL, GEN, FED and SUP the same way.
        Map<String, String> fields = awaitItem("REG1");
        assertEquals("ann@example.com", fields.get("email"));
        assertEquals("Ann Lee", fields.get("name"));
        assertEquals("free", fields.get("account"));
        assertEquals("Login", fields.get("reason"));
        assertEquals("Cannot sign in", fields.get("detail"));
        assertEquals("Ann Lee - Login", fields.get("summary"));
    }

    @Test
    public void technicalTicket() throws Exception {
        tickets.generateTechnicalTicket("ann@example.com", "Ann Lee", "pro", "Crash", "It crashes");
        assertEquals("Ann Lee - Crash", awaitItem("TEC1").get("summary"));
    }

    @Test
    public void billingTicket() throws Exception {
        tickets.generateBillingTicket("ann@example.com", "Ann Lee", "pro", "Refund", "Charged twice");
        assertEquals("Charged twice", awaitItem("BIL1").get("detail"));
    }

    @Test
    public void generalTicket() throws Exception {
        String description = "I would like to know more about the plans you offer for small teams.";
        // The final true is expected to appear as YES in the registered field.
        tickets.generateGeneralTicket("ann@example.com", "Ann Lee", "none", "Plans", description, "NZ", "a friend", "555", true);
        Map<String, String> fields = awaitItem("GEN1");
        assertEquals("YES", fields.get("registered"));
        assertEquals("a friend", fields.get("source"));
        assertEquals("555", fields.get("phone"));
        // The description is 68 characters and is expected to be cut to its first 61, ending at
        // "small", then closed with an ellipsis inside parentheses after the name.
        assertEquals("Ann Lee (" + description.substring(0, 61) + "...)", fields.get("summary"));
    }

    @Test
    public void feedbackTicket() throws Exception {
        // The name field is expected to join the User's first and last names with a space, and the
        // feedback text becomes the summary.
        tickets.generateFeedbackTicket(new User("ann@example.com", "Ann", "Lee"), "Nice site");
        Map<String, String> fields = awaitItem("FED1");
        assertEquals("Ann Lee", fields.get("name"));
        assertEquals("Nice site", fields.get("summary"));
    }

    @Test
    public void supportTicket() throws Exception {
        tickets.generateSupportTicket("ann@example.com", "Help", "Something is wrong");
        Map<String, String> fields = awaitItem("SUP1");
        assertEquals("Help", fields.get("summary"));
        assertEquals("ann@example.com", fields.get("email"));
    }

    @Test
    public void commentOnItem() throws Exception {
        tickets.generateSupportTicket("ann@example.com", "Help", "Something is wrong");
        // Creating and commenting both put SUP1 on received, so the second wait is what confirms
        // the comment arrived before the list is checked.
        awaitItem("SUP1");
        tickets.addComment("SUP1", "Sent a new link", null);
        awaitItem("SUP1");
        assertEquals(Collections.singletonList("Sent a new link"), stub.comments.get("SUP1"));
    }

    @Test
    public void backendProgramConsumesQueue() throws Exception {
        // Set only while main builds its context, on a separate in-VM broker, then cleared in
        // finally so it cannot leak into contexts built later in this JVM.
        System.setProperty("broker.url", "vm://backend?broker.persistent=false");
        try {
            // main returns once the context is built; the context keeps running until its JVM
            // shutdown hook closes it, so its listener goes on consuming.
            TicketBackend.main(new String[0]);
        } finally {
            System.clearProperty("broker.url");
        }
        Map<String, String> params = Collections.singletonMap("summary", "From another caller");
        // Reaches the backend's broker by its VM name from outside the program, as another caller
        // would.
        JmsTemplate jmsTemplate = new JmsTemplate(new ActiveMQConnectionFactory("vm://backend"));
        // JmsUtils wraps the SupportTicket in an object message, the form TicketQueueListener
        // casts to.
        new JmsUtils().sendObject(jmsTemplate, new ActiveMQQueue("tickets"), new SupportTicket(SupportTicket.SupportType.CATCH_ALL, params));
        assertEquals("From another caller", awaitItem("SUP1").get("summary"));
    }
}
