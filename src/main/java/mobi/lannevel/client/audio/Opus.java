package mobi.lannevel.client.audio;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Opus and Opus custom encoding and decoding through the system's libopus. Native objects are
 * held by int handles (0 stands for none). Decoding returns 0 on success and a negative Opus
 * error otherwise; encoding returns the byte count or a negative error.
 */
public final class Opus {

	private interface LibOpus extends Library {
		Pointer opus_decoder_create(int fs, int channels, int[] error);

		int opus_decode(Pointer decoder, byte[] data, int length, short[] pcm, int frameSize, int fec);

		void opus_decoder_destroy(Pointer decoder);

		Pointer opus_encoder_create(int fs, int channels, int application, int[] error);

		int opus_encode(Pointer encoder, short[] pcm, int frameSize, byte[] data, int maxBytes);

		void opus_encoder_destroy(Pointer encoder);

		Pointer opus_custom_mode_create(int fs, int frameSize, int[] error);

		void opus_custom_mode_destroy(Pointer mode);

		Pointer opus_custom_decoder_create(Pointer mode, int channels, int[] error);

		int opus_custom_decode(Pointer decoder, byte[] data, int length, short[] pcm, int frameSize);

		void opus_custom_decoder_destroy(Pointer decoder);

		Pointer opus_custom_encoder_create(Pointer mode, int channels, int[] error);

		int opus_custom_encode(Pointer encoder, short[] pcm, int frameSize, byte[] data, int maxBytes);

		void opus_custom_encoder_destroy(Pointer encoder);
	}

	private static final LibOpus lib = Native.load("opus", LibOpus.class);

	/** A native object and the channel count it was made for. */
	private static final class Handle {
		final Pointer pointer;
		final int channels;

		Handle(Pointer pointer, int channels) {
			this.pointer = pointer;
			this.channels = channels;
		}
	}

	private static final ConcurrentHashMap<Integer, Handle> handles = new ConcurrentHashMap<>();
	private static final AtomicInteger nextHandle = new AtomicInteger();

	private Opus() {
	}

	private static int add(Pointer pointer, int channels) {
		if (pointer == null) {
			return 0;
		}
		int handle = nextHandle.incrementAndGet();
		handles.put(handle, new Handle(pointer, channels));
		return handle;
	}

	private static Pointer take(int handle) {
		Handle h = handles.remove(handle);
		return h == null ? null : h.pointer;
	}

	private static int decoded(int samples) {
		return samples < 0 ? samples : 0;
	}

	public static int opus_decoder_create(int sampleRate, int channels) {
		return add(lib.opus_decoder_create(sampleRate, channels, new int[1]), channels);
	}

	/** Decodes one packet into {@code pcm}, which holds the frame for all channels. */
	public static int opus_decode(int decoder, byte[] data, int length, short[] pcm) {
		Handle h = handles.get(decoder);
		return decoded(lib.opus_decode(h.pointer, data, length, pcm, pcm.length / h.channels, 0));
	}

	public static void opus_decoder_destroy(int decoder) {
		lib.opus_decoder_destroy(take(decoder));
	}

	public static int opus_encoder_create(int sampleRate, int channels, int application) {
		return add(lib.opus_encoder_create(sampleRate, channels, application, new int[1]), channels);
	}

	public static int opus_encode(int encoder, short[] pcm, int frameSize, byte[] data, int maxBytes) {
		return lib.opus_encode(handles.get(encoder).pointer, pcm, frameSize, data, maxBytes);
	}

	public static void opus_encoder_destroy(int encoder) {
		lib.opus_encoder_destroy(take(encoder));
	}

	public static int opus_custom_mode_create(int sampleRate, int frameSize, int[] error) {
		return add(lib.opus_custom_mode_create(sampleRate, frameSize, error), 0);
	}

	public static void opus_custom_mode_destroy(int mode) {
		lib.opus_custom_mode_destroy(take(mode));
	}

	public static int opus_custom_decoder_create(int mode, int channels, int[] error) {
		return add(lib.opus_custom_decoder_create(handles.get(mode).pointer, channels, error), channels);
	}

	public static int opus_custom_decode(int decoder, byte[] data, int length, short[] pcm, int frameSize) {
		return decoded(lib.opus_custom_decode(handles.get(decoder).pointer, data, length, pcm, frameSize));
	}

	public static void opus_custom_decoder_destroy(int decoder) {
		lib.opus_custom_decoder_destroy(take(decoder));
	}

	public static int opus_custom_encoder_create(int mode, int channels, int[] error) {
		return add(lib.opus_custom_encoder_create(handles.get(mode).pointer, channels, error), channels);
	}

	public static int opus_custom_encode(int encoder, short[] pcm, int frameSize, byte[] data, int maxBytes) {
		return lib.opus_custom_encode(handles.get(encoder).pointer, pcm, frameSize, data, maxBytes);
	}

	public static void opus_custom_encoder_destroy(int encoder) {
		lib.opus_custom_encoder_destroy(take(encoder));
	}
}
