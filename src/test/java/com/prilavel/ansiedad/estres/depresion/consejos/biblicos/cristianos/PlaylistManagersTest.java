/*
 * Drives each listed playlist manager service through the same run under Robolectric: a failed
 * load, a fresh load, an expand, a save, then an expand cancelled in the same batch. After each
 * start, AndroidHost.runUntilIdle lets the service finish its work before the test reads the
 * stored status. PlaylistManagerTest supplies the file, receiver and expansion helpers. Each
 * class's action prefix and status reader are found by reflection, so one loop covers all nine
 * classes.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The nine other playlist managers each load, expand, save and cancel through their own actions. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final List<Class<?>> MANAGERS = Arrays.asList(
            AudioplayerPlaylistManager.class,
            Audioplayer_1599166992_36169ced53_PlaylistManager.class,
            Audioplayer_1599169086_519137ca8c_PlaylistManager.class,
            Audioplayer_1599169518_18d9eb214b_PlaylistManager.class,
            Audioplayer_1599170147_89def683bb_PlaylistManager.class,
            Audioplayer_1599171057_56e6510f72_PlaylistManager.class,
            Audioplayer_1599216118_63152c9e87_PlaylistManager.class,
            Audioplayer_1599216237_ca5344f5e1_PlaylistManager.class,
            Audioplayer_1599217466_ba1dc8cef9_PlaylistManager.class);

    @Test
    public void eachManagerLoadsExpandsSavesAndCancels() throws Exception {
        AndroidHost host = AndroidHost.install();
        Application app = RuntimeEnvironment.getApplication();
        List<String> received = new ArrayList<>();
        // The file is cut off inside the tracks array, so loading it must fail; it is only read,
        // so one copy written before the loop serves every manager.
        PlaylistManagerTest.write(app, "malformed.json", "{\"savedTime\": 1, \"tracks\": [");
        for (Class<?> manager : MANAGERS) {
            String prefix = prefix(manager);
            // Files are named after the class, so one manager's saved playlist never feeds
            // another's load or read-back.
            String compactFile = manager.getSimpleName() + ".json";
            String fullFile = manager.getSimpleName() + "-full.json";
            PlaylistManagerTest.save(app, PlaylistManagerTest.compact(), compactFile);
            // The list is shared by all iterations, so it is emptied before this manager's
            // receiver starts adding to it.
            received.clear();
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String status = intent.getStringExtra(PlaylistManager.EXTRA_STATUS);
                    // The class prefix is cut from the action, so
                    // "<prefix>broadcast.PLAYLIST_LOADED" becomes "broadcast.PLAYLIST_LOADED", and
                    // a status extra, when present, follows after one space, as in
                    // "broadcast.ERROR CANCELLED_EXPANDING".
                    received.add(intent.getAction().substring(prefix.length())
                            + (status == null ? "" : " " + status));
                }
            };
            PlaylistManagerTest.listen(app, receiver, prefix);

            app.startService(new Intent(prefix + "action.LOAD", null, app, manager)
                    .putExtra(PlaylistManager.EXTRA_FILENAME, "malformed.json"));
            host.runUntilIdle();
            assertEquals(manager.getSimpleName(), PlaylistStatus.ERROR_LOADING, status(manager, app));

            // The compact file was saved moments earlier, so a one-day limit keeps it within age
            // and the load reports FRESH rather than stale.
            app.startService(new Intent(prefix + "action.LOAD", null, app, manager)
                    .putExtra(PlaylistManager.EXTRA_FILENAME, compactFile)
                    .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, PlaylistManager.ONE_DAY));
            host.runUntilIdle();
            assertEquals(manager.getSimpleName(), PlaylistStatus.FRESH, status(manager, app));

            app.startService(PlaylistManagerTest.expandIntent(app, manager, prefix, fullFile));
            host.runUntilIdle();
            assertEquals(manager.getSimpleName(), PlaylistStatus.EXPANDED, status(manager, app));
            // The expanded result is read from the static field on AudioService, which every
            // manager in turn writes.
            PlaylistManagerTest.assertExpanded(app, AudioService.expandedPlaylist);

            // This writes the full file that is read back and checked at the end of the iteration.
            app.startService(new Intent(prefix + "action.SAVE", null, app, manager)
                    .putExtra(PlaylistManager.EXTRA_FILENAME, fullFile));
            host.runUntilIdle();
            assertEquals(manager.getSimpleName(), PlaylistStatus.SAVED, status(manager, app));

            // Last, as the instance stays cancelled: onStartCommand takes the CANCEL before the
            // worker handles the EXPAND of the same batch.
            app.startService(PlaylistManagerTest.expandIntent(app, manager, prefix, fullFile));
            app.startService(new Intent(prefix + "action.CANCEL", null, app, manager));
            host.runUntilIdle();
            assertEquals(manager.getSimpleName(), PlaylistStatus.CANCELLED_EXPANDING, status(manager, app));

            // Unregistering stops this receiver from adding to the shared list while the next
            // manager runs.
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
            assertEquals(manager.getSimpleName(), Arrays.asList(
                    "broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", "broadcast.PLAYLIST_LOADED",
                    "broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED",
                    "broadcast.ERROR CANCELLED_EXPANDING"), received);
            // The file saved before the cancelled expand must still hold the full expanded
            // playlist.
            PlaylistManagerTest.assertExpanded(app, PlaylistManagerTest.read(app, fullFile));
        }
    }

    /** The class's own prefix of its actions and broadcasts, "...PlaylistManager.". */
    private static String prefix(Class<?> manager) throws Exception {
        // The first declared method that is static, takes no arguments, returns String and has a
        // name ending in "Prefix" is taken as the prefix source.
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 0
                    && method.getReturnType() == String.class && method.getName().endsWith("Prefix")) {
                return (String) method.invoke(null);
            }
        }
        // A class without such a method fails the test with its name in the message.
        throw new AssertionError("no prefix in " + manager);
    }

    /** The status the class stores, read through its own static reader. */
    private static PlaylistStatus status(Class<?> manager, ContextWrapper context) throws Exception {
        // The reader is matched only by its shape: static, returning PlaylistStatus, with exactly
        // one ContextWrapper parameter. The Application passes as that argument because it is a
        // ContextWrapper.
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == PlaylistStatus.class
                    && Arrays.equals(method.getParameterTypes(), new Class<?>[] {ContextWrapper.class})) {
                // Access is opened first, so a non-public reader can still be invoked.
                method.setAccessible(true);
                return (PlaylistStatus) method.invoke(null, context);
            }
        }
        throw new AssertionError("no status reader in " + manager);
    }
}
