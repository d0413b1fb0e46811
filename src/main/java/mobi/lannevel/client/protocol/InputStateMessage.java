package mobi.lannevel.client.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;


/** Inputs channel to server: the input state, sent on connect. */
public class InputStateMessage extends Message {

	public int state;

	@Override
	public void write(DataOutputStream out) throws IOException {
		out.writeInt(state);
	}

	@Override
	public void read(DataInputStream in) throws IOException {
		state = in.readInt();
	}
}
