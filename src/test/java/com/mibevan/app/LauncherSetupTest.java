/*
 * Tests of the launcher's first start and setup guide. The guide's steps are "Make it look right",
 * "Choose your controls" and "You're ready", moved through with Continue and Back. The current
 * step survives recreation, and finishing setup leads to the settings tabs and Play.
 */
package com.mibevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J1: first start and the setup guide. */
@RunWith(RobolectricTestRunner.class)
public class LauncherSetupTest {
    @Test
    public void firstStartWithoutGameDataShowsTheDumpChoice() {
        // With no game data, the launcher offers both ways to import.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(TestSupport.shows(launcher, "Choose decrypted dump ZIP"));
        assertTrue(TestSupport.shows(launcher, "Import PKG + license"));
    }

    @Test
    public void guideStepsForwardAndBackKeepsItsStepAndFinishesOnTheTabs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A first start without game data left setup incomplete; then the game was imported.
        app.getSharedPreferences(LauncherActivity.PREFS, 0).edit()
                .putBoolean("setup_complete", false).commit();
        TestSupport.installGame(app);
        ActivityController<LauncherActivity> controller =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity launcher = controller.get();
        assertTrue(TestSupport.shows(launcher, "Make it look right"));

        TestSupport.click(launcher, "Continue");
        assertTrue(TestSupport.shows(launcher, "Choose your controls"));
        TestSupport.click(launcher, "Back");
        assertTrue(TestSupport.shows(launcher, "Make it look right"));
        TestSupport.click(launcher, "Continue");
        TestSupport.click(launcher, "Continue");
        assertTrue(TestSupport.shows(launcher, "You're ready"));

        // Recreating the activity must keep the guide on its last step, and system Back moves it
        // back one step.
        launcher = controller.recreate().get();
        assertTrue(TestSupport.shows(launcher, "You're ready"));
        launcher.onBackPressed();
        assertTrue(TestSupport.shows(launcher, "Choose your controls"));
        TestSupport.click(launcher, "Continue");
        TestSupport.click(launcher, "Finish setup");
        // Finishing shows all four settings tabs and Play.
        for (String tab : new String[] {"Graphics", "Controls", "Saves & data", "App"}) {
            assertTrue(tab, TestSupport.shows(launcher, tab));
        }
        assertTrue(TestSupport.shows(launcher, "Play"));

        // Setup is done: the next start opens the settings, not the guide.
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(TestSupport.shows(launcher, "Saves & data"));
        assertEquals(null, TestSupport.find(launcher, "You're ready"));
    }
}
