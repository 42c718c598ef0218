/*
 * Robolectric tests that drive the game's base activity through AppActivity, with the ad, billing
 * and JNI libraries replaced by stubs whose log lines the tests read back. The activity keeps ads,
 * billing and flags in static fields shared across tests, so every test starts from statics
 * cleared by resetStatics. start() builds and resumes the activity and runs the main looper so
 * posted ad callbacks have arrived. Assertions then check log tags, the latest alert dialog,
 * started intents and static fields.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.aispermission.PermissionUtils;
import com.atmarkplant.cocos2dx.jni.AndroidJNI;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxActivityOldTest {
    private final Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();
    private ActivityController<AppActivity> controller;
    private AppActivity activity;
    private int listenerCalls;

    @Before
    public void resetStatics() {
        // These fields are private static, so reflection clears them; otherwise an ad loaded in
        // one test, or an invalid-key flag it set, would carry into the next.
        for (String field : new String[]{"interstitialId", "interstitial", "interstitialListener", "fullAdBackPressedListener"})
            ReflectionHelpers.setStaticField(Cocos2dxActivityOld.class, field, null);
        ReflectionHelpers.setStaticField(Cocos2dxActivityOld.class, "isInvalidBase64Key", false);
        ReflectionHelpers.setStaticField(Cocos2dxActivityOld.class, "isInAppRunning", false);
        // A request left pending by an earlier test would make verifyPermission return without
        // asking.
        ReflectionHelpers.setStaticField(PermissionUtils.class, "isRequestPending", false);
        Cocos2dxActivityOld.isXieoamiStore = false;
        Cocos2dxActivityOld.isFullAdOpened = false;
        AISCommon.isDesignedForFamily = false;
        AISCommon.enableTimerInterstitialAd = false;
        AISCommon.INTERSTITIAL_INTERVAL_IN_MILLISECONDS = 30000;
        AISActivity.appFinished = false;
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
    }

    private void start() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        // The ad stub posts its load result to the main looper, so without this idle onAdLoaded
        // would not have run yet.
        idle();
    }

    private static void idle() {
        // Runs only tasks already due; delayed ones such as the interstitial timer need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> log(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            messages.add(item.msg);
        return messages;
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private void purchaseResult(Intent data) {
        // Uses the billing request code so the stub's handleActivityResult takes it: RESULT_OK
        // with no RESPONSE_CODE extra counts as success, while an explicit code goes to
        // onBillingError.
        activity.onActivityResult(BillingProcessor.PURCHASE_FLOW_REQUEST_CODE, Activity.RESULT_OK, data);
    }

    private void buy(String productId, boolean consumable) {
        // The stub's purchase() always reports an error, so each purchase logs purchaseFailed
        // first; the product becomes owned only through the simulated result on the next line.
        Cocos2dxActivityOld.purchaseProduct(productId, consumable);
        purchaseResult(new Intent().putExtra(BillingProcessor.PRODUCT_ID, productId));
    }

    @Test
    public void startSetsUpActivityAdsAndBilling() {
        start();
        assertSame(activity, Cocos2dxActivityOld.me);
        assertTrue(UnityAds.isReady());
        assertNotNull(Cocos2dxActivityOld.interstitialTimer);
        assertNotNull(ReflectionHelpers.getStaticField(Cocos2dxActivityOld.class, "billingProcessor"));
        // The bracketed list holds exactly one 32-digit upper-case hex value, the form
        // getTestDeviceId returns, so the request was built with this device as a test device.
        assertTrue(log("InterstitialAd").get(0).matches("loaded YOUR_ADMOB_INTERSTITIAL_ID for test devices \\[[0-9A-F]{32}]"));
        assertNull(dialogMessage());
    }

    @Test
    public void targetBelow23ShowsExitDialogThatFinishesApp() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // A target of 22 is below the 23 the activity requires, so creating it shows the
        // non-cancelable exit dialog.
        shadowOf(pm).getInternalMutablePackageInfo("org.cocos2dx.cpp").applicationInfo.targetSdkVersion = 22;
        start();
        assertTrue(dialogMessage().contains("target version 23"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog delivers the button click through a posted message, so the looper must run
        // before the checks.
        idle();
        assertTrue(AISActivity.isAppFinished());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void crashFilterSwallowsTagmanagerAndForwardsOthers() {
        final List<Throwable> forwarded = new ArrayList<Throwable>();
        // Installed before start() so the filter wraps it; the filter forwards what it does not
        // drop to this list.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                forwarded.add(e);
            }
        });
        start();
        RuntimeException tagmanager = new RuntimeException();
        // One stack frame from a class in com.google.android.gms.tagmanager is enough for the
        // filter to drop the throwable.
        tagmanager.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.google.android.gms.tagmanager.Zz", "run", "Zz.java", 1)});
        RuntimeException other = new RuntimeException();
        // The default handler is now the activity's filter, not the list above.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), tagmanager);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), other);
        assertEquals(1, forwarded.size());
        assertSame(other, forwarded.get(0));
    }

    @Test
    public void familyModeWaitsHundredSecondsForInterstitial() {
        // Set before start() so it is in place when the activity is created.
        AISCommon.isDesignedForFamily = true;
        start();
        assertTrue(AISCommon.enableTimerInterstitialAd);
        assertFalse(Cocos2dxActivityOld.readyToShowInterstitial);
        Cocos2dxActivityOld.changeTimerForInterstital();
        Cocos2dxActivityOld.startTimerForInterstital();
        // Still not ready at 99 s but ready by 101 s, so the family interval lies between them
        // rather than at the usual 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(99));
        assertFalse(Cocos2dxActivityOld.readyToShowInterstitial);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(Cocos2dxActivityOld.readyToShowInterstitial);
    }

    @Test
    public void failedInterstitialTellsListenerAndNoIdRequestsNothing() {
        // An empty id makes the ad stub fail with code 1, which getErrorReason logs as "Invalid
        // request". The listener is set before setup() so it sees that startup failure.
        ReflectionHelpers.setStaticField(Cocos2dxActivityOld.class, "interstitialId", "");
        controller = Robolectric.buildActivity(AppActivity.class);
        controller.get().setOnLoadInterstitialListener(new Cocos2dxActivityOld.onLoadInterstitialListener() {
            public void onLoadInterstitial() {
                listenerCalls++;
            }
        });
        controller.setup();
        assertEquals(1, listenerCalls);
        assertTrue(log("onAdFailedToLoad").get(0).contains("Invalid request"));

        // With a null id, loading is skipped entirely and no InterstitialAd object is created.
        ReflectionHelpers.setStaticField(Cocos2dxActivityOld.class, "interstitialId", null);
        Cocos2dxActivityOld.loadAdmobInterstitialAd();
        idle();
        assertNull(ReflectionHelpers.getStaticField(Cocos2dxActivityOld.class, "interstitial"));
    }

    @Test
    public void showInterstitialFallsBackToUnityThenReload() {
        start();
        Cocos2dxActivityOld.showInterstitialAd();
        // Index 1, because the startup load wrote the "loaded" line at index 0.
        assertEquals("shown YOUR_ADMOB_INTERSTITIAL_ID", log("InterstitialAd").get(1));
        Cocos2dxActivityOld.showInterstitialAd(); // the next ad is not loaded yet
        // So the call falls back to Unity Ads, which logs one line.
        assertEquals(1, log("UnityAds").size());
        // Re-initialising with a null game id leaves Unity Ads not ready, which closes that
        // fallback too.
        UnityAds.initialize(activity, null, new IUnityAdsListener() {
            public void onUnityAdsReady(String s) {
            }

            public void onUnityAdsStart(String s) {
            }

            public void onUnityAdsFinish(String s, UnityAds.FinishState f) {
            }

            public void onUnityAdsError(UnityAds.UnityAdsError e, String s) {
            }
        });
        ReflectionHelpers.setStaticField(Cocos2dxActivityOld.class, "interstitial", null);
        Cocos2dxActivityOld.showInterstitialAd();
        // With neither source ready and no ad object, showing creates and loads a new
        // interstitial.
        assertNotNull(ReflectionHelpers.getStaticField(Cocos2dxActivityOld.class, "interstitial"));
    }

    @Test
    public void noInterstitialWhenAdsBoughtOrOnXiaomiStore() {
        start();
        // The flag lives in the preferences file named after the package; while it is true,
        // showInterstitialAd does nothing.
        activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE).edit()
                .putBoolean(Cocos2dxActivityOld.IS_AD_PURCHASED, true).commit();
        Cocos2dxActivityOld.showInterstitialAd();
        activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE).edit().clear().commit();
        Cocos2dxActivityOld.isXieoamiStore = true;
        Cocos2dxActivityOld.showInterstitialAd();
        idle();
        // Only the startup "loaded" line remains: neither call showed or reloaded an ad.
        assertEquals(1, log("InterstitialAd").size());
    }

    @Test
    public void resumeAfterFullAdClosesItAndRestartsTimer() {
        AISCommon.enableTimerInterstitialAd = true;
        start();
        ReflectionHelpers.setStaticField(Cocos2dxActivityOld.class, "fullAdBackPressedListener", new Cocos2dxActivityOld.FullAdBackPressedListener() {
            public void onFullAdBackPressed() {
                listenerCalls++;
            }
        });
        // Marks a full-screen ad as open across the pause and resume that follow.
        Cocos2dxActivityOld.isFullAdOpened = true;
        controller.pause().resume();
        idle();
        assertEquals(1, listenerCalls);
        // Resume closes the ad once through the back-pressed listener, loads a new ad (the second
        // line) and restarts the timer, so readiness returns only after the 30 s interval.
        assertEquals(2, log("InterstitialAd").size());
        assertFalse(Cocos2dxActivityOld.readyToShowInterstitial);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(Cocos2dxActivityOld.readyToShowInterstitial);
    }

    @Test
    public void purchaseReachesGameThroughBilling() {
        start();
        buy("coins", true);
        assertEquals("[purchaseMessage purchaseFailed, purchaseResponse coins true, purchaseMessage purchaseSucceed]",
                log("AndroidJNI").toString());
        Cocos2dxActivityOld.restorePurchase(); // consumed
        // Index 3: restore fails because buying a consumable leaves nothing owned.
        assertEquals("purchaseMessage productRestoreFailed", log("AndroidJNI").get(3));
    }

    @Test
    public void purchaseOfOwnedProductAndRestore() {
        start();
        buy("noads", false);
        ShadowLog.clear();
        // Buying an owned non-consumable reports alreadyPurchased without a purchase flow, and
        // restore reports productRestored. Buying it as consumable reports success and consumes
        // it, so the last restore fails.
        Cocos2dxActivityOld.purchaseProduct("noads", false);
        Cocos2dxActivityOld.restorePurchase();
        Cocos2dxActivityOld.purchaseProduct("noads", true);
        Cocos2dxActivityOld.restorePurchase();
        assertEquals("[purchaseResponse noads false, purchaseMessage alreadyPurchased,"
                        + " purchaseResponse noads false, purchaseMessage productRestored,"
                        + " purchaseResponse noads true, purchaseMessage purchaseSucceed, purchaseMessage productRestoreFailed]",
                log("AndroidJNI").toString());
    }

    @Test
    public void billingErrorsReachGame() {
        start();
        Cocos2dxActivityOld.purchaseProduct("gems", true);
        // The same code 7 ends as purchaseSucceed for a consumable but as alreadyPurchased for a
        // non-consumable.
        purchaseResult(new Intent().putExtra(BillingProcessor.RESPONSE_CODE, 7));
        Cocos2dxActivityOld.purchaseProduct("sword", false);
        purchaseResult(new Intent().putExtra(BillingProcessor.RESPONSE_CODE, 7));
        assertEquals("[purchaseMessage purchaseFailed, purchaseResponse gems true, purchaseMessage purchaseSucceed,"
                        + " purchaseMessage purchaseFailed, purchaseResponse sword false, purchaseMessage alreadyPurchased]",
                log("AndroidJNI").toString());

        ShadowLog.clear();
        // Code 102 shows the "Invalid Base64Key" alert and sets a flag, so the next purchase shows
        // it again; across both steps only one purchaseFailed reaches the game.
        purchaseResult(new Intent().putExtra(BillingProcessor.RESPONSE_CODE, 102));
        assertEquals("Invalid Base64Key", dialogMessage());
        ShadowAlertDialog.reset();
        Cocos2dxActivityOld.purchaseProduct("sword", false);
        assertEquals("Invalid Base64Key", dialogMessage());
        assertEquals("[purchaseMessage purchaseFailed]", log("AndroidJNI").toString());
    }

    @Test
    public void openUrlStartsViewIntent() {
        start();
        Cocos2dxActivityOld.openURL("https://example.com/more");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/more", intent.getDataString());
    }

    @Test
    public void resumeAsksForMissingPermissionsAndExplainsRefusal() {
        // Pre-granting INTERNET checks that only missing permissions are asked for;
        // READ_EXTERNAL_STORAGE is expected in the manifest and not granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        start();
        assertEquals(PermissionUtils.REQUEST_CODE_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        assertFalse(Arrays.asList(asked).contains(Manifest.permission.INTERNET));
        activity.onRequestPermissionsResult(PermissionUtils.REQUEST_CODE_PERMISSIONS, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(dialogMessage().contains("needs these permissions"));
    }

    private File picture() throws Exception {
        File file = new File(activity.getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 4x4 PNG, so decoding the picked image succeeds.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void assertImageSaved() throws InterruptedException {
        // The image is saved off the main thread, so this polls up to 200 times at 50 ms each,
        // about 10 s, running the main looper each round.
        for (int i = 0; i < 200 && log("AndroidJNI").isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        // The callback passes a file name inside the cache directory; a non-empty file there shows
        // the save worked.
        String fileName = log("AndroidJNI").get(0).replace("getImageCallback ", "");
        assertTrue(new File(activity.getCacheDir(), fileName).length() > 0);
    }

    @Test
    public void galleryImageIsSavedAndSentToGame() throws Exception {
        start();
        final String path = picture().getAbsolutePath();
        Uri picked = Uri.parse("content://gallery.test/images/7");
        // The cursor hands back the test file's path for any column.
        shadowOf(activity.getContentResolver()).setCursor(picked, new BaseCursor() {
            public boolean moveToFirst() {
                return true;
            }

            public int getColumnIndex(String column) {
                return 0;
            }

            public String getString(int column) {
                return path;
            }

            public void close() {
            }
        });
        activity.onActivityResult(110, Activity.RESULT_CANCELED, null);
        Uri empty = Uri.parse("content://gallery.test/images/8");
        final List<String> closed = new ArrayList<>();
        // An empty result: moveToFirst fails, and the test checks that the cursor is still closed
        // exactly once.
        shadowOf(activity.getContentResolver()).setCursor(empty, new BaseCursor() {
            public boolean moveToFirst() {
                return false;
            }

            public int getColumnIndex(String column) {
                return 0;
            }

            public void close() {
                closed.add("closed");
            }
        });
        activity.onActivityResult(110, Activity.RESULT_OK, new Intent().setData(empty));
        assertEquals("[closed]", closed.toString());
        activity.onActivityResult(110, Activity.RESULT_OK, new Intent().setData(picked));
        assertImageSaved();
    }

    @Test
    public void cameraImageIsSavedAndSentToGame() throws Exception {
        start();
        AndroidJNI.imageFilePath = picture().getAbsolutePath();
        // Request code 115 takes the photo from AndroidJNI.imageFilePath, not from the intent,
        // which here is null.
        activity.onActivityResult(115, Activity.RESULT_OK, null);
        assertImageSaved();
    }

    @Test
    public void saveShareReturnCallsGame() {
        start();
        // Code 1111 reaches the game's callback even without result data.
        activity.onActivityResult(1111, Activity.RESULT_OK, null);
        assertEquals("[saveShareCallback]", log("AndroidJNI").toString());
    }

    @Test
    public void destroyReleasesBillingAndSetsDialogFlags() {
        start();
        AISActivity.setIsNeedToShowDialog(false);
        // Tearing down releases billing, seen as one line from the stub, and sets the dialog flag
        // back to true.
        controller.pause().stop().destroy();
        assertEquals(1, log("BillingProcessor").size());
        assertTrue(AISActivity.isNeedToShowDialog());
    }
}
