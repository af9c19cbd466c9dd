/*
 * Robolectric tests that start the game activities, drive them through a menu opened from a button
 * the game adds to its own windows, and check the effects by sharing the game log or the
 * performance CSV and reading the shared text back. `start` launches an activity with a prepared
 * frame rate, and `windows` and `collect` find the game's views in every window root the window
 * manager holds. `menu`, `choose` and `share` build on each other: open the menu, click an item by
 * index, then follow the chooser intent to the file provider content. Menu indices used here: 1
 * overlay, 3 game log, 4 performance CSV, 5 touch mode, 6 settings, 7 quit.
 */
package com.mibevan.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** J12-J15: the game's start, its menu, touch controls and performance overlay. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so every test starts after the file provider roots are reset through
     * TestSupport.
     */
    @Before
    public void freshFileProvider() throws ReflectiveOperationException {
        TestSupport.forgetFileProviderRoots();
    }

    /**
     * The frame rate goes in as EXTRA_PREPARED_FPS, and setup() runs the activity up to resumed.
     * The controller is returned so a test can later pause, stop and destroy the activity itself.
     */
    private <T extends MainActivity> ActivityController<T> start(Class<T> type, int fps) {
        Intent intent = new Intent(app, type).putExtra(MainActivity.EXTRA_PREPARED_FPS, fps);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The views that game shows in its own windows (menu button, pads, overlay label). */
    private static List<View> windows(Activity game, Predicate<View> match) {
        List<View> found = new ArrayList<>();
        // The shadow window manager holds every root view that was added to it, so the menu
        // button, the pads and the overlay label are all found even though they are not in the
        // content view.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
            collect(root, game, match, found);
        }
        return found;
    }

    private static void collect(View view, Activity game, Predicate<View> match, List<View> found) {
        // Only views whose context is this activity count, but children are searched whatever the
        // parent matched.
        if (view.getContext() == game && match.test(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), game, match, found);
            }
        }
    }

    private static ShadowAlertDialog menu(Activity game) {
        // The button is found by its content description, and get(0) throws if the game shows no
        // such button. Idling lets the dialog appear before its shadow is taken.
        windows(game, v -> "Open game menu".equals(v.getContentDescription())).get(0).performClick();
        TestSupport.idle();
        return shadowOf(TestSupport.dialog());
    }

    private static void choose(Activity game, int item) {
        menu(game).clickOnItem(item);
        TestSupport.idle();
    }

    /** Shares from the menu and reads back what the chooser was given. */
    private String share(Activity game, int item, String type) throws Exception {
        choose(game, item);
        // The chooser may start after a delay, so the test waits on peek. getNext then removes the
        // intent, so later checks only see intents started after this one.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real SEND intent sits inside the chooser's EXTRA_INTENT. Its MIME type must match
        // the caller's, and its stream must be a URI of the bootstrap file provider, which is read
        // back as UTF-8.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.mibevan.app.bootstrap.fileprovider", uri.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    private String gameLog(Activity game) throws Exception {
        return share(game, 3, "text/plain");
    }

    @Test
    public void gameStartsWithThePreparedBuild() throws Exception {
        // With the game installed but not built, the log records that no prepared game spec was
        // passed.
        TestSupport.installGame(app);
        String log = gameLog(start(Game30Activity.class, 30).get());
        assertTrue(log, log.contains("preparedGameSpec null"));

        // After a build, the spec in the log begins with the first entry of GameBuild.find for 30
        // fps. Menu item 2 is expected to leave nativeRecenterMotion in the log.
        TestSupport.buildGame(app);
        MainActivity game = start(Game30Activity.class, 30).get();
        choose(game, 2);
        log = gameLog(game);
        assertTrue(log, log.contains("preparedGameSpec [" + GameBuild.find(app, 30)[0] + ", "));
        // No GPU driver is set up in this test, so the driver load spec must be null.
        assertTrue(log, log.contains("gpuDriverLoadSpec null"));
        assertTrue(log, log.contains("nativeRecenterMotion"));
    }

    @Test
    public void game120AsksForTheFastestModeAtTheCurrentSize() {
        // Every mode but mode 9 keeps the current physical size. Mode 9 is the fastest at 144 Hz
        // but 8 pixels wider, so it must be skipped; among the rest, mode 7 at 120 Hz beats mode 8
        // at 90 Hz and the current mode.
        Display.Mode current = ShadowDisplay.getDefaultDisplay().getMode();
        int w = current.getPhysicalWidth();
        int h = current.getPhysicalHeight();
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                mode(current.getModeId(), w, h, current.getRefreshRate()),
                mode(7, w, h, 120f), mode(8, w, h, 90f), mode(9, w + 8, h, 144f));
        Game120Activity game = start(Game120Activity.class, 30).get();
        // The extra still says 30, and only the window's preferred display mode id is checked.
        assertEquals(7, game.getWindow().getAttributes().preferredDisplayModeId);
    }

    private static Display.Mode mode(int id, int w, int h, float hz) {
        return ShadowDisplayManager.ModeBuilder.modeBuilder(id)
                .setWidth(w).setHeight(h).setRefreshRate(hz).build();
    }

    @Test
    public void heldBackOpensTheMenuSettingsAndQuitAskFirst() throws Exception {
        TestSupport.installGameAndFinishSetup(app);
        TestSupport.buildGame(app);
        app.getSharedPreferences(LauncherActivity.PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(LauncherActivity.P_SKIP, true).commit();
        MainActivity game = start(Game30Activity.class, 30).get();
        // A held Back, as the phone reports it: down, the long-press repeat, up.
        KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
        game.dispatchKeyEvent(down);
        // The repeat is marked as a long press 600 ms after the down, with repeat count 1.
        game.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, 600, 1, KeyEvent.FLAG_LONG_PRESS));
        game.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        // A held Back must open the menu, not finish the activity.
        TestSupport.waitFor(() -> TestSupport.dialog() != null);
        assertFalse(game.isFinishing());
        ShadowAlertDialog menu = shadowOf(TestSupport.dialog());
        // The menu has eight items; index 6 is settings and index 7 is quit.
        assertEquals(8, menu.getItems().length);
        assertEquals("Graphics & control settings", menu.getItems()[6].toString());
        menu.clickOnItem(6);
        TestSupport.idle();
        // Settings asks first, and only the positive button starts the launcher with
        // EXTRA_SHOW_SETTINGS set.
        TestSupport.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertTrue(settings.getBooleanExtra(LauncherActivity.EXTRA_SHOW_SETTINGS, false));
        LauncherActivity launcher =
                Robolectric.buildActivity(LauncherActivity.class, settings).setup().get();
        assertTrue(TestSupport.shows(launcher, "Saves & data"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Quit also asks first, and the activity finishes only after the positive button.
        choose(game, 7);
        assertTrue(TestSupport.dialogText().contains("Quit the game?"));
        assertFalse(game.isFinishing());
        TestSupport.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void touchPadsReachTheGameAndCycle() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences(LauncherActivity.PREFS, Context.MODE_PRIVATE);
        // Touch controls are set to "on" before start, so the pads are added at launch.
        prefs.edit().putString(LauncherActivity.P_TOUCH, "on").commit();
        MainActivity game = start(Game30Activity.class, 30).get();
        // Pads are matched by simple class name, and 13 of them are expected.
        Predicate<View> pad = v -> v.getClass().getSimpleName().equals("Pad");
        List<View> pads = windows(game, pad);
        assertEquals(13, pads.size());
        // A down and an up at (5, 5) on pad 1 must log button 3 going down and then up, in that
        // order.
        pads.get(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pads.get(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        String log = gameLog(game);
        assertTrue(log, log.contains("nativeTouchButton 3 down\nnativeTouchButton 3 up\n"));

        // Each press of menu item 5 moves the setting on, off, auto, on, and saves it. Off removes
        // all 13 pads, while auto and on show them here.
        for (String mode : new String[] {"off", "auto", "on"}) {
            choose(game, 5);
            assertEquals(mode, prefs.getString(LauncherActivity.P_TOUCH, null));
            assertEquals(mode.equals("off") ? 0 : 13, windows(game, pad).size());
        }
    }

    @Test
    public void overlaySamplesWritesCsvAndTurnsOff() throws Exception {
        // The overlay mode is stored as "FULL" under its preference key before start.
        app.getSharedPreferences(LauncherActivity.PREFS, Context.MODE_PRIVATE).edit()
                .putString("performance_overlay_mode", "FULL").commit();
        ActivityController<Game30Activity> controller = start(Game30Activity.class, 30);
        MainActivity game = controller.get();
        // Advancing the main looper by 200 ms lets the overlay take a sample and show its readout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Predicate<View> readout = v -> v instanceof TextView
                && ((TextView) v).getText().toString().contains(" FPS · frame ");
        TestSupport.waitFor(() -> !windows(game, readout).isEmpty());
        // The CSV holds a header and one sample row whose elapsed time is 0.
        List<String> rows = Files.readAllLines(
                new File(app.getCacheDir(), "performance/gravity-rush-performance.csv").toPath());
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).startsWith("elapsed_ms,presented_fps,"));
        assertTrue(rows.get(1).startsWith("0,"));
        // The shared CSV must equal the file exactly, including the final newline.
        assertEquals(String.join("\n", rows) + "\n", share(game, 4, "text/csv"));

        // Item 1 opens the overlay choice, and its first option turns the readout off.
        choose(game, 1);
        shadowOf(TestSupport.dialog()).clickOnItem(0);
        TestSupport.idle();
        assertTrue(windows(game, readout).isEmpty());
        // The activity is torn down explicitly.
        controller.pause().stop().destroy();
    }
}
