package mobi.lannevel.client.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;


/** Server to record channel: start recording with these parameters. */
public class RecordStartMessage extends Message {

	public long sampleRate;
	public long channels;
	public int format;

	@Override
	public void write(DataOutputStream out) throws IOException {
		out.writeLong(sampleRate);
		out.writeLong(channels);
		out.writeInt(format);
	}

	@Override
	public void read(DataInputStream in) throws IOException {
		sampleRate = in.readLong();
		channels = in.readLong();
		format = in.readInt();
	}
}
