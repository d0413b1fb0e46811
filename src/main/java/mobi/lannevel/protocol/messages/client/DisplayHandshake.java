package mobi.lannevel.protocol.messages.client;

/** The display endpoint's handshake to the agent. */
public final class DisplayHandshake {

	private DisplayHandshake() {
	}

	public static DisplayHandshakeBuilder newBuilder() {
		return new DisplayHandshakeBuilder();
	}
}
