/*
 * Drives the push listener and registration services under Robolectric. Each push becomes a
 * notification, and the test reads it back from the shadow notification manager. The "IIYH"
 * preferences play two roles: they hold the registration token and the running id counter, and
 * they supply the sound and vibration switches. Tests that depend on background work (token fetch,
 * icon download, message ack) poll with Wait.until.
 */
package com.welvoza.iiyh.gcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.gms.iid.InstanceID;
import com.welvoza.iiyh.Wait;
import com.welvoza.iiyh.taiwan.activity.AdsScreenHtml;
import com.welvoza.iiyh.taiwan.activity.AdsScreenVideo;
import com.welvoza.iiyh.taiwan.activity.BroadcastScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class IIYHGcmListenerServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final android.content.SharedPreferences prefs = app.getSharedPreferences("IIYH", 0);
    private final ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Extras come in key/value pairs, so the count must be even or kv[k + 1] goes out of bounds;
     * every push creates a fresh service and starts it once.
     */
    private void push(String... kv) {
        Intent i = new Intent().putExtra("from", "sender");
        for (int k = 0; k < kv.length; k += 2) {
            i.putExtra(kv[k], kv[k + 1]);
        }
        Robolectric.buildService(IIYHGcmListenerService.class, i).create().startCommand(0, 1);
    }

    /**
     * Finds the first notification with this title and reads back the intent saved in its content
     * PendingIntent. It fails if that intent does not open the given screen, and get() throws if
     * no notification has the title.
     */
    private Intent opens(String title, Class<?> screen) {
        Notification n = nm.getAllNotifications().stream().filter(x -> title.equals(x.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        Intent i = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void registrationStoresToken() throws Exception {
        Robolectric.buildService(RegistrationIntentService.class, new Intent()).create().startCommand(0, 1);
        Wait.until(() -> prefs.contains("token"));
        // The stored token must be the one InstanceID gives for the sender id.
        assertEquals(InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", "GCM", null), prefs.getString("token", null));
    }

    @Test
    public void typePicksScreen() {
        push("type", "html", "title", "T1", "content", "<p>x</p>");
        push("type", "VIDEO", "title", "T2", "short_desc", "S2", "url", "http://v.example/a.mp4");
        push("type", "news", "title", "T3", "message", "M3");
        push("title", "T4", "message", "M4");
        assertEquals(4, nm.size());
        assertEquals("<p>x</p>", opens("T1", AdsScreenHtml.class).getStringExtra("content"));
        Intent video = opens("T2", AdsScreenVideo.class);
        assertEquals("http://v.example/a.mp4", video.getStringExtra("url"));
        assertEquals("S2", video.getStringExtra("desc"));
        Intent news = opens("T3", BroadcastScreen.class);
        assertEquals("T3", news.getStringExtra("title"));
        assertEquals("M3", news.getStringExtra("message"));
        assertEquals("M4", opens("T4", BroadcastScreen.class).getStringExtra("message"));
        // With no sound or vibration preference stored, a notification carries both.
        assertNotNull(nm.getAllNotifications().get(0).sound);
        assertNotNull(nm.getAllNotifications().get(0).vibrate);
    }

    @Test
    public void iconDownloadedAndIdAcked() {
        push("type", "news", "title", "T", "icon", "http://content-service.example/iiyh-3.1/services/image?name=push", "id", "m-7");
        // The icon download and the ack with the message id happen off the main thread, so the
        // test waits for both the notification and the GCM log line.
        Wait.until(() -> nm.size() == 1 && ShadowLog.getLogsForTag("GCM").stream().anyMatch(l -> l.msg.contains("message_id=m-7")));
        var icon = ((BitmapDrawable) nm.getAllNotifications().get(0).getLargeIcon().loadDrawable(app)).getBitmap();
        // the served 4:3 image (shrunk), not the square launcher icon
        assertEquals(4 * icon.getHeight(), 3 * icon.getWidth());
    }

    @Test
    public void idsContinueAndSettingsSilence() {
        // Starting from last_id 41, with sound and vibration switched off.
        prefs.edit().putInt("last_id", 41).putBoolean("sound", false).putBoolean("vibration", false).commit();
        push("type", "news", "title", "T");
        Notification n = nm.getAllNotifications().get(0);
        assertNull(n.sound);
        assertNull(n.vibrate);
        // the request code takes 42, the notification id 43
        assertSame(n, nm.getNotification(43));
        assertEquals(43, prefs.getInt("last_id", 0));
    }
}
