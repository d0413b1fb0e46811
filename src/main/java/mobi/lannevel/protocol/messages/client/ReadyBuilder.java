package mobi.lannevel.protocol.messages.client;

import mobi.lannevel.protocol.messages.ProtoMessage;
import mobi.lannevel.protocol.messages.agent.ProtocolList;

public class ReadyBuilder extends ProtoMessage {

	public ReadyBuilder setProtocolList(ProtocolList protocols) {
		set(1, protocols);
		return this;
	}
}
