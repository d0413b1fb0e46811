package mobi.lannevel.protocol.messages.agent;

import java.util.List;

import mobi.lannevel.protocol.messages.ProtoMessage;

/** The agent's handshake: its version, the protocols it offers and its subscriptions. */
public class Handshake extends ProtoMessage {

	public boolean hasVersion() {
		return has(1);
	}

	public int getVersion() {
		return getInt(1);
	}

	public boolean hasProtocolList() {
		return has(2);
	}

	public ProtocolList getProtocolList() {
		return getMessage(2, ProtocolList::new);
	}

	public List<String> getSubscriptionList() {
		return getStrings(3);
	}

	public Handshake setVersion(int version) {
		set(1, version);
		return this;
	}

	public Handshake setProtocolList(ProtocolList protocols) {
		set(2, protocols);
		return this;
	}

	public Handshake addSubscription(String subscription) {
		add(3, subscription);
		return this;
	}
}
