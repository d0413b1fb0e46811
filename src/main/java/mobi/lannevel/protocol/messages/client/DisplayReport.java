package mobi.lannevel.protocol.messages.client;

/** The display endpoint's report: its handshake or the physical display. */
public final class DisplayReport {

	private DisplayReport() {
	}

	public static DisplayReportBuilder newBuilder() {
		return new DisplayReportBuilder();
	}
}
