package mobi.lannevel.protocol.messages.agent;

import mobi.lannevel.protocol.messages.ProtoMessage;

/** The agent's display status: its handshake, or the virtual device's activity coming up. */
public class DisplayConfigurationStatus extends ProtoMessage {

	public boolean hasHandshake() {
		return has(1);
	}

	public boolean hasActivityUp() {
		return has(2);
	}

	public DisplayConfigurationStatus setHandshake() {
		set(1, true);
		return this;
	}

	public DisplayConfigurationStatus setActivityUp() {
		set(2, true);
		return this;
	}
}
