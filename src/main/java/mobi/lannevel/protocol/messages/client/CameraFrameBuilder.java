package mobi.lannevel.protocol.messages.client;

import mobi.lannevel.protocol.messages.ProtoMessage;

/**
 * Fields: 1 camera id, 2 frame number, 3 width, 4 height, 5 flags, 6 format, 7 time in
 * milliseconds, 8 config info (1 for codec config data), 9 the encoded bytes.
 */
public class CameraFrameBuilder extends ProtoMessage {

	public CameraFrameBuilder setCameraId(int id) {
		set(1, id);
		return this;
	}

	public CameraFrameBuilder setFrameNumber(int frameNumber) {
		set(2, frameNumber);
		return this;
	}

	public CameraFrameBuilder setSize(int width, int height) {
		set(3, width);
		set(4, height);
		return this;
	}

	public CameraFrameBuilder setFlags(int flags) {
		set(5, flags);
		return this;
	}

	public CameraFrameBuilder setFormat(int format) {
		set(6, format);
		return this;
	}

	public CameraFrameBuilder setTime(long timeMillis) {
		set(7, timeMillis);
		return this;
	}

	public CameraFrameBuilder setConfigInfo(int configInfo) {
		set(8, configInfo);
		return this;
	}

	public CameraFrameBuilder setData(byte[] data) {
		set(9, data);
		return this;
	}
}
