/*
 * Loads the native preload library once per process and records whether it worked; the method is
 * synchronized so concurrent callers cannot load it twice.
 */
package com.bytedance.vcloud.preload;

import android.util.Log;

public class PreloadJniLoader {

    private static final String TAG = "VCPreload";

    public volatile static boolean isLibraryLoaded = false;
    public volatile static String exception = "";

    public static synchronized void loadLibrary() {
        try {
            if (!isLibraryLoaded) {
                System.loadLibrary("preload");
                isLibraryLoaded = true;
            }
        } catch (Throwable e) {
            exception = e.toString();
            Log.e(TAG, "load so fail. " + exception);
        }
    }

}
