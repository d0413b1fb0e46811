package mobi.lannevel.client.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;


/** Server to playback or record channel: the audio device. */
public class AudioDeviceMessage extends Message {

	public int device;

	@Override
	public void write(DataOutputStream out) throws IOException {
		out.writeInt(device);
	}

	@Override
	public void read(DataInputStream in) throws IOException {
		device = in.readInt();
	}
}
