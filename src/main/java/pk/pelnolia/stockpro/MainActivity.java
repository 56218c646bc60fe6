package pk.pelnolia.stockpro;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

/**
 * Plugins are registered before super.onCreate so the bridge it builds already includes them.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(OhtPrinterPlugin.class);
        registerPlugin(OhtUpdatePlugin.class);
        registerPlugin(OhtPushPlugin.class);
        registerPlugin(OhtAppPlugin.class);
        super.onCreate(savedInstanceState);

        // Dark background behind the page, and padding so no page content hides behind
        // the status bar, the notch, or under the on-screen keyboard.
        View root = findViewById(android.R.id.content);
        root.setBackgroundColor(Color.parseColor("#0B1F3A"));
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom padding is the larger of the navigation bar and the keyboard, not their
            // sum: a 48 px bar with a 300 px keyboard gives 300.
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            // Consumed here so child views do not pad for the same insets again.
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.requestApplyInsets(root);

        // Tapped a push notification that cold-started the app: remember where to go.
        String path = pathOf(getIntent());
        if (path != null) OhtPushPlugin.pendingPath = path;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Tapped a push notification while the app was already open: navigate live.
        String path = pathOf(intent);
        if (path != null) OhtPushPlugin.deliverTap(path);
    }

    private static String pathOf(Intent intent) {
        if (intent == null) return null;
        String path = intent.getStringExtra("oht_url");
        // Removed once read, so the same intent never yields the path a second time.
        intent.removeExtra("oht_url");
        // Only app-relative paths pass. "//host" would point at another host, so it is refused.
        return (path != null && path.startsWith("/") && !path.startsWith("//")) ? path : null;
    }
}
