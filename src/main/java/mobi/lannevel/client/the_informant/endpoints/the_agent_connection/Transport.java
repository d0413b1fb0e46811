package mobi.lannevel.client.the_informant.endpoints.the_agent_connection;

import android.content.SharedPreferences;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import mobi.lannevel.accountmgr.AccountStore;
import mobi.lannevel.logging.Logger;
import mobi.lannevel.protocol.messages.agent.AgentMessage;

/**
 * The TCP link to the agent, at the host and port in the settings ({@code server-host},
 * {@code agent-port}). Each message is a frame: its length as a 4-byte big-endian int, then the
 * protobuf bytes.
 */
public class Transport {

	private static final String TAG = Transport.class.getSimpleName();

	private static volatile Transport instance;

	private volatile Socket socket;
	private volatile DataOutputStream out;

	public Transport() {
		instance = this;
	}

	/** The transport of the agent connection endpoint that started last. */
	public static Transport getInstance() {
		return instance;
	}

	/** Connects on a thread of its own, which then reads the agent's messages until the link closes. */
	public void connect() {
		SharedPreferences settings = AccountStore.getInstance().getPreferences();
		String host = settings.getString("server-host", "localhost");
		int port = settings.getInt("agent-port", 7002);
		new Thread(() -> run(host, port), "agent-transport").start();
	}

	public void disconnect() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			Logger.debug(TAG, "close: %s", e);
		}
	}

	private void run(String host, int port) {
		TheAgentConnectionEndpoint endpoint = TheAgentConnectionEndpoint.getInstance();
		try (Socket socket = new Socket(host, port)) {
			this.socket = socket;
			out = new DataOutputStream(socket.getOutputStream());
			DataInputStream in = new DataInputStream(socket.getInputStream());
			endpoint.onChannelUp();
			try {
				while (true) {
					byte[] frame = new byte[in.readInt()];
					in.readFully(frame);
					endpoint.handleIncoming(AgentMessage.parseFrom(frame));
				}
			} catch (IOException e) {
				Logger.info(TAG, "The link to the agent closed: %s", e);
			} finally {
				out = null;
				endpoint.onChannelDown();
			}
		} catch (IOException e) {
			Logger.warn(TAG, "Could not reach the agent at %s:%d: %s", host, port, e);
		}
	}

	/** Sends one message as a frame; with no link up, the message is dropped. */
	public void write(byte[] data, int offset, int length) {
		DataOutputStream out = this.out;
		if (out == null) {
			Logger.warn(TAG, "No link to the agent: %d bytes dropped", length);
			return;
		}
		try {
			synchronized (out) {
				out.writeInt(length);
				out.write(data, offset, length);
				out.flush();
			}
		} catch (IOException e) {
			Logger.warn(TAG, "Could not send to the agent: %s", e);
		}
	}
}
