/*
 * Drives the launcher's Play button under Robolectric: each test prepares game data and
 * preferences, clicks through the screens with TestSupport, then checks which activity was started
 * and with what frame rate extra. The build on first Play finishes off the main thread, so tests
 * poll with waitFor until the game intent appears; one test cancels instead and checks that no
 * build was left behind.
 */
package com.mibevan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J11: Play builds the game's code on first use, then starts the game. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /**
     * The Robolectric application that holds the preferences and the queue of started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Installs the game and marks setup done first, so the launcher opens on its settings instead
     * of the setup guide.
     */
    private LauncherActivity settings() throws Exception {
        TestSupport.installGameAndFinishSetup(app);
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /**
     * Peeks without removing the intent, so waitFor can call it repeatedly and the later
     * assertions still see it.
     */
    private Intent started() {
        return shadowOf(app).peekNextStartedActivity();
    }

    /**
     * The game runs in Game30Activity at 30 and at 60 fps alike; the chosen rate travels as the
     * prepared-fps extra, and the launcher finishes itself.
     */
    private void assertGameStarted(LauncherActivity launcher, int fps) {
        Intent game = started();
        assertEquals(Game30Activity.class.getName(), game.getComponent().getClassName());
        assertEquals(fps, game.getIntExtra(MainActivity.EXTRA_PREPARED_FPS, 0));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void firstPlayBuildsThenStartsTheGame() throws Exception {
        // A stored rate of 60 must come through as the extra.
        app.getSharedPreferences(LauncherActivity.PREFS, Context.MODE_PRIVATE).edit()
                .putInt(LauncherActivity.P_RATE, 60).commit();
        LauncherActivity launcher = settings();
        TestSupport.click(launcher, "Play");
        assertTrue(TestSupport.shows(launcher, "Preparing Gravity Rush"));
        // The build shows its steps first; the game intent appears only after the worker finishes.
        assertTrue(TestSupport.shows(launcher, "Step 1 of 8"));
        TestSupport.waitFor(() -> started() != null);
        assertGameStarted(launcher, 60);
    }

    @Test
    public void cancelReturnsToSettingsWithoutBuild() throws Exception {
        LauncherActivity launcher = settings();
        TestSupport.click(launcher, "Play");
        TestSupport.click(launcher, "Cancel");
        // Cancelling brings back the settings screen with its Saves & data tab, with no game
        // started and no build found for the 30 fps lane.
        TestSupport.waitFor(() -> TestSupport.shows(launcher, "Saves & data"));
        assertNull(started());
        assertNull(GameBuild.find(app, 30));
    }

    @Test
    public void legacyBuildIsReusedWhenChosen() throws Exception {
        // A build folder named 30 holding shaders and game.so, made before the launcher opens, is
        // offered for reuse.
        File lane = new File(GameBuild.directory(app), "30");
        new File(lane, "shaders").mkdirs();
        File code = new File(lane, "game.so");
        Files.write(code.toPath(), new byte[] {1});
        LauncherActivity launcher = settings();
        TestSupport.click(launcher, "Play");
        assertTrue(TestSupport.dialogText().startsWith("Reuse the previous game build?"));
        TestSupport.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> started() != null);
        assertGameStarted(launcher, 30);
        // The single byte of game.so is unchanged, so the reused build was not rebuilt.
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(code.toPath()));
    }

    @Test
    public void straightToTheGameWithBuild() throws Exception {
        TestSupport.installGameAndFinishSetup(app);
        TestSupport.buildGame(app);
        // With a build present and the skip preference set, opening the launcher starts the game
        // at once without a click, at the default 30 fps.
        app.getSharedPreferences(LauncherActivity.PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(LauncherActivity.P_SKIP, true).commit();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertGameStarted(launcher, 30);
    }
}
