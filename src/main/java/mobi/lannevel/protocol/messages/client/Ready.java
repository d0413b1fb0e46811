package mobi.lannevel.protocol.messages.client;

/** The client is ready, with the protocols that its endpoints offer. */
public final class Ready {

	private Ready() {
	}

	public static ReadyBuilder newBuilder() {
		return new ReadyBuilder();
	}
}
