package mobi.lannevel.client.the_informant.endpoints.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.hardware.Camera;
import android.os.Looper;

import java.nio.ByteBuffer;

import mobi.lannevel.accountmgr.AccountStore;
import mobi.lannevel.client.the_informant.AgentLink;
import mobi.lannevel.client.ui.ConnectingActivity;
import mobi.lannevel.protocol.core.types.MediaFormatType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

/** The camera relay, with the launcher connected to the stand-in agent and two cameras in the host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceInputMediaCodecShadow.class)
public class CameraTest {

    private AgentLink link;
    private ActivityController<ConnectingActivity> launcher;
    private RemoteCameraService service;
    private final Application context = RuntimeEnvironment.getApplication();
    private final CameraServiceClient client = CameraServiceClient.getInstance();

    @Before
    public void start() throws Exception {
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        // The host's part: the service that a bind reaches.
        service = Robolectric.buildService(RemoteCameraService.class).create().get();
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, RemoteCameraService.class),
                service.onBind(null));
        link = new AgentLink();
        AccountStore.getInstance().getPreferences().edit().putInt("channel-port", link.server.getChannelPort()).commit();
        launcher = Robolectric.buildActivity(ConnectingActivity.class).setup();
        link.awaitPrinted("agent got ClientMessage{1={1=1}}");
        negotiate("1.2");
    }

    @After
    public void close() throws Exception {
        launcher.pause().stop();
        link.close();
        for (int i = 0; i < 100 && client.state != ClientState.OFF; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ClientState.OFF, client.state);
    }

    @Test
    public void eachRequestIsAnsweredByTheService() throws Exception {
        ask("count", "{1=1 2=2}");
        ask("info 1", "{1=2 2=1 2=270 2=0}");
        ask("infos", "{1=3 2=2 2=0 2=90 2=0 2=1 2=270 2=0}");
        ask("state 0", "{1=4 2=0}");
        ask("zoom 0", "{1=9 2=-1}");
        ask("set-parameters 0 0 zoom=3", "{1=6 2=-1}");
        ask("open 0 1", "{1=8 2=0}");
        await("{1=16 2=0}");
        ask("state 0", "{1=4 2=1}");
        ask("parameters 0", "{1=5 3=\"" + service.cameras[0].camera.getParameters().flatten() + "\"}");
        ask("set-parameters 0 0 zoom=3;exposure-compensation=-2", "{1=6 2=0}");
        ask("zoom 0", "{1=9 2=3}");
        ask("exposure 0", "{1=10 2=-2}");
        ask("orientation 1", "{1=7 2=270}");
        ask("display-rotation 0 90", "{1=14 2=0}");
        assertEquals(90, shadowOf(service.cameras[0].camera).getDisplayOrientation());

        new OrientationListener(service, context).onOrientationChanged(100);
        await("{1=17 2=0 2=90 2=180}");
        assertEquals(180, shadowOf(service.cameras[0].camera.getParameters()).getRotation());
    }

    @Test
    public void focusMovesTheClientStateAndAnInterruptReleasesTheCameras() throws Exception {
        assertEquals(ClientState.ACTIVE, client.state);
        ask("open 1", "{1=8 2=0}");
        launcher.pause().stop();
        await("{1=15 2=2 2=1}");
        assertEquals(ClientState.OUT_OF_FOCUS, client.state);
        assertNull(service.cameras[1]);
        ask("state 1", "{1=4 2=0}");
        launcher.restart().resume();
        assertEquals(ClientState.ACTIVE, client.state);
    }

    @Test
    public void frameAcksNameTheCameraFromProtocol12AndDisconnectUnbinds() throws Exception {
        ask("open 0", "{1=8 2=0}");
        ask("open 1", "{1=8 2=0}");
        fillSinks();
        link.server.command("frame-ack 1 4");
        awaitSink(1, false);
        assertTrue(service.cameras[0].sink.shouldDropFrame());

        link.server.command("reset");
        for (int i = 0; i < 100 && shadowOf(context).getUnboundServiceConnections().isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ClientState.DISCONNECTED, client.state);
        assertNull(service.cameras[0]);

        negotiate("1.0");
        ask("open 0", "{1=8 2=0}");
        ask("open 1", "{1=8 2=0}");
        fillSinks();
        link.server.command("frame-ack 7 4");
        awaitSink(0, false);
        assertFalse(service.cameras[1].sink.shouldDropFrame());
    }

    @Test
    public void aRepeatedConnectRelaysEachEventOnceAndAFailedBindHoldsUpNoDisconnect() throws Exception {
        client.connect();
        link.printed.reset();
        service.broadcast(1, 5, 6, 0);
        await("{1=15 2=5 2=6}");
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, link.printed.toString().split("2=5 2=6").length - 1);

        // As before the first bind.
        client.bound = false;
        shadowOf(context).declareComponentUnbindable(new ComponentName(context, RemoteCameraService.class));
        Thread reconnect = new Thread(() -> {
            client.connect();
            client.disconnect();
        });
        reconnect.start();
        reconnect.join(5000);
        assertFalse(reconnect.isAlive());
    }

    private void negotiate(String version) throws Exception {
        link.server.command("handshake 1 CameraEndpoint=" + version);
        for (int i = 0; i < 100 && (client.service != service || client.state != ClientState.ACTIVE); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ClientState.ACTIVE, client.state);
    }

    private void fillSinks() {
        for (RemoteCamera camera : service.cameras) {
            for (int frame = 0; frame < FrameSink.MAX_UNACKNOWLEDGED; frame++) {
                camera.sink.sendFrame(ByteBuffer.wrap(new byte[] {1}), camera.id, 2, 2, 0, MediaFormatType.MEDIA_FORMAT_H264, 0, 0);
            }
            assertTrue(camera.sink.shouldDropFrame());
        }
    }

    private void awaitSink(int id, boolean drop) throws InterruptedException {
        for (int i = 0; i < 100 && service.cameras[id].sink.shouldDropFrame() != drop; i++) {
            Thread.sleep(20);
        }
        assertEquals(drop, service.cameras[id].sink.shouldDropFrame());
    }

    private void ask(String request, String reply) throws InterruptedException {
        link.printed.reset();
        link.server.command("camera " + request);
        await(reply);
    }

    private void await(String reply) throws InterruptedException {
        String text = "agent got ClientMessage{5=" + reply + "}";
        for (int i = 0; i < 100 && !link.printed.toString().contains(text); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        link.awaitPrinted(text);
    }

    private static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }
}
