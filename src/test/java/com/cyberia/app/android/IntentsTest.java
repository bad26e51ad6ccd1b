/*
 * Tests of how launch intents and new intents become MainActivity's initial route and the events
 * sent on its method channel. Each test starts the activity through Launch and reads back what was
 * sent. events() skips the first message, which carries the initial route. The share tests check
 * the wait-dialog events, the share event itself, and the cache copies behind it.
 */
package com.cyberia.app.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IntentsTest {
    /**
     * Every sent line begins with the channel name and a space, so the expected events are built
     * on this prefix.
     */
    private static final String EVENT = MainActivity.METHOD_CHANNEL_NAME + " ";
    /**
     * The action used here for callback intents that carry the extra bundle.
     */
    private static final String MINI_PROGRAM = "com.cyberia.app.android.FlutterActivity";

    private static Intent intent(String action) {
        return new Intent(action).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    private static List<String> events(MainActivity main) {
        List<String> sent = Launch.sent(main);
        // The first message sent is the initial route, so events start after it.
        return sent.subList(1, sent.size());
    }

    private static File file(String name, String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void deepLinkGivesInitialRoute() {
        MainActivity main = Launch.launch(intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("cyberia://wss:443/?page=P&id=I")), false).get();
        // A limit of 3 keeps the JSON argument whole even if it contains spaces. Index 2 is the
        // route as a JSON string.
        String route = Launch.GSON.fromJson(Launch.sent(main).get(0).split(" ", 3)[2], String.class);
        assertTrue(route, route.startsWith("initInfo_"));
        // substring(9) drops the 9-character "initInfo_" prefix, leaving a JSON object.
        Map<String, String> info = Launch.GSON.fromJson(route.substring(9), new TypeToken<Map<String, String>>() {}.getType());
        assertEquals("home", info.get("method_page"));
        assertEquals("web_open_app", info.get("method_name"));
        // method_data is itself JSON text holding the query parameters.
        assertEquals(Map.of("page", "P", "id", "I"), Launch.GSON.fromJson(info.get("method_data"), Map.class));
    }

    @Test
    public void initialRouteRules() {
        MainActivity main = Launch.launch(intent(Intent.ACTION_MAIN), false).get();
        Intent callback = intent(MINI_PROGRAM).putExtra("KEY_FLUWX_REQUEST_INFO_BUNDLE", Launch.extInfoBundle("x"));
        Map<?, ?> info = Launch.GSON.fromJson(main.buildInitialRoute(callback).substring(9), Map.class);
        assertEquals(Map.of("method_page", "home", "method_name", "applets_open_app", "method_data", "x"), info);
        // Each link changes one part: the scheme, then the host, then the port. Any single
        // mismatch gives an empty route.
        for (String link : new String[]{"other://wss:443/?page=P", "cyberia://ws:443/?page=P", "cyberia://wss:80/?page=P"}) {
            assertEquals(link, "", main.buildInitialRoute(intent(Intent.ACTION_VIEW).setData(Uri.parse(link))));
        }
        // The callback action without its bundle also gives an empty route.
        assertEquals("", main.buildInitialRoute(intent(MINI_PROGRAM).putExtra("other", 1)));
    }

    @Test
    public void sharesAtLaunchGivePathsAndCopies() throws Exception {
        File plain = file("a.txt", "file stream"), served = file("b.txt", "content stream");
        Intent share = intent(Intent.ACTION_SEND_MULTIPLE);
        Launch.putStreams(share, "file://" + plain.getPath(), served.getPath(), "/no/such/file");
        MainActivity main = Launch.launch(share, false).get();
        List<String> events = events(main);
        // The wait dialog is shown and hidden before the share event is sent.
        assertEquals(List.of(EVENT + "showWaitDialog true", EVENT + "showWaitDialog false"), events.subList(0, 2));
        List<String> paths = Launch.GSON.fromJson(events.get(2).substring((EVENT + "new_android_share ").length()), List.class);
        assertEquals(plain.getPath(), paths.get(0));
        // The content stream is copied into the cache under its last path segment, b.txt, with the
        // same bytes.
        assertEquals(new File(main.getCacheDir(), "b.txt").getPath(), paths.get(1));
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(new File(paths.get(1)).toPath()));
        // The unreadable stream gets no event of its own, and it is left out of the paths.
        assertEquals(3, events.size());
        assertEquals(2, paths.size());

        // ACTION_SEND with no stream still shows and hides the dialog, but sends no share event.
        MainActivity none = Launch.launch(intent(Intent.ACTION_SEND), false).get();
        assertEquals(List.of(EVENT + "showWaitDialog true", EVENT + "showWaitDialog false"), events(none));
    }

    @Test
    public void shareActivitiesHandOnToMainActivity() throws Exception {
        File archive = file("c.zip", "zip"), other = file("d.txt", "text");
        Intent send = new Intent(Intent.ACTION_SEND);
        Launch.putStreams(send, "file://" + archive.getPath());
        ShareArchiveActivity share = Robolectric.buildActivity(ShareArchiveActivity.class, send).setup().get();
        // The share activity finishes itself once it has forwarded the intent.
        assertTrue(share.isFinishing());
        MainActivity main = Launch.launch(shadowOf(share).getNextStartedActivityForResult().intent, false).get();
        // The third event opens the shared archive by its file path.
        assertEquals(EVENT + "open_local_archive \"" + archive.getPath() + "\"", events(main).get(2));

        Intent multiple = intent(Intent.ACTION_SEND_MULTIPLE).setClass(RuntimeEnvironment.getApplication(), ShareCloudDiskActivity.class);
        Launch.putStreams(multiple, "file://" + archive.getPath(), "file://" + other.getPath());
        // Here MainActivity is already running, so the forwarded intent reaches it as a new
        // intent.
        main = Launch.launch(multiple, true).get();
        assertEquals(List.of(EVENT + "showWaitDialog true", EVENT + "showWaitDialog false",
                EVENT + "add_cloud_disk [\"" + archive.getPath() + "\",\"" + other.getPath() + "\"]"), events(main));
    }

    @Test
    public void leavingWhileASharedStreamIsReadSendsTheResultWithoutCrashing() throws Exception {
        // reading opens once the stream is requested, and left keeps the read blocked until the
        // activity is gone.
        CountDownLatch reading = new CountDownLatch(1), left = new CountDownLatch(1);
        Intent share = intent(Intent.ACTION_SEND);
        Launch.putStreams(share, file("e.txt", "slow").getPath());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            reading.countDown();
            try {
                left.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return new ByteArrayInputStream("slow".getBytes());
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, share).setup();
        // Advances the main looper past the app's 500 ms delay, so the background read starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(reading.await(10, TimeUnit.SECONDS));
        // The activity is destroyed while the copy is still blocked in the background.
        controller.pause().stop().destroy();
        left.countDown();
        // Waits until the share event has been sent after destruction.
        Launch.settle(() -> events(controller.get()).size() == 3);
        assertEquals(EVENT + "new_android_share [\"" + new File(controller.get().getCacheDir(), "e.txt").getPath() + "\"]",
                events(controller.get()).get(2));
    }

    @Test
    public void newIntentsSendEvents() {
        MainActivity main = Launch.launch(intent(MINI_PROGRAM)
                .putExtra("KEY_FLUWX_REQUEST_INFO_BUNDLE", Launch.extInfoBundle("ext")), true).get();
        // Port 443 matches, so web_open_app is sent. The absent id query parameter is serialised
        // as null.
        main.onNewIntent(intent(Intent.ACTION_VIEW).setData(Uri.parse("cyberia://wss:443/?page=P")));
        // Port 444 does not match, so this intent sends nothing; only two events are expected.
        main.onNewIntent(intent(Intent.ACTION_VIEW).setData(Uri.parse("cyberia://wss:444/?page=P")));
        assertEquals(List.of(EVENT + "applets_open_app \"ext\"", EVENT + "web_open_app {\"page\":\"P\",\"id\":null}"),
                events(main));
    }
}
