// Stand-in for Tencent's OCR SDK, which is not served: only the release that the app calls, logged.
package com.tencent.ocr.sdk.common;

import android.util.Log;

public class OcrSDKKit {
    private static final OcrSDKKit INSTANCE = new OcrSDKKit();

    public static OcrSDKKit getInstance() {
        return INSTANCE;
    }

    public void release() {
        Log.i("OcrSDKKit", "release");
    }
}
