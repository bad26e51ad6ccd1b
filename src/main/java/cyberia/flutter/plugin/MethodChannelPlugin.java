package cyberia.flutter.plugin;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.cyberia.app.android.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's own channel to the Dart side: events go out through sendEvent, and the Dart side's
 * calls on the channel come in through the handler set in setupChannel.
 */
public class MethodChannelPlugin {
    private static final String TAG = "MethodChannelPlugin";
    private final MainActivity activity;
    /**
     * Null until setupChannel runs. A second setupChannel call replaces it with a new channel on
     * the given messenger.
     */
    private MethodChannel channel;

    public MethodChannelPlugin(MainActivity activity) {
        this.activity = activity;
    }

    public void setupChannel(BinaryMessenger messenger, String name) {
        channel = new MethodChannel(messenger, name);
        channel.setMethodCallHandler((call, result) -> {
            if ("keep_alive".equals(call.method)) {
                // The outcome arrives later as the keep_alive_result event.
                activity.requestIgnoreBatteryOptimization();
                // The call is answered with success(null) right after the request starts, before
                // the user decides, so the Dart side sees "success null" every time.
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }

    public void sendEvent(String method, Object arguments) {
        // The call is sent without a result callback, so nothing comes back from the Dart side.
        channel.invokeMethod(method, arguments);
    }

    /**
     * The shared streams as file paths: a file:// Uri gives its path, any other is copied into
     * the cache under its display name. A stream that can't be read is left out.
     */
    public List<String> getSharedFilePaths(Intent intent) {
        List<Uri> uris = new ArrayList<>();
        // Only ACTION_SEND reads a single Uri. Every other action, ACTION_SEND_MULTIPLE included,
        // reads a list. A missing extra leaves uris empty, so the method returns an empty list.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) uris.add(uri);
        } else {
            List<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) uris.addAll(list);
        }
        List<String> paths = new ArrayList<>();
        for (Uri uri : uris) {
            String path = "file".equals(uri.getScheme()) ? uri.getPath() : copyToCache(uri);
            // A failed copy returns null and is dropped, so the result can be shorter than the Uri
            // list. Three streams with one unreadable give two paths.
            if (path != null) paths.add(path);
        }
        return paths;
    }

    private String copyToCache(Uri uri) {
        // The cache file is named after the stream's display name. Two streams with the same name
        // are written to the same file, so the later copy replaces the earlier one.
        File file = new File(activity.getCacheDir(), displayName(uri));
        // Resources open in order, so the output file is created only once the input stream has
        // opened. Any exception, a null stream included, lands in the catch below.
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until read returns -1.
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "can't read " + uri, e);
            // Removes any partly written copy, so a failed read leaves no file under that name.
            file.delete();
            return null;
        }
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // The provider's DISPLAY_NAME is used only when it returns a row with a non-null name.
            // An empty cursor, a null name or any exception falls through to the Uri's last path
            // segment.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (Exception ignore) {
        }
        return uri.getLastPathSegment();
    }

    // The plugin starts no activity for result and asks no permission, so there is nothing to answer.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    // The plugin asks no permission of its own, so there is nothing to answer.
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
