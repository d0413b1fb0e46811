package mobi.lannevel.protocol.messages.client;

import mobi.lannevel.protocol.messages.ProtoMessage;

public class DisplayReportBuilder extends ProtoMessage {

	public DisplayReportBuilder setHandshake(DisplayHandshakeBuilder handshake) {
		set(1, handshake);
		return this;
	}

	public DisplayReportBuilder setPhysicalDisplay(DisplayInfoBuilder display) {
		set(2, display);
		return this;
	}
}
