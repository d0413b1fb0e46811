package mobi.lannevel.client.the_informant.endpoints.the_agent_connection;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import mobi.lannevel.client.the_informant.ChannelEvent;
import mobi.lannevel.client.the_informant.Endpoint;
import mobi.lannevel.client.the_informant.EndpointRegistry;
import mobi.lannevel.client.the_informant.EventBus;
import mobi.lannevel.client.the_informant.HandshakeCompleteEvent;
import mobi.lannevel.client.the_informant.ProtocolException;
import mobi.lannevel.client.the_informant.Protocol;
import mobi.lannevel.client.the_informant.TargetedMessage;
import mobi.lannevel.client.the_informant.VersionBag;
import mobi.lannevel.protocol.messages.agent.AgentMessage;
import mobi.lannevel.protocol.messages.agent.ProtocolDescriptor;
import mobi.lannevel.protocol.messages.client.ClientMessageBuilder;
import mobi.lannevel.protocol.messages.client.ClientMessage;
import mobi.lannevel.protocol.messages.client.Handshake;
import mobi.lannevel.protocol.messages.client.HandshakeBuilder;
import mobi.lannevel.protocol.messages.client.Ready;
import mobi.lannevel.protocol.messages.client.ReadyBuilder;
import mobi.lannevel.logging.Logger;

/**
 * Owns the link to the agent. Outgoing messages are dropped while blocked is true. Incoming
 * non-handshake messages are forwarded only in the Ready state.
 */
public class TheAgentConnectionEndpoint implements Endpoint
{
	private static final String TAG = TheAgentConnectionEndpoint.class.getSimpleName();

	private static TheAgentConnectionEndpoint instance;

    public static synchronized Endpoint constructEndpoint(EndpointRegistry endpointRegistry) {
    	instance = new TheAgentConnectionEndpoint();
    	return instance;
    }

    public static TheAgentConnectionEndpoint getInstance() {
        if (instance == null) {
			throw new RuntimeException("The endpoint hasn't yet been created");
		}
        return instance;
    }

    private Transport transport;
	/**
	 * Starts blocked, and is unblocked when a TargetedMessage for this class arrives after the
	 * handshake completes.
	 */
	private boolean blocked = true;
	private ConnectionState state = ConnectionState.Disconnected;
	/**
	 * One-byte start. send grows it to the next power of two that fits the message.
	 */
	private ByteBuffer writeBuffer = ByteBuffer.allocate(1);

    private TheAgentConnectionEndpoint() {}

	@Override
	public void onStart() {
		transport = new Transport();
	}

	@Override
	public void onMessage(Object message)
	{
		if (message instanceof TargetedMessage) {
			TargetedMessage targetedMessage = (TargetedMessage) message;

			if (targetedMessage.getTarget() == TheAgentConnectionEndpoint.class) {
				Logger.debug(TAG, "Unblocking traffic to The Agent");

				blocked = false;
			}
    	} else if (message instanceof ChannelEvent) {
        	ChannelEvent channelEvent = (ChannelEvent) message;

        	if (channelEvent.getTarget() == TheAgentConnectionEndpoint.class) {
    			// A channel event addressed to this class restarts the handshake.
    			sendHandshake();
    		}
    	}
		else if (message instanceof ClientMessageBuilder) {
			ClientMessageBuilder wrapper = (ClientMessageBuilder) message;

			EventBus.logMessage(TAG, "Sending: ", wrapper);

			// The message is still logged above even when it is then dropped here.
			if (blocked) {
				Logger.debug(TAG, "Traffic to The Agent is blocked.");
				return;
			}

			send(wrapper);
		}
	}

	/**
	 * The state machine runs Disconnected, then Reset, then Ready. Any other entry order throws.
	 */
	synchronized void onChannelUp() {
		if (state != ConnectionState.Disconnected) {
			throw new RuntimeException("Channel came up but state is not Disconnected");
		}

		Logger.debug(TAG, "The virtual device connected");

		setState(ConnectionState.Reset);

		sendHandshake();
	}

	synchronized void onChannelDown() {
		if (state == ConnectionState.Disconnected) {
			throw new RuntimeException("Channel went down but state is already Disconnected");
		}

		Logger.debug(TAG,"Blocking traffic to The Agent");
		// Blocks traffic before the state changes and before others are told, so that nothing is
		// sent on a dead channel.
		blocked = true;

		Logger.debug(TAG, "The virtual device disconnected");

		setState(ConnectionState.Disconnected);

		ChannelEvent channelEvent = new ChannelEvent(TheAgentConnectionEndpoint.class);
		EventBus.getInstance().post(channelEvent);
	}

	synchronized void handleIncoming(AgentMessage wrapper) {
		if (wrapper.hasHandshake()) {
			if (state == ConnectionState.Disconnected) {
				throw new RuntimeException("Received handshake but state is Disconnected");
			} else if (state == ConnectionState.Ready) {
				Logger.debug(TAG, "Ignoring superfluous handshake message");
			} else {

				String version = wrapper.getHandshake().hasVersion() ? Integer.toString(wrapper.getHandshake().getVersion()) : "unknown"; //$NON-NLS-1$
				Logger.debug(TAG, "Received a handshake message, version " + version);

				// Moves to Ready before sending Ready and posting the event, so that repeated
				// handshakes are ignored.
				setState(ConnectionState.Ready);
				sendReady();

				VersionBag versions = new VersionBag(TheAgentConnectionEndpoint.class);

				if (wrapper.getHandshake().hasProtocolList()) {
					for (ProtocolDescriptor protocol : wrapper.getHandshake().getProtocolList().getProtocolsList()) {
						try {
							// Descriptors that fail to parse are skipped, and the other protocols
							// are still offered.
							versions.add(new Protocol(protocol));
						} catch (ProtocolException protocolException) {
						}
					}
				}

				List<String> subscriptions = wrapper.getHandshake().getSubscriptionList();
				// Guards a null list so that event consumers always receive a list.
				if (subscriptions == null) {
					subscriptions = new ArrayList<String>(0);
				}

				HandshakeCompleteEvent handshakeCompleteEvent = new HandshakeCompleteEvent(TheAgentConnectionEndpoint.class, versions, subscriptions);
				EventBus.getInstance().post(handshakeCompleteEvent);
			}
		} else if (wrapper.hasReset()) {
			if (state == ConnectionState.Disconnected) {
				throw new RuntimeException("Got a Reset message but state is already Disconnected");
			}

			Logger.debug(TAG, "Blocking traffic to The Agent");
			// A reset blocks traffic and restarts the handshake while the channel stays up.
			// Listeners are told through a ChannelEvent so they can drop negotiated versions.
			blocked = true;

			Logger.debug(TAG, "The virtual device disconnected");
			setState(ConnectionState.Reset);
			sendHandshake();

			ChannelEvent channelEvent = new ChannelEvent(TheAgentConnectionEndpoint.class);
			EventBus.getInstance().post(channelEvent);

		}
		else {
			if (state == ConnectionState.Ready) {
				// The packet is neither a Handshake nor a Reset packet and we are ready,
				// so assume it is a regular message we should pass on to the next
				// layer.
				EventBus.getInstance().post(wrapper);
			} else {
				Logger.debug(TAG, "Ignoring unexpected message");
			}
		}
	}

	private void sendHandshake() {
		HandshakeBuilder handshake = Handshake.newBuilder();
		handshake.setVersion(1);

		ClientMessageBuilder wrapper = ClientMessage.newBuilder();
		wrapper.setHandshake(handshake);

		Logger.debug(TAG, "Sending the handshake message");

		send(wrapper);
	}

	private void sendReady() {
		ReadyBuilder ready = Ready.newBuilder();
		ready.setProtocolList(EventBus.getVersions(TheAgentConnectionEndpoint.class).toProtocolList());

		ClientMessageBuilder wrapper = ClientMessage.newBuilder();
		wrapper.setReady(ready);

		Logger.debug(TAG, "Sending the ready message");

		send(wrapper);
	}

	private synchronized void setState(ConnectionState state) {
		Logger.debug(TAG, "Moving to state " + state);
		this.state = state;
	}

	private synchronized void send(ClientMessageBuilder payload) {
		ClientMessage message = payload.build();

		// TODO Get rid of all of this buffer creation at some point.
		int messageSize = message.getSerializedSize();
		if (messageSize > writeBuffer.capacity()) {
			// Rounds up to a power of two. For example, 300 gives highestOneBit 256, which is
			// shifted to 512. An exact 256 stays 256.
			int newSize = Integer.highestOneBit(messageSize);

			if (newSize < messageSize) {
				newSize <<= 1;
			}

			// still too small only if the shift overflowed
			if (newSize < messageSize) {
				String error = "Cannot allocate a new buffer to contain a message of length " + messageSize;
				Logger.error(TAG, error);
				throw new RuntimeException(error);
			}

			Logger.debug(TAG, "Reallocating write buffer: " + writeBuffer.capacity() + " -> [" + messageSize + "] -> " + newSize);
			writeBuffer = ByteBuffer.allocate(newSize);
		}

		((Buffer) writeBuffer).clear();

		// Serializes into the buffer's backing array. The limit is then set to the message size,
		// so only those bytes are written to the transport.
		com.google.protobuf.CodedOutputStream stream = com.google.protobuf.CodedOutputStream.newInstance(writeBuffer.array(), 0, writeBuffer.capacity());
		try {
			message.writeTo(stream);
		} catch (IOException exception) {
			throw new RuntimeException("Could not serialize a message to the output stream");
		}

		((Buffer) writeBuffer).limit(message.getSerializedSize());

		transport.write(writeBuffer.array(), 0, writeBuffer.limit());
	}
}
