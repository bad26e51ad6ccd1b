/*
 * Test harness helpers that start activities and talk to MainActivity's channels. launch builds
 * the activity, forwarding through a share activity or a new intent when asked, and then calls
 * settle. ask delivers a MethodCall through the engine's DartExecutor and settles until an answer
 * is recorded. settle alternates between real sleeps and idling the main looper until the shared
 * background pool has drained. sent and describe render the DartExecutor's recorded messages as
 * text, using the GSON defined here.
 */
package com.cyberia.app.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import executor.AppExecutors;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import media.MediaProvider;

/**
 * The start (README): plays the two hosts that this code lacks here, Android's activity manager
 * and the Dart side. It starts the app with the intent that the launch.* properties describe,
 * sends dart.call as the Dart side would, and prints every call that reached the Dart side.
 * Its name keeps it out of surefire's default tests; the tests use its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * serializeNulls keeps null fields, so an absent query parameter shows as "id":null.
     */
    static final Gson GSON = new GsonBuilder().serializeNulls()
            .setObjectToNumberStrategy(in -> {
                String number = in.nextString();
                if (!number.matches("-?\\d+")) return Double.valueOf(number);
                long whole = Long.parseLong(number);
                return whole == (int) whole ? (Number) (int) whole : (Number) whole;
            }).create();

    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        playDecoders();
        // The device's external storage is target/sdcard, emptied at each start, so paths can be named.
        Path sdcard = new File("target/sdcard").getAbsoluteFile().toPath();
        if (Files.exists(sdcard)) {
            try (Stream<Path> paths = Files.walk(sdcard)) {
                // Reverse order visits children before their parents, so each directory is empty
                // by the time it is deleted.
                paths.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        Files.createDirectories(sdcard);
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        String storage = System.getProperty("launch.storage");
        // Copies a prepared tree into the emptied storage, keeping its layout.
        if (storage != null) copyTree(new File(storage).toPath(), Environment.getExternalStorageDirectory().toPath());
        Intent intent = new Intent(System.getProperty("launch.action", Intent.ACTION_MAIN));
        String data = System.getProperty("launch.data");
        if (data != null) intent.setData(Uri.parse(data));
        String streams = System.getProperty("launch.stream");
        // Several streams are given as a comma-separated list.
        if (streams != null) putStreams(intent, streams.split(","));
        String extInfo = System.getProperty("launch.extinfo");
        if (extInfo != null) intent.putExtra("KEY_FLUWX_REQUEST_INFO_BUNDLE", extInfoBundle(extInfo));
        String activity = System.getProperty("launch.activity", "MainActivity");
        // launch.activity is a simple class name in this package, MainActivity or a share
        // activity.
        intent.setClassName(RuntimeEnvironment.getApplication(), Launch.class.getPackage().getName() + "." + activity);

        // Boolean.getBoolean is true only when the launch.running property is "true".
        MainActivity main = launch(intent, Boolean.getBoolean("launch.running")).get();
        // Splits into channel, method and optional JSON arguments. The empty default splits into
        // one part, so no call is made.
        String[] dartCall = System.getProperty("dart.call", "").split("\\s+", 3);
        Answer reply = dartCall.length < 2 ? null : ask(main, dartCall[0], dartCall[1],
                dartCall.length > 2 ? GSON.fromJson(dartCall[2], Object.class) : null);
        for (String line : sent(main)) System.out.println("to Dart: " + line);
        if (reply != null) System.out.println("reply to " + dartCall[1] + ": " + reply);
        if (!ShadowMediaScannerConnection.getSavedPaths().isEmpty()) {
            System.out.println("media scanner asked for: " + ShadowMediaScannerConnection.getSavedPaths());
        }
        ShadowActivity.IntentForResult started;
        // Prints every activity started for result until none remain.
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
            System.out.println("started for result " + started.requestCode + ": " + started.intent.toUri(0));
        }
    }

    /**
     * Plays a device's decoders: BitmapFactory refuses what is not an image, and a video opened
     * by descriptor gives one plain frame at 800 us, the frame that ThumbnailLoadHelp asks for.
     */
    static void playDecoders() {
        // Refuses data that is not an image, so a non-image fails to decode as on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Every file descriptor maps to the one "video" source, so the frame below serves any
        // video opened this way.
        DataSource.setFileDescriptorTransform((fd, offset) -> "video");
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource("video"), 800L, frame);
    }

    /**
     * Starts the intent's activity as Android would. A share activity's started intent is then
     * delivered to MainActivity. With running, MainActivity is started plainly first and the
     * intent reaches it as a new intent.
     */
    static ActivityController<MainActivity> launch(Intent intent, boolean running) {
        String target = intent.getComponent().getClassName();
        // Any target other than MainActivity is built as a share activity, and the intent it
        // starts for result is the one delivered.
        if (!target.equals(MainActivity.class.getName())) {
            Activity share = Robolectric.buildActivity(shareClass(target), intent).setup().get();
            intent = shadowOf(share).getNextStartedActivityForResult().intent;
        }
        ActivityController<MainActivity> controller;
        if (running) {
            controller = Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
            // Lets the first start's work finish before the new intent arrives.
            settle(() -> true);
            controller.newIntent(intent);
        } else {
            controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        }
        settle(() -> true);
        return controller;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> shareClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no activity " + name, e);
        }
    }

    /** The Dart side's view of an answer: success, error (code and message) or notImplemented. */
    static final class Answer {
        final String kind;
        final Object value;

        Answer(String kind, Object value) {
            this.kind = kind;
            this.value = value;
        }

        @Override
        public String toString() {
            // For example, success(null) prints "success null", an error prints "error -1
            // message", and notImplemented prints the kind alone.
            return kind.equals("success") ? "success " + describe(value) : value == null ? kind : kind + " " + value;
        }
    }

    /** Delivers a call from the Dart side on the main thread and waits for its answer. */
    static Answer ask(MainActivity main, String channel, String method, Object arguments) {
        // A one-element array lets the anonymous Result record the answer.
        Answer[] answer = {null};
        main.getFlutterEngine().getDartExecutor().deliver(channel, new MethodCall(method, arguments),
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        answer[0] = new Answer("success", result);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        answer[0] = new Answer("error", errorCode + " " + errorMessage);
                    }

                    @Override
                    public void notImplemented() {
                        answer[0] = new Answer("notImplemented", null);
                    }
                });
        // The answer can arrive later from the background pool. If none comes within settle's cap,
        // null is returned.
        settle(() -> answer[0] != null);
        return answer[0];
    }

    /**
     * Runs the main looper past the app's 500 ms delay, then until the background pool is idle,
     * done holds and nothing new has come for a while.
     */
    static void settle(BooleanSupplier done) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AppExecutors.background;
        // Idles 500 ms of virtual time first, so delayed main-thread work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Each round sleeps 20 ms of real time and runs the main looper. It stops after 5 quiet
        // rounds in a row, or after 600 rounds, about 12 s of sleeping, without failing.
        for (int round = 0, quiet = 0; round < 600 && quiet < 5; round++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
            // A round is busy while a pool task runs or is queued, or while done is still false; a
            // busy round resets the quiet count.
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !done.getAsBoolean();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** Every call that reached the Dart side, in order, as "channel method arguments". */
    static List<String> sent(MainActivity main) {
        List<String> lines = new ArrayList<>();
        // Locks the list while copying, since background threads may add to it.
        synchronized (main.getFlutterEngine().getDartExecutor().sent) {
            for (DartExecutor.Message message : main.getFlutterEngine().getDartExecutor().sent) {
                lines.add(message.channel + " " + message.call.method + " " + describe(message.call.arguments()));
            }
        }
        return lines;
    }

    /**
     * Puts the streams in EXTRA_STREAM, a list for ACTION_SEND_MULTIPLE. A file:// URI is shared
     * as it is; a plain path as a content:// URI whose stream reads that file.
     */
    static void putStreams(Intent intent, String... streams) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String stream : streams) {
            if (stream.startsWith("file://")) {
                uris.add(Uri.parse(stream));
                continue;
            }
            // Trimmed so that "a, b" still works after splitting on commas.
            File file = new File(stream.trim()).getAbsoluteFile();
            Uri uri = new Uri.Builder().scheme("content").authority("launch.files").path(file.getPath()).build();
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try {
                    return new FileInputStream(file);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            uris.add(uri);
        }
        // Only ACTION_SEND_MULTIPLE gets the whole list; any other action gets the first stream
        // alone.
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        else intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
    }

    static Bundle extInfoBundle(String extInfo) {
        Bundle bundle = new Bundle();
        bundle.putString("_wxappextendobject_extInfo", extInfo);
        return bundle;
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The relative part is resolved as a string, so the source and target need not
                // share a file system.
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(target);
                else Files.copy(path, target, java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    static String describe(Object value) {
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            // A JPEG begins with the bytes 0xFF 0xD8, so only the first two bytes are checked.
            boolean jpeg = bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
            return bytes.length + " bytes" + (jpeg ? " (JPEG)" : "");
        }
        // Any other value is JSON with nulls kept, so null prints as null and a string prints
        // quoted.
        return GSON.toJson(value);
    }
}
