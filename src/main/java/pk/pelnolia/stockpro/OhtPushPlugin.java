/*
 * Carries notification state between Android and the page through static members. load stores the
 * running plugin so static code without an instance can reach the bridge; deliverTap depends on
 * that and must run only after load. A cold-start path waits in pendingPath until the page takes
 * it, and takePendingPath clears it as it hands it out. setEnabled writes the toggle to the
 * "oht_push" shared preferences, which the messaging service reads.
 */
package pk.pelnolia.stockpro;

import android.Manifest;
import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * Brings tapped notification paths to the page and keeps the in-app push toggle that
 * OhtMessagingService reads. The page asks for the notification permission through
 * checkPermissions / requestPermissions with the alias "notifications".
 */
@CapacitorPlugin(
    name = "OhtPush",
    permissions = {
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class OhtPushPlugin extends Plugin {

    /** Path of the notification that started the app, until the page takes it. */
    static String pendingPath;

    // The instance from the latest load; deliverTap is static and sends its event through this.
    private static OhtPushPlugin live;

    @Override
    public void load() {
        live = this;
    }

    /**
     * Hands a tapped path to the page as the event "tap". On a cold start this runs before the
     * page has added its listeners, so the event is kept until one is added.
     */
    static void deliverTap(String path) {
        JSObject data = new JSObject();
        data.put("path", path);
        live.notifyListeners("tap", data, true);
    }

    /** Resolves { path } once; without a pending path it resolves {}. */
    @PluginMethod
    public void takePendingPath(PluginCall call) {
        JSObject out = new JSObject();
        out.put("path", pendingPath);
        // Cleared at once, so a second call, or one after the path was taken, resolves with no
        // path.
        pendingPath = null;
        call.resolve(out);
    }

    /** The in-app push toggle: { enabled }. */
    @PluginMethod
    public void setEnabled(PluginCall call) {
        getContext().getSharedPreferences("oht_push", Context.MODE_PRIVATE)
            .edit().putBoolean("enabled", call.getBoolean("enabled", false)).apply();
        call.resolve();
    }
}
