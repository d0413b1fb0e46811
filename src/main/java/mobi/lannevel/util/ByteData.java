package mobi.lannevel.util;

import java.util.Arrays;

/**
 * A block of bytes carried in a message.
 */
public class ByteData {

	private final byte[] bytes;

	public ByteData(byte[] bytes) {
		this.bytes = bytes;
	}

	/** Keeps a copy of the first {@code length} bytes. */
	public ByteData(byte[] bytes, int length) {
		this(Arrays.copyOf(bytes, length));
	}

	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public String toString() {
		return bytes.length + " bytes";
	}
}
