package mobi.lannevel.protocol.messages.agent;

import mobi.lannevel.protocol.messages.ProtoMessage;

/**
 * The agent's camera query: which one, the camera id, an argument (the preview size index, the
 * open version or the display rotation) and, for a set, the flattened parameters. The answer
 * ({@code CameraReply}) carries the same kind.
 */
public class CameraRequest extends ProtoMessage {

	public static final int GET_NUMBER_OF_CAMERAS = 1;
	public static final int GET_CAMERA_INFO = 2;
	public static final int GET_CAMERA_INFOS = 3;
	public static final int GET_CAMERA_STATE = 4;
	public static final int GET_PARAMETERS = 5;
	public static final int SET_PARAMETERS = 6;
	public static final int GET_CAMERA_ORIENTATION = 7;
	public static final int OPEN_CAMERA = 8;
	public static final int GET_ZOOM_LEVEL = 9;
	public static final int GET_EXPOSURE = 10;
	public static final int GET_PREVIEW_FORMAT = 11;
	public static final int QUERY_PREVIEW_SIZE = 12;
	public static final int GET_FRAME_RATE = 13;
	public static final int SET_DISPLAY_ROTATION = 14;

	public int getKind() {
		return getInt(1);
	}

	public int getCameraId() {
		return getInt(2);
	}

	public int getArgument() {
		return getInt(3);
	}

	public String getParameters() {
		return getString(4);
	}

	public CameraRequest setKind(int kind) {
		set(1, kind);
		return this;
	}

	public CameraRequest setCameraId(int id) {
		set(2, id);
		return this;
	}

	public CameraRequest setArgument(int argument) {
		set(3, argument);
		return this;
	}

	public CameraRequest setParameters(String parameters) {
		set(4, parameters);
		return this;
	}
}
