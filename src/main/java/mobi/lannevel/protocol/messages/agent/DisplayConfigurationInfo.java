package mobi.lannevel.protocol.messages.agent;

import java.util.List;

import mobi.lannevel.protocol.messages.ProtoMessage;

/** The virtual display's current configuration, the ones it can take and the best of those. */
public class DisplayConfigurationInfo extends ProtoMessage {

	public VirtualDisplay getCurrent() {
		return getMessage(1, VirtualDisplay::new);
	}

	public int getAvailableCount() {
		return values(2).size();
	}

	public List<VirtualDisplay> getAvailableList() {
		return getMessages(2, VirtualDisplay::new);
	}

	public int getBestCount() {
		return values(3).size();
	}

	public List<VirtualDisplay> getBestList() {
		return getMessages(3, VirtualDisplay::new);
	}

	public DisplayConfigurationInfo setCurrent(VirtualDisplay display) {
		set(1, display);
		return this;
	}

	public DisplayConfigurationInfo addAvailable(VirtualDisplay display) {
		add(2, display);
		return this;
	}

	public DisplayConfigurationInfo addBest(VirtualDisplay display) {
		add(3, display);
		return this;
	}
}
