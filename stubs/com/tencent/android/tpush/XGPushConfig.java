// Stand-in for Tencent's push SDK, which is not served: only the setting that the app calls, logged.
package com.tencent.android.tpush;

import android.content.Context;
import android.util.Log;

public class XGPushConfig {
    public static void enablePullUpOtherApp(Context context, boolean enable) {
        Log.i("XGPushConfig", "enablePullUpOtherApp " + enable);
    }
}
