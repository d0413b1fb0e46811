package mobi.lannevel.client.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mobi.lannevel.util.ByteData;

/** Record channel to server: the encoding of the data that follows, with optional parameters. */
public class RecordModeMessage extends Message {

	public long time;
	public int mode;
	public ByteData data;

	@Override
	public void write(DataOutputStream out) throws IOException {
		out.writeLong(time);
		out.writeInt(mode);
		writeData(out, data);
	}

	@Override
	public void read(DataInputStream in) throws IOException {
		time = in.readLong();
		mode = in.readInt();
		data = readData(in);
	}
}
