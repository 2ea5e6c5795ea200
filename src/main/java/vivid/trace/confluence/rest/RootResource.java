/*
 * Serves two anonymous read-only JSON endpoints under the REST root. The "api" path hands this
 * request's URI info, the injected resolver and the product identity to OpenAPIDefinitionCache,
 * which builds the whole response, including any error status. The "identity" path returns a fixed
 * map of product identity values with status 200. The two endpoints share no mutable state, so
 * they can be called in any order.
 */
package vivid.trace.confluence.rest;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.message.I18nResolver;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.vavr.collection.HashMap;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import vivid.lib.messages.CodedMessage;
import vivid.lib.rest.OpenAPIDefinitionCache;
import vivid.lib.rest.Rest;
import vivid.trace.confluence.VividTraceForConfluenceProductIdentity;

@Path("/")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class RootResource {

	// Injected by the host; in this class it is used only as an argument to
	// OpenAPIDefinitionCache.
	private final I18nResolver i18nResolver;

	public RootResource(@ComponentImport I18nResolver i18nResolver) {
		this.i18nResolver = i18nResolver;
	}
	
	// Built once when the class loads, from static product identity constants, so every identity
	// request returns the same five keys and values; the vavr map is immutable and can be shared
	// across requests.
	private final static HashMap<String, Object> IDENTITY_MAP =
		HashMap.of(
			"product-full-name", VividTraceForConfluenceProductIdentity.FULL_NAME,
			"product-name", VividTraceForConfluenceProductIdentity.FAMILY_NAME,
			"product-version", VividTraceForConfluenceProductIdentity.VERSION,
			"release-date", VividTraceForConfluenceProductIdentity.RELEASE_DATE,
			"rest-api-versions", VividTraceForConfluenceProductIdentity.REST_API_VERSIONS
			);

	@Path("api")
	@GET
	@Operation(summary = "Vivid Trace for Jira OpenAPI definition", operationId = "api")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Vivid Trace for Jira OpenAPI definition",
					content = @Content(schema = @Schema(implementation = String.class, format = MediaType.APPLICATION_JSON))),
			@ApiResponse(responseCode = "500", description = "Could not produce the Vivid Trace for Jira OpenAPI definition",
					content = @Content(schema = @Schema(implementation = CodedMessage.class)))})
	@AnonymousAllowed
	public Response getOpenAPIDefinition(@Context UriInfo uriInfo) {
		// Nothing is checked here: success, failure and the response body are all decided by the
		// cache.
		return OpenAPIDefinitionCache.getOpenAPIDefinition(i18nResolver, uriInfo, VividTraceForConfluenceProductIdentity.instance);
	}
	
	@Path("identity")
	@GET
	@Operation(summary = "Information identifying this release of Vivid Trace for Jira", operationId = "identity")
	@ApiResponse(responseCode = "200", description = "Vivid Trace for Jira release identity info", 
		content = @Content(schema = @Schema(implementation = Map.class)))
	@AnonymousAllowed
	public Response getIdentity() {
		// A fresh java.util.Map is made on each call so the JSON writer gets a standard map rather
		// than a vavr collection.
		return Rest.responseWithJSONEntity(Status.OK, IDENTITY_MAP.toJavaMap());
	}
	
}
