package mobi.lannevel.protocol.messages.client;

/** One encoded camera frame for the agent, numbered so that the agent can acknowledge it. */
public final class CameraFrame {

	private CameraFrame() {
	}

	public static CameraFrameBuilder newBuilder() {
		return new CameraFrameBuilder();
	}
}
