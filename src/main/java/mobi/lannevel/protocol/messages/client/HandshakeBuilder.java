package mobi.lannevel.protocol.messages.client;

import mobi.lannevel.protocol.messages.ProtoMessage;

public class HandshakeBuilder extends ProtoMessage {

	public HandshakeBuilder setVersion(int version) {
		set(1, version);
		return this;
	}
}
