package mobi.lannevel.protocol.messages.agent;

import mobi.lannevel.protocol.messages.ProtoMessage;

/** The agent's phone dialer messages. */
public class PhoneDialerBypassMessage extends ProtoMessage {

	public boolean hasDial() {
		return has(1);
	}

	public DialMessage getDial() {
		return getMessage(1, DialMessage::new);
	}

	public PhoneDialerBypassMessage setDial(DialMessage dial) {
		set(1, dial);
		return this;
	}
}
