/*
 * A Capacitor plugin gives the web page two native actions. printPage passes the WebView's current
 * content to the Android print service. saveFile decodes base64 data and writes it to Downloads,
 * then tries to open the file in a viewer and falls back to a share chooser. On Android 9 and
 * below, saveFile may first ask for storage permission and then continue in storageDone. Both
 * paths end in doSave, which does its work on a background thread and resolves the call with name,
 * opened, shared and where. cleanName makes the file name usable before anything is written.
 */
package pk.pelnolia.stockpro;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The alias "storage" stands for WRITE_EXTERNAL_STORAGE, and getPermissionState and
 * requestPermissionForAlias in saveFile refer to it by that name.
 */
@CapacitorPlugin(
    name = "OhtApp",
    permissions = {
        @Permission(alias = "storage", strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE })
    }
)
public class OhtAppPlugin extends Plugin {

    /**
     * Print the current screen (WebView -> Android print service). The user picks a
     * printer or "Save as PDF". Options: { name }.
     */
    @PluginMethod
    public void printPage(PluginCall call) {
        // The same name serves as the print job name and as the title of the WebView print
        // document.
        String name = call.getString("name", "OHT Stock Pro");
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("The app is not on the screen");
            return;
        }
        // WebView methods must run on the UI thread, so the adapter is built there. The call
        // resolves as soon as pm.print returns, whether the user later prints or cancels.
        activity.runOnUiThread(() -> {
            try {
                PrintManager pm = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                if (pm == null) {
                    call.reject("This phone has no print service");
                    return;
                }
                PrintDocumentAdapter adapter = getBridge().getWebView().createPrintDocumentAdapter(name);
                pm.print(name, adapter, new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build());
                call.resolve();
            } catch (Exception e) {
                call.reject("Print: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            }
        });
    }

    // Characters not allowed in file names (backslash, slash, colon, star, question mark, quote,
    // angle brackets, pipe, control characters) become underscores, so "a/b:c.pdf" becomes
    // "a_b_c.pdf". A name longer than 120 characters keeps its last 120, which keeps the
    // extension.
    private static String cleanName(String name) {
        String safe = (name == null ? "" : name).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (safe.isEmpty()) safe = "OHT-Stock-Pro-file";
        return safe.length() > 120 ? safe.substring(safe.length() - 120) : safe;
    }

    /**
     * Save a file and open it. Data arrives base64-encoded. Saves to the phone's
     * Downloads folder where possible, opens it in a viewer, and offers a chooser
     * when it could not be opened.
     * Options: { name, mime, data }.
     */
    @PluginMethod
    public void saveFile(PluginCall call) {
        // Only the presence of data is checked here; bad base64 shows up later in doSave as a
        // "Save:" rejection.
        String data = call.getString("data");
        if (data == null) {
            call.reject("There is nothing to save");
            return;
        }
        // Saving to the public Downloads folder needs storage permission on
        // Android 9 and below (API 29+ uses scoped storage and needs none).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            && getPermissionState("storage") != PermissionState.GRANTED) {
            // Capacitor keeps the call and hands it to storageDone once the user answers the
            // permission request.
            requestPermissionForAlias("storage", call, "storageDone");
            return;
        }
        doSave(call);
    }

    @PermissionCallback
    private void storageDone(PluginCall call) {
        // This runs whether the permission was granted or denied. On denial, doSave's own
        // permission check sends the file to the app's private folder.
        doSave(call);
    }

    private void doSave(PluginCall call) {
        String name = cleanName(call.getString("name"));
        // The MIME type is normalized, so "Application/PDF; charset=x" becomes "application/pdf".
        String mime = call.getString("mime", "application/octet-stream").split(";")[0].trim().toLowerCase();
        String data = call.getString("data");

        // The call is resolved or rejected from this thread.
        new Thread(() -> {
            try {
                // Invalid base64 throws IllegalArgumentException, which the outer catch turns into
                // a rejection.
                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                Context ctx = getContext();
                String where;
                Uri uri;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = ctx.getContentResolver();
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                    cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    // IS_PENDING 1 keeps the entry hidden from other apps until the bytes are
                    // written; it is set back to 0 after the write.
                    cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                    if (uri == null) throw new Exception("Cannot create the file in Downloads");
                    try (OutputStream os = resolver.openOutputStream(uri)) {
                        if (os == null) throw new Exception("Cannot write the file");
                        os.write(bytes);
                    } catch (Exception e) {
                        // A failed write removes the hidden entry so no partial file stays behind.
                        resolver.delete(uri, null, null);
                        throw e;
                    }
                    cv.clear();
                    cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(uri, cv, null, null);
                    where = "downloads";
                } else {
                    // The permission is checked again here because storageDone also runs after a
                    // denial.
                    boolean publicDownloads = ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
                    File dir = publicDownloads
                        ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        : ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    if (dir == null) throw new Exception("No storage on this phone");
                    if (!dir.exists() && !dir.mkdirs()) throw new Exception("Cannot create the Downloads folder");
                    File f = new File(dir, name);
                    // Name clashes are solved by numbering: if "report.pdf" exists, the loop tries
                    // "report (1).pdf", then "report (2).pdf", and so on. A name with no dot, or
                    // with a dot only at the start such as ".env", gets the number at the end:
                    // ".env (1)".
                    for (int i = 1; f.exists(); i++) {
                        int dot = name.lastIndexOf('.');
                        String alt = dot > 0
                            ? name.substring(0, dot) + " (" + i + ")" + name.substring(dot)
                            : name + " (" + i + ")";
                        f = new File(dir, alt);
                    }
                    try (FileOutputStream os = new FileOutputStream(f)) {
                        os.write(bytes);
                    }
                    // Only files in the public folder are scanned, so they show up in download and
                    // file apps.
                    if (publicDownloads) {
                        MediaScannerConnection.scanFile(ctx, new String[] { f.getAbsolutePath() },
                            new String[] { mime }, null);
                    }
                    // FileProvider throws if no provider with this authority is registered; the
                    // content URI lets other apps read the file.
                    uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", f);
                    where = publicDownloads ? "downloads" : "app";
                }

                boolean opened = false;
                // Files stored in the app's private folder skip the viewer and go straight to the
                // chooser.
                if (!"app".equals(where)) {
                    try {
                        Intent view = new Intent(Intent.ACTION_VIEW);
                        view.setDataAndType(uri, mime);
                        // NEW_TASK is needed because ctx is not an Activity; the read grant lets
                        // the viewer open the content URI.
                        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(view);
                        opened = true;
                    } catch (Exception ignored) {
                    }
                }

                // Not opened: offer a chooser to send or save the file elsewhere.
                boolean shared = false;
                // This also runs when no app could view the MIME type, since startActivity then
                // throws and opened stays false.
                if (!opened) {
                    try {
                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.setType(mime);
                        send.putExtra(Intent.EXTRA_STREAM, uri);
                        send.putExtra(Intent.EXTRA_SUBJECT, name);
                        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(send, "Send or save " + name);
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(chooser);
                        shared = true;
                    } catch (Exception ignored) {
                    }
                }

                // where is "downloads" for a public save and "app" for the private folder; the web
                // page can use opened and shared to tell whether the user saw anything.
                JSObject out = new JSObject();
                out.put("name", name);
                out.put("opened", opened);
                out.put("shared", shared);
                out.put("where", where);
                call.resolve(out);
            } catch (Exception e) {
                // Any failure, including a failed write or a missing storage folder, ends up here.
                call.reject("Save: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            }
        }, "oht-save").start();
    }
}
