package mobi.lannevel.client.the_informant;

/** A message meant for the endpoints that listen to one connection, carrying its protocols. */
public class TargetedMessage {

	private final Class<?> target;
	private final VersionBag payload;

	public TargetedMessage(Class<?> target, VersionBag payload) {
		this.target = target;
		this.payload = payload;
	}

	public Class<?> getTarget() {
		return target;
	}

	public VersionBag getPayload() {
		return payload;
	}
}
