/*
 * Runs the plug-in end to end over HTTP. start builds four Confluence hosts with
 * StandInConfluence: one linked to a Jira serving stubs/jira-example.json, one with no links, one
 * linked to a closed port, and one linked to a Jira whose data has each ["1", "2"] list cut to
 * ["1"]. The tests call the REST paths and the macro page on these hosts and check the JSON and
 * HTML they get back. Every server is recorded in servers so that stop can shut them all down. The
 * tests read the static base URLs, so they rely on start having run first.
 */
package vivid.trace.confluence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInConfluence;
import standin.StandInJira;

/**
 * The jobs as a user runs them: over HTTP against the stand-in Confluence hosting the plug-in, linked to stand-in Jiras.
 */
class JobsTest {

    private static final String REST = "/rest/vivid-trace-confluence/1";
    private static final List<HttpServer> servers = new ArrayList<>();
    private static String confluence;
    private static String unlinkedConfluence;
    private static String confluenceLinkedToNothing;
    private static String confluenceLinkedToOldJira;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        File example = new File("stubs/jira-example.json");
        Path old = dir.resolve("old-jira.json");
        Files.write(old, Files.readAllLines(example.toPath()).stream()
                .map(line -> line.replace("[\"1\", \"2\"]", "[\"1\"]")).collect(Collectors.toList()));
        // Binding port 0 and closing the socket at once yields a port that nothing listens on. The
        // link to it then fails to connect.
        int freePort;
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        confluence = confluence(jira(example));
        unlinkedConfluence = confluence(null);
        confluenceLinkedToNothing = confluence("http://localhost:" + freePort);
        confluenceLinkedToOldJira = confluence(jira(old.toFile()));
    }

    private static String jira(File data) throws Exception {
        HttpServer jira = StandInJira.start(0, data);
        servers.add(jira);
        return "http://localhost:" + jira.getAddress().getPort();
    }

    /**
     * A null URL gives a host with no application links; any other URL gives a single link named
     * "Jira". Every host uses the user "alice".
     */
    private static String confluence(String jiraUrl) throws Exception {
        HttpServer server = StandInConfluence.start(0, "alice",
                jiraUrl == null ? Collections.emptyMap() : Collections.singletonMap("Jira", jiraUrl));
        servers.add(server);
        return "http://localhost:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        servers.forEach(server -> server.stop(0));
    }

    private static HttpResponse<String> get(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(String url) throws Exception {
        HttpResponse<String> response = get(url);
        assertEquals(200, response.statusCode());
        return new ObjectMapper().readValue(response.body(), Map.class);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> savedTraces(Map<String, Object> traces) {
        return (List<Map<String, String>>) traces.get("saved-traces");
    }

    /**
     * Only the username is URL-encoded. The link id and trace id go in as given, which lets a test
     * pass an already encoded trace id.
     */
    private static String macroPage(String applicationLinkId, String traceId, String username) throws Exception {
        return get(confluence + "/pages/trace?applicationLinkId=" + applicationLinkId + "&traceId=" + traceId
                + "&username=" + URLEncoder.encode(username, "UTF-8")).body();
    }

    /**
     * The link id is read from the first saved trace, so any test that uses it also depends on
     * /trace answering.
     */
    private static String linkId() throws Exception {
        return savedTraces(json(confluence + REST + "/trace")).get(0).get("applicationLinkId");
    }

    @Test
    void identity() throws Exception {
        Map<String, Object> identity = json(confluence + REST + "/identity");

        assertEquals(Collections.singletonList("1"), identity.get("rest-api-versions"));
        assertEquals("2021.1", identity.get("product-version"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void api() throws Exception {
        Map<String, Object> api = json(confluence + REST + "/api");

        // The path keys are sorted through a TreeSet, so their order in the JSON does not matter.
        assertEquals(List.of("/api", "/identity", "/trace"),
                new ArrayList<>(new TreeSet<>(((Map<String, Object>) api.get("paths")).keySet())));
        assertEquals(REST, ((List<Map<String, String>>) api.get("servers")).get(0).get("url"));
    }

    @Test
    void traceListsTheSavedTracesOfTheLinkedJira() throws Exception {
        Map<String, Object> traces = json(confluence + REST + "/trace");

        // On success, messages is an empty map; in the failure tests below it is keyed by message
        // code.
        assertEquals(Collections.emptyMap(), traces.get("messages"));
        List<Map<String, String>> saved = savedTraces(traces);
        assertEquals(2, saved.size());
        // Both sides are maps from name to id, so the check does not depend on which trace is
        // listed first.
        assertEquals(Map.of("Release 4 requirements", "10", "Open defects", "11"),
                Map.of(saved.get(0).get("traceName"), saved.get(0).get("traceId"),
                        saved.get(1).get("traceName"), saved.get(1).get("traceId")));
        // Thirty-six hex digits and dashes: the text form of a UUID.
        assertTrue(saved.get(0).get("applicationLinkId").matches("[0-9a-f-]{36}"));
        assertEquals(saved.get(0).get("applicationLinkId"), saved.get(1).get("applicationLinkId"));
    }

    @Test
    void macroEmbedsTheTraceHtmlWithThePlaceholdersFilled() throws Exception {
        String linkId = linkId();
        // The username o'brien&co checks escaping inside the HTML attribute: it must appear as
        // o&#39;brien&amp;co.
        String page = macroPage(linkId, "10", "o'brien&co");

        assertTrue(page.contains("<div class=\"vivid-trace\" data-application-link-id=\"" + linkId
                + "\" data-username=\"o&#39;brien&amp;co\"><h3>Release 4 requirements</h3>"), page);

        // Leaving the username out still renders the trace, with an empty data-username.
        String withoutUsername = get(confluence + "/pages/trace?applicationLinkId=" + linkId + "&traceId=10").body();
        assertTrue(withoutUsername.contains("data-username=\"\"><h3>Release 4 requirements</h3>"), withoutUsername);
    }

    @Test
    void traceWithoutLinksGivesVte29AndNoTraces() throws Exception {
        Map<String, Object> traces = json(unlinkedConfluence + REST + "/trace");

        // With no links there is exactly one message, VTE-29, and the trace list is empty.
        assertEquals(Collections.singleton("VTE-29"), ((Map<?, ?>) traces.get("messages")).keySet());
        assertEquals(Collections.emptyList(), savedTraces(traces));
    }

    @Test
    void traceThroughAnUnreachableLinkGivesVtw17AndVte30() throws Exception {
        Map<String, Object> traces = json(confluenceLinkedToNothing + REST + "/trace");

        // An unreachable link gives both a warning and an error, and still no traces.
        assertEquals(new HashSet<>(List.of("VTW-17", "VTE-30")), ((Map<?, ?>) traces.get("messages")).keySet());
        assertEquals(Collections.emptyList(), savedTraces(traces));
    }

    @Test
    @SuppressWarnings("unchecked")
    void traceFromAJiraWithoutRestApi2GivesVtw17() throws Exception {
        Map<String, Object> traces = json(confluenceLinkedToOldJira + REST + "/trace");

        Map<String, Map<String, String>> messages = (Map<String, Map<String, String>>) traces.get("messages");
        assertEquals("warning", messages.get("VTW-17").get("type"));
        assertTrue(messages.get("VTW-17").get("message").endsWith("Unsupported version of Vivid Trace"));
    }

    @Test
    void macroWithAMalformedLinkIdRendersVte31AsAnError() throws Exception {
        // "not-a-link" is not a UUID. The page must still render, showing VTE-31 inside an error
        // panel rather than failing.
        String page = macroPage("not-a-link", "10", "alice");

        assertTrue(page.contains("<div class=\"aui-message aui-message-error\">"), page);
        assertTrue(page.contains("VTE-31: The Trace macro names an invalid Jira application link: not-a-link"), page);
    }

    @Test
    void macroWithAnUnknownTraceRendersVte20() throws Exception {
        String linkId = linkId();
        String page = macroPage(linkId, "99", "alice");

        assertTrue(page.contains("VTE-20: Unknown trace ID: 99"), page);

        // %3F and %3D decode to ? and =, so the error names the trace id "10?x=". The check
        // confirms the whole decoded value reaches the macro as the trace id.
        String queryInTraceId = macroPage(linkId, "10%3Fx%3D", "alice");
        assertTrue(queryInTraceId.contains("VTE-20: Unknown trace ID: 10?x="), queryInTraceId);
    }
}
