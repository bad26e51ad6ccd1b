// Stand-in for Flutter's embedding, which is not served: an Activity that makes an engine, lets
// the subclass configure it and, on the first start, sends the initial route to the Dart side.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
        if (savedInstanceState == null) {
            new MethodChannel(flutterEngine.getDartExecutor(), "flutter/navigation")
                    .invokeMethod("setInitialRoute", getInitialRoute());
        }
    }

    /** Registers no plugins here: there are none generated. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /**
     * Always "/" in this stub; Flutter's own activity first reads the launching intent's "route"
     * extra.
     */
    public String getInitialRoute() {
        return "/";
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
