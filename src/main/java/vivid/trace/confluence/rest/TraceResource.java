/*
 * Serves a GET on the "trace" path that asks JiraCommunicator for the saved trace configurations
 * the current user can reach, along with a set of messages. It reshapes the messages into a map
 * and returns one JSON object that holds both parts under fixed keys.
 */
package vivid.trace.confluence.rest;

import static vivid.trace.confluence.rest.Static.TRACE_REST_RESOURCE_PATH;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.collection.HashMap;
import io.vavr.collection.Stream;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import vivid.lib.messages.MessageSet;
import vivid.lib.rest.Rest;
import vivid.polypara.annotation.Constant;
import vivid.trace.confluence.components.JiraCommunicator;

@Path(TRACE_REST_RESOURCE_PATH)
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class TraceResource {

	// Response key for the list of trace maps, placed beside Rest.MESSAGES_KEY.
	@Constant
	final private static String SAVED_TRACES_KEY = "saved-traces";

	private final JiraCommunicator jiraCommunicator;
	
	public TraceResource(JiraCommunicator jiraCommunicator) {
		this.jiraCommunicator = jiraCommunicator;
	}

	@GET
	@Operation(summary = "Gets a collection of all saved traces accessible to the currently authenticated user.", operationId = "getTraces")
	@ApiResponse(responseCode = "200", description = "Collection of all accessible saved traces")
	@AnonymousAllowed
	public Response getTraces() {
		// Element _1 carries the messages and element _2 the trace maps, each as a map of string
		// fields.
		Tuple2<MessageSet, List<Map<String, String>>> accessibleSavedTraces = jiraCommunicator.accessibleTraceConfigurations();
		
		// Each message is keyed by its code when it has one, otherwise by its text
		Map<Object, Object> messagesEntity =
			Stream.ofAll(accessibleSavedTraces._1)
				.map(message -> Tuple.of(
					message.getCodeOption().isDefined() ? message.getCodeOption().get() : message.getMessage(),
					message.getDetails()))
				.foldLeft(HashMap.empty(), (map, tuple2) -> map.put(tuple2._1, tuple2._2))
				.toJavaMap();
		
		// The entity always has both keys: an empty message set gives an empty map, not a missing
		// key. Messages that share a code or text collapse to one entry, and the last one folded
		// keeps its details.
		Map<String, ?> entity = HashMap.of(Rest.MESSAGES_KEY, messagesEntity, SAVED_TRACES_KEY, accessibleSavedTraces._2()).toJavaMap();
		// The status is always 200; callers must read the messages map to learn of problems.
		return Rest.responseWithJSONEntity(Status.OK, entity);
	}
	
}
