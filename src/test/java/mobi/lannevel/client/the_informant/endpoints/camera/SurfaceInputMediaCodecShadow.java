package mobi.lannevel.client.the_informant.endpoints.camera;

import android.media.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The host's encoder with what a device's surface-fed encoder does at the end of input: the end
 * of stream follows the frames already queued.
 */
@Implements(MediaCodec.class)
public class SurfaceInputMediaCodecShadow extends ShadowMediaCodec {
    @RealObject
    private MediaCodec codec;

    @Implementation
    protected void signalEndOfInputStream() {
        codec.queueInputBuffer(codec.dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }
}
