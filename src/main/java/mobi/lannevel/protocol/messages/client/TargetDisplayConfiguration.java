package mobi.lannevel.protocol.messages.client;

/** The configuration that the virtual display should take. */
public final class TargetDisplayConfiguration {

	private TargetDisplayConfiguration() {
	}

	public static TargetDisplayConfigurationBuilder newBuilder() {
		return new TargetDisplayConfigurationBuilder();
	}
}
