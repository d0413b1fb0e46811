package mobi.lannevel.client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import mobi.lannevel.accountmgr.AccountStore;
import mobi.lannevel.client.the_informant.endpoints.camera.RemoteCameraService;
import mobi.lannevel.client.the_informant.endpoints.camera.SurfaceInputMediaCodecShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part of the start, in Robolectric: the manifest's application (which Robolectric
 * creates) and its launcher activity, with settings that point at the server named by the system
 * properties server-host, channel-port and agent-port (localhost, 7001, 7002). It keeps the main
 * looper running, shows the app's screens when the app starts them, answers permission requests
 * as granted, has one back camera and the camera service that a bind reaches, and prints the log,
 * until the agent link closes. Not a test; run it by name (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceInputMediaCodecShadow.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        AccountStore.getInstance().getPreferences().edit()
                .putString("server-host", System.getProperty("server-host", "localhost"))
                .putInt("channel-port", Integer.getInteger("channel-port", 7001))
                .putInt("agent-port", Integer.getInteger("agent-port", 7002)).commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE,
                Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        RemoteCameraService cameras = Robolectric.buildService(RemoteCameraService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteCameraService.class),
                cameras.onBind(null));

        show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("agent-transport"))) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null;
                    intent = shadowOf(app).getNextStartedActivity()) {
                show(intent);
            }
            Thread.sleep(20);
        }
        System.out.println("host: the agent link closed");
    }

    private static void show(Intent intent) {
        String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        try {
            Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
            System.out.println("host: shows " + name);
        } catch (ClassNotFoundException e) {
            System.out.println("host: no activity here for " + intent);
        }
    }
}
