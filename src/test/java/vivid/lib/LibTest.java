/*
 * Checks the library helpers from the outside. Rest's integer parsing and its error responses are
 * turned into JSON and read back as plain maps, so the tests see what a client receives. Other
 * tests check how CodedMessage takes a code and a type from a subclass's name, and how Primitives
 * and Strings parse their input.
 */
package vivid.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Either;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.Test;

import vivid.lib.messages.CodedMessage;
import vivid.lib.messages.MessageType;
import vivid.lib.rest.Rest;

class LibTest {

    /**
     * Echoes the key and then the argument list, so key "k" with arguments ("a", 1) gives "k[a,
     * 1]". Assertions can then check both the key used and the arguments passed.
     */
    private static final I18nResolver RESOLVER = (key, arguments) -> key + Arrays.toString(arguments);

    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> messagesOf(Response response) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // Writing the entity with Jackson and reading it back tests the JSON itself, not the Java
        // objects. The message list is found under Rest.MESSAGES_KEY.
        String json = mapper.writeValueAsString(response.getEntity());
        return (List<Map<String, String>>) mapper.readValue(json, Map.class).get(Rest.MESSAGES_KEY);
    }

    @Test
    void interpretAsIntegerAnswersA400CarryingVte27AsJson() throws Exception {
        Either<Response, Integer> result = Rest.interpretAsInteger("traceId", "seven", RESOLVER);

        assertEquals(400, result.getLeft().getStatus());
        Map<String, String> message = messagesOf(result.getLeft()).get(0);
        assertEquals("VTE-27", message.get("code"));
        assertEquals("error", message.get("type"));
        // The text is the VTE-27 key followed by the echoed details, so the details must name both
        // the parameter and the rejected value.
        assertTrue(message.get("message").startsWith("vivid.trace.error.vte-27-malformed-request"));
        assertTrue(message.get("message").contains("traceId parameter value ``seven''"));
    }

    @Test
    void interpretAsIntegerTakesOnlyStringsOfAnInteger() {
        assertEquals(42, Rest.interpretAsInteger("id", "42", RESOLVER).get());
        // Only a String is accepted. An Integer 42, a leading space, and 2147483648 (one more than
        // Integer.MAX_VALUE) all give a Left.
        assertTrue(Rest.interpretAsInteger("id", 42, RESOLVER).isLeft());
        assertTrue(Rest.interpretAsInteger("id", " 42", RESOLVER).isLeft());
        assertTrue(Rest.interpretAsInteger("id", "2147483648", RESOLVER).isLeft());
    }

    @Test
    void toVte19SendsTheStackTrace() throws Exception {
        Map<String, String> message = messagesOf(Rest.toVTE19(new IllegalStateException("boom"))).get(0);

        assertEquals("VTE-19", message.get("code"));
        // The test expects the exception's message, a newline, and then the usual printed trace.
        assertTrue(message.get("stack-trace").startsWith("boom\njava.lang.IllegalStateException: boom"));
    }

    /**
     * These class names are the input under test: VTW gives a warning, VTE gives an error, and the
     * unknown letter X is expected to make construction throw ExceptionInInitializerError.
     */
    static class VTW99Sample extends CodedMessage {
    }

    static class VTX99Sample extends CodedMessage {
    }

    static class VTE7Sample extends CodedMessage {
    }

    @Test
    void codeAndTypeComeFromTheClassName() {
        assertEquals("VTW-99", new VTW99Sample().getMessageCode());
        assertEquals(MessageType.WARNING, new VTW99Sample().getMessageType());
        // The number is copied as written, with no padding: VTE7 gives "VTE-7".
        assertEquals("VTE-7", new VTE7Sample().getMessageCode());
        assertEquals(MessageType.ERROR, new VTE7Sample().getMessageType());
        assertThrows(ExceptionInInitializerError.class, VTX99Sample::new);
    }

    @Test
    void primitivesParseStrictly() {
        assertFalse(Primitives.asInteger(null).isDefined());
        // asInteger reports failure as an empty Option, but asLong reports it as null. asLongs
        // skips "x" and collapses the repeated "1".
        assertEquals(null, Primitives.asLong("12x"));
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L)), Primitives.asLongs(Arrays.asList("1", "x", "2", "1")));
        assertEquals(EnumSet.noneOf(MessageType.class), Primitives.copyOfEnumSet(MessageType.class, Arrays.asList()));
    }

    @Test
    void stringsUnquoteAndSplitCsv() {
        // Outer double quotes and the blanks inside them are stripped. The test expects '' and the
        // mismatched 'a" to come back unchanged.
        assertEquals("a b", Strings.unquoted("\" a b \""));
        assertEquals("''", Strings.unquoted("''"));
        assertEquals("'a\"", Strings.unquoted("'a\""));
        // The empty field between the two commas is dropped, but the trailing blank in "b " is
        // kept.
        assertEquals(new HashSet<>(Arrays.asList("a", "b ")), Strings.readFromCsvString("a,,b "));
    }
}
