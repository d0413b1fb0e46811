package mobi.lannevel.client.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import mobi.lannevel.client.platform.permission.PermissionListener;
import mobi.lannevel.client.platform.permission.PermissionManager;
import mobi.lannevel.client.platform.ui.PermissionRequester;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {

    private final List<String> heard = new ArrayList<>();

    private final PermissionListener listener = new PermissionListener() {
        @Override
        public void onRequestStarted() {
            heard.add("started");
        }

        @Override
        public void onRequestFinished() {
            heard.add("finished");
        }

        @Override
        public void onPermissionResult(String permission, boolean granted) {
            heard.add(permission + "=" + granted);
        }
    };

    @Test
    public void theForegroundActivityAsksAndItsResultsReachTheListeners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionManager.getInstance().addListener(listener);

        PermissionRequester.getInstance().request(Manifest.permission.RECORD_AUDIO);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);

        PermissionManager.getInstance().onRequestPermissionsResult(asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        PermissionManager.getInstance().onRequestPermissionsResult(
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(List.of("started", Manifest.permission.RECORD_AUDIO + "=true", "finished",
                Manifest.permission.CALL_PHONE + "=false", "finished"), heard);
    }
}
