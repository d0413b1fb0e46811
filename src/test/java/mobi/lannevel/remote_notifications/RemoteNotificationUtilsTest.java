package mobi.lannevel.remote_notifications;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteNotificationUtilsTest {

    @Test
    public void parsesTheIdAfterTheLastCaret() {
        assertEquals(42, RemoteNotificationUtils.parseNotificationId("a^b^42"));
        assertEquals("a^b", RemoteNotificationUtils.removeNotificationId("a^b^42"));
    }

    @Test
    public void malformedIdsGiveZeroAndTheUnidUnchanged() {
        assertEquals(0, RemoteNotificationUtils.parseNotificationId("abc"));
        assertEquals(0, RemoteNotificationUtils.parseNotificationId("abc^x1"));
        assertEquals(0, RemoteNotificationUtils.parseNotificationId("abc^"));
        assertEquals("abc", RemoteNotificationUtils.removeNotificationId("abc"));
    }
}
