/*
 * Channel of type 5 that receives audio streams from the server, decodes them according to the
 * playback mode the server chose, and posts each decoded buffer as a PlaybackDataEvent. A mode
 * message (1, 3 or 4) has to arrive before the start message. The start message creates the
 * decoder for that mode and posts a PlaybackStateEvent with the stream parameters, each data
 * message is decoded with that decoder, and a stop message posts an empty PlaybackStateEvent.
 * Native decoder handles are held as ints, with 0 meaning none. They are freed on disconnect, or
 * when a start brings a different channel count or sample rate.
 */
package mobi.lannevel.client.channel;

import mobi.lannevel.client.audio.Opus;
import mobi.lannevel.client.event.EventBus;
import mobi.lannevel.client.event.audio.AudioContextEvent;
import mobi.lannevel.client.event.audio.AudioDeviceEvent;
import mobi.lannevel.client.event.playback.PlaybackDataEvent;
import mobi.lannevel.client.event.playback.PlaybackStateEvent;
import mobi.lannevel.client.protocol.AudioContextMessage;
import mobi.lannevel.client.protocol.AudioDeviceMessage;
import mobi.lannevel.client.protocol.Message;
import mobi.lannevel.client.protocol.MessageHeader;
import mobi.lannevel.client.protocol.PlaybackDataMessage;
import mobi.lannevel.client.protocol.PlaybackModeMessage;
import mobi.lannevel.client.protocol.PlaybackStartMessage;
import mobi.lannevel.logging.Logger;

public class PlaybackChannel extends BaseChannel {
	private static final String logTag = PlaybackChannel.class.getSimpleName();

	/**
	 * Time of the latest start or frame; used only to log frames that arrive out of order.
	 */
	private long lastTime;

	/**
	 * Set only by onModeChange to 1, 3 or 4; while it is still 0, starts return early and frames
	 * are logged and dropped.
	 */
	private int playbackMode;
	/**
	 * Native handles where 0 means none; the custom mode has to exist before the custom decoder
	 * built on it.
	 */
	private int opusDecoder = 0;
	private int opusCustomDecoder = 0;
	private int opusCustomMode = 0;
	/**
	 * Parameters of the last start that got past the mode check; a later start with different
	 * values rebuilds the decoders.
	 */
	private long channelCount = 0;
	private long sampleRate = 0;

	PlaybackChannel(byte type) {
		super(type);
	}

	/**
	 * Capability 2 is added only when the session option "opus-decode" is true, which is its
	 * default; 5, 3 and 4 are always added, and all of them before the base initialization runs.
	 */
	@Override
	public void initialize(Session session, String serverVersion, int serverVersionCode,
			int maximumVersionCode) {
		if (session.getBoolean("opus-decode", true)) {
			addCapability(2);
		}

		addCapability(5);
		addCapability(3);
		addCapability(4);

		super.initialize(session, serverVersion, serverVersionCode, maximumVersionCode);
	}

	@Override
	public boolean handleMessage(MessageHeader header, Message message) {
		// Unlisted types go to BaseChannel, and false is returned only if it also declines them.
		switch (header.getType()) {
		// Receive an audio frame and pass it on for playback.
		case 0x65: {
			onFrame((PlaybackDataMessage) message);
			break;
		}

		case 0x66: {
			onModeChange((PlaybackModeMessage) message);
			break;
		}

		case 0x67: {
			onStreamStart((PlaybackStartMessage) message);
			break;
		}

		case 0x68: {
			notifyStop();
			break;
		}

		// Accepted and ignored; handleMessage still returns true.
		case 0x69:
		case 0x6a: {
			break;
		}

		case 0x6b: {
			onPlaybackDevice((AudioDeviceMessage) message);
			break;
		}

		case 0x6c: {
			onPlaybackContext((AudioContextMessage) message);
			break;
		}
		default: {
			if (!super.handleMessage(header, message)) {
				Logger.debug(logTag,
						"PlaybackChannel: Can't handle '"
								+ message.getClass().getName() + "'");
				return false;
			}
			break;
		}
		}

		return true;
	}

	@Override
	public void disconnect() {
		// Native decoders are freed before the base channel disconnects.
		destroyOpusDecoder();
		destroyCustomDecoder();
		super.disconnect();
	}

	@Override
	public byte getChannelType() {
		return 5;// PlaybackChannel
	}

	private void onPlaybackDevice(AudioDeviceMessage message) {
		EventBus.instance.post(new AudioDeviceEvent(
				message.device));

	}

	private void onPlaybackContext(AudioContextMessage message) {
		EventBus.instance.post(new AudioContextEvent(message.context));
	}

	private void notifyStop() {
		EventBus.instance.post(new PlaybackStateEvent());
	}

	private static boolean isOpusChannelCount(long channels) {
		// Opus decoders support mono and stereo output only.
		return channels == 1 || channels == 2;
	}

	/**
	 * Does nothing while a decoder exists, so new parameters take effect only after onStreamStart
	 * has destroyed the old one.
	 */
	private void createOpusDecoder(long channels, long sampleRate) {
		if (this.opusDecoder == 0) {
			this.opusDecoder = Opus.opus_decoder_create((int) sampleRate,
					(int) channels);
		}
	}

	private void destroyOpusDecoder() {
		if (opusDecoder != 0) {
			Opus.opus_decoder_destroy(opusDecoder);
			opusDecoder = 0;
		}
	}

	/**
	 * Returns -1 when no decoder exists; onFrame drops the frame for any result other than 0.
	 */
	private int decodeOpus(byte[] compressed, short[] uncompressed) {
		if (opusDecoder == 0)
			return -1;
		else
			return Opus.opus_decode(opusDecoder, compressed, compressed.length,
					uncompressed);
	}

	/**
	 * Builds the custom mode at the given rate with a frame size of 256, then the decoder on that
	 * mode; the error array is the out-parameter and is reset to 0 before each native call.
	 */
	private void createCustomDecoder(long channels, long sampleRate) {
		int[] error = new int[1];
		if (opusCustomMode == 0) {
			error[0] = 0;
			opusCustomMode = Opus.opus_custom_mode_create((int) sampleRate,
					256, error);
			// If the mode fails, no decoder is attempted, so decodeCustom returns -1 for every
			// frame of this stream.
			if (opusCustomMode == 0 || error[0] != 0) {
				Logger.error(
						logTag,
						"Error create Opus custom mode; %d", error[0]);
				opusCustomMode = 0;
				return;
			}
		}
		if (opusCustomDecoder == 0) {
			error[0] = 0;
			opusCustomDecoder = Opus.opus_custom_decoder_create(opusCustomMode,
					(int) channels, error);
			if (opusCustomDecoder == 0 || error[0] != 0) {
				Logger.error(
						logTag,
						"Error create Opus custom mode; %d", error[0]);
				opusCustomDecoder = 0;
			} else {
				Logger.debug(logTag,
						"Opus custom decoder created");
			}
		}
	}

	/**
	 * The decoder is destroyed before the mode it was built on.
	 */
	private void destroyCustomDecoder() {
		if (opusCustomDecoder != 0) {
			Opus.opus_custom_decoder_destroy(opusCustomDecoder);
			opusCustomDecoder = 0;
		}
		if (opusCustomMode != 0) {
			Opus.opus_custom_mode_destroy(opusCustomMode);
			opusCustomMode = 0;
		}
	}

	/**
	 * Decodes one frame of 256 samples per channel; the 512-short buffer from onFrame holds 256
	 * samples for each of 2 channels.
	 */
	private int decodeCustom(byte[] compressed, short[] uncompressed) {
		if (opusCustomDecoder == 0)
			return -1;
		else
			return Opus.opus_custom_decode(opusCustomDecoder, compressed,
					compressed.length, uncompressed, 256);
	}

	private void onStreamStart(PlaybackStartMessage startMessage) {

		// Reset to the start time so that the first frame is compared against it.
		lastTime = startMessage.time;

		// Decoders of either mode built for another channel count or sample rate are destroyed, so
		// that the start builds them again for this stream.
		if (startMessage.channels != channelCount || startMessage.sampleRate != sampleRate) {
			destroyOpusDecoder();
			destroyCustomDecoder();
		}

		// The playback mode must be set by a mode message before the start message. With an
		// unknown mode, or an Opus channel count other than 1 or 2, the start returns early:
		// channelCount, sampleRate and the listeners are not updated.
		switch (this.playbackMode) {

		case 1: {
			Logger.debug(logTag,
					"Start raw audio decoding stream");
			break;
		}

		case 3: {
			if (!isOpusChannelCount(startMessage.channels)) {
				Logger.debug(logTag,
						"Playback: Unsupported Opus channel count (%d)\n", startMessage.channels);
				return;
			}
			this.createOpusDecoder(startMessage.channels, startMessage.sampleRate);
			Logger.debug(logTag,
					"Start Opus audio decoding stream");
			break;
		}

		case 4: {
			this.createCustomDecoder(startMessage.channels, startMessage.sampleRate);
			Logger.debug(
					logTag,
					"Start Opus Custom audio decoding stream");
			break;
		}

		default: {
			Logger.debug(logTag,
					"Playback: Unknown/invalid audio playback mode (%d)\n", this.playbackMode);
			return;
		}
		}

		// Reached only for modes 1, 3 and 4, and for mode 3 only with 1 or 2 channels.
		this.channelCount = startMessage.channels;
		this.sampleRate = startMessage.sampleRate;

		// notify listeners that playback has started
		EventBus.instance.post(new PlaybackStateEvent(
				startMessage.sampleRate, startMessage.channels, startMessage.time,
				startMessage.format));

	}

	private void onFrame(PlaybackDataMessage audioMessage) {

		// A late frame is only logged: it is still played, and lastTime moves back to its time.
		if (lastTime > audioMessage.time) {
			Logger.debug(logTag,
					"playback frame out of sequence (last %d, mTime %d)",
					lastTime, audioMessage.time);
		}

		lastTime = audioMessage.time;

		switch (this.playbackMode) {

		// Raw mode passes the received data through without decoding.
		case 1: {
			EventBus.instance.post(new PlaybackDataEvent(audioMessage.data, audioMessage.time));
			break;
		}
		case 3: {
			// Uses the channel count stored by the last accepted start; if no start has been
			// accepted, channelCount is still 0 and every frame is dropped here.
			if (!isOpusChannelCount(channelCount)) {
				Logger.debug(logTag,
						"Unsupported Opus channel count (%d)", channelCount);
				return;
			}
			// Sized as 960 * channels / 2 shorts, so stereo gets 960 and mono 480.
			short[] pcmData = new short[(int) (960L * channelCount / 2L)];
			int decodeStatus = decodeOpus(audioMessage.data.getBytes(), pcmData);

			if (decodeStatus != 0) {
				Logger.debug(logTag,
						"Opus decode returns error %d. outPcm.length=%d",
						decodeStatus, pcmData.length);
				return;
			}
			EventBus.instance.post(new PlaybackDataEvent(pcmData, audioMessage.time));
			break;
		}
		case 4: {
			// Fixed at 512 shorts whatever the stream's channel count.
			short[] pcmData = new short[512];
			int decodeStatus = decodeCustom(audioMessage.data.getBytes(), pcmData);

			if (decodeStatus != 0) {
				Logger.error(
						logTag,
						"Opus custom decode returns error %d. outPcm.length=%d",
						decodeStatus, pcmData.length);
				return;
			}
			EventBus.instance.post(new PlaybackDataEvent(pcmData, audioMessage.time));
			break;
		}
		// Frames that arrive before any valid mode message are logged and discarded.
		default: {
			Logger.debug(logTag,
					"Unknown/invalid audio playback mode (%d)\n", this.playbackMode);
			break;
		}
		}
	}

	/**
	 * Sets the audio playback mode requested by the server.
	 */
	private void onModeChange(PlaybackModeMessage modeChange) {
		// Any other value is logged and leaves the current mode unchanged.
		switch (modeChange.mode) {
		case 1:
		case 3:
		case 4:
			this.playbackMode = modeChange.mode;
			break;
		default:
			Logger.debug(logTag,
					"Unknown/invalid audio playback mode (%d)\n", modeChange.mode);
			break;
		}
	}

}
