package mobi.lannevel.client.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;


/** Server to inputs channel: the mouse modifier state. */
public class MouseModifiersMessage extends Message {

	public int modifiers;

	@Override
	public void write(DataOutputStream out) throws IOException {
		out.writeInt(modifiers);
	}

	@Override
	public void read(DataInputStream in) throws IOException {
		modifiers = in.readInt();
	}
}
