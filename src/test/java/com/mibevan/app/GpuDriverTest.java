/*
 * Tests of the GpuDrivers package checks and the launcher's driver section. `zip` builds an
 * archive with an optional meta.json and an optional library, `elf` builds the smallest valid
 * library header, and `rejects` requires install to throw IOException. A driver's id is the
 * lower-case SHA-256 hex of the whole archive, and the launcher passes that id to the game.
 */
package com.mibevan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** J6: custom GPU drivers, and the package checks of GpuDrivers. */
@RunWith(RobolectricTestRunner.class)
public class GpuDriverTest {
    /**
     * Valid metadata: schema 1, minimum API 28, and a library name equal to the ZIP entry that
     * `zip` writes.
     */
    private static final String META = "{\"schemaVersion\":1,\"name\":\"Turnip\","
            + "\"driverVersion\":\"v1\",\"minApi\":28,\"libraryName\":\"libvulkan_t.so\"}";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void importedDriverIsChosenAndPassedToTheGame() throws Exception {
        // Both hook libraries are needed for the driver section to show.
        supportDrivers("libhook_impl.so", "libmain_hook.so");
        TestSupport.installGameAndFinishSetup(app);
        // The game is built from the installed decrypted eboot before the launcher starts.
        new GameBuild().run(app, new File(TestSupport.gameRoot(app),
                "decrypted-game/eboot.bin.elf"), false, progress -> {});
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(TestSupport.shows(launcher, "System driver"));

        // The label shown after import is name plus version, here "Turnip v1".
        byte[] zip = zip(META, elf());
        File file = new File(app.getCacheDir(), "driver.zip");
        Files.write(file.toPath(), zip);
        TestSupport.click(launcher, "Import driver ZIP");
        TestSupport.pick(launcher, Uri.fromFile(file));
        TestSupport.waitFor(() -> TestSupport.shows(launcher, "Turnip v1"));

        // The chooser lists the system driver first, then installed drivers. The newly imported
        // driver is the checked one.
        TestSupport.click(launcher, "Choose GPU driver");
        AlertDialog chooser = TestSupport.dialog();
        assertArrayEquals(new CharSequence[] {"System driver", "Turnip v1"},
                shadowOf(chooser).getItems());
        assertEquals(1, chooser.getListView().getCheckedItemPosition());
        shadowOf(chooser).clickOnItem(0);
        TestSupport.idle();
        assertTrue(TestSupport.shows(launcher, "System driver"));
        // Choosing the system driver stores an empty string, not null.
        assertEquals("", app.getSharedPreferences(LauncherActivity.PREFS, Context.MODE_PRIVATE)
                .getString(LauncherActivity.P_GPU_DRIVER, null));

        TestSupport.click(launcher, "Choose GPU driver");
        shadowOf(TestSupport.dialog()).clickOnItem(1);
        TestSupport.idle();
        // With the driver chosen again, Play starts Game30Activity with the archive's digest as
        // gpu_driver_id.
        TestSupport.click(launcher, "Play");
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Game30Activity.class.getName(), game.getComponent().getClassName());
        assertEquals(sha256(zip), game.getStringExtra("gpu_driver_id"));
        // Waits for the launcher's background release check to finish before the test ends.
        TestSupport.waitForThread("gr-release-check");
    }

    @Test
    public void sectionIsAbsentWithoutBothHookLibraries() throws Exception {
        // Only one hook library is present, so the section is hidden while Play still shows.
        supportDrivers("libhook_impl.so");
        TestSupport.installGameAndFinishSetup(app);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(TestSupport.shows(launcher, "Play"));
        assertFalse(TestSupport.shows(launcher, "Import driver ZIP"));
        assertFalse(TestSupport.shows(launcher, "Choose GPU driver"));
        TestSupport.waitForThread("gr-release-check");
    }

    @Test
    public void installRejectsBadMetadataAndLibraries() throws Exception {
        // Each bad metadata case: an unknown schema, a non-integer schema, a minimum API above the
        // device, a blank name, a library name with a directory, and trailing data after the JSON
        // object.
        String[] metas = {
            META.replace("\"schemaVersion\":1", "\"schemaVersion\":2"),
            META.replace("\"schemaVersion\":1", "\"schemaVersion\":1.5"),
            META.replace("28", "99"),
            META.replace("\"Turnip\"", "\" \""),
            META.replace("libvulkan_t.so", "lib/libvulkan_t.so"),
            META + "{}",
        };
        for (String meta : metas) {
            rejects(zip(meta, elf()), "meta.json:" + meta);
        }
        rejects(zip(META, null), "missing library");
        rejects(zip(null, elf()), "missing meta.json");
        // 63 bytes is one short of a full ELF64 header.
        rejects(zip(META, java.util.Arrays.copyOf(elf(), 63)), "short ELF");
        // Each pair is {offset, value} in the ELF header: class set to 32-bit, data set to
        // big-endian, version 0, type set to executable, machine set to x86-64, and file version
        // 0.
        int[][] badBytes = {{4, 1}, {5, 2}, {6, 0}, {16, 2}, {18, 62}, {20, 0}};
        for (int[] bad : badBytes) {
            byte[] library = elf();
            library[bad[0]] = (byte) bad[1];
            rejects(zip(META, library), "ELF byte " + bad[0]);
        }
        // No rejected archive may leave a driver, a staging copy or an archive behind.
        assertTrue(GpuDrivers.list(app).isEmpty());
        // Nothing is left behind by a rejected install: no staging copy, no archive.
        assertArrayEquals(new String[0], new File(app.getFilesDir(), "gpu-drivers").list());
    }

    @Test
    public void repeatInstallReturnsTheStoredPackageAndRepairsABrokenOne() throws Exception {
        byte[] zip = zip(META, elf());
        // A repeat install of the same bytes returns the same id and keeps a single directory.
        GpuDrivers.Driver first = GpuDrivers.install(app, new ByteArrayInputStream(zip));
        assertEquals(sha256(zip), first.id);
        assertEquals("Turnip v1", first.label());
        assertEquals(first.id, GpuDrivers.install(app, new ByteArrayInputStream(zip)).id);
        assertArrayEquals(new String[] {first.id}, new File(app.getFilesDir(), "gpu-drivers").list());

        File library = new File(GpuDrivers.directory(app, first.id), "libvulkan_t.so");
        // Overwriting the library makes find return null and list drop the driver. A new install
        // of the same archive repairs it.
        Files.write(library.toPath(), new byte[] {1, 2, 3});
        assertNull(GpuDrivers.find(app, first.id));
        assertTrue(GpuDrivers.list(app).isEmpty());
        GpuDrivers.install(app, new ByteArrayInputStream(zip));
        assertEquals("Turnip", GpuDrivers.find(app, first.id).name);
    }

    private void rejects(byte[] zip, String what) {
        // Only IOException counts as a rejection; any other exception fails the test.
        try {
            GpuDrivers.install(app, new ByteArrayInputStream(zip));
            fail("Installed " + what);
        } catch (IOException expected) {
            // rejected
        }
    }

    /** Makes this device one that supports custom drivers, with the given hook libraries. */
    private void supportDrivers(String... hooks) throws IOException {
        // The driver section needs a 64-bit arm ABI, and the hooks are found in nativeLibraryDir.
        ShadowBuild.setSupported64BitAbis(new String[] {"arm64-v8a"});
        File dir = new File(app.getCacheDir(), "lib");
        dir.mkdirs();
        for (String hook : hooks) {
            new File(dir, hook).createNewFile();
        }
        app.getApplicationInfo().nativeLibraryDir = dir.getPath();
    }

    /** A 64-byte little-endian ELF64 AArch64 shared object header. */
    private static byte[] elf() {
        ByteBuffer header = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        // The magic int, written little-endian, gives the bytes 7F 'E' 'L' 'F'. Next come class
        // 64-bit, data little-endian and version 1, then type 3 (shared object) at 16, machine 183
        // (AArch64) at 18 and version 1 at 20; all other bytes stay zero.
        header.putInt(0x464c457f).put((byte) 2).put((byte) 1).put((byte) 1);
        header.putShort(16, (short) 3).putShort(18, (short) 183).putInt(20, 1);
        return header.array();
    }

    /**
     * A null argument leaves that entry out, which the missing-file cases use.
     */
    private static byte[] zip(String meta, byte[] library) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            if (meta != null) {
                out.putNextEntry(new ZipEntry("meta.json"));
                out.write(meta.getBytes(StandardCharsets.UTF_8));
            }
            if (library != null) {
                out.putNextEntry(new ZipEntry("libvulkan_t.so"));
                out.write(library);
            }
        }
        return bytes.toByteArray();
    }

    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}
