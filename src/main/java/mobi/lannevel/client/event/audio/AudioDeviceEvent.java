package mobi.lannevel.client.event.audio;

/** The server chose an audio device. */
public class AudioDeviceEvent {

	public final int device;

	public AudioDeviceEvent(int device) {
		this.device = device;
	}
}
