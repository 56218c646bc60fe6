/*
 * Tests the push path from start to finish. Messages are handed to whichever
 * FirebaseMessagingService the manifest declares, and the test checks the notifications that come
 * out. The in-app toggle and the notification permission are set first through the bridge and the
 * app's shadow, since the service reads both. Taps are simulated by giving MainActivity an intent
 * that carries an "oht_url" extra, either at start or through onNewIntent. Each test then confirms
 * through Device that the path reaches the page's "tap" listener, and that bad paths never do.
 */
package pk.pelnolia.stockpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Hands the service a data message as the push server would; returns the notifications shown. */
    private List<Notification> push(String... keysAndValues) throws Exception {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        // Firebase hands the message to the service that the manifest declares for MESSAGING_EVENT.
        String service = app.getPackageManager().resolveService(
            new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).serviceInfo.name;
        // A fresh service is created for each push, so anything the service keeps in its own
        // fields does not carry over between pushes.
        Robolectric.buildService(Class.forName(service).asSubclass(FirebaseMessagingService.class)).create().get()
            .onMessageReceived(new RemoteMessage.Builder("stockpro@fcm").setData(data).build());
        // Returns every notification currently shown, not just the ones from this push.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Intent tapped(String path) {
        // The same extra the service puts on the notification's tap intent, so this simulates
        // tapping it.
        return new Intent(Intent.ACTION_MAIN).putExtra("oht_url", path);
    }

    @Test
    public void pushShowsNotificationThatOpensThePath() throws Exception {
        MainActivity activity = Device.start(new Intent(Intent.ACTION_MAIN));
        assertTrue(Device.call(activity, "OhtPush", "setEnabled", "{\"enabled\":true}").getBoolean("success"));
        // Granted after the toggle is set; the message is delivered only after both are in place.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        List<Notification> shown = push("title", "Low stock", "body", "Rice: 3 left", "url", "/orders/7", "tag", "rice");
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        // Notifications are posted on the "oht_alerts" channel.
        assertEquals("oht_alerts", n.getChannelId());
        assertEquals("Low stock", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Rice: 3 left", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/orders/7", open.getStringExtra("oht_url"));

        // This push has the same tag, "rice", so it replaces the earlier notification: one is
        // still shown, and it carries the new title.
        shown = push("title", "Out of stock", "tag", "rice");
        assertEquals(1, shown.size());
        assertEquals("Out of stock", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pushIsDroppedWithoutTitleToggleOrPermission() throws Exception {
        MainActivity activity = Device.start(new Intent(Intent.ACTION_MAIN));
        Device.call(activity, "OhtPush", "setEnabled", "{\"enabled\":true}");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Toggle on and permission granted, yet a message without a title shows nothing.
        assertTrue(push("body", "no title").isEmpty());

        Device.call(activity, "OhtPush", "setEnabled", "{\"enabled\":false}");
        assertTrue(push("title", "toggle off").isEmpty());

        Device.call(activity, "OhtPush", "setEnabled", "{\"enabled\":true}");
        // Toggle back on, but with the permission denied nothing is shown.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(push("title", "not permitted").isEmpty());
    }

    @Test
    public void pageAsksForTheNotificationPermission() throws Exception {
        MainActivity activity = Device.start(new Intent(Intent.ACTION_MAIN));
        // Only posted, with no wait for an answer: the request is checked at the point where the
        // activity asks Android for the permission.
        Device.post(activity, "OhtPush", "requestPermissions", "{\"permissions\":[\"notifications\"]}");
        Device.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS },
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void tapWhileOpenReachesThePageAndForeignPathsAreRefused() throws Exception {
        MainActivity activity = Device.start(new Intent(Intent.ACTION_MAIN));
        // Events for the listener come back under this addListener callback id, which is why
        // answer can wait for it.
        String listener = Device.post(activity, "OhtPush", "addListener", "{\"eventName\":\"tap\"}");

        activity.onNewIntent(tapped("/orders/7"));
        assertEquals("/orders/7", Device.answer(activity, listener).getJSObject("data").getString("path"));

        // "//other.host/x" points at another host and "orders" has no leading slash; neither
        // reaches the page.
        activity.onNewIntent(tapped("//other.host/x"));
        activity.onNewIntent(tapped("orders"));
        // Lets any queued delivery run, so a wrongly forwarded path would show up as the last
        // answer.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("/orders/7", Device.lastAnswer(activity.getBridge().getWebView()).getJSObject("data").getString("path"));
    }

    @Test
    public void tapThatStartsTheAppReachesThePageOnce() throws Exception {
        // On a cold start the tap intent arrives before any listener exists; the event is held and
        // delivered once a listener is added.
        MainActivity activity = Device.start(tapped("/orders/9"));
        String listener = Device.post(activity, "OhtPush", "addListener", "{\"eventName\":\"tap\"}");
        assertEquals("/orders/9", Device.answer(activity, listener).getJSObject("data").getString("path"));

        JSObject pending = Device.call(activity, "OhtPush", "takePendingPath", "{}");
        // Once the event has delivered the path, takePendingPath has nothing left, so the page
        // does not open the same path twice.
        assertFalse(pending.getJSObject("data").has("path"));
    }
}
