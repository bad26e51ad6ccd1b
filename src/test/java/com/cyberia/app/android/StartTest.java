/*
 * Offers Robolectric a 60 Hz and a 120 Hz display mode of the same size, launches MainActivity
 * with a main intent, then checks the result end to end. It expects MyApplication as the
 * application and mode 2 preferred for the window. It expects exactly one message to the Dart
 * side: setInitialRoute with an empty route. An unknown method on MainActivity's channel must
 * answer notImplemented, and file_count for "/" on the filecategory channel must answer success 0.
 */
package com.cyberia.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startSetsUpChannelsRouteAndFastestDisplayMode() {
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(1, 1080, 1920, 60f), new Display.Mode(2, 1080, 1920, 120f));
        MainActivity main = Launch.launch(new Intent(Intent.ACTION_MAIN)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class), false).get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        // Mode 2 is the 120 Hz mode set up above, so the faster of the two same-size modes must
        // win.
        assertEquals(2, main.getWindow().getAttributes().preferredDisplayModeId);
        assertEquals(List.of("flutter/navigation setInitialRoute \"\""), Launch.sent(main));
        assertEquals("notImplemented", Launch.ask(main, MainActivity.METHOD_CHANNEL_NAME, "nope", null).toString());
        assertEquals("success 0", Launch.ask(main, "com.cyberia.app.android.filecategory", "file_count",
                new ArrayList<>(List.of("/"))).toString());
    }
}
