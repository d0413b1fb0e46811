package mobi.lannevel.client.event.playback;

/** Playback started with these parameters, or stopped. */
public class PlaybackStateEvent {

	public final boolean started;
	public final long sampleRate;
	public final long channels;
	public final long time;
	public final int format;

	/** Playback stopped. */
	public PlaybackStateEvent() {
		this(false, 0, 0, 0, 0);
	}

	public PlaybackStateEvent(long sampleRate, long channels, long time, int format) {
		this(true, sampleRate, channels, time, format);
	}

	private PlaybackStateEvent(boolean started, long sampleRate, long channels, long time, int format) {
		this.started = started;
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.time = time;
		this.format = format;
	}
}
