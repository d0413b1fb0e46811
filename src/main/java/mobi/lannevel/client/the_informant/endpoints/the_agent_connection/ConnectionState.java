package mobi.lannevel.client.the_informant.endpoints.the_agent_connection;

/** Where the link to the agent stands. */
public enum ConnectionState {
	Disconnected, Reset, Ready
}
