/*
 * Robolectric tests of getting the decrypted game into the game root. They cover a dump ZIP picked
 * on the import screen, a cancelled DecryptedDump.install or publishPackage, a package import with
 * a license and a key bundle, and removal. dumpZip builds the ZIPs: it can put the three files
 * under a folder, replace eboot.bin.elf's content and add one leading entry. Most checks read the
 * game root's sorted listing, which shows whether DecryptedDump's temporary and staging folders
 * are gone or, after a cancelled publish, still there.
 */
package com.mibevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameDataTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A ZIP of the stand-in dump with its files under folder, eboot replaced when given. */
    private File dumpZip(String folder, String eboot, String extraEntry) throws IOException {
        // The ZIP is written to the cache folder, not the game root, so the root listing counts
        // only what an import leaves.
        File file = File.createTempFile("dump", ".zip", app.getCacheDir());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The extra entry comes first and holds one byte; install checks each entry's path
            // before its name filter, so an escaping name fails even though it is not one of the
            // three files.
            if (extraEntry != null) {
                zip.putNextEntry(new ZipEntry(extraEntry));
                zip.write(1);
            }
            for (String name : DecryptedDump.FILES) {
                zip.putNextEntry(new ZipEntry(folder + name));
                // Only eboot.bin.elf is replaced, so the ZIP stays complete and install gets as
                // far as the SHA-256 comparison.
                zip.write(eboot != null && name.equals(DecryptedDump.FILES[0]) ? eboot.getBytes()
                        : Files.readAllBytes(new File(TestSupport.DUMP, name).toPath()));
            }
        }
        return file;
    }

    private LauncherActivity pickDump(LauncherActivity launcher, File zip) {
        TestSupport.click(launcher, "Choose decrypted dump ZIP");
        TestSupport.pick(launcher, Uri.fromFile(zip));
        return launcher;
    }

    private String[] rootNames() {
        String[] names = TestSupport.gameRoot(app).list();
        // File.list gives no fixed order, so the names are sorted before they are compared as
        // text.
        Arrays.sort(names);
        return names;
    }

    @Test
    public void dumpZipIsCheckedThenInstalled() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // "../outside.txt" normalizes to a path beside the unpacked folder, so install throws
        // before it writes any file.
        pickDump(launcher, dumpZip("", null, "../outside.txt"));
        TestSupport.waitFor(() -> TestSupport.dialogText().contains("points outside"));
        assertTrue(TestSupport.dialogText().startsWith("Could not import dump"));

        pickDump(launcher, dumpZip("", "another eboot", null));
        TestSupport.waitFor(() -> TestSupport.dialogText().contains("does not match"));
        assertTrue(TestSupport.dialogText().startsWith("Could not import dump"));
        assertTrue(TestSupport.shows(launcher, "Choose decrypted dump ZIP"));
        // Both refusals leave the root empty because install's finally deletes its dump-import-
        // folder.
        assertEquals(0, rootNames().length);

        // Each file is one folder down, so relativize gives two names and it is unpacked; findDump
        // then picks that folder because eboot.bin.elf is not at the top.
        pickDump(launcher, dumpZip("Gravity Rush/", null, null));
        TestSupport.waitFor(() -> TestSupport.shows(launcher, "Make it look right"));
        assertTrue(DecryptedDump.isInstalled(TestSupport.gameRoot(app).toPath()));
        assertEquals("[decrypted-game]", Arrays.toString(rootNames()));
    }

    @Test
    public void cancelLeavesTheEarlierDump() throws Exception {
        TestSupport.installGame(app);
        Path root = TestSupport.gameRoot(app).toPath();
        Path args = root.resolve("decrypted-game/args.txt");
        Files.write(args, "earlier".getBytes());
        boolean[] cancel = {false};
        try (InputStream zip = new FileInputStream(dumpZip("", null, null))) {
            // The status callback sets the flag on the first Unpacking message, and the next poll,
            // inside the copy loop, throws. The expected hash is never compared, and the earlier
            // args.txt stays.
            DecryptedDump.install(zip, root, "any", () -> cancel[0], status -> cancel[0] = true);
            fail("Not cancelled");
        } catch (CancellationException expected) {
        }
        Path staging = Files.createDirectory(root.resolve("pkg-import-1"));
        for (String name : DecryptedDump.FILES) {
            Files.copy(new File(TestSupport.DUMP, name).toPath(), staging.resolve(name));
        }
        try {
            // The supplier is always true, so publishPackage throws before requireComplete; it
            // does not delete staging, which is why pkg-import-1 is still listed.
            DecryptedDump.publishPackage(root, staging, () -> true, status -> { });
            fail("Not cancelled");
        } catch (CancellationException expected) {
        }
        assertEquals("earlier", new String(Files.readAllBytes(args)));
        assertEquals("[decrypted-game, pkg-import-1]", Arrays.toString(rootNames()));
    }

    @Test
    public void packageImportsWithLicenseAndKeys() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TestSupport.click(launcher, "Import PKG + license");
        TestSupport.click(launcher, "Choose game PKG");
        TestSupport.pick(launcher, Uri.fromFile(dumpZip("", null, null)));
        File keys = new File(app.getCacheDir(), "keys.grkeys");
        Files.write(keys.toPath(), new byte[] {1, 2, 3});
        TestSupport.click(launcher, "Choose Vita key bundle");
        TestSupport.pick(launcher, Uri.fromFile(keys));
        TestSupport.click(launcher, "Start import");
        // Starting before a license is pasted shows a dialog that begins "No license".
        assertTrue(TestSupport.dialogText().startsWith("No license"));

        app.getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("zRIF", "KO5ifR1dQ+eHBlYQ"));
        TestSupport.click(launcher, "Paste");
        // This leftover folder matches the pkg-import-* pattern that reclaimPackageStages deletes;
        // the listing after the import expects only decrypted-game.
        Files.createDirectories(TestSupport.gameRoot(app).toPath().resolve("pkg-import-9/part"));
        TestSupport.click(launcher, "Start import");
        TestSupport.waitFor(() -> TestSupport.shows(launcher, "Make it look right"));
        assertTrue(DecryptedDump.isInstalled(TestSupport.gameRoot(app).toPath()));
        assertEquals("[decrypted-game]", Arrays.toString(rootNames()));
    }

    @Test
    public void removeReturnsToTheImportScreen() throws Exception {
        TestSupport.installGameAndFinishSetup(app);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TestSupport.click(launcher, "Saves & data");
        TestSupport.click(launcher, "Remove installed game files");
        // Confirms the removal; the test then waits for the dump import screen.
        TestSupport.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> TestSupport.shows(launcher, "Choose decrypted dump ZIP"));
        assertFalse(new File(TestSupport.gameRoot(app), "decrypted-game").exists());
    }
}
