package vivid.lib.rest;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

import vivid.lib.messages.Message;

/**
 * Writes a {@link Message} as one JSON object of its details: type, message, code, supplementary-message,
 * stack-trace, and any other, as present.
 *
 */
public class MessageSerializer extends JsonSerializer<Message> {

    @Override
    public void serialize(Message message, JsonGenerator generator, SerializerProvider provider) throws IOException {
        generator.writeStartObject();
        for (Map.Entry<String, String> detail : message.getDetails().entrySet()) {
            generator.writeStringField(detail.getKey(), detail.getValue());
        }
        generator.writeEndObject();
    }
}
