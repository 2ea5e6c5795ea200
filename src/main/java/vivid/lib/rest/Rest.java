/*
 * Helpers for REST resources. They parse request parameters into vavr Either values, where Left
 * carries a failure and Right the parsed value, and they build JAX-RS responses. Every response
 * built here carries a no-store, no-cache header. Failures become a JSON body holding Message
 * objects under MESSAGES_KEY, with VTE-27 for malformed parameters and VTE-19 for internal errors.
 */
package vivid.lib.rest;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Either;
import io.vavr.control.Option;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import vivid.lib.Primitives;
import vivid.lib.messages.Message;
import vivid.lib.messages.VTE19InternalError;
import vivid.lib.messages.VTE27MalformedRequest;
import vivid.polypara.annotation.Constant;

/**
 * REST-related stuff
 *
 */
public class Rest {

    // HttpStatuses Vavr-style: Left = failure; Right = success (continue processing)

    public static final String HTTP_200_OK_DESCRIPTION_REPLYING_WITH_DATA = "Request succeeded: Replying with data";
    public static final String HTTP_200_OK_DESCRIPTION_CHANGES = "Request succeeded: Changes were effected idempotently";
    public static final String HTTP_204_NO_CONTENT_DESCRIPTION = "Request succeeded: Changes were effected idempotently";
    public static final String HTTP_400_BAD_REQUEST_DESCRIPTION = "Request could not be interpreted, contained invalid or unusable data, or product license is invalid, or some other condition";
    public static final String HTTP_401_UNAUTHORIZED_DESCRIPTION = "Authentication is required to proceed";
    public static final String HTTP_403_FORBIDDEN_DESCRIPTION = "Refusing access to requested resource, perhaps due to insufficient privilege (Caller is assumed to know that the resource might exist)";
    public static final String HTTP_404_NOT_FOUND_DESCRIPTION = "Requested resource was not found";
    public static final String HTTP_500_INTERNAL_ERROR = "Request failed due to an internal error";


    @Constant
    public static final String MESSAGES_KEY = "messages";

    private Rest() {
    }

    /**
     * One shared CacheControl instance; the static block below sets its flags once when the class
     * loads, before any response can use it.
     */
    private static final CacheControl NEVER_CACHE = new CacheControl();

    static {
        NEVER_CACHE.setNoStore(true);
        NEVER_CACHE.setNoCache(true);
    }

    /*
     * Deserialize parameterValue as an Integer or early exit response if parameterValue cannot be so deserialized.
     */
    public static Either<Response, Integer> interpretAsInteger(String parameterKey, Object parameterValue, I18nResolver i18nResolver) {
        // Parsing is delegated to interpretAsIntegerM; only the failure branch is turned into a
        // 400 response that carries the VTE-27 message.
        Either<Message, Integer> maybeInteger = interpretAsIntegerM(parameterKey, parameterValue, i18nResolver);
        if (maybeInteger.isLeft()) {
            return Either.left(responseWithMessages(
                    Response.Status.BAD_REQUEST,
                    maybeInteger.getLeft()));
        }
        // Continue with success
        return Either.right(maybeInteger.get());
    }

    /**
     * Same as {@link Rest#interpretAsInteger(String,Object,I18nResolver)} but for messages
     */
    public static Either<Message, Integer> interpretAsIntegerM(String parameterKey, Object parameterValue, I18nResolver i18nResolver) {
        // Only String values are parsed, so any other type, even an Integer, goes straight to
        // failure. "42" gives Right(42), while " 42" or "4.2" give Left with a VTE-27 message
        // quoting the key and value.
        Option<Integer> idOption = parameterValue instanceof String
                ? Primitives.asInteger((String) parameterValue)
                : Option.none();
        if (!idOption.isDefined()) {
            return Either.left(VTE27MalformedRequest.message(
                    Option.of(i18nResolver),
                    "Could not interpret " + parameterKey + " parameter value ``" + parameterValue + "'' as an integer."));
        }
        // Continue with success
        return Either.right(idOption.get());
    }

    /**
     * Expects InputStream to be presented as UTF-8
     */
    public static <T> T objectFromInputStream(InputStream inputStream, final TypeReference<T> valueTypeRef) throws IOException {
        // A fresh ObjectMapper is created per call; read and mapping errors reach the caller as
        // IOException.
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.readValue(inputStream, valueTypeRef);
    }


    public static Response responseWithHTMLEntity(Response.Status status, Object entity) {
        return Response
                .status(status)
                .type("text/html")
                .entity(entity)
                .cacheControl(NEVER_CACHE)
                .build();
    }

    public static Response responseWithJSONEntity(Response.Status status, Object entity) {
        return Response
                .status(status)
                .type("application/json")
                .entity(entity)
                .cacheControl(NEVER_CACHE)
                .build();
    }

    public static Response responseWithMessages(Response.Status status, Message message) {
        // Wraps the one message in a singleton set so single and multiple messages produce the
        // same response shape.
        return responseWithMessages(status, Collections.singleton(message));
    }

    public static Response responseWithMessages(Response.Status status, Iterable<Message> messages) {
        // The body is a one-entry map from MESSAGES_KEY to an iterator over the messages, each of
        // which serializes through MessageSerializer.
        return responseWithJSONEntity(status, Collections.singletonMap(MESSAGES_KEY, messages.iterator()));
    }

    /**
     * Status 204 with no entity, still marked never-cache.
     */
    public static Response responseWithNoContent() {
        return Response
                .status(Response.Status.NO_CONTENT)
                .cacheControl(NEVER_CACHE)
                .build();
    }

    /**
     * Use when an {@link java.lang.Exception} was caught and should be reported to the client as VTE-19.
     * <p/>
     * It is always permissible to save an {@link Exception}, log it, clean up the {@link Exception}, but then punt by passing the {@link Exception} to this method.
     *
     */
    public static Response toVTE19(Exception e) {

        // Uses the hardcoded VTE-19 text, which needs no I18nResolver, and puts the exception's
        // message and stack trace in the stack-trace detail of a 500 response.
        return responseWithMessages(
                Response.Status.INTERNAL_SERVER_ERROR,
                VTE19InternalError.hardcodedMessage(e));
    }

}
