package vivid.lib.messages;

public enum MessageType {
	ERROR, // Only errors prevent the operation from completing successfully (meaning the desired state was not achieved)
	INFO, // Useful information that leaves the current operation unaffected
	SUCCESS, // The act on the desired object succeeded
	WARNING // The act on the desired object succeeded, but there's an issue somewhere outside this desired object
	;

	@Override
	public String toString() {
		// ERROR prints as "error"; this is the value the builder stores under the type key.
		return this.name().toLowerCase();
	}
}
