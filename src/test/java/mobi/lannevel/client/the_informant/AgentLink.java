package mobi.lannevel.client.the_informant;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import mobi.lannevel.accountmgr.AccountStore;
import mobi.lannevel.client.the_informant.endpoints.the_agent_connection.Transport;
import mobi.lannevel.standin.StandInServer;

/** The stand-in server with the app's agent Transport connected to it, and what the server printed. */
public class AgentLink {

    public final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    public final StandInServer server;

    public AgentLink() throws Exception {
        server = new StandInServer(0, 0, new PrintStream(printed, true));
        AccountStore.getInstance().getPreferences().edit().putString("server-host", "localhost")
                .putInt("agent-port", server.getAgentPort()).commit();
    }

    /** Connects the Transport and waits for the app's handshake. */
    public void connect() throws InterruptedException {
        Transport.getInstance().connect();
        awaitPrinted("agent got ClientMessage{1={1=1}}");
    }

    public void close() throws IOException {
        Transport.getInstance().disconnect();
        server.close();
    }

    public void awaitPrinted(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !printed.toString().contains(text); i++) {
            Thread.sleep(50);
        }
        assertTrue(printed.toString(), printed.toString().contains(text));
    }
}
