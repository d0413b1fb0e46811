/*
 * STAND-IN: the virtual device's server, which can't be had here. A plain program on this
 * machine that speaks the app's wire formats: it takes one command per line on stdin, sends the
 * matching message, and prints every message that the app sends, decoded.
 *
 *   java ... mobi.lannevel.standin.StandInServer <channel-port> <agent-port>
 *
 * The agent link carries frames (a 4-byte length, then a protobuf message); it prints each client
 * message by field number, nested messages in braces.
 */
package mobi.lannevel.standin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import mobi.lannevel.client.audio.Opus;
import mobi.lannevel.client.protocol.AudioContextMessage;
import mobi.lannevel.client.protocol.AudioDeviceMessage;
import mobi.lannevel.client.protocol.InputStateMessage;
import mobi.lannevel.client.protocol.KeyModifiersMessage;
import mobi.lannevel.client.protocol.Message;
import mobi.lannevel.client.protocol.MessageHeader;
import mobi.lannevel.client.protocol.MotionAckMessage;
import mobi.lannevel.client.protocol.MousePositionMessage;
import mobi.lannevel.client.protocol.MouseModifiersMessage;
import mobi.lannevel.client.protocol.PlaybackDataMessage;
import mobi.lannevel.client.protocol.PlaybackModeMessage;
import mobi.lannevel.client.protocol.PlaybackStartMessage;
import mobi.lannevel.client.protocol.RecordDataMessage;
import mobi.lannevel.client.protocol.RecordModeMessage;
import mobi.lannevel.client.protocol.RecordStartMarkMessage;
import mobi.lannevel.client.protocol.RecordStartMessage;
import mobi.lannevel.protocol.core.messages.FrameAck;
import mobi.lannevel.protocol.messages.agent.AgentMessage;
import mobi.lannevel.protocol.messages.agent.CameraRequest;
import mobi.lannevel.protocol.messages.agent.DialMessage;
import mobi.lannevel.protocol.messages.agent.DisplayConfigurationInfo;
import mobi.lannevel.protocol.messages.agent.DisplayConfigurationStatus;
import mobi.lannevel.protocol.messages.agent.PhoneDialerBypassMessage;
import mobi.lannevel.protocol.messages.agent.Handshake;
import mobi.lannevel.protocol.messages.agent.ProtocolDescriptor;
import mobi.lannevel.protocol.messages.agent.ProtocolList;
import mobi.lannevel.protocol.messages.agent.Reset;
import mobi.lannevel.protocol.messages.agent.VirtualDisplay;
import mobi.lannevel.protocol.messages.client.ClientMessage;
import mobi.lannevel.util.ByteData;

public class StandInServer {

	/** One stdin command: its words after the name. */
	interface Command {
		void run(String[] args) throws IOException;
	}

	/** The camera requests by name, in the order of their kinds (1 up). */
	static final java.util.List<String> CAMERA_REQUESTS = java.util.Arrays.asList("count", "info", "infos", "state",
			"parameters", "set-parameters", "orientation", "open", "zoom", "exposure", "preview-format",
			"preview-size", "frame-rate", "display-rotation");

	final PrintStream out;
	final Map<String, Command> commands = new TreeMap<>();
	private final ServerSocket channelServer;
	private final ServerSocket agentServer;
	private volatile DataOutputStream agent;
	private final Map<Integer, DataOutputStream> channels = new ConcurrentHashMap<>();
	private final long startMillis = System.currentTimeMillis();

	private int playbackMode;
	private long playbackRate;
	private int playbackChannels;
	private int opusEncoder;
	private int customMode;
	private int customEncoder;
	private long tonePhase;

	public StandInServer(int channelPort, int agentPort, PrintStream out) throws IOException {
		this.out = out;
		channelServer = new ServerSocket(channelPort, 50, InetAddress.getLoopbackAddress());
		agentServer = new ServerSocket(agentPort, 50, InetAddress.getLoopbackAddress());
		addChannelCommands();
		addAgentCommands();
		accept(channelServer, this::serveChannel);
		accept(agentServer, this::serveAgent);
	}

	public int getChannelPort() {
		return channelServer.getLocalPort();
	}

	public int getAgentPort() {
		return agentServer.getLocalPort();
	}

	interface Service {
		void serve(Socket socket) throws IOException;
	}

	void accept(ServerSocket server, Service service) {
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Thread(() -> {
						try (Socket s = socket) {
							service.serve(s);
						} catch (IOException e) {
							out.println("link closed: " + e.getMessage());
						}
					}).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Runs one stdin line. */
	public synchronized void command(String line) {
		String[] words = line.trim().split("\\s+");
		Command command = commands.get(words[0]);
		if (command == null) {
			out.println("commands: " + commands.keySet());
			return;
		}
		String[] args = new String[words.length - 1];
		System.arraycopy(words, 1, args, 0, args.length);
		try {
			command.run(args);
		} catch (IOException | RuntimeException e) {
			out.println(words[0] + " failed: " + e);
		}
	}

	public void close() throws IOException {
		channelServer.close();
		agentServer.close();
		if (agent != null) {
			agent.close();
		}
	}

	// The agent link: frames of protobuf messages.

	private void serveAgent(Socket socket) throws IOException {
		agent = new DataOutputStream(socket.getOutputStream());
		out.println("agent up");
		DataInputStream in = new DataInputStream(socket.getInputStream());
		try {
			while (true) {
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				out.println("agent got " + ClientMessage.parseFrom(frame));
			}
		} finally {
			agent = null;
			out.println("agent down");
		}
	}

	void sendAgent(AgentMessage message) throws IOException {
		DataOutputStream output = agent;
		if (output == null) {
			throw new IOException("the agent link is not up");
		}
		byte[] frame = message.toByteArray();
		synchronized (output) {
			output.writeInt(frame.length);
			output.write(frame);
			output.flush();
		}
	}

	/**
	 * handshake VERSION [NAME=MAJOR.MINOR,... ...] [SUBSCRIPTION ...]; reset; dial [NUMBER [editable]];
	 * display-info CURRENT [AVAILABLE,...] [BEST,...]; display-handshake; activity-up;
	 * camera REQUEST [ID [ARGUMENT [PARAMETERS]]], REQUEST one of CAMERA_REQUESTS; frame-ack ID FRAME;
	 * agent-close.
	 */
	private void addAgentCommands() {
		commands.put("handshake", a -> {
			Handshake handshake = new Handshake().setVersion(number(a, 0, 1));
			ProtocolList protocols = new ProtocolList();
			for (int i = 1; i < a.length; i++) {
				String[] protocol = a[i].split("=", 2);
				if (protocol.length == 1) {
					handshake.addSubscription(a[i]);
					continue;
				}
				ProtocolDescriptor descriptor = new ProtocolDescriptor().setName(protocol[0]);
				for (String version : protocol[1].split(",")) {
					descriptor.addVersions(version);
				}
				protocols.addProtocols(descriptor);
			}
			sendAgent(new AgentMessage().setHandshake(handshake.setProtocolList(protocols)));
		});
		commands.put("reset", a -> sendAgent(new AgentMessage().setReset(new Reset())));
		commands.put("dial", a -> {
			DialMessage dial = new DialMessage();
			if (a.length > 0) {
				dial.setPhoneNumber(a[0]);
			}
			if (a.length > 1) {
				dial.setEditable(a[1].equals("editable"));
			}
			sendAgent(new AgentMessage().setPhoneDialerBypass(new PhoneDialerBypassMessage().setDial(dial)));
		});
		// Each display as WIDTHxHEIGHTxDENSITY.
		commands.put("display-info", a -> {
			DisplayConfigurationInfo info = new DisplayConfigurationInfo().setCurrent(display(a[0]));
			for (String available : a.length > 1 ? a[1].split(",") : new String[0]) {
				info.addAvailable(display(available));
			}
			for (String best : a.length > 2 ? a[2].split(",") : new String[0]) {
				info.addBest(display(best));
			}
			sendAgent(new AgentMessage().setDisplayConfigurationInfo(info));
		});
		commands.put("display-handshake", a -> sendAgent(new AgentMessage()
				.setDisplayConfigurationStatus(new DisplayConfigurationStatus().setHandshake())));
		commands.put("activity-up", a -> sendAgent(new AgentMessage()
				.setDisplayConfigurationStatus(new DisplayConfigurationStatus().setActivityUp())));
		commands.put("camera", a -> {
			CameraRequest request = new CameraRequest().setKind(CAMERA_REQUESTS.indexOf(a[0]) + 1)
					.setCameraId(number(a, 1, 0)).setArgument(number(a, 2, 0));
			if (a.length > 3) {
				request.setParameters(a[3]);
			}
			sendAgent(new AgentMessage().setCameraRequest(request));
		});
		commands.put("frame-ack", a -> sendAgent(new AgentMessage()
				.setFrameAck(new FrameAck().setCameraId(number(a, 0, 0)).setFrameNumber(number(a, 1, 0)))));
		commands.put("agent-close", a -> {
			if (agent != null) {
				agent.close();
			}
		});
	}

	private static VirtualDisplay display(String text) {
		String[] sizes = text.split("x");
		return new VirtualDisplay().setWidth(Integer.parseInt(sizes[0])).setHeight(Integer.parseInt(sizes[1]))
				.setDensity(Integer.parseInt(sizes[2]));
	}

	// The channels: greeting, link header, then header + body messages.

	private void serveChannel(Socket socket) throws IOException {
		DataOutputStream output = new DataOutputStream(socket.getOutputStream());
		output.writeUTF("stand-in 1.0");
		output.writeInt(1);
		output.flush();
		DataInputStream in = new DataInputStream(socket.getInputStream());
		int type = in.readByte();
		out.println("channel " + type + " up, capabilities 0x" + Integer.toHexString(in.readInt()));
		channels.put(type, output);
		try {
			while (true) {
				MessageHeader header = MessageHeader.read(in);
				byte[] body = new byte[header.getSize()];
				in.readFully(body);
				out.println("channel " + type + " got " + header.getType() + ": " + decode(type, header.getType(), body));
			}
		} finally {
			channels.remove(type);
			out.println("channel " + type + " down");
		}
	}

	private static String decode(int channelType, int messageType, byte[] body) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		Message message;
		switch (channelType << 8 | messageType) {
		case 0x374: {
			StringBuilder entries = new StringBuilder("ModifierEntries for channel " + in.readByte());
			while (in.available() > 0) {
				entries.append(' ').append(in.readShort()).append('/').append(in.readShort()).append('=').append(in.readInt());
			}
			return entries.toString();
		}
		case 0x367:
			message = new InputStateMessage();
			break;
		case 0x370:
			message = new MousePositionMessage();
			break;
		case 0x666:
			message = new RecordModeMessage();
			break;
		case 0x667:
			message = new RecordStartMarkMessage();
			break;
		case 0x665:
			message = new RecordDataMessage();
			break;
		default:
			return body.length + " bytes";
		}
		message.read(in);
		return message.toString();
	}

	private void send(int channelType, int messageType, Message message) throws IOException {
		DataOutputStream output = channels.get(channelType);
		if (output == null) {
			throw new IOException("channel " + channelType + " is not up");
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		message.write(new DataOutputStream(body));
		synchronized (output) {
			new MessageHeader(messageType, body.size()).write(output);
			body.writeTo(output);
			output.flush();
		}
	}

	private long now() {
		return System.currentTimeMillis() - startMillis;
	}

	private static int number(String[] args, int index, int defaultValue) {
		return args.length > index ? Integer.parseInt(args[index]) : defaultValue;
	}

	private void addChannelCommands() {
		commands.put("mouse-modifiers", a -> {
			MouseModifiersMessage m = new MouseModifiersMessage();
			m.modifiers = number(a, 0, 0);
			send(3, 0x65, m);
		});
		commands.put("key-modifiers", a -> {
			KeyModifiersMessage m = new KeyModifiersMessage();
			m.modifiers = number(a, 0, 0);
			send(3, 0x66, m);
		});
		commands.put("motion-ack", a -> send(3, 0x6f, new MotionAckMessage()));
		commands.put("playback-mode", a -> {
			PlaybackModeMessage m = new PlaybackModeMessage();
			m.mode = playbackMode = number(a, 0, 1);
			send(5, 0x66, m);
		});
		commands.put("playback-start", a -> {
			PlaybackStartMessage m = new PlaybackStartMessage();
			m.time = now();
			m.sampleRate = playbackRate = number(a, 0, 48000);
			m.channels = playbackChannels = number(a, 1, 2);
			m.format = number(a, 2, 1);
			makeEncoder();
			send(5, 0x67, m);
		});
		commands.put("playback-data", a -> {
			for (int i = number(a, 0, 1); i > 0; i--) {
				PlaybackDataMessage m = new PlaybackDataMessage();
				m.time = now();
				m.data = toneFrame();
				send(5, 0x65, m);
			}
		});
		commands.put("playback-stop", a -> send(5, 0x68, new Message()));
		commands.put("playback-device", a -> send(5, 0x6b, device(number(a, 0, 0))));
		commands.put("playback-context", a -> send(5, 0x6c, context(number(a, 0, 0))));
		commands.put("record-start", a -> {
			RecordStartMessage m = new RecordStartMessage();
			m.sampleRate = number(a, 0, 48000);
			m.channels = number(a, 1, 1);
			m.format = number(a, 2, 1);
			send(6, 0x65, m);
		});
		commands.put("record-stop", a -> send(6, 0x66, new Message()));
		commands.put("record-device", a -> send(6, 0x69, device(number(a, 0, 0))));
		commands.put("record-context", a -> send(6, 0x6a, context(number(a, 0, 0))));
	}

	private static AudioDeviceMessage device(int device) {
		AudioDeviceMessage m = new AudioDeviceMessage();
		m.device = device;
		return m;
	}

	private static AudioContextMessage context(int context) {
		AudioContextMessage m = new AudioContextMessage();
		m.context = context;
		return m;
	}

	/** The encoder for the current playback mode and stream: 3 Opus, 4 Opus custom. */
	private void makeEncoder() {
		if (opusEncoder != 0) {
			Opus.opus_encoder_destroy(opusEncoder);
			opusEncoder = 0;
		}
		if (customEncoder != 0) {
			Opus.opus_custom_encoder_destroy(customEncoder);
			Opus.opus_custom_mode_destroy(customMode);
			customEncoder = 0;
		}
		if (playbackMode == 3) {
			opusEncoder = Opus.opus_encoder_create((int) playbackRate, playbackChannels, 2049);
		} else if (playbackMode == 4) {
			int[] error = new int[1];
			customMode = Opus.opus_custom_mode_create((int) playbackRate, 256, error);
			customEncoder = Opus.opus_custom_encoder_create(customMode, playbackChannels, error);
		}
	}

	/**
	 * One frame of a 440 Hz tone in the playback mode: raw 16-bit little-endian PCM (10 ms), an
	 * Opus packet (10 ms) or an Opus custom packet (256 samples).
	 */
	private ByteData toneFrame() {
		int samples = playbackMode == 4 ? 256 : (int) (playbackRate / 100);
		short[] pcm = new short[samples * playbackChannels];
		for (int i = 0; i < samples; i++, tonePhase++) {
			short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * tonePhase / playbackRate));
			for (int c = 0; c < playbackChannels; c++) {
				pcm[i * playbackChannels + c] = value;
			}
		}
		byte[] packet = new byte[4000];
		switch (playbackMode) {
		case 3:
			return new ByteData(packet, Opus.opus_encode(opusEncoder, pcm, samples, packet, packet.length));
		case 4:
			return new ByteData(packet, Opus.opus_custom_encode(customEncoder, pcm, samples, packet, packet.length));
		default:
			byte[] raw = new byte[pcm.length * 2];
			for (int i = 0; i < pcm.length; i++) {
				raw[2 * i] = (byte) pcm[i];
				raw[2 * i + 1] = (byte) (pcm[i] >> 8);
			}
			return new ByteData(raw);
		}
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), System.out);
		System.out.println("stand-in server: channels on " + server.getChannelPort() + ", agent on " + server.getAgentPort());
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		for (String line = stdin.readLine(); line != null; line = stdin.readLine()) {
			if (!line.isBlank()) {
				server.command(line);
			}
		}
		server.close();
		System.exit(0);
	}
}
