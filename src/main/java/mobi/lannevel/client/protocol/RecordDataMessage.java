package mobi.lannevel.client.protocol;

/**
 * Record channel to server: recorded audio (raw PCM or Opus, by the mode), in the same layout as
 * a playback frame (time, then the data).
 */
public class RecordDataMessage extends PlaybackDataMessage {
}
