package mobi.lannevel.client.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The header in front of each channel message: the message type (short) and the body size (int).
 */
public class MessageHeader {

	private final int type;
	private final int size;

	public MessageHeader(int type, int size) {
		this.type = type;
		this.size = size;
	}

	public int getType() {
		return type;
	}

	public int getSize() {
		return size;
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeShort(type);
		out.writeInt(size);
	}

	public static MessageHeader read(DataInputStream in) throws IOException {
		int type = in.readUnsignedShort();
		return new MessageHeader(type, in.readInt());
	}
}
