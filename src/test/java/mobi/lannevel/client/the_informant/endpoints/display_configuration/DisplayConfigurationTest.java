package mobi.lannevel.client.the_informant.endpoints.display_configuration;

import static mobi.lannevel.client.the_informant.endpoints.display_configuration.DisplayConfigurationEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.hypori.ace.client.demo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mobi.lannevel.accountmgr.AccountStore;
import mobi.lannevel.client.the_informant.AgentLink;
import mobi.lannevel.client.ui.ConnectingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** The display configuration endpoint and screen, with the launcher connected to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DisplayConfigurationTest {

    private AgentLink link;
    private final List<DisplayConfigurationEvent> events = new CopyOnWriteArrayList<>();
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowApplication application = shadowOf(context);
    /** Stopped after each test, so that the app's focus ends with it. */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void start() throws Exception {
        link = new AgentLink();
        AccountStore.getInstance().getPreferences().edit().putInt("channel-port", link.server.getChannelPort()).commit();
        DisplayConfigurationEndpoint.getInstance().subscribe(events::add);
        started.add(Robolectric.buildActivity(ConnectingActivity.class).setup());
        link.awaitPrinted("agent got ClientMessage{1={1=1}}");
        link.server.command("handshake 1 DisplayConfigurationEndpoint=0.0");
    }

    @After
    public void close() throws Exception {
        started.forEach(activity -> activity.pause().stop());
        link.close();
    }

    @Test
    public void negotiationSendsTheHandshakeAndThePhysicalReport() throws Exception {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        link.awaitPrinted("agent got ClientMessage{3={1={}}}");
        link.awaitPrinted("agent got ClientMessage{3={2={1=" + metrics.widthPixels + " 2=" + metrics.heightPixels
                + " 3=" + metrics.densityDpi + "}}}");
    }

    @Test
    public void theLauncherProposesTheLastBestConfigurationOnAMismatch() throws Exception {
        info("1080x1920x320 1080x1920x320,720x1280x240,540x960x160 720x1280x240,540x960x160", VirtualDisplayInfoIsValid,
                VirtualDisplayReconfigured);
        link.awaitPrinted("agent got ClientMessage{4={1={1=540 2=960 3=160}}}");
        info("540x960x160 540x960x160 720x1280x240,540x960x160", VirtualDisplayInfoIsValid, VirtualDisplayNoChange);
        info("540x960x160 540x960x160", VirtualDisplayInfoIsValid, VirtualDisplayNoChange);

        link.server.command("reset");
        await(Reset);
        assertNull(DisplayConfigurationEndpoint.getInstance().getCurrentConfiguration());
        assertNull(DisplayConfigurationEndpoint.getInstance().getBestConfigurations());
    }

    @Test
    public void activityUpOpensTheScreen() throws Exception {
        link.server.command("activity-up");
        Intent intent = null;
        for (int i = 0; i < 100 && intent == null; i++) {
            Thread.sleep(50);
            intent = application.getNextStartedActivity();
        }
        assertEquals(DisplayConfigurationActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void theSimpleListLabelsTheBestConfigurations() throws Exception {
        info("720x1280x240 720x1280x240 720x1280x240", VirtualDisplayInfoIsValid, VirtualDisplayNoChange);
        DisplayConfigurationActivity screen = screen();
        assertEquals(Arrays.asList("Best choice: 720 x 1280, 240 dpi"), rows(screen, R.id.display_configuration_simple_list_view));
        assertEquals(context.getString(R.string.display_configuration_no_choices), summary(screen));

        info("720x1280x240 720x1280x240 720x1280x240,540x960x160", VirtualDisplayInfoIsValid, VirtualDisplayNoChange);
        assertEquals(Arrays.asList("Higher quality, higher network usage: 720 x 1280, 240 dpi",
                "Lower quality, lower network usage: 540 x 960, 160 dpi"), rows(screen(), R.id.display_configuration_simple_list_view));

        info("720x1280x240 720x1280x240 1080x1920x320,720x1280x240,540x960x160", VirtualDisplayInfoIsValid,
                VirtualDisplayNoChange);
        screen = screen();
        ListView list = screen.findViewById(R.id.display_configuration_simple_list_view);
        assertEquals(3, rows(screen, R.id.display_configuration_simple_list_view).size());
        assertEquals("Medium quality, medium network usage: 720 x 1280, 240 dpi", rows(screen, R.id.display_configuration_simple_list_view).get(1));
        assertEquals(context.getString(R.string.display_configuration_instructions), summary(screen));

        list.performItemClick(null, 1, 1);
        assertNull(application.getNextStartedActivity());
        list.performItemClick(null, 0, 0);
        link.awaitPrinted("agent got ClientMessage{4={1={1=1080 2=1920 3=320}}}");
        assertEquals(ConnectingActivity.class.getName(), application.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theAdvancedViewShowsEveryAvailableConfiguration() throws Exception {
        AccountStore.getInstance().getPreferences().edit().putBoolean("enable-advanced-display-configuration", true).commit();
        info("720x1280x240 1080x1920x320,720x1280x240,540x960x160 720x1280x240", VirtualDisplayInfoIsValid,
                VirtualDisplayNoChange);
        DisplayConfigurationActivity screen = screen();
        View button = screen.findViewById(R.id.advanced_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.display_configuration_fewer_options), ((TextView) button).getText().toString());
        assertEquals("720 x 1280, 240 dpi", ((TextView) screen.findViewById(R.id.virtual_display_configuration)).getText().toString());
        assertEquals(Arrays.asList("1080 x 1920, 320 dpi", "720 x 1280, 240 dpi", "540 x 960, 160 dpi"),
                rows(screen, R.id.display_configuration_advanced_list_view));
        ListView list = screen.findViewById(R.id.display_configuration_advanced_list_view);
        assertTrue(list.getAdapter().getView(1, null, list).isActivated());

        list.performItemClick(null, 2, 2);
        link.awaitPrinted("agent got ClientMessage{4={1={1=540 2=960 3=160}}}");
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theAdvancedViewOpensBeforeTheDisplayInfo() throws Exception {
        AccountStore.getInstance().getPreferences().edit().putBoolean("enable-advanced-display-configuration", true).commit();
        DisplayConfigurationActivity screen = screen();
        screen.findViewById(R.id.advanced_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((TextView) screen.findViewById(R.id.virtual_display_configuration)).getText().toString());
    }

    /** Sends the info and waits for the events that it brings. */
    private void info(String displays, DisplayConfigurationEvent... expected) throws Exception {
        link.server.command("display-info " + displays);
        await(expected);
    }

    private void await(DisplayConfigurationEvent... expected) throws InterruptedException {
        for (int i = 0; i < 100 && events.size() < expected.length; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        assertEquals(Arrays.asList(expected), events);
        events.clear();
    }

    private DisplayConfigurationActivity screen() {
        ActivityController<DisplayConfigurationActivity> controller = Robolectric.buildActivity(DisplayConfigurationActivity.class).setup();
        started.add(controller);
        DisplayConfigurationActivity screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        return screen;
    }

    private static List<String> rows(DisplayConfigurationActivity screen, int listId) {
        ListView list = screen.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    private static String summary(DisplayConfigurationActivity screen) {
        return ((TextView) screen.findViewById(R.id.display_configuration_simple_summary)).getText().toString();
    }
}
