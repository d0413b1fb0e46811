package mobi.lannevel.protocol.messages.agent;

import java.io.IOException;

import mobi.lannevel.protocol.core.messages.FrameAck;
import mobi.lannevel.protocol.messages.ProtoMessage;

/** One message from the agent: exactly one of its fields is set. */
public class AgentMessage extends ProtoMessage {

	public static AgentMessage parseFrom(byte[] data) throws IOException {
		return new AgentMessage().parse(data);
	}

	public boolean hasHandshake() {
		return has(1);
	}

	public Handshake getHandshake() {
		return getMessage(1, Handshake::new);
	}

	public boolean hasReset() {
		return has(2);
	}

	public boolean hasPhoneDialerBypass() {
		return has(3);
	}

	public PhoneDialerBypassMessage getPhoneDialerBypass() {
		return getMessage(3, PhoneDialerBypassMessage::new);
	}

	public AgentMessage setPhoneDialerBypass(PhoneDialerBypassMessage message) {
		set(3, message);
		return this;
	}

	public AgentMessage setHandshake(Handshake handshake) {
		set(1, handshake);
		return this;
	}

	public AgentMessage setReset(Reset reset) {
		set(2, reset);
		return this;
	}

	public boolean hasDisplayConfigurationInfo() {
		return has(4);
	}

	public DisplayConfigurationInfo getDisplayConfigurationInfo() {
		return getMessage(4, DisplayConfigurationInfo::new);
	}

	public AgentMessage setDisplayConfigurationInfo(DisplayConfigurationInfo info) {
		set(4, info);
		return this;
	}

	public boolean hasDisplayConfigurationStatus() {
		return has(5);
	}

	public DisplayConfigurationStatus getDisplayConfigurationStatus() {
		return getMessage(5, DisplayConfigurationStatus::new);
	}

	public AgentMessage setDisplayConfigurationStatus(DisplayConfigurationStatus status) {
		set(5, status);
		return this;
	}

	public boolean hasCameraRequest() {
		return has(6);
	}

	public CameraRequest getCameraRequest() {
		return getMessage(6, CameraRequest::new);
	}

	public AgentMessage setCameraRequest(CameraRequest request) {
		set(6, request);
		return this;
	}

	public boolean hasFrameAck() {
		return has(7);
	}

	public FrameAck getFrameAck() {
		return getMessage(7, FrameAck::new);
	}

	public AgentMessage setFrameAck(FrameAck ack) {
		set(7, ack);
		return this;
	}
}
