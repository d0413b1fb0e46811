package mobi.lannevel.client.event.record;

import mobi.lannevel.client.channel.RecordChannel;

/** Recording started on a channel with these parameters, or stopped. */
public class RecordStateEvent {

	public final RecordChannel channel;
	public final boolean started;
	public final int frameSizeMs;
	public final int format;
	public final long channels;
	public final long sampleRate;
	public final boolean encoded;

	/** Recording stopped. */
	public RecordStateEvent() {
		this(null, false, 0, 0, 0, 0, false);
	}

	public RecordStateEvent(RecordChannel channel, int frameSizeMs, int format, long channels,
			long sampleRate, boolean encoded) {
		this(channel, true, frameSizeMs, format, channels, sampleRate, encoded);
	}

	private RecordStateEvent(RecordChannel channel, boolean started, int frameSizeMs, int format,
			long channels, long sampleRate, boolean encoded) {
		this.channel = channel;
		this.started = started;
		this.frameSizeMs = frameSizeMs;
		this.format = format;
		this.channels = channels;
		this.sampleRate = sampleRate;
		this.encoded = encoded;
	}
}
