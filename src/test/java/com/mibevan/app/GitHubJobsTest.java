package com.mibevan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.provider.Settings;

import com.mibevan.host.GitHubStandIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J10, J6 (download) and J4 against the GitHub stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GitHubJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A launcher on its settings whose automatic update check (server down) has ended. */
    private LauncherActivity launcher() throws Exception {
        // Setup is finished first, so the launcher opens on its tabs. Waiting for the automatic
        // check thread keeps its failure toast from mixing with the toasts a test asserts.
        TestSupport.installGameAndFinishSetup(app);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TestSupport.waitForThread("gr-release-check");
        return launcher;
    }

    /** The installer replaces the app and ends its process: the next test starts with no update. */
    @After
    public void newProcess() {
        // Robolectric keeps static fields across tests in the same JVM, so both update fields are
        // reset by reflection.
        ReflectionHelpers.setStaticField(LauncherActivity.class, "updateAvailable", null);
        ReflectionHelpers.setStaticField(LauncherActivity.class, "preparedUpdate", null);
    }

    /** Check for updates, then Download of the release the check found, the stand-in running. */
    private static void downloadUpdate(LauncherActivity launcher) throws Exception {
        // The App tab holds the update controls.
        TestSupport.click(launcher, "App");
        try (GitHubStandIn gitHub = GitHubStandIn.start()) {
            // The check must find release 0.4.0, show its button and open the update dialog.
            TestSupport.click(launcher, "Check for updates");
            TestSupport.waitForThread("gr-release-check");
            assertNotNull(TestSupport.find(launcher, "Update to 0.4.0"));
            assertTrue(TestSupport.dialogText().startsWith("Update to 0.4.0?"));
            TestSupport.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestSupport.waitForThread("gr-update-download");
        }
    }

    @Test
    public void updateDownloadsAndHandsTheCheckedApkToTheInstaller() throws Exception {
        // This test reads the APK back through the file provider, so its roots are reset first.
        TestSupport.forgetFileProviderRoots();
        // The phone's part: the installed app carries the certificate that signs the releases.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The release keystore path comes from a system property.
        try (InputStream in = new FileInputStream(System.getProperty("github.stand-in.release-key"))) {
            keys.load(in, "stand-in".toCharArray());
        }
        // The certificate under the "release" alias becomes this app's signer, so a downloaded APK
        // signed with it is accepted.
        Signature release = new Signature(keys.getCertificate("release").getEncoded());
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
                new SigningInfo(3, List.of(release), null, null);
        LauncherActivity launcher = launcher();
        downloadUpdate(launcher);
        assertEquals("Download complete. Select Install update to continue.",
                ShadowToast.getTextOfLatestToast());

        // The first Install tap finds that installs are not allowed yet. It asks first, then opens
        // the unknown-sources settings for this package.
        TestSupport.click(launcher, "Install update 0.4.0");
        assertTrue(TestSupport.dialogText().startsWith("Allow app updates"));
        TestSupport.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // With permission granted, the second tap hands the APK to the installer as a content URI
        // with read access granted.
        packages.setCanRequestPackageInstalls(true);

        TestSupport.click(launcher, "Install update 0.4.0");
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri apk = install.getData();
        assertEquals("content", apk.getScheme());
        assertEquals("com.mibevan.app.bootstrap.fileprovider", apk.getAuthority());
        // The provider path /bootstrap_update/ serves the single file in the cache's
        // bootstrap-update directory, byte for byte.
        assertTrue(apk.getPath(), apk.getPath().startsWith("/bootstrap_update/"));
        File[] downloaded = new File(app.getCacheDir(), "bootstrap-update").listFiles();
        assertEquals(1, downloaded.length);
        try (InputStream in = app.getContentResolver().openInputStream(apk)) {
            assertArrayEquals(Files.readAllBytes(downloaded[0].toPath()), in.readAllBytes());
        }
    }

    @Test
    public void updateIsRefusedBySignerWhenTheAppHasNoCertificate() throws Exception {
        // No signingInfo is set here, so the APK fails only the signer check, and the download
        // directory is emptied.
        LauncherActivity launcher = launcher();
        downloadUpdate(launcher);
        // Size, digest, signature, package and version passed; the installed app has no signer.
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
        // An arm64 ABI plus both hook libraries in nativeLibraryDir make the driver section
        // appear.
        ShadowBuild.setSupported64BitAbis(new String[] {"arm64-v8a"});
        File libs = new File(app.getCacheDir(), "lib");
        libs.mkdirs();
        new File(libs, "libhook_impl.so").createNewFile();
        new File(libs, "libmain_hook.so").createNewFile();
        app.getApplicationInfo().nativeLibraryDir = libs.getPath();
        LauncherActivity launcher = launcher();
        try (GitHubStandIn gitHub = GitHubStandIn.start()) {
            // The download must be refused because its SHA-256 differs from the pinned one.
            // Nothing is installed, and the gpu-drivers directory stays empty.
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
        // The PKG is a ZIP of the DecryptedDump files read from TestSupport.DUMP.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pkg))) {
            for (String name : DecryptedDump.FILES) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(new File(TestSupport.DUMP, name).toPath()));
            }
        }
        // Paste fills in the license from this clipboard text.
        app.getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("zRIF", "KO5ifR1dQ+eHBlYQ"));
        // Cached keys live in the no-backup directory.
        File cache = new File(app.getNoBackupFilesDir(), "vita-import.grkeys");
        LauncherActivity launcher = launcher();
        for (String start : new String[] {"Download Vita3K sources and import", "Start import"}) {
            TestSupport.click(launcher, "Saves & data");
            // Removing the installed game first brings back the import entry in each round.
            TestSupport.click(launcher, "Remove installed game files");
            TestSupport.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestSupport.waitFor(() -> TestSupport.shows(launcher, "Import PKG + license"));
            TestSupport.click(launcher, "Import PKG + license");
            // "Cached keys ready" shows only once round one has filled the cache.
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
        // Clearing deletes the cache file and hides its button.
        TestSupport.click(launcher, "Clear cached Vita keys");
        assertFalse(cache.exists());
        assertNull(TestSupport.find(launcher, "Clear cached Vita keys"));
    }
}
