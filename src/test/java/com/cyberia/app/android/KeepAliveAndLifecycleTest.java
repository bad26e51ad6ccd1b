/*
 * Tests of the keep_alive call and of lifecycle forwarding in MainActivity. The first test follows
 * the battery-optimisation request from the call to the started settings screen and back to the
 * result events. The second checks that an app already exempt starts nothing. The last runs the
 * activity through its lifecycle and checks what is cleared or released at the end.
 */
package com.cyberia.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveAndLifecycleTest {
    private static final String EVENT = MainActivity.METHOD_CHANNEL_NAME + " ";

    private static ActivityController<MainActivity> start() {
        return Launch.launch(new Intent(Intent.ACTION_MAIN)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class), false);
    }

    @Test
    public void keepAliveOpensTheSystemScreenAndSendsItsAnswer() {
        MainActivity main = start().get();
        // The call is answered at once, before the settings screen returns.
        assertEquals("success null", Launch.ask(main, MainActivity.METHOD_CHANNEL_NAME, "keep_alive", null).toString());
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.intent.getAction());
        // The request names this app's package in its data Uri.
        assertEquals("package:com.cyberia.app.android", started.intent.getDataString());
        assertEquals(MainActivity.REQUEST_IGNORE_BATTERY, started.requestCode);

        // RESULT_OK sends true, RESULT_CANCELED sends false, and RESULT_FIRST_USER sends no event,
        // so only two results appear.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_FIRST_USER, null);
        List<String> sent = Launch.sent(main);
        assertEquals(List.of(EVENT + "keep_alive_result true", EVENT + "keep_alive_result false"),
                sent.subList(1, sent.size()));
    }

    @Test
    public void keepAliveWhenExemptStartsNothing() {
        // Marks the package as already exempt before the activity starts.
        shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations("com.cyberia.app.android", true);
        MainActivity main = start().get();
        Launch.ask(main, MainActivity.METHOD_CHANNEL_NAME, "keep_alive", null);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // Only the initial route was sent, so no keep_alive_result event followed.
        assertEquals(1, Launch.sent(main).size());
    }

    @Test
    public void lifecycleReachesAnalyticsPluginAndOcr() {
        ActivityController<MainActivity> controller = start();
        // A permission result is forwarded during the activity's life without throwing.
        controller.get().onRequestPermissionsResult(1, new String[]{"p"}, new int[]{0});
        controller.pause().resume().pause().stop().destroy();
        // Destroying the activity clears the static channelPlugin.
        assertNull(MainActivity.channelPlugin);
        // Destruction must also leave a "release" log under the OCR tag.
        assertTrue(ShadowLog.getLogsForTag("OcrSDKKit").stream().anyMatch(log -> log.msg.equals("release")));
    }
}
