/*
 * Drives OhtApp's saveFile and printPage through the bridge, as the page would, and checks their
 * effects with Robolectric shadows. Saves on current Android versions go through MediaStore
 * Downloads. Saves below Android 10 are written to files in the public Download directory and
 * opened through the file provider. Bad input is rejected with an error message, and printing is
 * checked through a shadow PrintManager that records the job it receives.
 */
package pk.pelnolia.stockpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class OhtAppPluginTest {

    /**
     * The same Application the activity runs in, so its shadow sees the inserts, written streams
     * and started activities caused by the plugin.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the saveFile options JSON with the text Base64-encoded; NO_WRAP keeps line breaks out
     * of the JSON string. Names and MIME types are pasted in unescaped, so they must not contain
     * quotes.
     */
    private static String save(String name, String mime, String text) {
        return "{\"name\":\"" + name + "\",\"mime\":\"" + mime + "\",\"data\":\""
            + Base64.encodeToString(text.getBytes(), Base64.NO_WRAP) + "\"}";
    }

    @Test
    public void saveGoesToMediaStoreDownloadsAndOpens() throws Exception {
        MainActivity activity = Device.start(new Intent(Intent.ACTION_MAIN));
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Captures whatever is written to this content URI, which the test expects to be the row
        // the save inserts into Downloads.
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/downloads/1"), saved);

        // The name and MIME type are deliberately awkward, so the test can check how the plugin
        // cleans them up.
        JSObject out = Device.call(activity, "OhtApp", "saveFile", save("a/b:c.txt", "Text/Plain; charset=UTF-8", "12 boxes"));
        assertEquals("downloads", out.getJSObject("data").getString("where"));
        assertTrue(out.getJSObject("data").getBoolean("opened"));
        assertEquals("12 boxes", saved.toString());
        ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // Both '/' and ':' in "a/b:c.txt" became '_', giving "a_b_c.txt".
        assertEquals("a_b_c.txt", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // "Text/Plain; charset=UTF-8" is stored lowercased and without its parameters, as
        // "text/plain".
        assertEquals("text/plain", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // After saving, the plugin started a viewer for the file; its type matches the cleaned
        // MIME type.
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/plain", viewer.getType());
    }

    @Test
    public void saveBelowAndroid10GoesToPublicDownloadsNumbered() throws Exception {
        // A temporary directory serves as both the external storage root and the public directory,
        // so the saved file can be read back from disk.
        Path root = Files.createTempDirectory("storage");
        ShadowEnvironment.setExternalStorageDirectory(root);
        ShadowEnvironment.setExternalStoragePublicDirectory(root);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Device.start(new Intent(Intent.ACTION_MAIN));
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK_INT to Android 9 so the plugin takes its file path, not the MediaStore path;
        // finally restores the real value even if an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            Device.call(activity, "OhtApp", "saveFile", save("report.txt", "text/plain", "first"));
            // Drops the viewer started by the first save, so the next started activity checked
            // below is the one from the second save.
            shadowOf(app).clearNextStartedActivities();
            JSObject out = Device.call(activity, "OhtApp", "saveFile", save("report.txt", "text/plain", "second"));
            assertEquals("downloads", out.getJSObject("data").getString("where"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // A second save under the same name gets " (1)" before the extension instead of
        // overwriting the first file.
        File second = new File(root.toFile(), "Download/report (1).txt");
        assertEquals("second", new String(Files.readAllBytes(second.toPath())));
        Uri shared = shadowOf(app).getNextStartedActivity().getData();
        // The viewer receives the file through the app's file provider, and the URI ends in the
        // numbered name.
        assertEquals("pk.pelnolia.stockpro.fileprovider", shared.getAuthority());
        assertEquals("report (1).txt", shared.getLastPathSegment());
    }

    @Test
    public void saveRejectsMissingAndBadData() throws Exception {
        MainActivity activity = Device.start(new Intent(Intent.ACTION_MAIN));
        // Without "data" the call is answered with success false and a fixed message.
        JSObject none = Device.call(activity, "OhtApp", "saveFile", "{\"name\":\"x.txt\"}");
        assertFalse(none.getBoolean("success"));
        assertEquals("There is nothing to save", none.getJSObject("error").getString("message"));

        // "%%%" is not valid Base64; the message begins with "Save: ", followed by the failure's
        // own text.
        JSObject bad = Device.call(activity, "OhtApp", "saveFile", "{\"name\":\"x.txt\",\"data\":\"%%%\"}");
        assertFalse(bad.getBoolean("success"));
        assertTrue(bad.getJSObject("error").getString("message").startsWith("Save: "));
    }

    /** The device's print service: records the job it is handed. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        static String jobName;
        static PrintAttributes attributes;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attrs) {
            jobName = name;
            attributes = attrs;
            // Returns null because the tests only check what was handed over, never the job
            // itself.
            return null;
        }
    }

    @Test
    @Config(shadows = RecordingPrintManager.class)
    public void printHandsTheNamedA4JobToThePrintService() throws Exception {
        MainActivity activity = Device.start(new Intent(Intent.ACTION_MAIN));
        assertTrue(Device.call(activity, "OhtApp", "printPage", "{\"name\":\"Stock list\"}").getBoolean("success"));
        assertEquals("Stock list", RecordingPrintManager.jobName);
        // The plugin asks for ISO A4 paper.
        assertEquals(PrintAttributes.MediaSize.ISO_A4, RecordingPrintManager.attributes.getMediaSize());
    }
}
