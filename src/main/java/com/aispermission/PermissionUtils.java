/*
 * verifyPermission collects every permission the manifest lists that is not yet granted and asks
 * for all of them in one system prompt with code 2001. The activity's result callback must pass
 * the answer to onRequestPermissionsResult. The two methods share a static pending flag. It blocks
 * new requests from the moment one is sent until its result comes back, so repeated calls don't
 * stack prompts.
 */
package com.aispermission;

import android.app.Activity;
import android.content.pm.PackageManager;

import org.cocos2dx.lib.AISGeneral;

import java.util.ArrayList;
import java.util.List;

// Asks at run time for the permissions that the app's manifest requests.
public class PermissionUtils {
    public static final int REQUEST_CODE_PERMISSIONS = 2001;
    /**
     * Static, so it outlives the activity; if no matching result ever arrives, every later
     * verifyPermission call returns at once.
     */
    private static boolean isRequestPending = false;

    public static void verifyPermission(Activity activity) {
        if (isRequestPending)
            return;
        try {
            String[] requested = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            List<String> missing = new ArrayList<String>();
            // requestedPermissions is null when the manifest lists none; the null check then ends
            // the loop with nothing missing.
            for (int i = 0; requested != null && i < requested.length; i++) {
                if (activity.checkSelfPermission(requested[i]) != PackageManager.PERMISSION_GRANTED)
                    missing.add(requested[i]);
            }
            if (!missing.isEmpty()) {
                isRequestPending = true;
                activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_CODE_PERMISSIONS)
            return;
        isRequestPending = false;
        // One refusal is enough for a single alert. An empty result array shows nothing but has
        // still cleared the flag.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                AISGeneral.showSimpleMessgeDialog(activity, "Alert!", "This app needs these permissions to work properly.", "Ok");
                return;
            }
        }
    }
}
