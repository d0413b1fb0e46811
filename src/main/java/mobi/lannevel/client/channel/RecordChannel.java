/*
 * Channel of type 6 that records audio at the server's request and sends it back encoded as raw
 * PCM, Opus or Opus custom. handleStart stops any recording under way and marks a start as
 * requested. It then starts at once if RECORD_AUDIO is granted; otherwise it keeps the message in
 * pendingStartCommand and requests the permission, and RecordPermissionListener calls
 * startRecording later if startRequested is still set. startRecording chooses the encoding format,
 * sends the record mode and a start mark carrying the same session time, creates the encoder and
 * posts a RecordStateEvent. Captured audio then comes back through sendRawAudio, or through
 * sendPcmAudio, which encodes it. handleMessage and the permission callback both lock on the
 * channel, so a stop from the server cannot run during a delayed start.
 */
package mobi.lannevel.client.channel;

import java.net.SocketException;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import mobi.lannevel.client.DCClientApplication;
import mobi.lannevel.client.audio.Opus;
import mobi.lannevel.client.event.EventBus;
import mobi.lannevel.client.event.audio.AudioContextEvent;
import mobi.lannevel.client.event.audio.AudioDeviceEvent;
import mobi.lannevel.client.event.record.RecordStateEvent;
import mobi.lannevel.client.platform.permission.PermissionListener;
import mobi.lannevel.client.platform.permission.PermissionManager;
import mobi.lannevel.client.platform.ui.PermissionRequester;
import mobi.lannevel.client.protocol.AudioContextMessage;
import mobi.lannevel.client.protocol.AudioDeviceMessage;
import mobi.lannevel.client.protocol.Message;
import mobi.lannevel.client.protocol.MessageHeader;
import mobi.lannevel.client.protocol.RecordDataMessage;
import mobi.lannevel.client.protocol.RecordModeMessage;
import mobi.lannevel.client.protocol.RecordStartMarkMessage;
import mobi.lannevel.client.protocol.RecordStartMessage;
import mobi.lannevel.util.ByteData;
import mobi.lannevel.logging.Logger;

public class RecordChannel extends BaseChannel {

	/**
	 * Format chosen by startRecording: 1 for raw PCM, 3 for Opus, 4 for Opus custom; sendPcmAudio
	 * branches on it.
	 */
	private int encodingFormat;
	/**
	 * Native handles where 0 means none; the custom encoder is built on the custom mode.
	 */
	private int opusEncoder = 0;
	private int opusCustomEncoder = 0;
	private int opusCustomMode = 0;
	private boolean recording = false;
	/**
	 * Created on the first encode and reused after that; opusBuffer takes its size from the first
	 * call, and customBuffer is always 47 bytes.
	 */
	private byte[] opusBuffer = null;
	private byte[] customBuffer = null;
	/**
	 * Channel count and sample rate of the last recording that started; the encoder creators
	 * compare against them to decide whether to rebuild.
	 */
	private long lastChannels = 0;
	private long lastSampleRate = 0;
	/**
	 * Frame length in milliseconds, passed to the recorder in RecordStateEvent.
	 */
	private int frameSizeMs = 20;
	/** Set to true when a start command need to be handled */
	boolean startRequested = false;
	/** The start command that needs to be handled **/
	RecordStartMessage pendingStartCommand;
	/** The listener for permission handling. **/
	private PermissionListener permissionListener = new RecordPermissionListener(this);

	RecordChannel(byte type) {
		super(type);
	}

	/**
	 * Capability 2 is added only when the session option "opus-encode" is true, which defaults to
	 * false; 5, 3 and 4 are always added before the base initialization.
	 */
	@Override
	public void initialize(Session session, String serverVersion, int serverVersionCode,
			int maximumVersionCode) {

		if (session.getBoolean("opus-encode", false)) {
			Logger.debug("Record Channel",
					"Opus Encoding Enabled!!");
			addCapability(2);
		} else {
			Logger.debug("Record Channel",
					"Opus Encoding Disabled!!");
		}

		addCapability(5);
		addCapability(3);
		addCapability(4);

		super.initialize(session, serverVersion, serverVersionCode, maximumVersionCode);
	}

	@Override
	public boolean handleMessage(MessageHeader header, Message message) {
		// Same lock as RecordPermissionListener, so server commands and a permission-delayed start
		// run one at a time.
		synchronized (this) {
			switch (header.getType()) {

			case 0x65: {
				Logger.debug("RecordChannel",
						"Received START command from server");
				handleStart((RecordStartMessage) message);
				break;

			}

			case 0x66: {
				Logger.debug("RecordChannel",
						"Received STOP command from server");
				stopRecording();
				break;
			}

			// Accepted and ignored; handleMessage still returns true.
			case 0x67:
			case 0x68: {

				break;
			}
			// server --> SetDevice
			case 0x69: {
				Logger.debug("RecordChannel",
						"Received (set)DEVICE command from server");
				onRecordDevice((AudioDeviceMessage) message);
				break;
			}

			// server --> SetContext
			case 0x6a: {
				Logger.debug("RecordChannel",
						"Received (set)CONTEXT command from server");
				onRecordContext((AudioContextMessage) message);
				break;
			}

			default: {
				if (!super.handleMessage(header, message)) {
					Logger.debug("RecordChannel",
							"Can't handle '" + message.getClass().getName() + "'");
					return false;
				}
				break;
			}
			}
		}

		Logger.debug("RecordChannel",
				"Got a '%s'(%d)\n", message
						.getClass()
						.getName(), header
						.getType());

		return true;

	}

	/**
	 * Creates the encoder on first use; if one exists and the channels or rate differ from the
	 * last recording, it is destroyed and recreated, and with equal parameters it is kept.
	 */
	private void createOpusEncoder(long channels, long sampleRate) {
		if (opusEncoder == 0) {
			opusEncoder = Opus
					.opus_encoder_create((int) sampleRate, (int) channels,
							2049); // OPUS_APPLICATION_AUDIO
			if (opusEncoder == 0) {
				Logger.error("RecordChannel",
						"Unable to create Opus encoder instance!!");
			}
		} else if ((lastChannels != channels) || (lastSampleRate != sampleRate)) {
			Opus.opus_encoder_destroy(opusEncoder);
			opusEncoder = Opus
					.opus_encoder_create((int) sampleRate, (int) channels,
							2049); // OPUS_APPLICATION_AUDIO
		}
	}

	private void destroyOpusEncoder() {
		if (opusEncoder != 0) {
			Opus.opus_encoder_destroy(opusEncoder);
			opusEncoder = 0;
		}
	}

	/**
	 * Returns -1 when no encoder exists; otherwise returns the native encode result for
	 * result.length bytes of space.
	 */
	private int encodeOpus(short[] uncompressed, int frame_size, byte[] result) {
		if (opusEncoder == 0)
			return -1;
		else
			return Opus.opus_encode(opusEncoder, uncompressed, frame_size,
					result, result.length);
	}

	/**
	 * Sample rates accepted for plain Opus; any other rate makes startRecording fall back to
	 * custom or raw.
	 */
	private boolean isOpusSampleRate(int sampleRate) {
		switch (sampleRate) {
		case 8000:
		case 12000:
		case 16000:
		case 24000:
		case 48000:
			return true;
		}
		return false;
	}

	/**
	 * Builds the custom mode at the given rate with a frame size of 256, then the encoder on it;
	 * if both exist and the parameters changed, both are destroyed and rebuilt, mode first.
	 */
	private void createCustomEncoder(long channels, long sampleRate) {
		int[] error = new int[1];
		if (opusCustomMode == 0) {
			error[0] = 0;
			opusCustomMode = Opus
					.opus_custom_mode_create((int) sampleRate, 256, error);
			if (error[0] != 0) {
				Logger.error(
						"PlaybackChannel",
						"Error creating Opus custom mode; %d", error[0]);
				opusCustomMode = 0;
				return;
			}
		}
		// Reached on first creation; with both handles present and the same parameters, the
		// existing encoder is kept.
		if (opusCustomEncoder == 0) {
			opusCustomEncoder = Opus.opus_custom_encoder_create(opusCustomMode,
					(int) channels, error);
			if (opusCustomEncoder == 0 || error[0] != 0) {
				Logger.error(
						"RecordChannel",
						"Unable to create Opus encoder instance!!");
			}
		} else if ((lastChannels != channels) || (lastSampleRate != sampleRate)) {
			Opus.opus_custom_encoder_destroy(opusCustomEncoder);
			Opus.opus_custom_mode_destroy(opusCustomMode);
			error[0] = 0;
			opusCustomMode = Opus
					.opus_custom_mode_create((int) sampleRate, 256, error);
			if (opusCustomMode != 0 && error[0] == 0) {
				opusCustomEncoder = Opus.opus_custom_encoder_create(
						opusCustomMode, (int) channels, error);
				if (opusCustomEncoder == 0 || error[0] != 0) {
					Logger.error(
							"RecordChannel",
							"Unable to create Opus encoder instance!!");
					opusCustomEncoder = 0;
				} else {
					Logger.debug("RecordChannel",
							"Opus custom encoder created.");
				}

			} else {
				Logger.error(
						"PlaybackChannel",
						"Error creating Opus custom mode; %d", error[0]);
				opusCustomMode = 0;
			}
		}
	}

	/**
	 * The encoder is destroyed before the mode it was built on.
	 */
	private void destroyCustomEncoder() {
		if (opusCustomEncoder != 0) {
			Opus.opus_custom_encoder_destroy(opusCustomEncoder);
			opusCustomEncoder = 0;
		}
		if (opusCustomMode != 0) {
			Opus.opus_custom_mode_destroy(opusCustomMode);
			opusCustomMode = 0;
		}
	}

	private int encodeCustom(short[] uncompressed, int frame_size,
			byte[] result) {
		if (opusCustomEncoder == 0)
			return -1;
		else
			return Opus.opus_custom_encode(opusCustomEncoder, uncompressed,
					frame_size, result, result.length);
	}

	/**
	 * Custom mode accepts every plain Opus rate plus 11025, 22050 and 44100 Hz.
	 */
	private boolean isCustomSampleRate(int sampleRate) {
		switch (sampleRate) {
		// Opus custom additionally supports 11025, 22050 and 44100 Hz
		case 11025:
		case 22050:
		case 44100:
			return true;
		default:
			return isOpusSampleRate(sampleRate);
		}
	}

	@Override
	public byte getChannelType() {
		return 6;// RecordChannel
	}

	// Events handlers

	@Override
	public void onConnect() {
		// Turns off send coalescing so small audio packets leave at once, and sets the socket's
		// traffic class; a SocketException is only logged and the connection goes on.
		try {
			socket.setTcpNoDelay(true);
			socket.setTrafficClass(0xb8);
		} catch (SocketException t) {
			Logger.error(
					"RecordChannel",
					"Exception %s - Audio Recording network performance will not be optimal!!!", t);
		}
	}

	private void onRecordDevice(AudioDeviceMessage message) {
		EventBus.instance.post(new AudioDeviceEvent(
				message.device));

	}

	private void onRecordContext(AudioContextMessage message) {
		EventBus.instance.post(new AudioContextEvent(message.context));
	}

	/**
	 * A null recordParams sends no data; startRecording always passes null.
	 */
	private void sendRecordMode(long for_time, int encodingFormat,
			byte[] recordParams) {
		RecordModeMessage event = new RecordModeMessage();
		event.time = for_time;
		event.mode = encodingFormat;
		event.data = (null == recordParams ? null : new ByteData(recordParams));
		Logger.debug("RecordChannel",
				"Sending Record Mode");
		send(102, event);
	}

	/**
	 * Tells the server the time at which recording starts.
	 * @param at_time the start time
	 */
	private void sendStartMark(long at_time) {
		RecordStartMarkMessage m = new RecordStartMarkMessage();
		m.time = at_time;
		Logger.debug("RecordChannel",
				"Sending Start Mark");
		send(103, m);
	}

	/**
	 * A stop posts an empty RecordStateEvent and clears startRequested, which is then set again
	 * for the new start.
	 */
	private void handleStart(RecordStartMessage m) {
		if (recording) {
			Logger.warn("RecordChannel",
					"Warning, received a 'start ' while already recording");
			Logger.warn("RecordChannel",
					"Stopping the current recording");
			stopRecording();
		}
		startRequested = true;
		//If we have permission start recording
		if(ContextCompat.checkSelfPermission(DCClientApplication.getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
			startRecording(m);
		//If we don't have permission request it
		}else{
			Logger.debug(RecordChannel.class.getSimpleName(),"We current don't have permission to capture audio input.  Requesting....");
			// Kept for RecordPermissionListener, which starts with this message if startRequested
			// is still true when the permission is granted.
			pendingStartCommand = m;
			
			PermissionManager.getInstance().addListener(permissionListener);
			PermissionRequester.getInstance().request(Manifest.permission.RECORD_AUDIO);
		}
	}

	/**
	 * Starts audio recording
	 * @param m The start command received from the server used to determine the recording parameters.
	 */
	void startRecording(RecordStartMessage m) {
		// Decide which encoding format to use
		boolean encoded = false;
		// The same session time goes into both the mode message and the start mark.
		long markTime = session.getTime();
		// For example, 48000 Hz with "opus-encode" and capability 2 gives 3, 44100 Hz with
		// capability 5 gives 4, and 96000 Hz gives 1.
		if (session.getBoolean("opus-encode",
				false) && this.hasCapability(0x2)
				&& isOpusSampleRate((int) m
						.sampleRate)) {
			encodingFormat = 3; // Opus
		} else if (this.hasCapability(0x5)
				&& isCustomSampleRate((int) m
						.sampleRate)) {
			encodingFormat = 4; // Custom Opus
		} else {
			encodingFormat = 1; // Raw PCM
		}
		Logger.debug("RecordChannel",
				"Send RecordMode/Start Mark to server (%d)", markTime);
		sendRecordMode(markTime, encodingFormat, null);
		sendStartMark(markTime);
		switch (encodingFormat) {
		case 1: {
			recording = true;
			Logger.debug("RecordChannel",
					"recording using RAW");
			break;
		}
		case 3: {
			recording = true;
			// If encoder creation fails, recording still starts, and later encodes return -1.
			this.createOpusEncoder(m.channels, m.sampleRate);
			Logger.debug("RecordChannel",
					"recording using OPUS");
			encoded = true;
			break;
		}
		case 4: {

			recording = true;
			this.createCustomEncoder(m.channels, m.sampleRate);
			Logger.debug("RecordChannel",
					"recording using OPUS");
			encoded = true;
			break;
		}
		default:
			Logger.debug("RecordChannel",
					"Unknown encoding type: %d", encodingFormat);
			recording = false;
			break;
		}

		// Notify the recorder that recording has started.
		if (recording) {

			EventBus.instance.post(new RecordStateEvent(this, frameSizeMs,
					m.format, m.channels, m.sampleRate, encoded));

			// Stored only after a start succeeds, so the next start compares its parameters with
			// these.
			lastChannels = m.channels;
			lastSampleRate = m.sampleRate;

		}
	}

	/**
	 * Clearing startRequested stops a permission result that arrives later from starting a
	 * recording; the encoders are kept for reuse.
	 */
	private void stopRecording() {
		EventBus.instance.post(new RecordStateEvent());
		recording = false;
		startRequested = false;
	}

	/**
	 * Sends bytes without encoding, timestamped with the current session time; a failing send is
	 * logged and not rethrown.
	 */
	public void sendRawAudio(byte audioData[], int data_length) {
		RecordDataMessage m = new RecordDataMessage();
		m.data = new ByteData(audioData, data_length);
		m.time = session.getTime();
		try {
			Logger.debug("RecordChannel",
					"Sending raw audio of size %d bytes.", data_length);
			send(101, m);
		} catch (Exception e) {
			Logger.debug("RecordChannel",
					"exception! %s", e.getMessage());
		}
	}

	/**
	 * data_length is the number of samples, passed as the frame size; format 1 is not handled here
	 * and is logged and dropped.
	 */
	public void sendPcmAudio(short audioData[], int data_length) {
		final RecordDataMessage m = new RecordDataMessage();

		if (this.encodingFormat == 3) {

			if (opusBuffer == null) {
				Logger.debug("RecordChannel",
						"Creating opus buffer of %d bytes", data_length * 2);
				// Sized once at twice the first frame's sample count, for example 960 samples
				// giving 1920 bytes, and reused for later frames.
				opusBuffer = new byte[data_length * 2];
			}

			int encodedBytes = encodeOpus(audioData, data_length, opusBuffer);

			m.data = new ByteData(
					opusBuffer, encodedBytes);

		} else if (this.encodingFormat == 4) {

			if (customBuffer == null) {

				customBuffer = new byte[47];
			}

			int encodedBytes = encodeCustom(audioData, data_length,
					customBuffer);
			// A negative result means no frame was encoded, so nothing is sent.
			if (encodedBytes < 0) {
				Logger.error(
						"RecordChannel",
						"Received error %d attempting to Opus custom encode",
						encodedBytes);
				return;
			}
			m.data = new ByteData(
					customBuffer, encodedBytes);

		} else {
			Logger.error("RecordChannel",
					"Unknown mEncodingFormat detected! %d", encodingFormat);
			return;
		}

		m.time = session.getTime();
		try {
			send(101, m);
		} catch (Exception e) {
			Logger.debug("RecordChannel",
					"exception! %s", e.getMessage());
		}

	}

	@Override
	public void disconnect() {
		// Stopping posts the empty RecordStateEvent before the base channel disconnects.
		if (recording)
			stopRecording();
		super.disconnect();
	}

	@Override
	protected void finalize() throws Throwable {
		// Native encoders are freed only here, when the channel is garbage-collected; stop and
		// disconnect leave them in place.
		destroyOpusEncoder();
		destroyCustomEncoder();
		super.finalize();
	}

}
