package mobi.lannevel.protocol.messages.client;

/** The client's handshake: its version. */
public final class Handshake {

	private Handshake() {
	}

	public static HandshakeBuilder newBuilder() {
		return new HandshakeBuilder();
	}
}
