package com.lorvivex.fartsoundsprank;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout, puts its title on the action bar, offers up
 * navigation to a parent screen and loads the ad once the screen is up.
 */
public abstract class AndromoActivity extends Activity {

    /** Tells whether a screen can navigate up to a parent screen. */
    public static class ActivityHelper {
        /** True when the screen names a parent screen other than itself that the app holds. */
        public boolean isParentReachable(Activity activity, String theme) {
            // The theme argument does not change the result; it is true exactly when
            // getParentClass finds a loadable class.
            return getParentClass(activity) != null;
        }

        /**
         * Returns the first listed class name other than the screen's own that loads, and skips
         * names that fail to load. It gives null for a screen that is not an AndromoActivity or
         * that lists no usable name.
         */
        static Class<?> getParentClass(Activity activity) {
            if (activity instanceof AndromoActivity) {
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    if (!name.equals(activity.getClass().getName())) {
                        try {
                            return Class.forName(name);
                        } catch (ClassNotFoundException e) {
                            // not part of this app
                        }
                    }
                }
            }
            return null;
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set here so that subclasses can look up their views as soon as
        // super.onCreate returns.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // A hidden toolbar gets no up arrow. With the toolbar on, the arrow shows only when a
            // parent is reachable.
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // The posted load runs only after onCreate has returned, and a screen that is already
        // finishing by then gets no ad load.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Loads the ad after the screen is shown. */
    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent = ActivityHelper.getParentClass(this);
        if (item.getItemId() == android.R.id.home && parent != null) {
            // CLEAR_TOP brings back an existing parent instance instead of stacking a new one.
            // finish() drops this screen so that Back does not return to it.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Routes the platform's retained instance through the screens' hook. */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Screens override this to keep an object across a configuration change; null keeps nothing.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
