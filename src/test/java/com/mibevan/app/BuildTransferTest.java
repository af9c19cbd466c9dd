/*
 * Robolectric tests of the compiled build's ZIP round trip through the launcher's Saves & data
 * tab. Each test starts from an installed game with one finished GameBuild. An exported ZIP is
 * imported after the build folder is deleted, or it is edited or cancelled mid-import to show that
 * GameBuildTransfer refuses it. The refusal and cancel cases compare the bytes of 30/game.so
 * before and after, since importBuild only swaps its staging folder in after every manifest check
 * passes.
 */
package com.mibevan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildTransferTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The Saves & data tab over an installed game with a finished build. */
    private LauncherActivity launcherWithBuild() throws Exception {
        TestSupport.installGameAndFinishSetup(app);
        // Builds from the installed eboot.bin.elf so the build folder has files; exportBuild
        // throws on an empty one.
        new GameBuild().run(app, new File(TestSupport.gameRoot(app),
                "decrypted-game/eboot.bin.elf"), false, progress -> {});
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TestSupport.click(launcher, "Saves & data");
        return launcher;
    }

    private static void importZip(LauncherActivity launcher, Uri zip) {
        TestSupport.click(launcher, "Import compiled build ZIP");
        // Confirms the dialog that the import button opens; only then is the ZIP picked.
        TestSupport.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        TestSupport.pick(launcher, zip);
    }

    @Test
    public void exportedBuildImportsAndPlaysWithoutBuilding() throws Exception {
        LauncherActivity launcher = launcherWithBuild();
        File zip = new File(app.getCacheDir(), "build.zip");
        TestSupport.click(launcher, "Export compiled build ZIP");
        TestSupport.pick(launcher, Uri.fromFile(zip));
        TestSupport.waitFor(() -> TestSupport.dialogText().contains("Compiled build exported"));

        // Deletes every file and folder of the build, children before parents because paths are
        // sorted in reverse, so Play can only work from the imported files.
        try (Stream<java.nio.file.Path> walk = Files.walk(GameBuild.directory(app).toPath())) {
            walk.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        importZip(launcher, Uri.fromFile(zip));
        TestSupport.waitFor(() -> TestSupport.dialogText().contains("Compatible compiled build ready"));
        TestSupport.click(launcher, "Play");
        assertEquals(Game30Activity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedOrCancelledImportKeepsTheEarlierBuild() throws Exception {
        LauncherActivity launcher = launcherWithBuild();
        ByteArrayOutputStream export = new ByteArrayOutputStream();
        GameBuildTransfer.exportBuild(app, export, () -> false, progress -> {});
        // The earlier build now differs from the export, so an import that went through shows.
        File code = new File(GameBuild.directory(app), "30/game.so");
        try (FileOutputStream out = new FileOutputStream(code, true)) {
            out.write("earlier build\n".getBytes(StandardCharsets.UTF_8));
        }
        byte[] earlier = Files.readAllBytes(code.toPath());
        File zip = new File(app.getCacheDir(), "edited.zip");

        // After the edit the manifest's second line still starts with app=, but it no longer
        // equals this app's appLine, so readManifest refuses it with the version message.
        Files.write(zip.toPath(), edit(export, "compiled-build-manifest.txt", "(12)", "(11)"));
        importZip(launcher, Uri.fromFile(zip));
        TestSupport.waitFor(() -> TestSupport.dialogText().contains(
                "made by app version 0.3.9 (11), but this app is version 0.3.9 (12)"));
        assertArrayEquals(earlier, Files.readAllBytes(code.toPath()));

        // "30 fps" and "31 fps" have the same length, so game.so keeps its listed size and only
        // its SHA-256 differs, which importBuild reports as damaged.
        Files.write(zip.toPath(), edit(export, "30/game.so", "30 fps", "31 fps"));
        importZip(launcher, Uri.fromFile(zip));
        TestSupport.waitFor(() -> TestSupport.dialogText().contains(
                "30/game.so in the ZIP is damaged"));
        assertArrayEquals(earlier, Files.readAllBytes(code.toPath()));

        // The import blocks on its first read until Cancel was pressed.
        CountDownLatch cancelled = new CountDownLatch(1);
        Uri held = Uri.parse("content://documents/held.zip");
        // Each array read of this stream waits on the latch, so the import is still reading when
        // Cancel is clicked.
        shadowOf(app.getContentResolver()).registerInputStream(held, new FilterInputStream(
                new ByteArrayInputStream(export.toByteArray())) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                try {
                    cancelled.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return super.read(b, off, len);
            }
        });
        importZip(launcher, held);
        TestSupport.click(launcher, "Cancel");
        // Releasing the latch lets the read return; the next cancel poll in importBuild then
        // throws CancellationException, and its finally deletes the staging folder.
        cancelled.countDown();
        TestSupport.waitFor(() -> TestSupport.shows(launcher, "Import compiled build ZIP"));
        assertFalse(TestSupport.dialogText().contains("ready"));
        assertArrayEquals(earlier, Files.readAllBytes(code.toPath()));
        assertNotNull(GameBuild.find(app, 30));
        // importBuild stages beside the build folder, under the build folder's name plus -import;
        // this path checks that it was deleted.
        assertFalse(new File(app.getFilesDir(), "game-build-import").exists());
    }

    /** The export with one entry's text changed. */
    private static byte[] edit(ByteArrayOutputStream export, String name, String from, String to)
            throws IOException {
        ByteArrayOutputStream edited = new ByteArrayOutputStream();
        // Each entry is written again as a new ZipEntry with only its name, so edited data gets
        // its own size and compression, and the manifest stays first.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(export.toByteArray()));
                ZipOutputStream out = new ZipOutputStream(edited)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (entry.getName().equals(name)) {
                    data = new String(data, StandardCharsets.UTF_8).replace(from, to)
                            .getBytes(StandardCharsets.UTF_8);
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
            }
        }
        return edited.toByteArray();
    }
}
