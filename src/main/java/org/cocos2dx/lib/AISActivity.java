/*
 * Static flags that survive the activity: one records that the exit dialog ended the app, another
 * whether a dialog should be shown.
 */
package org.cocos2dx.lib;

// The app's state that outlives its activity.
public class AISActivity {
    /**
     * Package-private, not private, so AISGeneral's exit dialog and the tests can set it directly.
     */
    static boolean appFinished = false;
    private static boolean managebool = false;
    private static boolean needToShowDialog = false;

    public static boolean isAppFinished() {
        return appFinished;
    }

    public static void setManagebool(boolean manage) {
        managebool = manage;
    }

    public static void setIsNeedToShowDialog(boolean needToShow) {
        needToShowDialog = needToShow;
    }

    public static boolean isNeedToShowDialog() {
        return needToShowDialog;
    }
}
