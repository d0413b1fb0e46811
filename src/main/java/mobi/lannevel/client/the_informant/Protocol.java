package mobi.lannevel.client.the_informant;

import java.util.ArrayList;
import java.util.List;

import mobi.lannevel.protocol.messages.agent.ProtocolDescriptor;

/** A named protocol and the versions that one side speaks. */
public class Protocol {

	private final String name;
	private final List<ProtocolVersion> versions;

	public Protocol(String name, List<ProtocolVersion> versions) throws ProtocolException {
		if (name == null || name.isEmpty() || versions == null || versions.isEmpty()) {
			throw new ProtocolException("A protocol needs a name and at least one version");
		}
		this.name = name;
		this.versions = new ArrayList<>(versions);
	}

	/** The protocol as the agent describes it, versions as "major.minor". */
	public Protocol(ProtocolDescriptor descriptor) throws ProtocolException {
		this(descriptor.getName(), parse(descriptor.getVersionsList()));
	}

	private static List<ProtocolVersion> parse(List<String> texts) throws ProtocolException {
		List<ProtocolVersion> versions = new ArrayList<>();
		for (String text : texts) {
			String[] parts = text.split("\\.");
			try {
				versions.add(new ProtocolVersion(Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 0));
			} catch (NumberFormatException e) {
				throw new ProtocolException("Not a protocol version: " + text);
			}
		}
		return versions;
	}

	public String getName() {
		return name;
	}

	public List<ProtocolVersion> getVersions() {
		return versions;
	}

	/** The highest version that both sides speak. */
	public ProtocolVersion negotiate(Protocol peer) throws ProtocolException {
		ProtocolVersion best = null;
		if (peer != null) {
			for (ProtocolVersion version : versions) {
				if (peer.versions.contains(version) && (best == null || version.compareTo(best) > 0)) {
					best = version;
				}
			}
		}
		if (best == null) {
			throw new ProtocolException("No common version of " + name);
		}
		return best;
	}

	ProtocolDescriptor toDescriptor() {
		ProtocolDescriptor descriptor = new ProtocolDescriptor().setName(name);
		for (ProtocolVersion version : versions) {
			descriptor.addVersions(version.toString());
		}
		return descriptor;
	}
}
