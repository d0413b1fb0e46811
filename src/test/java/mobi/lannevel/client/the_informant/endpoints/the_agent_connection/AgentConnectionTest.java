package mobi.lannevel.client.the_informant.endpoints.the_agent_connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mobi.lannevel.client.the_informant.AgentLink;
import mobi.lannevel.client.the_informant.ChannelEvent;
import mobi.lannevel.client.the_informant.Endpoint;
import mobi.lannevel.client.the_informant.EventBus;
import mobi.lannevel.client.the_informant.HandshakeCompleteEvent;
import mobi.lannevel.client.the_informant.Protocol;
import mobi.lannevel.client.the_informant.ProtocolVersion;
import mobi.lannevel.protocol.messages.agent.AgentMessage;
import mobi.lannevel.protocol.messages.client.ClientMessage;
import mobi.lannevel.protocol.messages.client.Handshake;
import mobi.lannevel.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The agent connection, started by the application, over loopback against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AgentConnectionTest {

    private AgentLink link;
    private ByteArrayOutputStream printed;
    private final BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
    private StandInServer server;

    @Before
    public void connect() throws Exception {
        link = new AgentLink();
        server = link.server;
        printed = link.printed;
        EventBus.getVersions(TheAgentConnectionEndpoint.class).add(new Protocol("Test",
                Arrays.asList(new ProtocolVersion(1, 0), new ProtocolVersion(2, 0))));
        EventBus.getInstance().addEndpoint(new Endpoint() {
            public void onStart() {
            }

            public void onMessage(Object message) {
                heard.add(message);
            }
        });
        link.connect();
    }

    @After
    public void close() throws Exception {
        link.close();
    }

    @Test
    public void handshakeReadiesAndUnblocksTraffic() throws Exception {
        sendVersion(7);
        server.command("handshake 3 Test=1.0,2.0,3.0 Other=1.0 displays");
        awaitPrinted("{1=\"Test\" 2=\"1.0\" 2=\"2.0\"}}}}");
        HandshakeCompleteEvent complete = next(HandshakeCompleteEvent.class);
        assertEquals(TheAgentConnectionEndpoint.class, complete.getTarget());
        assertEquals(new ProtocolVersion(2, 0), new Protocol("Test", Collections.singletonList(new ProtocolVersion(2, 0)))
                .negotiate(complete.getPayload().get("Test")));
        assertNotNull(complete.getPayload().get("Other"));
        assertEquals(Collections.singletonList("displays"), complete.getSubscriptions());

        sendVersion(8);
        awaitPrinted("agent got ClientMessage{1={1=8}}");
        assertFalse("sent while blocked", printed.toString().contains("1=7"));

        char[] name = new char[5000];
        Arrays.fill(name, 'n');
        EventBus.getInstance().send(ClientMessage.newBuilder().setReady(
                mobi.lannevel.protocol.messages.client.Ready.newBuilder().setProtocolList(
                        new mobi.lannevel.protocol.messages.agent.ProtocolList().addProtocols(
                                new mobi.lannevel.protocol.messages.agent.ProtocolDescriptor().setName(new String(name))))));
        awaitPrinted(new String(name) + "\"}}}}");
    }

    @Test
    public void otherAgentMessagesAreForwardedOnlyWhenReady() throws Exception {
        AgentMessage other = AgentMessage.parseFrom(new byte[] {0x4a, 0});
        TheAgentConnectionEndpoint endpoint = TheAgentConnectionEndpoint.getInstance();
        endpoint.handleIncoming(other);
        server.command("handshake 1");
        next(HandshakeCompleteEvent.class);
        endpoint.handleIncoming(other);
        assertEquals(other, next(AgentMessage.class));
    }

    @Test
    public void resetAndChannelDownBlockAndTellTheEndpoints() throws Exception {
        server.command("handshake 1");
        next(HandshakeCompleteEvent.class);
        server.command("reset");
        assertEquals(TheAgentConnectionEndpoint.class, next(ChannelEvent.class).getTarget());
        sendVersion(9);
        server.command("handshake 1");
        next(HandshakeCompleteEvent.class);
        assertFalse("sent after reset", printed.toString().contains("1=9"));

        server.command("agent-close");
        assertEquals(TheAgentConnectionEndpoint.class, next(ChannelEvent.class).getTarget());
        awaitPrinted("agent down");
    }

    private static void sendVersion(int version) {
        EventBus.getInstance().send(ClientMessage.newBuilder().setHandshake(Handshake.newBuilder().setVersion(version)));
    }

    private <T> T next(Class<T> type) throws InterruptedException {
        Object message;
        do {
            message = heard.poll(5, TimeUnit.SECONDS);
            assertNotNull("no " + type.getSimpleName(), message);
        } while (message instanceof mobi.lannevel.protocol.messages.client.ClientMessageBuilder);
        assertEquals(type, message.getClass());
        return type.cast(message);
    }

    private void awaitPrinted(String text) throws InterruptedException {
        link.awaitPrinted(text);
    }
}
