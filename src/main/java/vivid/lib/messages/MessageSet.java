/*
 * Keeps messages in the order they were added and drops any message equal to one it already holds.
 * hasMessagesOfTypes reports whether any held message has one of the given types.
 */
package vivid.lib.messages;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The messages collected while an operation runs, in the order they were added.
 */
public class MessageSet implements Iterable<Message> {

    private final Set<Message> messages = new LinkedHashSet<>();

    public MessageSet add(Message message) {
        messages.add(message);
        return this;
    }

    /**
     * With no types given, nothing can match, so the answer is false.
     */
    public boolean hasMessagesOfTypes(MessageType... types) {
        return messages.stream().anyMatch(message -> Arrays.asList(types).contains(message.getType()));
    }

    @Override
    public Iterator<Message> iterator() {
        return messages.iterator();
    }
}
