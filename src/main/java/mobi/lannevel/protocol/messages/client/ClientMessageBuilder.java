package mobi.lannevel.protocol.messages.client;

import java.io.IOException;

import mobi.lannevel.protocol.messages.ProtoMessage;

/** Builds a {@link ClientMessage}: one field a kind of message to the agent. */
public class ClientMessageBuilder extends ProtoMessage {

	public ClientMessageBuilder setHandshake(HandshakeBuilder handshake) {
		set(1, handshake);
		return this;
	}

	public ClientMessageBuilder setReady(ReadyBuilder ready) {
		set(2, ready);
		return this;
	}

	public ClientMessageBuilder setDisplayReport(DisplayReportBuilder report) {
		set(3, report);
		return this;
	}

	public ClientMessageBuilder setTargetDisplayConfiguration(TargetDisplayConfigurationBuilder target) {
		set(4, target);
		return this;
	}

	public ClientMessageBuilder setCameraReply(CameraReplyBuilder reply) {
		set(5, reply);
		return this;
	}

	public ClientMessageBuilder setCameraFrame(CameraFrameBuilder frame) {
		set(6, frame);
		return this;
	}

	public ClientMessage build() {
		try {
			return ClientMessage.parseFrom(toByteArray());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
