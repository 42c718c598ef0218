// Stand-in for the JNI bridge to the game's C++ side, which is not here: each call into the
// game logs under the tag AndroidJNI what the game would receive.
package com.atmarkplant.cocos2dx.jni;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class AndroidJNI {
    private static final String TAG = "AndroidJNI";
    public static String imageFilePath;

    public static void purchaseResponse(String productId, boolean isConsumable) {
        Log.i(TAG, "purchaseResponse " + productId + " " + isConsumable);
    }

    public static void purchaseMessage(String message) {
        Log.i(TAG, "purchaseMessage " + message);
    }

    public static void saveShareCallback() {
        Log.i(TAG, "saveShareCallback");
    }

    public static void getImageCallback(String fileName) {
        Log.i(TAG, "getImageCallback " + fileName);
    }

    public static void saveBitmapToPath(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "saveBitmapToPath " + path, e);
        }
    }
}
