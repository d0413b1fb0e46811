package mobi.lannevel.client.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mobi.lannevel.util.ByteData;

/** Record channel to server: recorded audio (raw PCM or Opus, by the mode). */
public class RecordDataMessage extends Message {

	public long time;
	public ByteData data;

	@Override
	public void write(DataOutputStream out) throws IOException {
		out.writeLong(time);
		writeData(out, data);
	}

	@Override
	public void read(DataInputStream in) throws IOException {
		time = in.readLong();
		data = readData(in);
	}
}
