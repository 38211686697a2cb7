/*
 * Base class for screen tests that run once per screen. Before each test it resets Host, opens the
 * screen through its full start-up and drives, so the service is bound and the first loads are
 * done. Every user step then drives again, so started services and posted work finish before the
 * subclass asserts.
 */
package com.lorvivex.fartsoundsprank;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A screen opened as the app opens it, with its service bound, and the steps a user takes on it. */
abstract class ScreenTest {
    final Class<? extends Activity> screen;
    SoundboardService service;
    ActivityController<? extends Activity> controller;
    Activity activity;

    ScreenTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void open() {
        service = Host.setUp();
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        Host.drive();
    }

    String[] titles() {
        return Screens.titles(activity);
    }

    ViewGroup rows() {
        return Screens.rows(activity);
    }

    /**
     * The position indexes the children of the view that Screens.rows returns.
     */
    void tapRow(int position) {
        rows().getChildAt(position).performClick();
        Host.drive();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        Host.drive();
    }

    /**
     * Picks the options item by id through the shadow, as if the user had chosen it from the menu.
     */
    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        Host.drive();
    }
}
