package mobi.lannevel.client.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mobi.lannevel.accountmgr.AccountStore;
import mobi.lannevel.client.event.EventBus;
import mobi.lannevel.client.event.audio.AudioDeviceEvent;
import mobi.lannevel.client.event.input.ModifiersEvent;
import mobi.lannevel.client.event.playback.PlaybackDataEvent;
import mobi.lannevel.client.event.playback.PlaybackStateEvent;
import mobi.lannevel.client.event.record.RecordStateEvent;
import mobi.lannevel.client.input.InputManager;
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

/** The three channels over loopback against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final EventBus.Subscriber subscriber = events::add;
    private StandInServer server;
    private Session session;

    @Before
    public void connect() throws Exception {
        server = new StandInServer(0, 0, new PrintStream(printed, true));
        AccountStore.getInstance().getPreferences().edit().putString("server-host", "localhost")
                .putInt("channel-port", server.getChannelPort()).putBoolean("opus-encode", true).commit();
        EventBus.instance.subscribe(subscriber);
        session = new Session();
        session.connect();
        awaitPrinted("channel 3 got 103: InputStateMessage");
        awaitPrinted("channel 5 up");
        awaitPrinted("channel 6 up");
    }

    @After
    public void close() throws Exception {
        EventBus.instance.unsubscribe(subscriber);
        session.disconnect();
        server.close();
    }

    @Test
    public void inputsPostModifiersAnswerAcksAndSendModifierState() throws Exception {
        server.command("key-modifiers 5");
        assertEquals(5, next(ModifiersEvent.class).modifiers);
        server.command("mouse-modifiers 2");
        assertEquals(2, next(ModifiersEvent.class).modifiers);

        server.command("motion-ack");
        awaitPrinted("channel 3 got 112: MousePositionMessage");

        InputManager.getInstance().getInputsChannel().sendModifierState(true, false);
        awaitPrinted("channel 3 got 116: ModifierEntries for channel 3 5/2=1 5/4=0 0/0=0");
    }

    @Test
    public void playbackDecodesRawOpusAndCustomStreams() throws Exception {
        server.command("playback-mode 1");
        server.command("playback-start 48000 2");
        PlaybackStateEvent start = next(PlaybackStateEvent.class);
        assertTrue(start.started);
        assertEquals(48000, start.sampleRate);
        server.command("playback-data");
        assertEquals(1920, next(PlaybackDataEvent.class).data.getBytes().length);

        server.command("playback-mode 3");
        server.command("playback-start 48000 2");
        next(PlaybackStateEvent.class);
        server.command("playback-data");
        short[] opus = next(PlaybackDataEvent.class).pcm;
        assertEquals(960, opus.length);
        assertTrue(loudest(opus) > 1000);

        // Debian's libopus asserts on Opus custom decoding above 32 kHz with 256-sample frames.
        server.command("playback-mode 4");
        server.command("playback-start 32000 2");
        next(PlaybackStateEvent.class);
        server.command("playback-data");
        assertTrue(loudest(next(PlaybackDataEvent.class).pcm) > 1000);

        server.command("playback-stop");
        assertFalse(next(PlaybackStateEvent.class).started);
    }

    @Test
    public void playbackStartsNothingInAnUnknownModeOrWithThreeOpusChannels() throws Exception {
        server.command("playback-mode 2");
        server.command("playback-start 48000 2");
        server.command("playback-mode 3");
        server.command("playback-start 48000 3");
        server.command("playback-device 7");
        assertEquals(7, next(AudioDeviceEvent.class).device);
    }

    @Test
    public void recordWithPermissionSendsModeAndMarkThenOpusData() throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        server.command("record-start 48000 1");
        awaitPrinted("channel 6 got 102: RecordModeMessage");
        awaitPrinted("mode=3");
        awaitPrinted("channel 6 got 103: RecordStartMarkMessage");
        RecordStateEvent started = next(RecordStateEvent.class);
        assertTrue(started.encoded);

        started.channel.sendPcmAudio(tone(960), 960);
        awaitPrinted("channel 6 got 101: RecordDataMessage");

        server.command("record-stop");
        assertFalse(next(RecordStateEvent.class).started);
    }

    @Test
    public void recordWithoutPermissionWaitsForTheResult() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        server.command("record-start 44100 1");
        ShadowActivity.PermissionsRequest asked = null;
        for (int i = 0; i < 100 && asked == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            asked = shadowOf(activity).getLastRequestedPermission();
        }
        assertNotNull(asked);
        assertFalse(printed.toString().contains("RecordModeMessage"));
        assertTrue(events.isEmpty());

        PermissionManager.getInstance().onRequestPermissionsResult(asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        awaitPrinted("mode=4");
        RecordStateEvent started = next(RecordStateEvent.class);
        started.channel.sendPcmAudio(tone(256), 256);
        awaitPrinted("channel 6 got 101: RecordDataMessage");
    }

    private <T> T next(Class<T> type) throws InterruptedException {
        Object event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no " + type.getSimpleName(), event);
        assertEquals(type, event.getClass());
        return type.cast(event);
    }

    private void awaitPrinted(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !printed.toString().contains(text); i++) {
            Thread.sleep(50);
        }
        assertTrue(printed.toString(), printed.toString().contains(text));
    }

    private static short[] tone(int samples) {
        short[] pcm = new short[samples];
        for (int i = 0; i < samples; i++) {
            pcm[i] = (short) (8000 * Math.sin(i / 10.0));
        }
        return pcm;
    }

    private static int loudest(short[] pcm) {
        int loudest = 0;
        for (short sample : pcm) {
            loudest = Math.max(loudest, Math.abs(sample));
        }
        return loudest;
    }
}
