package mobi.lannevel.client.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;


/** Record channel to server: the time at which recording starts. */
public class RecordStartMarkMessage extends Message {

	public long time;

	@Override
	public void write(DataOutputStream out) throws IOException {
		out.writeLong(time);
	}

	@Override
	public void read(DataInputStream in) throws IOException {
		time = in.readLong();
	}
}
