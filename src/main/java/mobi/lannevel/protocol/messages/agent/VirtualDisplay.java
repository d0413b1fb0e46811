package mobi.lannevel.protocol.messages.agent;

import mobi.lannevel.protocol.messages.ProtoMessage;

/** One configuration of the virtual display: its size in pixels and its density. */
public class VirtualDisplay extends ProtoMessage {

	public int getWidth() {
		return getInt(1);
	}

	public int getHeight() {
		return getInt(2);
	}

	public int getDensity() {
		return getInt(3);
	}

	public VirtualDisplay setWidth(int width) {
		set(1, width);
		return this;
	}

	public VirtualDisplay setHeight(int height) {
		set(2, height);
		return this;
	}

	public VirtualDisplay setDensity(int density) {
		set(3, density);
		return this;
	}
}
