package mobi.lannevel.client.the_informant;

import java.util.LinkedHashMap;
import java.util.Map;

import mobi.lannevel.protocol.messages.agent.ProtocolList;

/** The protocols offered on one connection, by name. */
public class VersionBag {

	private final Class<?> connection;
	private final Map<String, Protocol> protocols = new LinkedHashMap<>();

	public VersionBag(Class<?> connection) {
		this.connection = connection;
	}

	public synchronized void add(Protocol protocol) {
		protocols.put(protocol.getName(), protocol);
	}

	/** The protocol of that name, or null. */
	public synchronized Protocol get(String name) {
		return protocols.get(name);
	}

	public synchronized ProtocolList toProtocolList() {
		ProtocolList list = new ProtocolList();
		for (Protocol protocol : protocols.values()) {
			list.addProtocols(protocol.toDescriptor());
		}
		return list;
	}

	@Override
	public synchronized String toString() {
		return connection.getSimpleName() + protocols.keySet();
	}
}
