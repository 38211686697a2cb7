// Stand-in for the support library's ActivityCompat (android.support.v4.app), which no registry
// serves: runtime permission requests on the platform's own Activity.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    /**
     * There is no API-level check here, unlike the library, which returns false below API 23.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
