/*
 * Shared UI and ad helpers: a device id derived from MD5 for AdMob test requests, one alert that
 * ends the app and one that only informs, and readable text for AdMob load error codes.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;

import com.google.android.gms.ads.AdRequest;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AISGeneral {

    // AdMob's test-device id: the upper-case hex MD5 of the device's ANDROID_ID
    public static String getTestDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // A null ANDROID_ID is hashed as the empty string, so the method still returns a
            // 32-digit id.
            byte[] digest = MessageDigest.getInstance("MD5").digest((androidId == null ? "" : androidId).getBytes());
            // BigInteger(1, …) reads the digest as positive, and %032X pads with zeros: a digest
            // starting with a zero byte would otherwise lose leading digits.
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this empty result is not expected in
            // practice.
            return "";
        }
    }

    /**
     * Relies on the static Cocos2dxActivityOld.me being set and posts to the UI thread, so it can
     * be called from any thread.
     */
    public static void showExitDialogWithMessage(final String message, final String button) {
        final Activity activity = Cocos2dxActivityOld.me;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Not cancelable, so the button is the only way out; it sets appFinished before
                // finishing, so isAppFinished is true once the activity is finishing.
                new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
                        .setPositiveButton(button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AISActivity.appFinished = true;
                                activity.finish();
                            }
                        }).show();
            }
        });
    }

    public static void showSimpleMessgeDialog(Activity activity, String title, String message, String button) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(button, null).show();
    }

    /**
     * Only for log text: an error code of 1 gives "Invalid request", and any code not listed gives
     * "Unknown".
     */
    public static String getErrorReason(int errorCode) {
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return "Internal error";
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return "Invalid request";
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return "Network Error";
            case AdRequest.ERROR_CODE_NO_FILL:
                return "No fill";
            default:
                return "Unknown";
        }
    }
}
