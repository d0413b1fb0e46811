package mobi.lannevel.protocol.messages.agent;

import java.util.List;

import mobi.lannevel.protocol.messages.ProtoMessage;

/** A protocol by name with the versions ("major.minor") that one side speaks. */
public class ProtocolDescriptor extends ProtoMessage {

	public String getName() {
		return getString(1);
	}

	public List<String> getVersionsList() {
		return getStrings(2);
	}

	public ProtocolDescriptor setName(String name) {
		set(1, name);
		return this;
	}

	public ProtocolDescriptor addVersions(String version) {
		add(2, version);
		return this;
	}
}
