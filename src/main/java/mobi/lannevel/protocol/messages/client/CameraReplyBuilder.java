package mobi.lannevel.protocol.messages.client;

import mobi.lannevel.protocol.messages.ProtoMessage;

public class CameraReplyBuilder extends ProtoMessage {

	public CameraReplyBuilder setKind(int kind) {
		set(1, kind);
		return this;
	}

	public CameraReplyBuilder addValue(int value) {
		add(2, value);
		return this;
	}

	public CameraReplyBuilder setText(String text) {
		set(3, text);
		return this;
	}
}
