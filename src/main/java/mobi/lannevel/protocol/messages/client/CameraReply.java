package mobi.lannevel.protocol.messages.client;

/**
 * A camera answer or event: the request's kind (or EVENT, SINGLE, TRIPLE for the camera service's
 * events), its int values and, for parameters, their flattened text.
 */
public final class CameraReply {

	public static final int EVENT = 15;
	public static final int SINGLE = 16;
	public static final int TRIPLE = 17;

	private CameraReply() {
	}

	public static CameraReplyBuilder newBuilder() {
		return new CameraReplyBuilder();
	}
}
