/*
 * Derives each message's code and type from its subclass's simple name: the VTE or VTW prefix
 * picks ERROR or WARNING, and the digits become the serial.
 */
package vivid.lib.messages;

import io.vavr.control.Option;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for a coded message, with static information about the mapping from code to type of message
 */
public abstract class CodedMessage {

    private static final Pattern CODED_MESSAGE_CLASSNAME_PREFIX = Pattern.compile("^(VTE|VTW)([\\d]+)");

    private final String messageCode;
    private final MessageType messageType;


    public CodedMessage() {
        String simpleClassName = getClass().getSimpleName();
        // For VTE19InternalError the groups are "VTE" and "19", giving code "VTE-19" and type
        // ERROR.
        Matcher m = CODED_MESSAGE_CLASSNAME_PREFIX.matcher(simpleClassName);
        // A subclass name without the prefix fails at construction; the shown subclasses build
        // their instance in a static field, so this surfaces when the class initializes.
        if (false == m.find()) {
            throw new ExceptionInInitializerError(VTE19InternalError.message(
                    Option.none(),
                    "Cannot determine the message code and type from class name: "
                            + simpleClassName).getMessage());
        }
        String discriminator = m.group(1);
        String serial = m.group(2);
        if (discriminator.compareToIgnoreCase("VTE") == 0) {
            this.messageType = MessageType.ERROR;
        } else {
            this.messageType = MessageType.WARNING;
        }
        this.messageCode = discriminator + "-" + serial;
    }

    public String getMessageCode() {
        return messageCode;
    }

    public MessageType getMessageType() {
        return messageType;
    }


}
