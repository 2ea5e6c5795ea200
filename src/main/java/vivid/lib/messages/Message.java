/*
 * An immutable message put together by a builder. The type, text and optional code all live as
 * string entries in one details map, and the type and code are also kept as fields for direct
 * access. Build a message once through MessageBuilder, or use of() for one with no code or extra
 * details.
 */
package vivid.lib.messages;

import io.vavr.control.Option;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import vivid.lib.rest.MessageSerializer;

import static vivid.lib.messages.CommonMessageDetailKeys.CODE_KEY;
import static vivid.lib.messages.CommonMessageDetailKeys.MESSAGE_KEY;
import static vivid.lib.messages.CommonMessageDetailKeys.TYPE_KEY;

/**
 * Instances of this class serialize through {@link MessageSerializer}.
 *
 */
@JsonSerialize(using = MessageSerializer.class)
public class Message {

    public static class MessageBuilder {

        private final MessageType type;

        private Option<String> codeOption = Option.none();
        private final Map<String, String> details = new HashMap<>();

        public MessageBuilder(
                MessageType type,
                String message) {
            this.type = type;
            // Seeding the map here makes TYPE_KEY hold the lowercase type name, such as "error",
            // and MESSAGE_KEY the text; a later addDetail with either key overwrites it.
            addDetail(TYPE_KEY, type.toString());
            addDetail(MESSAGE_KEY, message);
        }

        /**
         * Add something to a (by-value, not by reference) Map and return the builder.<p/>
         *
         * Set the detailKey=detailValue property.  Examples are "column-number"=3 and "line-number"=12
         * and "failed-value"="invalid time string!!!"
         *
         */
        public MessageBuilder addDetail(
                String detailKey,
                String detailValue) {
            this.details.put(detailKey, detailValue);
            return this;
        }

        /**
         * Sets both the code field and the CODE_KEY entry; a second call replaces the first.
         */
        public MessageBuilder code(String code) {
            this.codeOption = Option.of(code);
            addDetail(CODE_KEY, code);
            return this;
        }

        public Message build() {
            return new Message(this);
        }
    }


    private final Option<String> codeOption;
    private final Map<String,String> details;
    private final MessageType type;

    private Message(MessageBuilder builder) {
        this.type = builder.type;
        this.codeOption = builder.codeOption;
        // The builder's map is wrapped, not copied, so details added through the same builder
        // after build() still show in this message.
        this.details = Collections.unmodifiableMap(builder.details);
    }


    public static Message of(
            MessageType type,
            String message) {
        return new MessageBuilder(type, message).build();
    }


    public Option<String> getCodeOption() {
        return codeOption;
    }

    public Map<String,String> getDetails() {
        return details;
    }

    public String getMessage() {
        return details.get(MESSAGE_KEY);
    }

    public MessageType getType() {
        return type;
    }
}
