package com.mibevan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;

import com.mibevan.host.GitHubStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** J10, J6 (download) and J4 against the GitHub stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GitHubJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A launcher on its settings whose automatic update check (server down) has ended. */
    private LauncherActivity launcher() throws Exception {
        TestSupport.installGameAndFinishSetup(app);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TestSupport.waitForThread("gr-release-check");
        return launcher;
    }

    @Test
    public void updateCheckFindsTheReleaseAndTheDownloadIsRefusedBySigner() throws Exception {
        LauncherActivity launcher = launcher();
        TestSupport.click(launcher, "App");
        try (GitHubStandIn gitHub = GitHubStandIn.start()) {
            TestSupport.click(launcher, "Check for updates");
            TestSupport.waitForThread("gr-release-check");
            assertNotNull(TestSupport.find(launcher, "Update to 0.4.0"));
            assertTrue(TestSupport.dialogText().startsWith("Update to 0.4.0?"));
            TestSupport.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestSupport.waitForThread("gr-update-download");
        }
        // Size, digest, signature, package and version passed; Robolectric reports no signers.
        assertEquals("Update download failed: APK is not signed with this app's update "
                + "certificate. Check for updates to try again.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[0], new File(app.getCacheDir(), "bootstrap-update").list());

        TestSupport.click(launcher, "Check for updates");
        TestSupport.waitForThread("gr-release-check");
        assertEquals("Could not check for updates. Check your connection and try again.",
                ShadowToast.getTextOfLatestToast());
        assertNotNull(TestSupport.find(launcher, "Check for updates"));
    }

    @Test
    public void turnipDownloadIsRefusedForItsDigestAndInstallsNothing() throws Exception {
        ShadowBuild.setSupported64BitAbis(new String[] {"arm64-v8a"});
        File libs = new File(app.getCacheDir(), "lib");
        libs.mkdirs();
        new File(libs, "libhook_impl.so").createNewFile();
        new File(libs, "libmain_hook.so").createNewFile();
        app.getApplicationInfo().nativeLibraryDir = libs.getPath();
        LauncherActivity launcher = launcher();
        try (GitHubStandIn gitHub = GitHubStandIn.start()) {
            TestSupport.click(launcher, "Download Turnip v27 R2");
            TestSupport.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestSupport.waitForThread("gr-driver-install");
        }
        assertEquals("Could not install GPU driver\n"
                + "Turnip v27 R2 ZIP does not match the pinned SHA-256.", TestSupport.dialogText());
        assertTrue(GpuDrivers.list(app).isEmpty());
        assertArrayEquals(new String[0], new File(app.getFilesDir(), "gpu-drivers").list());
    }

    @Test
    public void packageImportDownloadsAndCachesKeysThenWorksOfflineUntilCleared() throws Exception {
        File pkg = new File(app.getCacheDir(), "game.pkg");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pkg))) {
            for (String name : DecryptedDump.FILES) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(new File(TestSupport.DUMP, name).toPath()));
            }
        }
        app.getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("zRIF", "KO5ifR1dQ+eHBlYQ"));
        File cache = new File(app.getNoBackupFilesDir(), "vita-import.grkeys");
        LauncherActivity launcher = launcher();
        for (String start : new String[] {"Download Vita3K sources and import", "Start import"}) {
            TestSupport.click(launcher, "Saves & data");
            TestSupport.click(launcher, "Remove installed game files");
            TestSupport.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestSupport.waitFor(() -> TestSupport.shows(launcher, "Import PKG + license"));
            TestSupport.click(launcher, "Import PKG + license");
            assertEquals(start.equals("Start import"), TestSupport.shows(launcher, "Cached keys ready"));
            TestSupport.click(launcher, "Choose game PKG");
            TestSupport.pick(launcher, Uri.fromFile(pkg));
            TestSupport.click(launcher, "Paste");
            try (GitHubStandIn gitHub = start.equals("Start import") ? null : GitHubStandIn.start()) {
                TestSupport.click(launcher, start);
                TestSupport.waitForThread("gr-import");
            }
            assertTrue(DecryptedDump.isInstalled(TestSupport.gameRoot(app).toPath()));
            assertTrue(cache.length() > 0);
        }
        TestSupport.click(launcher, "Clear cached Vita keys");
        assertFalse(cache.exists());
        assertNull(TestSupport.find(launcher, "Clear cached Vita keys"));
    }
}
