package mobi.lannevel.client.the_informant.endpoints.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.media.MediaCodec;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobi.lannevel.client.the_informant.AgentLink;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * An opened camera's stream through Robolectric's MediaCodec. The host has no GL or camera
 * frames, so the test queues the input that the rendered preview would be.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceInputMediaCodecShadow.class)
public class PreviewEncoderTest {

    private AgentLink link;

    @After
    public void close() throws Exception {
        if (link != null) {
            link.close();
        }
    }

    @Test
    public void anOpenedCameraSendsItsEncodedFramesUntilItIsReleased() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        link = new AgentLink();
        link.connect();
        link.server.command("handshake 1");
        RemoteCameraService service = Robolectric.buildService(RemoteCameraService.class).create().get();
        assertEquals(0, service.openCamera(0, 1));
        assertEquals(0, service.openCamera(1, 1));
        PreviewEncoder encoder = service.cameras[0].encoder;
        Field field = PreviewEncoder.class.getDeclaredField("codec");
        field.setAccessible(true);
        MediaCodec codec = (MediaCodec) field.get(encoder);

        int input = codec.dequeueInputBuffer(1000000);
        codec.getInputBuffer(input).put(new byte[] {1, 2, 3});
        codec.queueInputBuffer(input, 0, 3, 0, 0);
        link.awaitPrinted("agent got ClientMessage{6={1=0 2=1 3=640 4=480 5=0 6=0 7=");

        Thread release = new Thread(service::interrupt);
        release.start();
        release.join(5000);
        assertTrue(encoder.finished);
        assertNull(service.cameras[0]);
        assertNull(encoder.textureHolder);
    }

    @Test
    public void anEncoderStartedAgainIsStoppedOnlyOnceItsNewLoopHasDrained() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        ExecutorService glThread = Executors.newSingleThreadExecutor();
        PreviewEncoder encoder = new PreviewEncoder(0, Camera.open(0), glThread, new FrameSink());
        for (int round = 0; round < 2; round++) {
            glThread.submit(encoder::prepareEncoder).get();
            encoder.startEncoding();
            assertFalse(encoder.finished);
            encoder.stopEncoding();
            assertTrue(encoder.finished);
        }
        glThread.shutdown();
    }
}
