package mobi.lannevel.client.event.playback;

import mobi.lannevel.util.ByteData;

/** Audio to play: raw PCM bytes as they came, or PCM samples decoded from Opus. */
public class PlaybackDataEvent {

	public final ByteData data;
	public final short[] pcm;
	public final long time;

	public PlaybackDataEvent(ByteData data, long time) {
		this.data = data;
		this.pcm = null;
		this.time = time;
	}

	public PlaybackDataEvent(short[] pcm, long time) {
		this.data = null;
		this.pcm = pcm;
		this.time = time;
	}
}
