package com.mibevan.app;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherSetupTest {
    @Test
    public void firstStartShowsTheDumpChoice() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(TestSupport.shows(launcher, "Choose decrypted dump ZIP"));
    }

    @Test
    public void settingsOpenWithGameData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.installGameAndFinishSetup(app);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(TestSupport.shows(launcher, "Saves & data"));
    }
}
