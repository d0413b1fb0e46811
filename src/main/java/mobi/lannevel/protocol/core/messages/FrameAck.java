package mobi.lannevel.protocol.core.messages;

import mobi.lannevel.protocol.messages.ProtoMessage;

/** The agent's acknowledgement of a camera frame: the camera and the frame's number. */
public class FrameAck extends ProtoMessage {

	public int getCameraId() {
		return getInt(1);
	}

	public int getFrameNumber() {
		return getInt(2);
	}

	public FrameAck setCameraId(int id) {
		set(1, id);
		return this;
	}

	public FrameAck setFrameNumber(int frameNumber) {
		set(2, frameNumber);
		return this;
	}
}
