package mobi.lannevel.client.the_informant;

import java.util.List;

/** A connection finished its handshake: the peer's protocols and its subscriptions. */
public class HandshakeCompleteEvent extends TargetedMessage {

	private final List<String> subscriptions;

	public HandshakeCompleteEvent(Class<?> target, VersionBag versions, List<String> subscriptions) {
		super(target, versions);
		this.subscriptions = subscriptions;
	}

	public List<String> getSubscriptions() {
		return subscriptions;
	}
}
