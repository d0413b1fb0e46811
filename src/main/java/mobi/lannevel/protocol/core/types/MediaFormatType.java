package mobi.lannevel.protocol.core.types;

/** The encoding of a camera frame sent to the agent. */
public enum MediaFormatType {
	MEDIA_FORMAT_H264
}
