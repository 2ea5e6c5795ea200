// Stand-in Jira, not part of the plug-in: a plain host that serves over HTTP, from a JSON file, what this
// plug-in asks of a linked Jira with Vivid Trace (identity, saved traces, a trace's HTML). Real Jira can't be had here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import vivid.lib.Strings;

/**
 * Usage: StandInJira PORT DATA_FILE, where the file holds {"identity": {...}, "traces": {ID: {"name": ..., "html": ...}}}.
 */
public class StandInJira {

    private static final String REST_PATH = "/rest/vivid-trace/1";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Stand-in Jira at http://localhost:" + server.getAddress().getPort() + REST_PATH);
    }

    /**
     * Serves the data file on localhost; port 0 takes a free port.
     */
    @SuppressWarnings("unchecked")
    public static HttpServer start(int port, File dataFile) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> data = mapper.readValue(dataFile, new TypeReference<Map<String, Object>>() {});
        Map<String, Map<String, String>> traces = (Map<String, Map<String, String>>) data.get("traces");

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(REST_PATH + "/identity",
                exchange -> reply(exchange, 200, "application/json", mapper.writeValueAsString(data.get("identity"))));
        server.createContext(REST_PATH + "/trace", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String traceId = path.substring(Math.min(path.length(), (REST_PATH + "/trace/").length()));
            if (traceId.isEmpty()) {
                Map<String, Map<String, String>> configurations = new LinkedHashMap<>();
                traces.forEach((id, trace) -> configurations.put(id, trace(id, trace.get("name"))));
                reply(exchange, 200, "application/json",
                        mapper.writeValueAsString(Collections.singletonMap("trace-configurations", configurations)));
            } else if (traces.containsKey(traceId)) {
                reply(exchange, 200, Strings.TEXT_HTML_CHARSET_UTF_8, traces.get(traceId).get("html"));
            } else {
                reply(exchange, 404, "text/plain", "No saved trace " + traceId);
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> trace(String id, String name) {
        Map<String, String> trace = new LinkedHashMap<>();
        trace.put("id", id);
        trace.put("name", name);
        return trace;
    }

    static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
