/*
 * Stands in for Android and the page in the tests. start builds MainActivity, post sends a message
 * through the WebView's "androidBridge" interface as the page's script would, and answer polls the
 * JavaScript last evaluated on the WebView until a reply with that callback id appears. Each poll
 * first runs the main looper, which lets bridge work queued there reach the WebView. Because only
 * the last evaluated script is inspected, a reply that is overwritten by a later evaluation is
 * lost before answer sees it.
 */
package pk.pelnolia.stockpro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

/** Android's and the page's parts around the app: starts MainActivity and calls plugins as the page does. */
final class Device {

    /**
     * Shared by all posts in the process, so every call gets its own id and answer can tell
     * replies apart.
     */
    private static int callbackId;

    private Device() {}

    /** Starts MainActivity as Android would, on a device with a current WebView. */
    static MainActivity start(Intent intent) {
        // Registers a WebView package as the current one before the activity is built, so the
        // bridge finds a WebView when the activity is set up.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Posts the page's call to Capacitor's bridge and returns what comes back to the page. */
    static JSObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
        return answer(activity, post(activity, plugin, method, options));
    }

    /** Posts the page's call to Capacitor's bridge; returns its callback id. */
    static String post(MainActivity activity, String plugin, String method, String options) {
        // Pre-increment: the first call in a run gets id "1".
        String id = String.valueOf(++callbackId);
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Waits for the answer to the call with this callback id. */
    static JSObject answer(MainActivity activity, String id) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        // A reply carrying another callback id does not end the wait, but a later reply for this
        // id does.
        waitFor(() -> lastAnswer(webView) != null && id.equals(lastAnswer(webView).getString("callbackId")));
        return lastAnswer(webView);
    }

    /** Runs the main looper until done holds; plugin calls run on Capacitor's own threads. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds with a 10 ms sleep each is roughly 5 s, the limit named in the error.
        for (int i = 0; i < 500; i++) {
            // Runs whatever is queued on the main looper, which can include the bridge's
            // evaluation of the reply, before done is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("nothing came within 5 s");
    }

    /** The last answer that reached the page through window.Capacitor.fromNative. */
    static JSObject lastAnswer(WebView webView) throws Exception {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // Keeps the text between the first '(' and the last ')', so
        // "window.Capacitor.fromNative({...})" yields "{...}". Returns null while nothing has been
        // evaluated yet.
        return js == null ? null : new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }
}
