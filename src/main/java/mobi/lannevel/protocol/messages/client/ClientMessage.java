package mobi.lannevel.protocol.messages.client;

import java.io.IOException;

import mobi.lannevel.protocol.messages.ProtoMessage;

/** One message to the agent, as built by a {@link ClientMessageBuilder}. */
public class ClientMessage extends ProtoMessage {

	public static ClientMessageBuilder newBuilder() {
		return new ClientMessageBuilder();
	}

	public static ClientMessage parseFrom(byte[] data) throws IOException {
		return new ClientMessage().parse(data);
	}
}
