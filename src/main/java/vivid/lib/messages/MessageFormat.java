/*
 * Output formats a message can be rendered in: HTML or plain text.
 */
package vivid.lib.messages;

public enum MessageFormat {
	HTML,
	PLAINTEXT
	;
}
