package mobi.lannevel.protocol.messages.client;

/** A display's size in pixels and its density. */
public final class DisplayInfo {

	private DisplayInfo() {
	}

	public static DisplayInfoBuilder newBuilder() {
		return new DisplayInfoBuilder();
	}
}
