/*
 * Key names for entries in a message's details map, shared by the message builder and the coded
 * message classes.
 */
package vivid.lib.messages;

public class CommonMessageDetailKeys {

	public static final String MESSAGE_KEY = "message";
	public static final String STACK_TRACE_KEY = "stack-trace";
	public static final String SUPPLEMENTARY_MESSAGE_KEY = "supplementary-message";
	public static final String TYPE_KEY = "type";
	public static final String CODE_KEY = "code";

	private CommonMessageDetailKeys() {
	}
}
