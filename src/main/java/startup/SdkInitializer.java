/*
 * Runs only the SDK's pre-initialisation against the given context, passing null for key and
 * channel.
 */
package startup;

import android.content.Context;

import com.umeng.commonsdk.UMConfigure;

/**
 * Initialises the SDKs when the application is attached.
 */
public class SdkInitializer {
    public static void init(Context context) {
        // Umeng reads its key and channel from the manifest's meta-data.
        UMConfigure.preInit(context, null, null);
    }
}
