/*
 * Tests JtracProcessor against a JtracStub HTTP server on the port named in the create URL of
 * src/main/resources/tickets.properties. Before each test a fresh stub without sign-in starts and
 * the settings are reloaded, and after each test the stub stops, so id counters restart and the
 * first item is SUP1. The tests cover field mapping with non-ASCII text, Basic sign-in when the
 * server challenges, and how HTTP errors surface: a 404 on a comment becomes a TicketException
 * wrapping HttpResponseException, while a failed create gives a null id.
 */
package com.dranedor.tickets.proc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dranedor.tickets.Comment;
import com.dranedor.tickets.SupportTicket.SupportType;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import jtrac.JtracStub;

import org.apache.http.client.HttpResponseException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JtracProcessorTest {

    private static final File SETTINGS = new File("src/main/resources/tickets.properties");

    /**
     * JUnit builds a new instance per test, so edits a test makes here never reach the next test
     * or the file.
     */
    private Properties props = new Properties();
    private int port;
    private JtracStub stub;

    @Before
    public void startTracker() throws Exception {
        FileInputStream in = new FileInputStream(SETTINGS);
        props.load(in);
        in.close();
        // Only the port is taken from the URL; the stub always binds localhost, so these tests
        // work only when that URL points at this machine.
        port = new URL(props.getProperty("jtrac.api.create.url")).getPort();
        // Null credentials make the stub accept every request without asking for sign-in.
        stub = new JtracStub(port, null, null, null);
    }

    @After
    public void stopTracker() {
        stub.stop();
    }

    private Map<String, String> fields() {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("summary", "Help");
        fields.put("description", "Something is wrong");
        return fields;
    }

    @Test
    public void createsItemAndAddsComment() throws Exception {
        // Built from the file, while the other tests pass the loaded Properties so they can change
        // them first.
        JtracProcessor processor = new JtracProcessor(SETTINGS);
        Map<String, String> fields = fields();
        // The extra field is expected to be dropped, and the description is expected to arrive
        // under detail with its Cyrillic, Polish and accented letters intact.
        fields.put("unmapped", "dropped");
        fields.put("description", "Ошибка в Łódź, café");
        assertEquals("SUP1", processor.generateTicket(SupportType.CATCH_ALL, fields));
        assertEquals("Ошибка в Łódź, café", stub.items.get("SUP1").get("detail"));
        assertFalse(stub.items.get("SUP1").containsKey("unmapped"));

        processor.addComment(new Comment("SUP1", "Спасибо — café", null));
        assertEquals(Collections.singletonList("Спасибо — café"), stub.comments.get("SUP1"));
    }

    @Test
    public void signsInWhenChallenged() throws Exception {
        // The setup stub is stopped first to free the port, then replaced by one that challenges
        // with the configured username, password and realm.
        stub.stop();
        stub = new JtracStub(port, props.getProperty("jtrac.auth.username"), props.getProperty("jtrac.auth.password"),
                        props.getProperty("jtrac.auth.realm"));
        // With jtrac.api.useauth unset, the 401 challenge is expected to surface as a null id
        // rather than an exception.
        assertNull("auth off", new JtracProcessor(props).generateTicket(SupportType.CATCH_ALL, fields()));

        props.setProperty("jtrac.api.useauth", "true");
        // The refused request created nothing, because the stub checks sign-in before handling, so
        // the counter still gives SUP1.
        assertEquals("SUP1", new JtracProcessor(props).generateTicket(SupportType.CATCH_ALL, fields()));

        props.setProperty("jtrac.auth.password", "wrong");
        // A wrong password changes the Basic header, the stub's comparison fails, and the test
        // again expects null.
        assertNull("wrong password", new JtracProcessor(props).generateTicket(SupportType.CATCH_ALL, fields()));
    }

    @Test
    public void trackerFailures() throws Exception {
        try {
            // props still holds the file's settings, and the stub holds no items, so the comment
            // gets a 404 that must become the TicketException's cause.
            new JtracProcessor(props).addComment(new Comment("SUP9", "To nowhere", null));
            fail("comment on an unknown item");
        } catch (TicketException e) {
            assertEquals(404, ((HttpResponseException) e.getCause()).getStatusCode());
        }
        // No server context matches this path, so the server answers 404, and generateTicket is
        // expected to return null instead of throwing.
        props.setProperty("jtrac.api.create.url", "http://localhost:" + port + "/api/none");
        assertNull(new JtracProcessor(props).generateTicket(SupportType.CATCH_ALL, fields()));
    }
}
