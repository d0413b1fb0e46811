package mobi.lannevel.client.channel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import android.content.SharedPreferences;
import mobi.lannevel.accountmgr.AccountStore;
import mobi.lannevel.client.protocol.AudioContextMessage;
import mobi.lannevel.client.protocol.AudioDeviceMessage;
import mobi.lannevel.client.protocol.KeyModifiersMessage;
import mobi.lannevel.client.protocol.Message;
import mobi.lannevel.client.protocol.MessageHeader;
import mobi.lannevel.client.protocol.MotionAckMessage;
import mobi.lannevel.client.protocol.MouseModifiersMessage;
import mobi.lannevel.client.protocol.PlaybackDataMessage;
import mobi.lannevel.client.protocol.PlaybackModeMessage;
import mobi.lannevel.client.protocol.PlaybackStartMessage;
import mobi.lannevel.client.protocol.RecordStartMessage;
import mobi.lannevel.logging.Logger;

/**
 * A session with the virtual device's server: the Inputs, Playback and Record channels, each on
 * its own socket to the server named by the settings ({@code server-host}, {@code channel-port}).
 * The server greets each socket with its version (UTF string, int code).
 */
public class Session {

	public static final int MAXIMUM_VERSION_CODE = 1;

	private final SharedPreferences settings = AccountStore.getInstance().getPreferences();
	private final long startNanos = System.nanoTime();
	private final List<BaseChannel> channels = Arrays.asList(new InputsChannel((byte) 3),
			new PlaybackChannel((byte) 5), new RecordChannel((byte) 6));

	public boolean getBoolean(String key, boolean defaultValue) {
		return settings.getBoolean(key, defaultValue);
	}

	/** Milliseconds since the session began. */
	public long getTime() {
		return (System.nanoTime() - startNanos) / 1000000L;
	}

	/** Connects each channel on its own thread, which then reads its messages. */
	public void connect() {
		for (BaseChannel channel : channels) {
			new Thread(() -> run(channel), "channel-" + channel.getChannelType()).start();
		}
	}

	public void disconnect() {
		for (BaseChannel channel : channels) {
			channel.disconnect();
		}
	}

	private void run(BaseChannel channel) {
		String host = settings.getString("server-host", "localhost");
		int port = settings.getInt("channel-port", 7001);
		try (Socket socket = new Socket(host, port)) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			String serverVersion = in.readUTF();
			channel.initialize(this, serverVersion, in.readInt(), MAXIMUM_VERSION_CODE);
			channel.connect(socket);
			while (true) {
				MessageHeader header = MessageHeader.read(in);
				byte[] body = new byte[header.getSize()];
				in.readFully(body);
				Message message = decode(channel.getChannelType(), header.getType());
				message.read(new DataInputStream(new ByteArrayInputStream(body)));
				channel.handleMessage(header, message);
			}
		} catch (EOFException e) {
			Logger.info("Session", "Channel %d closed by the server", channel.getChannelType());
		} catch (IOException e) {
			Logger.warn("Session", "Channel %d: %s", channel.getChannelType(), e);
		} finally {
			channel.disconnect();
		}
	}

	/** The message class for a server message on a channel; others have no body to read. */
	static Message decode(int channelType, int messageType) {
		switch (channelType << 8 | messageType) {
		case 0x365:
			return new MouseModifiersMessage();
		case 0x366:
			return new KeyModifiersMessage();
		case 0x36f:
			return new MotionAckMessage();
		case 0x565:
			return new PlaybackDataMessage();
		case 0x566:
			return new PlaybackModeMessage();
		case 0x567:
			return new PlaybackStartMessage();
		case 0x56b:
		case 0x669:
			return new AudioDeviceMessage();
		case 0x56c:
		case 0x66a:
			return new AudioContextMessage();
		case 0x665:
			return new RecordStartMessage();
		default:
			return new Message();
		}
	}
}
