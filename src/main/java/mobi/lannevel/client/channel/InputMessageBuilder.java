package mobi.lannevel.client.channel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mobi.lannevel.client.protocol.Message;

/**
 * Builds an input message for a channel type: the type byte, then (short, short, int) entries.
 */
public class InputMessageBuilder {

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(bytes);

	public InputMessageBuilder(BaseChannel channel, byte channelType) {
		bytes.write(channelType);
	}

	public void add(short kind, short key, int value) {
		try {
			out.writeShort(kind);
			out.writeShort(key);
			out.writeInt(value);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public Message build() {
		final byte[] body = bytes.toByteArray();
		return new Message() {
			@Override
			public void write(DataOutputStream target) throws IOException {
				target.write(body);
			}
		};
	}
}
