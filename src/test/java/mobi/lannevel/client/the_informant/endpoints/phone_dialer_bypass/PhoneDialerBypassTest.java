package mobi.lannevel.client.the_informant.endpoints.phone_dialer_bypass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

import mobi.lannevel.accountmgr.AccountStore;
import mobi.lannevel.client.the_informant.AgentLink;
import mobi.lannevel.client.platform.permission.PermissionManager;
import mobi.lannevel.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** Dial messages from the stand-in agent, through the bus as the application joins it. */
@RunWith(RobolectricTestRunner.class)
public class PhoneDialerBypassTest {

    private AgentLink link;
    private ByteArrayOutputStream printed;
    private final ShadowApplication application = shadowOf((Application) RuntimeEnvironment.getApplication());
    private StandInServer server;

    @Before
    public void connect() throws Exception {
        link = new AgentLink();
        server = link.server;
        printed = link.printed;
        link.connect();
    }

    @After
    public void close() throws Exception {
        link.close();
    }

    @Test
    public void dialsOnlyAfterNegotiationWithThePhoneAllowed() throws Exception {
        application.grantPermissions(Manifest.permission.CALL_PHONE);
        server.command("dial 555");
        assertNull(started());

        negotiate();
        Intent call = dial("dial 555");
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555", call.getDataString());
        assertEquals(Intent.ACTION_DIAL, dial("dial 555 editable").getAction());
        Intent empty = dial("dial");
        assertEquals(Intent.ACTION_DIAL, empty.getAction());
        assertEquals("tel:", empty.getDataString());
    }

    @Test
    public void aManagedAccountNeedsAPolicyThatAllowsThePhone() throws Exception {
        application.grantPermissions(Manifest.permission.CALL_PHONE);
        AccountStore.getInstance().getPreferences().edit().putBoolean("unmanaged", false)
                .putString("account-name", "ann").commit();
        negotiate();
        server.command("dial 555");
        assertNull(started());

        AccountStore.getInstance().getPreferences().edit().putBoolean("policy.ann.phone-allowed", true).commit();
        server.command("reset");
        negotiate();
        assertEquals(Intent.ACTION_CALL, dial("dial 555").getAction());
    }

    @Test
    public void withoutCallPhoneTheDialWaitsForTheAnswer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        negotiate();
        server.command("dial 555");
        ShadowActivity.PermissionsRequest denied = awaitRequest(activity, null);
        PermissionManager.getInstance().onRequestPermissionsResult(denied.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(started());

        server.command("dial 556");
        ShadowActivity.PermissionsRequest granted = awaitRequest(activity, denied);
        assertNull(started());
        application.grantPermissions(Manifest.permission.CALL_PHONE);
        PermissionManager.getInstance().onRequestPermissionsResult(granted.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:556", awaitStarted().getDataString());
    }

    @Test
    public void aDialInTheBackgroundIsAskedWhenAnActivityResumes() throws Exception {
        Robolectric.buildActivity(Activity.class).setup().pause();
        negotiate();
        server.command("dial 557");
        assertNull(started());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = awaitRequest(activity, null);
        application.grantPermissions(Manifest.permission.CALL_PHONE);
        PermissionManager.getInstance().onRequestPermissionsResult(asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:557", awaitStarted().getDataString());
    }

    @Test
    public void noDialerShowsTheFailure() throws Exception {
        application.checkActivities(true);
        negotiate();
        server.command("dial");
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(RuntimeEnvironment.getApplication().getString(com.hypori.ace.client.demo.R.string.blank_dial_failure),
                ShadowToast.getTextOfLatestToast());
    }

    private void negotiate() throws Exception {
        int readies = count("agent got ClientMessage{2=");
        server.command("handshake 1 PhoneDialerBypassEndpoint=0.0");
        for (int i = 0; i < 100 && count("agent got ClientMessage{2=") == readies; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
    }

    private int count(String text) {
        return printed.toString().split(java.util.regex.Pattern.quote(text), -1).length;
    }

    private ShadowActivity.PermissionsRequest awaitRequest(Activity activity, ShadowActivity.PermissionsRequest previous)
            throws InterruptedException {
        ShadowActivity.PermissionsRequest asked = previous;
        for (int i = 0; i < 100 && asked == previous; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            asked = shadowOf(activity).getLastRequestedPermission();
        }
        assertNotSame(previous, asked);
        return asked;
    }

    private Intent dial(String command) throws InterruptedException {
        server.command(command);
        return awaitStarted();
    }

    private Intent awaitStarted() throws InterruptedException {
        Intent intent = null;
        for (int i = 0; i < 100 && intent == null; i++) {
            Thread.sleep(50);
            intent = nextDial();
        }
        assertNotNull("nothing started", intent);
        return intent;
    }

    private Intent started() throws InterruptedException {
        Thread.sleep(300);
        return nextDial();
    }

    /** The next started activity other than the permission request. */
    private Intent nextDial() {
        Intent intent = application.getNextStartedActivity();
        while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            intent = application.getNextStartedActivity();
        }
        return intent;
    }

    private void awaitPrinted(String text) throws InterruptedException {
        link.awaitPrinted(text);
    }
}
