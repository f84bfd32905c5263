/*
 * Answers requests to /api/item and /api/comment by parsing the body as XML, holding items and
 * comments only in memory and replying with the item's refId. Unlike a JTrac server, which keeps
 * its data in a database, everything here is lost when the process ends, and ids in each space
 * start again at 1 on every run. An id goes into received only after its reply is written, and
 * Basic sign-in is checked only when a username was given.
 */
package jtrac;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the JTrac tracker's HTTP API, which can't be had here. It keeps items and comments
 * in memory: POST /api/item creates an item and replies with its refId, POST /api/comment adds a
 * comment to an item it holds. Given a username, password and realm, it asks for Basic sign-in.
 * Run it alone with: java stubs/jtrac/JtracStub.java PORT [USERNAME PASSWORD REALM]
 */
public class JtracStub {

    /** Fields of each item by its id, e.g. REG1 */
    public final Map<String, Map<String, String>> items = new ConcurrentHashMap<String, Map<String, String>>();
    public final Map<String, List<String>> comments = new ConcurrentHashMap<String, List<String>>();
    /** The id of each item created or commented on, once its reply is sent */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    private final Map<String, Integer> lastIds = new LinkedHashMap<String, Integer>();
    private final HttpServer server;

    public JtracStub(int port, String username, String password, String realm) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/item", new Handler(username, password, realm) {
            String handle(Element root) {
                String space = text(root, "space");
                Map<String, String> fields = new LinkedHashMap<String, String>();
                NodeList fieldEls = root.getElementsByTagName("field");
                for (int i = 0; i < fieldEls.getLength(); i++) {
                    Element field = (Element) fieldEls.item(i);
                    fields.put(field.getAttribute("name"), field.getTextContent());
                }
                String id = nextId(space);
                comments.put(id, new CopyOnWriteArrayList<String>());
                items.put(id, fields);
                System.out.println("Created " + id + " in space " + space + ": " + fields);
                return id;
            }
        });
        server.createContext("/api/comment", new Handler(username, password, realm) {
            String handle(Element root) {
                String id = text(root, "item");
                List<String> itemComments = comments.get(id);
                if (itemComments == null) {
                    return null;
                }
                String comment = text(root, "comment");
                itemComments.add(comment);
                System.out.println("Comment on " + id + ": " + comment);
                return id;
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized String nextId(String space) {
        Integer last = lastIds.get(space);
        int next = last == null ? 1 : last + 1;
        lastIds.put(space, next);
        return space + next;
    }

    private static String text(Element root, String name) {
        NodeList nodes = root.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private abstract class Handler implements HttpHandler {
        private final String expectedAuth;
        private final String realm;

        Handler(String username, String password, String realm) {
            this.expectedAuth = username == null ? null
                            : "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
            this.realm = realm;
        }

        /** Returns the id of the item created or commented on, or null when it is not held. */
        abstract String handle(Element root);

        public void handle(HttpExchange exchange) throws IOException {
            int status = 200;
            String id = null;
            String reply;
            if (expectedAuth != null && !expectedAuth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
                status = 401;
                reply = "<error>sign in</error>";
            } else {
                try {
                    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
                    id = handle(doc.getDocumentElement());
                    if (id == null) {
                        status = 404;
                        reply = "<error>no such item</error>";
                    } else {
                        reply = "<item refId=\"" + id + "\"/>";
                    }
                } catch (Exception e) {
                    status = 400;
                    reply = "<error>" + e.getMessage() + "</error>";
                }
            }
            byte[] bytes = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
            if (id != null) {
                received.add(id);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        if (args.length >= 4) {
            new JtracStub(port, args[1], args[2], args[3]);
        } else {
            new JtracStub(port, null, null, null);
        }
        System.out.println("Tracker stand-in listening on http://localhost:" + port);
    }
}
