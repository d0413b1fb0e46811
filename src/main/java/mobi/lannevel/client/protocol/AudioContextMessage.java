package mobi.lannevel.client.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;


/** Server to playback or record channel: the audio context. */
public class AudioContextMessage extends Message {

	public int context;

	@Override
	public void write(DataOutputStream out) throws IOException {
		out.writeInt(context);
	}

	@Override
	public void read(DataInputStream in) throws IOException {
		context = in.readInt();
	}
}
