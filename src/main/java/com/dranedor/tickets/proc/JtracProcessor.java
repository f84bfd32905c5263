/*
 * Turns support requests and comments into small XML documents and POSTs them over HTTP to URLs
 * read from a Properties object. The public generateTicket builds an item document whose field
 * names are translated through per-space property keys, then the private overload posts it to the
 * create URL and pulls the new item's refId out of the response text. addComment builds a
 * JtracComment document and posts it to the comment URL. Both paths go through postXml, which
 * serializes the document, optionally registers credentials and rejects any status other than 200.
 * props must be set, by injection or a constructor, before either public method runs.
 */
package com.dranedor.tickets.proc;

import com.dranedor.tickets.Comment;
import com.dranedor.tickets.SupportTicket;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.springframework.stereotype.Component;

@Component
public class JtracProcessor implements TicketProcessor {

    private static final transient Logger LOG = Logger.getLogger(JtracProcessor.class.getName());

    // Extracts the id of the created item from the create response
    private static final Pattern ITEM_REF_ID_PATTERN = Pattern.compile("<item refId=\"([^\"]+)");
    private static final int HTTP_STATUS_200_OK = 200;

    /**
     * Holds both endpoint URLs, the auth switch and credentials, and the per-space field-name
     * mapping; with the no-arg constructor it is filled by the container from the bean named
     * jtracProperties.
     */
    @Resource(name = "jtracProperties")
    private Properties props;

    /**
     * Used by the container, which sets props afterwards; props is read on every request, so the
     * object cannot do any work until then.
     */
    public JtracProcessor() {

    }

    /**
     * Loads props from the file; the stream is closed quietly in finally even when load throws,
     * and that IOException then reaches the caller.
     */
    public JtracProcessor(File propertiesFile) throws IOException {
        LOG.info("Loading properties from " + propertiesFile.getCanonicalPath());
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(propertiesFile);
            this.props = new Properties();
            props.load(fileInputStream);
        } finally {
            IOUtils.closeQuietly(fileInputStream);
        }
    }

    /**
     * Keeps the given Properties object itself, not a copy, so later changes to it are seen on the
     * next request.
     */
    public JtracProcessor(Properties props) {
        this.props = props;
    }

    /**
     * Builds the document sketched below from the comment's ticket id and text, then hands it to
     * the private overload, which posts it and converts IO failures into TicketException.
     */
    @Override
    public void addComment(Comment comment) throws TicketException {
        // <JtracComment>
        // <item>GEN4</item>
        // <comment>Some actual data.</comment>
        // </JtracComment>
        Document doc = new Document();
        Element rootEl = new Element("JtracComment");
        doc.addContent(rootEl);

        Element itemEl = new Element("item");
        itemEl.setText(comment.getTicketId());
        rootEl.addContent(itemEl);

        Element commentEl = new Element("comment");
        commentEl.setText(comment.getComment());
        rootEl.addContent(commentEl);
        addComment(doc);
    }

    /**
     * Posts to the URL under jtrac.api.comment.url and ignores the response body; any IOException,
     * including the HttpResponseException raised for a non-200 status, is rethrown wrapped in
     * TicketException.
     */
    private void addComment(Document itemDoc) throws TicketException {
        try {
            postXml(itemDoc, props.getProperty("jtrac.api.comment.url"));
        } catch (IOException ioe) {
            throw new TicketException(ioe);
        }
    }

    /**
     * Serializes doc as pretty-printed XML, posts it as the request body and returns the response
     * body as a string; a new client is made for each call and shut down before returning, so no
     * connection is reused between requests.
     */
    private String postXml(Document doc, String rawUrl) throws IOException {
        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
        String xmlString = outputter.outputString(doc);

        DefaultHttpClient httpClient = new DefaultHttpClient();
        // Credentials are registered only when jtrac.api.useauth is exactly "true"; a missing key
        // falls back to "false".
        if ("true".equals(props.getProperty("jtrac.api.useauth", "false"))) {
            String username = props.getProperty("jtrac.auth.username");
            String password = props.getProperty("jtrac.auth.password");
            String realm = props.getProperty("jtrac.auth.realm");
            // Host and port for the auth scope come from parsing rawUrl; when the URL has no
            // explicit port getPort returns -1, which AuthScope treats as any port.
            URL url = new URL(rawUrl);
            HttpHost targetHost = new HttpHost(url.getHost(), url.getPort(), "http");
            httpClient.getCredentialsProvider().setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort(), realm),
                            new UsernamePasswordCredentials(username, password));
        }
        HttpPost httpPost = new HttpPost(rawUrl);
        httpPost.setEntity(new StringEntity(xmlString, "UTF-8"));
        HttpResponse httpResponse = httpClient.execute(httpPost);
        HttpEntity httpEntity = httpResponse.getEntity();
        try {
            // The body is read in full before the status check so it can be logged even for an
            // error response; the exception thrown below carries only the status code and reason
            // phrase.
            String responseBodyXml = EntityUtils.toString(httpEntity);
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Received response: " + httpResponse.getStatusLine().getStatusCode() + ": " + responseBodyXml);
            }
            // Only 200 counts as success; any other status, including other 2xx codes such as 201,
            // becomes an HttpResponseException, which is an IOException subtype.
            if (httpResponse.getStatusLine().getStatusCode() != HTTP_STATUS_200_OK) {
                throw new HttpResponseException(httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase());
            }
            return responseBodyXml;
        } finally {
            // This runs after the body has already been read, and also when the status check
            // throws, so the entity is always consumed and the client shut down.
            EntityUtils.consumeQuietly(httpEntity);
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * JDOM escapes markup characters in the text when the document is written, so values
     * containing < or & arrive at the server as literal text.
     */
    private Element createField(String name, String value) {
        // <field name="summary">Some text field</field>
        // <field name="detail">{"a":1,"b":2,"c":3}</field>
        Element el = new Element("field");
        el.setAttribute("name", name);
        el.setText(value);
        return el;
    }

    /**
     * Posts to jtrac.api.create.url and scans the raw response text with a regex rather than
     * parsing it; refId must be the first attribute, one space after the element name, e.g. a body
     * containing <item refId="GEN12"> yields GEN12. Returns null when nothing matches; IO and
     * status failures propagate to the caller.
     */
    private String generateTicket(Document itemDoc) throws IOException {
        String xmlResponse = postXml(itemDoc, props.getProperty("jtrac.api.create.url"));
        Matcher matcher = ITEM_REF_ID_PATTERN.matcher(xmlResponse);
        if (matcher.find()) {
            String ticketId = matcher.group(1);
            LOG.info("Ticket generated with id: " + ticketId);
            return ticketId;
        } else {
            LOG.warning("item refId not found in response:\n" + xmlResponse);
            return null;
        }
    }

    /**
     * Returns the new item id, or null after logging when anything in the post or id extraction
     * fails; nothing from that stage is thrown to the caller.
     */
    @Override
    public String generateTicket(SupportTicket.SupportType type, Map<String, String> fields) {
        String space = type.getSpace();

        // <item>
        // <space>FED</space>
        // <fields>
        // <field name="summary">Some text field</field>
        // <field name="detail">{"a":1,"b":2,"c":3}</field>
        // </fields>
        // </item>
        Document doc = new Document();
        Element rootEl = new Element("item");
        doc.addContent(rootEl);

        Element spaceEl = new Element("space");
        spaceEl.setText(space);
        rootEl.addContent(spaceEl);

        Element fieldsEl = new Element("fields");
        rootEl.addContent(fieldsEl);
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            String field = entry.getKey();
            // Caller field names are mapped through keys of the form jtrac.<space>.<field>, e.g.
            // type FEEDBACK with field summary looks up jtrac.FED.summary; fields without a
            // mapping are dropped, so an item can still be posted with an empty fields element.
            String jtracField = props.getProperty("jtrac." + space + "." + field);
            if (jtracField != null) {
                fieldsEl.addContent(createField(jtracField, entry.getValue()));
            } else {
                LOG.warning("Unknown field passed in for space[" + space + "]: " + field);
            }
        }
        // Catching Exception covers IO errors, non-200 statuses and runtime failures alike; the
        // log entry includes the whole fields map, values included.
        try {
            return generateTicket(doc);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to create " + type + " ticket, fields=" + fields, e);
        }
        return null;
    }
}
