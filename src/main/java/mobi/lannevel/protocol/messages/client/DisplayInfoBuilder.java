package mobi.lannevel.protocol.messages.client;

import mobi.lannevel.protocol.messages.ProtoMessage;

public class DisplayInfoBuilder extends ProtoMessage {

	public DisplayInfoBuilder setWidth(int width) {
		set(1, width);
		return this;
	}

	public DisplayInfoBuilder setHeight(int height) {
		set(2, height);
		return this;
	}

	public DisplayInfoBuilder setDensity(int density) {
		set(3, density);
		return this;
	}
}
