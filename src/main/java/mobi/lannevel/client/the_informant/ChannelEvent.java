package mobi.lannevel.client.the_informant;

/** A connection went down or was reset: what was negotiated on it no longer holds. */
public class ChannelEvent {

	private final Class<?> target;

	public ChannelEvent(Class<?> target) {
		this.target = target;
	}

	public Class<?> getTarget() {
		return target;
	}
}
