package mobi.lannevel.client.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;


/** Inputs channel to server: the mouse position. */
public class MousePositionMessage extends Message {

	public int x;
	public int y;
	public int state;
	public byte flags;

	@Override
	public void write(DataOutputStream out) throws IOException {
		out.writeInt(x);
		out.writeInt(y);
		out.writeInt(state);
		out.writeByte(flags);
	}

	@Override
	public void read(DataInputStream in) throws IOException {
		x = in.readInt();
		y = in.readInt();
		state = in.readInt();
		flags = in.readByte();
	}
}
