package vivid.lib.rest;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Option;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import vivid.lib.ClassLoaderUtils;
import vivid.lib.ProductIdentity;
import vivid.lib.messages.VTE19InternalError;

/**
 * Helper to hookup the JSON representation of the Swagger/OpenAPI documentation
 *
 */
public class OpenAPIDefinitionCache {

    /**
     * @return "/openapi/${mavenArtifactId}-openapi.json"
     */
    private static final String openapiDefinitionResourcePath(ProductIdentity productIdentity) {
        // An artifactId of my-plugin gives /openapi/my-plugin-openapi.json.
        return "/openapi/" + productIdentity.mavenArtifactId() + "-openapi.json";
    }

    /**
     * We read the JSON from the package resources once, and since the compilation cannot change, so will this cached {@link Response}.
     */
    private static Response cachedOpenAPIDefinitionResponse = null;

    private OpenAPIDefinitionCache() {
    }

    /**
     * @return A well-formed response
     */
    public static final synchronized Response getOpenAPIDefinition(I18nResolver i18nResolver, UriInfo uriInfo, ProductIdentity productIdentity) {
        // Only the first successful call builds the cached response, and later calls get it whatever
        // their arguments. The server URL and product of that first request stick; an error
        // response is not cached, so the next call tries again.
        if (cachedOpenAPIDefinitionResponse == null) {
            Response response = createResponse(i18nResolver, uriInfo, productIdentity);
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                return response;
            }
            cachedOpenAPIDefinitionResponse = response;
        }
        return cachedOpenAPIDefinitionResponse;
    }

    /**
     * Read the <code>resource</code> from the package resources and transform them to a <code>Response</code>
     * object
     *
     * @param i18nResolver
     * @param uriInfo
     * @param productIdentity
     *
     * @return A well-formed {@code Response}.
     */
    private static final Response createResponse(I18nResolver i18nResolver, UriInfo uriInfo, ProductIdentity productIdentity) {
        String resourcePath = openapiDefinitionResourcePath(productIdentity);
        // A missing resource gives null here, which is answered with a 500.
        InputStream resource = ClassLoaderUtils.getResourceAsStream(resourcePath, OpenAPIDefinitionCache.class);
        if (Objects.isNull(resource)) {
            return Rest.responseWithMessages(
                    Response.Status.INTERNAL_SERVER_ERROR,
                    VTE19InternalError.message(Option.of(i18nResolver), "Could not read the OpenAPI document at resource path: " + resourcePath));
        }

        try {
            // Read the openapi.json file into a generic-typed Map of maps.
            Map<Object, Object> doc = new ObjectMapper().readValue(
                    resource,
                    new TypeReference<Map<Object, Object>>() {
                    }
            );

            // Find your server base-URL with the UriInfo
            String rawPath = uriInfo.getBaseUri().getPath();
            // Cuts from the last slash: /ctx/rest/x/1.0/ becomes /ctx/rest/x/1.0, while
            // /ctx/rest/x/1.0 becomes /ctx/rest/x.
            String baseUrl = rawPath.substring(0, rawPath.lastIndexOf('/')); // Drop everything from the last '/' of the path

            // Prepare the server to be embedded into the JSON
            TreeMap<String, String> server = new TreeMap<String,String>();
            server.put("url", baseUrl);

            // Now replace the "servers" object in the read representation
            doc.put("servers", new Object[] { server });

            // And write out its JSON
            String json = new ObjectMapper().writeValueAsString(doc);

            // Stick that JSON into the response.
            return Response.status(Response.Status.OK)
                    .type("application/json")
                    .entity(json)
                    .build();
        } catch (IOException e) {
            // Both parse and write failures land here and give a 500 carrying VTE-19.
            return Rest.responseWithMessages(
                    Response.Status.INTERNAL_SERVER_ERROR,
                    VTE19InternalError.message(Option.of(i18nResolver), "Could not process the OpenAPI document at resource path: " + resourcePath));
        }
    }


}
