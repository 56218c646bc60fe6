/*
 * Starts MainActivity through Device, then prints the plugin map's keys and the URL the WebView
 * last loaded, without asserting anything, so its output has to be read by hand.
 */
package pk.pelnolia.stockpro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** Starts the app under Robolectric, the stand-in for the device: mvn -q test -Dtest=AppStart */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Bridge bridge = Device.start(new Intent(Intent.ACTION_MAIN)).getBridge();
        // The bridge keeps its plugins in a private field named "plugins", so it is read by
        // reflection; only the keys are printed.
        Map<String, ?> plugins = ReflectionHelpers.getField(bridge, "plugins");
        System.out.println("Plugins: " + plugins.keySet());
        System.out.println("Page: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }
}
