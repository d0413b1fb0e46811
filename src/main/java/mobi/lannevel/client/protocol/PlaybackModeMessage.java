package mobi.lannevel.client.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;


/** Server to playback channel: the playback mode (1 raw, 3 Opus, 4 Opus custom). */
public class PlaybackModeMessage extends Message {

	public int mode;

	@Override
	public void write(DataOutputStream out) throws IOException {
		out.writeInt(mode);
	}

	@Override
	public void read(DataInputStream in) throws IOException {
		mode = in.readInt();
	}
}
