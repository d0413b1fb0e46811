package mobi.lannevel.client.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;


/** Server to playback channel: a stream starts. */
public class PlaybackStartMessage extends Message {

	public long time;
	public long sampleRate;
	public long channels;
	public int format;

	@Override
	public void write(DataOutputStream out) throws IOException {
		out.writeLong(time);
		out.writeLong(sampleRate);
		out.writeLong(channels);
		out.writeInt(format);
	}

	@Override
	public void read(DataInputStream in) throws IOException {
		time = in.readLong();
		sampleRate = in.readLong();
		channels = in.readLong();
		format = in.readInt();
	}
}
