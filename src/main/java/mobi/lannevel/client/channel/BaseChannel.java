package mobi.lannevel.client.channel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import mobi.lannevel.client.protocol.Message;
import mobi.lannevel.client.protocol.MessageHeader;
import mobi.lannevel.logging.Logger;

/**
 * One channel to the server over its own socket. After the server's greeting the channel sends
 * its link header (channel type and capability bits); then each message is a
 * {@link MessageHeader} and the message body.
 */
public abstract class BaseChannel {

	protected Session session;
	protected Socket socket;

	private final byte type;
	private int capabilities;
	private DataOutputStream out;

	protected BaseChannel(byte type) {
		this.type = type;
	}

	public void addCapability(int capability) {
		capabilities |= 1 << capability;
	}

	public boolean hasCapability(int capability) {
		return (capabilities & (1 << capability)) != 0;
	}

	public void initialize(Session session, String serverVersion, int serverVersionCode,
			int maximumVersionCode) {
		this.session = session;
		Logger.debug("BaseChannel", "Channel %d: server %s (%d), up to %d", type, serverVersion,
				serverVersionCode, maximumVersionCode);
	}

	/** Messages that every channel shares; none so far, so each one is left to the caller. */
	public boolean handleMessage(MessageHeader header, Message message) {
		return false;
	}

	/** Sends the link header on an initialized channel's socket, then calls {@link #onConnect}. */
	void connect(Socket socket) throws IOException {
		this.socket = socket;
		out = new DataOutputStream(socket.getOutputStream());
		synchronized (out) {
			out.writeByte(type);
			out.writeInt(capabilities);
			out.flush();
		}
		onConnect();
	}

	public void onConnect() {
	}

	public void disconnect() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			Logger.debug("BaseChannel", "close: %s", e);
		}
	}

	public abstract byte getChannelType();

	public void send(int messageType, Message message) {
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			message.write(new DataOutputStream(body));
			synchronized (out) {
				new MessageHeader(messageType, body.size()).write(out);
				body.writeTo(out);
				out.flush();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Channel " + type + ": send failed", e);
		}
	}
}
