package mobi.lannevel.client.the_informant;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The protocols that the endpoints offer, by the connection endpoint that carries them. */
public class EndpointRegistry {

	private final Map<Class<?>, VersionBag> versions = new ConcurrentHashMap<>();

	public void register(Class<?> connection, Protocol protocol) {
		versions.computeIfAbsent(connection, VersionBag::new).add(protocol);
	}

	public VersionBag getVersions(Class<?> connection) {
		return versions.computeIfAbsent(connection, VersionBag::new);
	}
}
