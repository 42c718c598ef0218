/*
 * Provides an abstract Android activity base that links a game's native layer to ads, in-app
 * billing and image picking. onCreate stores the instance in the static me, installs a crash
 * filter, initialises Unity Ads and the image loader, and builds the interstitial cooldown timer.
 * Nearly every static method reaches the activity through me, so onCreate must run first.
 * showInterstitialAd prefers a loaded AdMob interstitial, falls back to Unity Ads, and otherwise
 * starts a new AdMob load. Purchases and restores report back through AndroidJNI, with
 * isInAppRunning blocking overlapping flows. Picked or captured images are decoded, saved to the
 * cache directory on a background task, and announced to native code by file name.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.aispermission.PermissionUtils;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.atmarkplant.cocos2dx.jni.AndroidJNI;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.io.File;
import java.util.Calendar;
import java.util.List;

/**
 * Subclasses supply ad ids by overriding the hooks below, which here return null or a fixed flag;
 * all ad, billing and timer state is static and shared by every instance.
 */
@SuppressWarnings({"unused", "WeakerAccess", "Convert2Diamond"})
public abstract class Cocos2dxActivityOld extends Activity {

    // Ad-type codes are 0 none, 1 AdMob only, 2 AIS only and 3 both; only 1 and 3 make
    // loadAdmobInterstitialAd request an AdMob interstitial.
    public static final int INTERSTITIAL_AD_TYPE_NONE = 0;
    public static final int INTERSTITIAL_AD_TYPE_ADMOB_ONLY = 1;
    public static final int INTERSTITIAL_AD_TYPE_AIS_ONLY = 2;
    public static final int INTERSTITIAL_AD_TYPE_ADMOB_AIS_BOTH = 3;
    public static final int BANNER_AD_TYPE_NONE = 0;
    public static final int BANNER_AD_TYPE_ADMOB_ONLY = 1;
    public static final int BANNER_AD_TYPE_AIS_ONLY = 2;
    public static final int BANNER_AD_TYPE_ADMOB_AIS_BOTH = 3;

    public static boolean isImInterstitialLoaded = false;
    // Assigned in onCreate; the static methods that use it without a surrounding try throw
    // NullPointerException if called before then.
    public static Cocos2dxActivityOld me = null;
    public static boolean isXieoamiStore = false;
    private static String deviceId = "";
    public static String camera;
    public static String gallery;
    public static String chooseoption;
    public static String imagesavedsuccessfully;
    public static String savetogallery;
    public static String share;
    public static boolean isAdShowing;
    // Null until the runnable posted by setTimerForInterstitialAd has run; the timer methods catch
    // and log the resulting exception.
    static CountDownTimer interstitialTimer;
    // When set, the next onResume treats the ad as closed and calls closeInterstitialAd, then
    // clears the flag.
    static boolean isFullAdOpened;
    public static String myStore;
    static boolean cube = false;

    public static final String IS_AD_PURCHASED = "isAdPurchased";

    private static final String PURCHASE_SUCCEED = "purchaseSucceed";
    private static final String PURCHASE_FAILED = "purchaseFailed";
    private static final String PRODUCT_RESTORED = "productRestored";
    private static final String PRODUCT_RESTORE_FAILED = "productRestoreFailed";
    private static final String ALREADY_PURCHASED = "alreadyPurchased";
    // Set by billing error 102 and never cleared here; after that, purchaseProduct only shows an
    // alert and completed purchases are consumed without being reported.
    private static boolean isInvalidBase64Key;
    private static BillingProcessor billingProcessor;
    // isConsumable and inAppId describe the one purchase in progress; the billing callbacks read
    // them because onBillingError receives no product id.
    private static boolean isConsumable;
    private static String inAppId;

    // Defaults to both networks, so AdMob interstitials are requested unless this is changed.
    public static int INTERSTITIAL_AD_TYPE = INTERSTITIAL_AD_TYPE_ADMOB_AIS_BOTH;
    public static int BANNER_AD_TYPE = BANNER_AD_TYPE_ADMOB_AIS_BOTH;
    // Only the first id passed to setInterstitialId is kept; later ids are ignored.
    private static String interstitialId;

    // Replaced by each request and reset to null on load failure or close, so null means no usable
    // AdMob ad.
    private static InterstitialAd interstitial;

    // Cleared by loadAdmobInterstitialAd in timer mode and set again when the countdown finishes.
    public static boolean readyToShowInterstitial;

    // Guards purchaseProduct and restorePurchase against overlap; it is cleared by the billing
    // callbacks, the already-owned path, restore completion and onActivityResult.
    private static boolean isInAppRunning = false;

    // Called when an AdMob interstitial fails to load, letting the caller try another source.
    public static interface onLoadInterstitialListener {
        void onLoadInterstitial();
    }

    // Notified by closeInterstitialAd before the next ad is requested.
    interface FullAdBackPressedListener {
        void onFullAdBackPressed();
    }

    private static onLoadInterstitialListener interstitialListener;
    private static FullAdBackPressedListener fullAdBackPressedListener;
    // Holds the handler that was active before onCreate replaced it, so the filter can forward
    // crashes to it.
    private static Thread.UncaughtExceptionHandler mDefaultUEH;

    // Swallows crashes originating from tagmanager, forwards everything else to the default handler
    private static Thread.UncaughtExceptionHandler mCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable ex) {
            // Only the top stack frame is checked; a null exception or an empty stack leaves the
            // tag null, which counts as no match and is forwarded.
            String stackTraceTag = null;
            if (ex != null && ex.getStackTrace().length > 0)
                stackTraceTag = ex.getStackTrace()[0].toString();
            if (stackTraceTag == null || !stackTraceTag.contains("tagmanager")) {
                if (mDefaultUEH != null) {
                    mDefaultUEH.uncaughtException(t, ex);
                }
            }
        }
    };
    private AudioManager audioManager;

    // Its result goes straight to UnityAds.initialize in onCreate, and any exception from that
    // call is caught and ignored.
    public String getUnityAdsId() {
        return null;
    }

    public String getFBInterId() {
        return null;
    }

    public String getFBBannerId() {
        return null;
    }

    public String getAdinCubeId() {
        return null;
    }

    public String getParseAid() {
        return null;
    }

    public String getAdmobNativeId() {
        return null;
    }

    public boolean overlapViewWithAdsBanner() {
        return false;
    }

    public boolean showNative() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Loading AsyncTask here forces its class initialisation on the main thread before any
            // worker thread can touch it; a failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }
        // Install the handler for uncaught exceptions
        try {
            // The previous handler is saved before replacement so the filter still has a target to
            // forward to.
            mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(mCaughtExceptionHandler);
        } catch (Exception e) {
        }

        try {
            // The Unity Ads callbacks are empty; readiness is polled later through
            // UnityAds.isReady in showInterstitialAd.
            UnityAds.initialize(this, getUnityAdsId(), new IUnityAdsListener() {
                @Override
                public void onUnityAdsStart(String s) {
                }

                @Override
                public void onUnityAdsReady(String s) {
                }

                @Override
                public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
                }

                @Override
                public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
                }
            });
        } catch (Exception e) {
        }

        // me must be set before setTimerForInterstitialAd, which posts through me.runOnUiThread,
        // and before the test device id lookup.
        me = this;
        deviceId = AISGeneral.getTestDeviceId(me);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // The timer is built but not started; startTimerForInterstital begins the countdown.
        setTimerForInterstitialAd();

        readyToShowInterstitial = true;
        initImageLoader(me);

        verifyTargetVersion();
    }

    void verifyTargetVersion() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // A target below 23 triggers an exit dialog; 23 or above passes silently, and a
            // missing package is only logged.
            if (info.applicationInfo.targetSdkVersion < 23)
                AISGeneral.showExitDialogWithMessage("Do you really think you have set target version 23 or greater in manifest.xml file?", "No, I haven't.");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(getClass().getSimpleName(), e.getMessage());
        }
    }

    // Configures the shared ImageLoader singleton that useImage relies on: lowered thread
    // priority, one cached size per image in memory, MD5-named disk files capped at 50 MB, and
    // newest tasks first.
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();
        ImageLoader.getInstance().init(config);
    }

    // Replaces interstitialTimer with a fresh, unstarted countdown of
    // AISCommon.INTERSTITIAL_INTERVAL_IN_MILLISECONDS that ticks every second; building it on the
    // UI thread keeps its callbacks on the main thread. The interval is read only here, so a
    // changed interval needs a rebuild.
    public static void setTimerForInterstitialAd() {
        me.runOnUiThread(new Runnable() {
            public void run() {
                interstitialTimer = new CountDownTimer(AISCommon.INTERSTITIAL_INTERVAL_IN_MILLISECONDS, 1000) {
                    @Override
                    public void onFinish() {
                        // Re-enables readyToShowInterstitial once the full interval has elapsed.
                        readyToShowInterstitial = true;
                        Log.e("InterstitialAd", "TIMER READY TO SHOW INTERSTITIAL AD");
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (AISCommon.enableLog) {
                            Log.e("InterstitialAd", "TIME LEFT FOR INTERSTITIAL AD : " + millisUntilFinished);
                        }
                    }
                };
            }
        });
    }

    // Cancels and rebuilds the timer so a new interval takes effect; the rebuild runs at once
    // because runOnUiThread executes immediately when already on the UI thread.
    public static void changeTimerForInterstital() {
        me.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Cancelling is needed because a replaced timer that is still running would
                    // otherwise go on to fire onFinish.
                    interstitialTimer.cancel();
                    setTimerForInterstitialAd();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Restarts the current timer from its full interval; if no timer exists yet, the exception is
    // caught and logged.
    public static void startTimerForInterstital() {
        me.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    interstitialTimer.cancel();
                    interstitialTimer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // For In App Related
    public void setupPlayInApp(String LICENSE_KEY) {
        try {
            // billingProcessor is created only when AISCommon.enableInApp is set; every other
            // billing method reads it from the static field.
            if (AISCommon.enableInApp) {
                billingProcessor = new BillingProcessor(me, LICENSE_KEY, new BillingProcessor.IBillingHandler() {
                    @Override
                    public void onProductPurchased(String productId, TransactionDetails details) {
                        // A consumable is consumed at once so it can be bought again; the call
                        // uses inAppId, stored by purchaseProduct, not the productId argument.
                        if (isConsumable) {
                            billingProcessor.consumePurchase(inAppId);
                        }

                        // While the key flag is set the purchase is consumed and native code is
                        // not told; otherwise it gets the product id, the consumable flag and
                        // purchaseSucceed, and the lock is released.
                        if (isInvalidBase64Key) {
                            billingProcessor.consumePurchase(inAppId);
                        } else {
                            AndroidJNI.purchaseResponse(productId, isConsumable);
                            AndroidJNI.purchaseMessage(PURCHASE_SUCCEED);
                            isInAppRunning = false;
                        }
                    }

                    @Override
                    public void onBillingError(int errorCode, Throwable error) {
                        // Error 102 sets the key flag and retries the same purchase; error 7
                        // follows purchaseProduct's already-owned path; any other code reports
                        // purchaseFailed. The lock is released in every branch.
                        if (errorCode == 102) {
                            isInvalidBase64Key = true;
                            AISGeneral.showSimpleMessgeDialog(me, "Alert!", "Invalid Base64Key", "Ok");
                            billingProcessor.purchase(me, inAppId);

                        } else if (errorCode == 7) {
                            AndroidJNI.purchaseResponse(inAppId, isConsumable);
                            if (isConsumable) {
                                billingProcessor.consumePurchase(inAppId);
                                AndroidJNI.purchaseMessage(PURCHASE_SUCCEED);
                            } else {
                                AndroidJNI.purchaseMessage(ALREADY_PURCHASED);
                            }
                        } else {
                            AndroidJNI.purchaseMessage(PURCHASE_FAILED);
                        }
                        isInAppRunning = false;
                    }

                    @Override
                    public void onBillingInitialized() {

                    }

                    @Override
                    public void onPurchaseHistoryRestored() {
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The listener is stored statically, so the last call wins across instances.
    public void setOnLoadInterstitialListener(onLoadInterstitialListener interstitialListener) {
        Cocos2dxActivityOld.interstitialListener = interstitialListener;
    }

    // Every call starts a load even though only the first id is kept, so two calls request two ads
    // with the same id.
    public void setInterstitialId(String interId) {
        try {
            if (interstitialId == null) {
                interstitialId = interId;
            }
            loadAdmobInterstitialAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setInmobiInterstitialId(final String inmobiIntId) {

    }

    public static void loadAdmobInterstitialAd() {
        // Nothing happens unless interstitials are enabled and AIS testing is off. Family-designed
        // apps are forced into timer mode with a 100000 ms interval, which the timer picks up only
        // when it is rebuilt. readyToShowInterstitial ends false in timer mode and true otherwise.
        if (AISCommon.enableInterstitial && !AISCommon.enableAisTesting) {

            if (AISCommon.isDesignedForFamily) {
                AISCommon.enableTimerInterstitialAd = true;
                AISCommon.INTERSTITIAL_INTERVAL_IN_MILLISECONDS = 100000;
                readyToShowInterstitial = false;
            }

            if (AISCommon.enableTimerInterstitialAd) {
                readyToShowInterstitial = false;
            } else {
                readyToShowInterstitial = true;
            }

            if (interstitialId == null) {
                Log.d("loadAdmobInterstitialAd", "loadAdmobInterstitialAd: can't able to find admob interstitial id");
            } else {
                // Types 0 and 2 leave interstitial untouched; only 1 and 3 request an AdMob ad.
                if ((INTERSTITIAL_AD_TYPE == INTERSTITIAL_AD_TYPE_ADMOB_ONLY) || (INTERSTITIAL_AD_TYPE == INTERSTITIAL_AD_TYPE_ADMOB_AIS_BOTH)) {
                    requestForAdMobInterstitial();
                }
            }
        }
    }

    // Builds a new InterstitialAd with the stored id and the test device id from onCreate. On load
    // failure the ad is dropped and the load listener runs; on close a fresh ad is requested so
    // one stays preloaded.
    private static void requestForAdMobInterstitial() {
        try {
            interstitial = new InterstitialAd(me);
            interstitial.setAdUnitId(interstitialId);
            AdRequest adRequest = new AdRequest.Builder().addTestDevice(deviceId).build();
            interstitial.loadAd(adRequest);
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    String message = String.format("onAdFailedToLoad Interstitial (%s)", AISGeneral.getErrorReason(i));
                    Log.e("onAdFailedToLoad", message);
                    // Clearing the ad sends the next showInterstitialAd down the Unity Ads or
                    // reload path.
                    interstitial = null;
                    if (interstitialListener != null) {
                        interstitialListener.onLoadInterstitial();
                    }
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    interstitial = null;
                    requestForAdMobInterstitial();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Shows nothing when interstitials are disabled, isXieoamiStore is set, or checkAd reports the
    // ad purchase. Otherwise, on the UI thread, a loaded AdMob ad is shown; failing that, Unity
    // Ads is shown if ready, or else a new AdMob load starts and nothing appears this time. With
    // cube set, it only reloads.
    public static void showInterstitialAd() {
        try {
            Log.e("Cocos2dxActivity", "showInterstitialAd");
            if (AISCommon.enableInterstitial) {
                if (isXieoamiStore == false) {
                    if (!checkAd()) {
                        me.runOnUiThread(new Runnable() {
                            public void run() {
                                if (!cube) {
                                    if (interstitial == null || !interstitial.isLoaded()) {
                                        try {
                                            if (UnityAds.isReady()) {
                                                UnityAds.show(me);
                                            } else {
                                                loadAdmobInterstitialAd();
                                            }
                                        } catch (Exception e) {
                                            loadAdmobInterstitialAd();
                                        }
                                    } else {
                                        interstitial.show();
                                    }
                                } else {
                                    loadAdmobInterstitialAd();
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void callFullAdListener() {
        if (fullAdBackPressedListener != null)
            fullAdBackPressedListener.onFullAdBackPressed();
    }

    // Notifies the back-pressed listener, drops the current ad and requests a new one directly, so
    // the enable flags and ad type that loadAdmobInterstitialAd checks are not consulted here.
    public static void closeInterstitialAd() {
        callFullAdListener();
        try {
            interstitial = null;
            requestForAdMobInterstitial();
            if (AISCommon.enableTimerInterstitialAd) {
                // Both calls post through runOnUiThread in this order, so the start applies to the
                // rebuilt timer with the current interval.
                changeTimerForInterstital();
                startTimerForInterstital();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openURL(final String url) {
        // If no app can handle the URL, startActivity throws ActivityNotFoundException, which is
        // caught and logged.
        me.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    me.startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Permissions are rechecked on every resume; if a full-screen ad was marked open, coming
        // back counts as closing it, and the flag is cleared either way.
        PermissionUtils.verifyPermission(me);
        if (isFullAdOpened) {
            closeInterstitialAd();
        }
        isFullAdOpened = false;
        Log.e("cocos2dxactivity", "onresume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("cocos2dxactivity", "onPause");
    }

    @Override
    protected void onDestroy() {
        // The billing connection is released before teardown. If AISActivity reports the app
        // finished, the process ends with System.exit; otherwise AISActivity flags are set so a
        // dialog is shown later.
        if (billingProcessor != null)
            billingProcessor.release();

        if (AISActivity.isAppFinished()) {
            me.finish();
            System.exit(0);
        } else {
            AISActivity.setManagebool(true);
            AISActivity.setIsNeedToShowDialog(true);
            Log.e("setIsNeedToShowDialog", "setIsNeedToShowDialog abcd :" + AISActivity.isNeedToShowDialog());
        }
        super.onDestroy();
    }

    public static boolean checkAd() {
        // Reads the flag from the package-named private preferences; a missing key means false, so
        // ads show until true is written under IS_AD_PURCHASED.
        SharedPreferences sp = me.getSharedPreferences(me.getPackageName(), MODE_PRIVATE);
        return sp.getBoolean(IS_AD_PURCHASED, false);
    }

    //***************************************************
    //                  InApp Methods
    //***************************************************

    public static void purchaseProduct(String iabId, boolean toConsume) {
        try {
            // Ignored while another purchase or restore is running. The id and consumable flag are
            // stored for the callbacks before buying. Example: purchaseProduct("x", true) for an
            // owned item sends purchaseResponse("x", true), consumes it and sends purchaseSucceed
            // without opening the purchase flow.
            if (isInAppRunning == false) {
                if (isInvalidBase64Key) {
                    AISGeneral.showSimpleMessgeDialog(me, "Alert!", "Invalid Base64Key", "Ok");
                } else {
                    isInAppRunning = true;
                    isConsumable = toConsume;
                    inAppId = iabId;
                    if (billingProcessor != null) {
                        if (billingProcessor.isPurchased(inAppId)) {
                            AndroidJNI.purchaseResponse(inAppId, isConsumable);
                            if (isConsumable) {
                                billingProcessor.consumePurchase(inAppId);
                                AndroidJNI.purchaseMessage(PURCHASE_SUCCEED);
                            } else {
                                AndroidJNI.purchaseMessage(ALREADY_PURCHASED);
                            }
                            isInAppRunning = false;
                        } else {
                            billingProcessor.purchase(me, inAppId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void restorePurchase() {
        // Reports every owned product to native code as non-consumable, then one summary message.
        // Example: two owned ids give two purchaseResponse calls, then productRestored; zero gives
        // productRestoreFailed. The lock is held only during this synchronous loop.
        try {
            Log.e("msg", "restorePurchase cocos2dx");
            if (isInAppRunning == false) {
                isInAppRunning = true;
                List<String> productList = billingProcessor.listOwnedProducts();
                for (int i = 0; i < productList.size(); i++) {
                    AndroidJNI.purchaseResponse(productList.get(i), false);
                }

                if (productList.size() == 0) {
                    AndroidJNI.purchaseMessage(PRODUCT_RESTORE_FAILED);
                } else {
                    AndroidJNI.purchaseMessage(PRODUCT_RESTORED);
                }
                isInAppRunning = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // For 110 the returned URI is queried for MediaStore's DATA column; 115 uses the path
            // already in AndroidJNI.imageFilePath; 1111 only calls saveShareCallback. A non-OK
            // result for 110 returns early and skips the billing handler below.
            switch (requestCode) {
                case 110:
                    if (resultCode == RESULT_OK) {
                        Uri selectedImage = data.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                        boolean hasRow = cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        // A cursor with no rows or without the column yields null, and no image is
                        // loaded.
                        String picturePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                        cursor.close();
                        if (picturePath != null)
                            useImage(picturePath);
                    } else {
                        return;
                    }
                    break;
                case 115:
                    if (resultCode == RESULT_OK) {
                        useImage(AndroidJNI.imageFilePath);
                    }
                    break;
                case 1111:
                    AndroidJNI.saveShareCallback();
                    break;
            }

            // Every result, including the image codes, is offered to billing first; only the ones
            // it does not handle reach the superclass, and then the in-app lock is released.
            if (!billingProcessor.handleActivityResult(requestCode, resultCode, data))
                super.onActivityResult(requestCode, resultCode, data);

            isInAppRunning = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the grant results to PermissionUtils after the superclass has seen them.
        PermissionUtils.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    void useImage(String imgFilePath) {
        // Decodes without memory or disk caching, applies EXIF orientation, and uses RGB_565,
        // which takes two bytes per pixel instead of ARGB_8888's four. Failures and cancellations
        // are silent, so native code gets no callback then.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(false)
                .cacheOnDisk(false).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        ImageLoader.getInstance().loadImage("file://" + imgFilePath, options, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                new SaveImageTask().execute(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    // Shows a blank progress dialog, writes the bitmap on a worker thread into the cache directory
    // as Image_<millis>.jpg, then passes only the file name to AndroidJNI.getImageCallback.
    // Example: at 12345 ms the file is Image_12345.jpg.
    class SaveImageTask extends AsyncTask<Bitmap, Void, String> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(me, "", "");
        }

        @Override
        protected String doInBackground(Bitmap... params) {
            String fileName = "Image_" + Calendar.getInstance().getTimeInMillis() + ".jpg";
            File photoFile = new File(Cocos2dxActivityOld.this.getCacheDir(), fileName);
            AndroidJNI.saveBitmapToPath(params[0], photoFile.getAbsolutePath());
            return fileName;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is dismissed only if still showing, then native code is given the saved
            // file name.
            if (dialog.isShowing())
                dialog.dismiss();
            AndroidJNI.getImageCallback(result);
        }
    }
}
