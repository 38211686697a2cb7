// Stand-in for the ad service: it shows no ad and lets the screens run.
package com.lorvivex.fartsoundsprank;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {
    /** Would load a banner into the layout; the stand-in leaves the layout empty. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Would reset the ad state. */
    public static void refresh() {
    }
}
