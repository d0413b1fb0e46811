package mobi.lannevel.client.event.audio;

/** The server set the audio context. */
public class AudioContextEvent {

	public final int context;

	public AudioContextEvent(int context) {
		this.context = context;
	}
}
