package mobi.lannevel.protocol.messages.agent;

import java.util.List;

import mobi.lannevel.protocol.messages.ProtoMessage;

/** The protocols that one side offers. */
public class ProtocolList extends ProtoMessage {

	public List<ProtocolDescriptor> getProtocolsList() {
		return getMessages(1, ProtocolDescriptor::new);
	}

	public ProtocolList addProtocols(ProtocolDescriptor protocol) {
		add(1, protocol);
		return this;
	}
}
