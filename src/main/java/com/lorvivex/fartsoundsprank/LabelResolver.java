package com.lorvivex.fartsoundsprank;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** Names the screens of the app for share texts. */
public class LabelResolver {
    /** The index of the given screen in the app's list of screens, or -1. */
    public static int getIndex(Context context) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            // Exact class-name match, so only a listed screen's own context gets an index; any
            // other context gives -1.
            if (classes[i].equals(context.getClass().getName())) {
                return i;
            }
        }
        return -1;
    }

    /** The title of the screen at the index, or the app's name when there is none. */
    public static String getLabel(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();
        if (index >= 0 && index < classes.length) {
            try {
                // A class missing from the manifest throws NameNotFoundException and gets the
                // app's name, as does an index out of range.
                return pm.getActivityInfo(new ComponentName(context, classes[index]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the app's name
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
