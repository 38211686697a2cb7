package com.lorvivex.fartsoundsprank;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The soundboard screens, and the steps that tests take on any of them. */
final class Screens {
    static final String MANAGER_EXTRA = "com.lorvivex.fartsoundsprank.PlaylistManager.extra.";

    /** The test parameters: every screen of the app. */
    static List<Object[]> all() {
        // The menu screens plus Audio545603, which takes part only where no menu is involved.
        List<Object[]> all = new ArrayList<>(withMenus());
        all.add(new Object[] {Audio545603.class});
        return all;
    }

    /** The screens whose options menu and row context menu offer their jobs: all but Audio545603. */
    static List<Object[]> withMenus() {
        return Arrays.asList(new Object[][] {{Audio545598.class}, {Audio545599.class}, {Audio545604.class},
                {Audio545608.class}, {Audio545610.class}, {Audio545612.class}, {Audio545626.class}, {Audio545640.class}});
    }

    static String folder(Class<?> screen) {
        // Audio545598 gives "Audio545598/playlist_987297_856181_545598"; substring(5) drops
        // "Audio".
        return screen.getSimpleName() + "/playlist_987297_856181_" + screen.getSimpleName().substring(5);
    }

    /** A playlist of the screen's, a track of the type for each file, titled by its file name. */
    static Playlist playlist(Class<?> screen, String type, String... files) {
        // The texts stay empty and all tracks share one type. The file names serve as both uris
        // and titles.
        String[] texts = new String[files.length];
        String[] types = new String[files.length];
        Arrays.fill(texts, "");
        Arrays.fill(types, type);
        return new Playlist.PlaylistBuilder(screen.getName(), folder(screen)).addTracks(files, files, texts, types).build();
    }

    /** Audio545598's own sounds. */
    static Playlist sounds() {
        return playlist(Audio545598.class, "ASSET", "fart_short.wav", "fart_long.wav", "fart_squeaky.wav");
    }

    static String[] titles(Activity activity) {
        return array(activity, "_track_titles");
    }

    static String[] files(Activity activity) {
        return array(activity, "_track_files");
    }

    private static String[] array(Activity activity, String suffix) {
        // Resource names come from the screen's simple name, e.g. "Audio545598_track_titles".
        return activity.getResources().getStringArray(activity.getResources().getIdentifier(
                activity.getClass().getSimpleName() + suffix, "array", activity.getPackageName()));
    }

    static ViewGroup rows(Activity activity) {
        // The rows are the children of the recycler's first child.
        return (ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    static String managerPrefix(Class<?> screen) {
        // E.g. "com.lorvivex.fartsoundsprank.Audio545598.PlaylistManager.". Actions add "action.",
        // broadcasts add "broadcast.".
        return "com.lorvivex.fartsoundsprank." + screen.getSimpleName() + ".PlaylistManager.";
    }

    static String playlistFile(Class<?> screen) {
        return screen.getSimpleName() + "_playlist.json";
    }

    static Class<? extends IntentService> managerClass(Class<?> screen) {
        try {
            // The manager is the screen's class name plus "_PlaylistManager"; it must be an
            // IntentService.
            return Class.forName(screen.getName() + "_PlaylistManager").asSubclass(IntentService.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** An intent of the screen's playlist manager, for the screen's playlist file. */
    static Intent managerIntent(Class<?> screen, String action) {
        return new Intent(managerPrefix(screen) + "action." + action, null, RuntimeEnvironment.getApplication(),
                managerClass(screen)).putExtra(MANAGER_EXTRA + "FILENAME", playlistFile(screen));
    }

    /** The status that the screen's playlist manager keeps in its preferences. */
    static String managerStatus(Class<?> screen) {
        // The preferences name is the prefix without its trailing dot.
        return RuntimeEnvironment.getApplication().getSharedPreferences(managerPrefix(screen).substring(0,
                managerPrefix(screen).length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /** Saves the playlist as the screen's playlist file and has the screen's manager load it. */
    static void load(Class<?> screen, Playlist playlist) {
        try {
            new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), playlistFile(screen));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        RuntimeEnvironment.getApplication().startService(
                managerIntent(screen, "LOAD").putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", 0L));
        Host.drive();
    }

    /** Chooses the entry of the group in the row's context menu, as the platform does. */
    static void choose(Activity activity, int row, int group) {
        // Builds the row's context menu as the platform would, then picks the first item of the
        // group.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rows(activity).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                Host.drive();
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    /** Asks for the track info of the row, through the handler of the context menu's info entry. */
    static void askTrackInfo(Activity activity, int row) {
        // The item is built by hand in group 6, with the row as its item id, so no menu is
        // created.
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(6, row, 0, ""));
        Host.drive();
    }
}
