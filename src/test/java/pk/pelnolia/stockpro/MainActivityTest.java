/*
 * Checks that MainActivity, once started, registers the four plugins and sets a dark root
 * background. It then dispatches synthetic insets to the content view to check how the activity
 * turns the system bars and the keyboard into padding.
 */
package pk.pelnolia.stockpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithPluginsDarkBackgroundAndPaddedInsets() {
        MainActivity activity = Device.start(new Intent(Intent.ACTION_MAIN));
        for (String plugin : new String[] { "OhtApp", "OhtPrinter", "OhtUpdate", "OhtPush" }) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        View root = activity.findViewById(android.R.id.content);
        // getBackground is cast to ColorDrawable, so a background of any other kind fails here
        // with a ClassCastException.
        assertEquals(Color.parseColor("#0B1F3A"), ((ColorDrawable) root.getBackground()).getColor());

        // Status bar 24 at the top, navigation bar 48 and keyboard 300 at the bottom.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 24, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
            .build();
        WindowInsetsCompat left = ViewCompat.dispatchApplyWindowInsets(root, insets);
        assertEquals(24, root.getPaddingTop());
        // The bottom padding is the keyboard's 300, not the navigation bar's 48 or the sum of the
        // two.
        assertEquals(300, root.getPaddingBottom());
        // The returned insets must be consumed, so nothing beneath the content view pads for the
        // same bars again.
        assertTrue(left.isConsumed());
    }
}
