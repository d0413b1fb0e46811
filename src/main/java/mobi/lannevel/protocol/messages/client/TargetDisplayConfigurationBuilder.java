package mobi.lannevel.protocol.messages.client;

import mobi.lannevel.protocol.messages.ProtoMessage;

public class TargetDisplayConfigurationBuilder extends ProtoMessage {

	public TargetDisplayConfigurationBuilder setDisplayInfo(DisplayInfoBuilder display) {
		set(1, display);
		return this;
	}
}
