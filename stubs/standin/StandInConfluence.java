// Stand-in Confluence, not part of the plug-in: a plain host that does Confluence's part for this plug-in and no more.
// It reads the plug-in's atlassian-plugin.xml, creates the plug-in's classes with stand-in host services, serves the
// REST resources with Jersey 1 and renders the macro on a page. Real Confluence can't be had here.
package standin;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.ReadOnlyApplicationLink;
import com.atlassian.applinks.api.ReadOnlyApplicationLinkService;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.net.Request.MethodType;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.RequiredResources;
import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.w3c.dom.Element;

import vivid.lib.Strings;
import vivid.trace.confluence.components.JiraCommunicator;
import vivid.trace.confluence.rest.RootResource;
import vivid.trace.confluence.rest.TraceResource;

/**
 * Usage: StandInConfluence PORT USERNAME [LINK_NAME=JIRA_BASE_URL ...]
 * <p>
 * REST resources answer at http://localhost:PORT/rest/PATH/VERSION/, and the macro NAME renders on the page
 * http://localhost:PORT/pages/NAME?PARAMETER=VALUE&amp;...
 */
public class StandInConfluence {

    public static void main(String[] args) throws Exception {
        Map<String, String> jiraLinks = new LinkedHashMap<>();
        for (String link : Arrays.asList(args).subList(2, args.length)) {
            String[] nameUrl = link.split("=", 2);
            jiraLinks.put(nameUrl[0], nameUrl[1]);
        }
        HttpServer server = start(Integer.parseInt(args[0]), args[1], jiraLinks);
        System.out.println("Stand-in Confluence at http://localhost:" + server.getAddress().getPort());
    }

    /**
     * Hosts the plug-in on localhost; port 0 takes a free port.
     *
     * @param jiraLinks application links to Jira: name to base URL
     */
    public static HttpServer start(int port, String username, Map<String, String> jiraLinks) throws Exception {
        Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(StandInConfluence.class.getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement();
        Element rest = first(plugin, "rest");
        Element macroModule = first(plugin, "xhtml-macro");
        ResourceBundle bundle = ResourceBundle.getBundle(first(plugin, "resource").getAttribute("location"));

        I18nResolver i18nResolver = (key, arguments) ->
                bundle.containsKey(key) ? MessageFormat.format(bundle.getString(key), (Object[]) arguments) : key;
        // Every request sees the same fixed user. In Confluence, getRemoteUser gives the user
        // signed in for that request, or null when nobody is signed in.
        UserManager userManager = () -> () -> username;
        List<ReadOnlyApplicationLink> links = new ArrayList<>();
        jiraLinks.forEach((name, url) -> links.add(new JiraLink(name, url)));
        ReadOnlyApplicationLinkService applicationLinkService = new ReadOnlyApplicationLinkService() {
            @Override
            public Iterable<ReadOnlyApplicationLink> getApplicationLinks(Class<?> type) {
                return type == JiraApplicationType.class ? links : Collections.emptyList();
            }

            @Override
            public ReadOnlyApplicationLink getApplicationLink(ApplicationId id) {
                return links.stream().filter(link -> link.getId().equals(id)).findFirst().orElse(null);
            }
        };
        List<String> requiredWebResources = new ArrayList<>();
        // Required web resources are only recorded and then listed in an HTML comment on the page.
        // Nothing is served or included, unlike Confluence's PageBuilderService, which adds them
        // to the page.
        PageBuilderService pageBuilderService = () -> () -> new RequiredResources() {
            @Override
            public RequiredResources requireWebResource(String moduleCompleteKey) {
                requiredWebResources.add(moduleCompleteKey);
                return this;
            }
        };

        JiraCommunicator jiraCommunicator = new JiraCommunicator(i18nResolver, applicationLinkService, userManager);
        Macro macro = (Macro) Class.forName(macroModule.getAttribute("class"))
                .getConstructor(I18nResolver.class, JiraCommunicator.class, PageBuilderService.class)
                .newInstance(i18nResolver, jiraCommunicator, pageBuilderService);
        ResourceConfig config = new DefaultResourceConfig();
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        config.getSingletons().addAll(Arrays.asList(
                new RootResource(i18nResolver), new TraceResource(jiraCommunicator), new JacksonJsonProvider()));

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version"),
                ContainerFactory.createContainer(HttpHandler.class, config));
        server.createContext("/pages/" + macroModule.getAttribute("name"), exchange -> {
            Map<String, String> parameters = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                parameters.put(URLDecoder.decode(keyValue[0], Strings.UTF_8_ENCODING),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], Strings.UTF_8_ENCODING) : "");
            }
            requiredWebResources.clear();
            try {
                // The macro receives an empty ConversionContext and a null body, whereas
                // Confluence passes the context of the page being rendered.
                String content = macro.execute(parameters, null, new ConversionContext() {});
                StandInJira.reply(exchange, 200, Strings.TEXT_HTML_CHARSET_UTF_8, "<!DOCTYPE html>\n<html><head><title>Page</title>\n"
                        + "<!-- web resources: " + requiredWebResources + " -->\n</head><body>\n" + content + "\n</body></html>\n");
            } catch (MacroExecutionException e) {
                StandInJira.reply(exchange, 500, "text/plain", "The macro failed: " + e);
            }
        });
        server.start();
        return server;
    }

    private static Element first(Element parent, String tagName) {
        return (Element) parent.getElementsByTagName(tagName).item(0);
    }

    /**
     * An application link to a Jira at a base URL; its id is a UUID stable for the same name and URL.
     */
    private static final class JiraLink implements ReadOnlyApplicationLink {

        private final String name;
        private final URI baseUrl;
        private final ApplicationId id;

        JiraLink(String name, String baseUrl) {
            this.name = name;
            this.baseUrl = URI.create(baseUrl.replaceAll("/+$", ""));
            this.id = new ApplicationId(UUID.nameUUIDFromBytes((name + "\n" + this.baseUrl).getBytes(StandardCharsets.UTF_8)).toString());
        }

        @Override
        public ApplicationId getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public URI getDisplayUrl() {
            return baseUrl;
        }

        @Override
        public ApplicationLinkRequestFactory createAuthenticatedRequestFactory() {
            // Requests go out as plain HTTP carrying no credentials, and no
            // CredentialsRequiredException is ever thrown. An authenticated request factory in
            // Confluence applies the link's authentication.
            return (methodType, path) -> new LinkRequest(methodType, baseUrl + path);
        }
    }

    /**
     * A real HTTP request through a link: 401 goes to the handler's credentialsRequired, any other answer to handle.
     */
    private static final class LinkRequest implements ApplicationLinkRequest {

        private final MethodType methodType;
        private final String url;
        private int connectionTimeout;
        private int soTimeout;

        LinkRequest(MethodType methodType, String url) {
            this.methodType = methodType;
            this.url = url;
        }

        @Override
        public ApplicationLinkRequest setConnectionTimeout(int milliseconds) {
            connectionTimeout = milliseconds;
            return this;
        }

        @Override
        public ApplicationLinkRequest setSoTimeout(int milliseconds) {
            soTimeout = milliseconds;
            return this;
        }

        @Override
        public <R> R execute(ApplicationLinkResponseHandler<R> responseHandler) throws ResponseException {
            LinkResponse response;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(methodType.name());
                connection.setConnectTimeout(connectionTimeout);
                connection.setReadTimeout(soTimeout);
                int status = connection.getResponseCode();
                InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; body != null && (n = body.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                response = new LinkResponse(status, bytes.toByteArray());
            } catch (IOException e) {
                throw new ResponseException("Could not " + methodType + " " + url, e);
            }
            return response.getStatusCode() == 401
                    ? responseHandler.credentialsRequired(response)
                    : responseHandler.handle(response);
        }
    }

    private static final class LinkResponse implements Response {

        private final int statusCode;
        private final byte[] body;

        LinkResponse(int statusCode, byte[] body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        @Override
        public int getStatusCode() {
            return statusCode;
        }

        @Override
        public boolean isSuccessful() {
            return statusCode >= 200 && statusCode < 300;
        }

        @Override
        public InputStream getResponseBodyAsStream() {
            return new ByteArrayInputStream(body);
        }

        @Override
        public String getResponseBodyAsString() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }
}
