package mobi.lannevel.client.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import mobi.lannevel.util.ByteData;

/**
 * A channel message body. The wire layout is the header (see {@link MessageHeader}) and then the
 * body that {@link #write} makes and {@link #read} takes back, big-endian. A plain {@code Message}
 * has an empty body.
 */
public class Message {

	public void write(DataOutputStream out) throws IOException {
	}

	public void read(DataInputStream in) throws IOException {
	}

	/** Byte data is its length and then its bytes; -1 stands for none. */
	protected static void writeData(DataOutputStream out, ByteData data) throws IOException {
		if (data == null) {
			out.writeInt(-1);
		} else {
			out.writeInt(data.getBytes().length);
			out.write(data.getBytes());
		}
	}

	protected static ByteData readData(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			return null;
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return new ByteData(bytes);
	}

	/** The class name and each public field, for logs. */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(getClass().getSimpleName());
		for (Field field : getClass().getFields()) {
			try {
				s.append(' ').append(field.getName()).append('=').append(field.get(this));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return s.toString();
	}
}
