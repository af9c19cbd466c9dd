/*
 * Checks that settings chosen on the launcher's tabs outlive recreating the activity and reach
 * gr_settings.txt when Play is pressed. Before each test the game is installed and built, so Play
 * starts Game30Activity at once instead of showing build steps. Controls are found by their shown
 * text and changed through clicks, a text field and a seek bar beside them; play() then reads the
 * lines written to the game root. Invalid stored values are checked both on the written lines and
 * on the preferences Play rewrites.
 */
package com.mibevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J5: the settings tabs keep each control's preference, and Play writes gr_settings.txt. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;

    @Before
    public void installGameWithBuild() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.installGameAndFinishSetup(app);
        File eboot = new File(TestSupport.gameRoot(app), "decrypted-game/eboot.bin.elf");
        // Builds with the progress callback ignored; afterwards Play needs no build step.
        new GameBuild().run(app, eboot, false, progress -> { });
    }

    @Test
    public void changedControlsAreKeptAndPlayWritesThem() throws Exception {
        ActivityController<LauncherActivity> controller =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity launcher = controller.get();
        TestSupport.click(launcher, "1x  (960 x 544, Vita native)");
        TestSupport.click(launcher, "60 fps \u00b7 Patched");
        TestSupport.click(launcher, "Custom");
        // The custom ratio field is the view right after the group holding the Custom choice.
        EditText custom = (EditText) following(TestSupport.find(launcher, "Custom").getParent());
        custom.setText("21:9");
        TestSupport.click(launcher, "Controls");
        // The click unchecks the shortcuts, which start checked; the slider beside the 1.40x label
        // is then set to 25, read back as 1.25x.
        TestSupport.click(launcher, "Use L2 / R2 shortcuts");
        ((SeekBar) following(TestSupport.find(launcher, "Left stick sensitivity: 1.40x")))
                .setProgress(25);
        TestSupport.click(launcher, "Always visible");
        TestSupport.click(launcher, "App");
        TestSupport.click(launcher, "Detailed performance logging");

        // Recreating the activity rebuilds every view from the stored preferences.
        launcher = controller.recreate().get();
        TestSupport.click(launcher, "Graphics");
        assertTrue(checked(launcher, "1x  (960 x 544, Vita native)"));
        assertTrue(checked(launcher, "60 fps \u00b7 Patched"));
        assertTrue(TestSupport.shows(launcher, "21:9"));
        TestSupport.click(launcher, "Controls");
        assertFalse(checked(launcher, "Use L2 / R2 shortcuts"));
        assertTrue(TestSupport.shows(launcher, "Left stick sensitivity: 1.25x"));
        assertTrue(checked(launcher, "Always visible"));
        TestSupport.click(launcher, "App");
        assertTrue(checked(launcher, "Detailed performance logging"));

        List<String> lines = play(launcher);
        // 21:9 is written as 2.3333, four decimals of 21 / 9; the 1x scale as 1.00, slider step 25
        // as a 1.25 stick multiplier, and detailed logging as GXM_PROFILE=1.
        assertTrue(lines.toString(), lines.containsAll(List.of("GR_SCALE=1.00",
                "GR_STICK_MULT=1.25", "GR_SLIDE_STEER=0.00", "GR_SLIDE_TILT_DEG=35",
                "GR_PS4_CONTROLS=0", "GR_WIDESCREEN=1", "GR_ASPECT=2.3333", "GR_FRAMERATE=60",
                "GXM_PROFILE=1")));
    }

    @Test
    public void outOfRangeAspectAndUnavailableRateAreNotWritten() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences(LauncherActivity.PREFS, 0);
        // A 4:1 custom ratio and a 120 fps rate are stored directly, bypassing the controls.
        prefs.edit().putString(LauncherActivity.P_ASPECT, "custom")
                .putString(LauncherActivity.P_ASPECT_CUSTOM, "4:1")
                .putInt(LauncherActivity.P_RATE, 120).commit();
        List<String> lines = play(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        // 120 is not offered, so 30 is written and the stored rate is rewritten to 30; 4:1 is out
        // of range and no aspect line is written at all.
        assertTrue(lines.toString(), lines.contains("GR_FRAMERATE=30"));
        assertFalse(lines.toString(), lines.stream().anyMatch(l -> l.startsWith("GR_ASPECT=")));
        assertEquals(30, prefs.getInt(LauncherActivity.P_RATE, 0));
    }

    /** Presses Play, which starts the game, and returns the settings file's lines. */
    private List<String> play(LauncherActivity launcher) throws Exception {
        // The build from @Before lets Play start the game straight away, so the started activity
        // is there right after the click.
        TestSupport.click(launcher, "Play");
        assertEquals(Game30Activity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        return Files.readAllLines(new File(TestSupport.gameRoot(app), "gr_settings.txt").toPath(),
                StandardCharsets.UTF_8);
    }

    /**
     * Throws ClassCastException if the view showing text is not a checkable button, and
     * NullPointerException if no view shows it.
     */
    private static boolean checked(LauncherActivity launcher, String text) {
        return ((CompoundButton) TestSupport.find(launcher, text)).isChecked();
    }

    /** The view placed right after view in its parent. */
    private static View following(Object view) {
        // Returns null when view is the last child, since getChildAt gives null past the end.
        ViewGroup parent = (ViewGroup) ((View) view).getParent();
        return parent.getChildAt(parent.indexOfChild((View) view) + 1);
    }
}
