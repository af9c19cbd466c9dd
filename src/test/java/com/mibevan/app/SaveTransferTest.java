/*
 * Covers save import and export end to end, and SaveTransfer's choice rules. The end-to-end tests
 * register Documents, a provider whose document ids are plain file paths, open the launcher on its
 * Saves & data tab, click a button, answer the picker with a tree or document URI and wait for the
 * result dialog, since the work finishes off the main thread. The rule tests call
 * SaveTransfer.importSave directly with in-memory entries whose content is their own path, then
 * compare the files written under a root folder. End-to-end tests wait for the gr-release-check
 * thread to end so it does not run into the next test.
 */
package com.mibevan.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J7: save import from a folder or a ZIP and export, and the rules of SaveTransfer. */
@RunWith(RobolectricTestRunner.class)
public class SaveTransferTest {
    /**
     * Authority both of the registered provider and of every URI the tests build.
     */
    private static final String DOCS = "com.mibevan.test.documents";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void importsFromFolderAndZipAndExports() throws Exception {
        LauncherActivity launcher = saves();
        File root = TestSupport.gameRoot(app);
        // param.sfo is present but must not be imported; only data0000.bin and sce_sys/sdslot.dat
        // are kept.
        File folder = tree("PCSA00011", "data0000.bin", "folder save", "sce_sys/sdslot.dat", "slots",
                "sce_sys/param.sfo", "not a member");
        transfer(launcher, "Import save", DocumentsContract.buildTreeDocumentUri(DOCS, folder.getPath()));
        assertTrue(TestSupport.dialogText(), TestSupport.dialogText().startsWith("Save imported"));
        assertEquals(List.of("data0000.bin", "sce_sys/sdslot.dat"), list(new File(root, "save")));

        File zip = new File(app.getCacheDir(), "picked.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            // The save sits two folders deep in the ZIP and is still found.
            out.putNextEntry(new ZipEntry("savedata/PCSA00011/data0000.bin"));
            out.write("zip save".getBytes(UTF_8));
        }
        transfer(launcher, "Import save", doc(zip));
        assertTrue(TestSupport.dialogText(), TestSupport.dialogText().startsWith("Save imported"));
        assertEquals("zip save", read(new File(root, "save/data0000.bin")));
        // The second import moved the folder save aside into exactly one save_backup_ folder
        // before writing the ZIP save.
        String[] backups = root.list((dir, name) -> name.startsWith("save_backup_"));
        assertEquals(1, backups.length);
        assertEquals("folder save", read(new File(root, backups[0] + "/data0000.bin")));

        File exported = new File(app.getCacheDir(), "exported.zip");
        // Filling the target with 100,000 bytes first means a stale tail would remain and break
        // the ZIP unless the export replaces the old content.
        Files.write(exported.toPath(), new byte[100_000]);
        transfer(launcher, "Export save as ZIP", doc(exported));
        assertTrue(TestSupport.dialogText(), TestSupport.dialogText().startsWith("Save exported"));
        try (ZipFile written = new ZipFile(exported)) {
            assertEquals("save/data0000.bin", written.entries().nextElement().getName());
            assertEquals(1, written.size());
        }
        // Lets the launcher's gr-release-check thread end and runs what it posted, so nothing
        // spills into the next test.
        TestSupport.waitForThread("gr-release-check");
    }

    @Test
    public void folderWithoutASaveFails() throws Exception {
        LauncherActivity launcher = saves();
        File folder = tree("empty", "notes.txt", "no save here");
        transfer(launcher, "Import save", DocumentsContract.buildTreeDocumentUri(DOCS, folder.getPath()));
        // A failed import leaves no save folder behind.
        assertTrue(TestSupport.dialogText().startsWith("Import failed\nNo Gravity Rush save found"));
        assertFalse(new File(TestSupport.gameRoot(app), "save").exists());
        TestSupport.waitForThread("gr-release-check");
    }

    @Test
    public void importChoosesTheFolderWithMostSaveFiles() throws Exception {
        File root = new File(app.getFilesDir(), "choice");
        // Folder a holds more save files than b and wins; names are lowercased on the way in, only
        // files directly in sce_sys are kept from it, and deeper data files and other files are
        // dropped.
        SaveTransfer.importSave(List.of(
                entry("b/data0001.bin"),
                entry("a/DATA0000.BIN"), entry("a/SCE_SYS/sdslot.dat"), entry("a/sce_sys/slot0.bin"),
                entry("a/sce_sys/deep/slot1.bin"), entry("a/x/data0002.bin"), entry("a/readme.txt")),
                root);
        assertEquals(List.of("data0000.bin", "sce_sys/sdslot.dat", "sce_sys/slot0.bin"),
                list(new File(root, "save")));

        // Equal votes: the shallower folder wins.
        File tie = new File(app.getFilesDir(), "tie");
        // One save file each: x wins over x/y, and the file in x/y, being in a subfolder, is not
        // copied.
        SaveTransfer.importSave(List.of(entry("x/y/data0000.bin"), entry("x/data0001.bin")), tie);
        assertEquals(List.of("data0001.bin"), list(new File(tie, "save")));
    }

    @Test
    public void importKeepsFiveBackups() throws Exception {
        File root = new File(app.getFilesDir(), "prune");
        for (int day = 1; day <= 5; day++) {
            // Five backups named by a date and time stamp, all older than any stamp an import
            // makes now.
            new File(root, "save_backup_2000010" + day + "_000000").mkdirs();
        }
        new File(root, "save").mkdirs();
        Files.write(new File(root, "save/data0000.bin").toPath(), "old".getBytes(UTF_8));
        // Importing over an existing save adds a sixth backup holding the old save; the oldest is
        // then removed so five remain.
        SaveTransfer.importSave(List.of(entry("data0000.bin")), root);
        String[] backups = root.list((dir, name) -> name.startsWith("save_backup_"));
        java.util.Arrays.sort(backups);
        assertEquals(5, backups.length);
        assertEquals("save_backup_20000102_000000", backups[0]);
        // The newest stamp sorts last and holds the replaced save.
        assertEquals("old", read(new File(root, backups[4] + "/data0000.bin")));
    }

    /** A launcher with the game installed, on its Saves & data tab. */
    private LauncherActivity saves() throws IOException {
        // Registers the provider before the launcher starts so picked URIs resolve.
        Robolectric.setupContentProvider(Documents.class, DOCS);
        TestSupport.installGameAndFinishSetup(app);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TestSupport.click(launcher, "Saves & data");
        return launcher;
    }

    /** Clicks button (and the Folder or Zip file choice), picks uri and waits for the result. */
    private static void transfer(LauncherActivity launcher, String button, Uri uri) {
        TestSupport.click(launcher, button);
        if (button.equals("Import save")) {
            // For import, the chooser's positive button means Folder and the neutral one Zip file;
            // the kind of URI picks which.
            boolean folder = DocumentsContract.isTreeUri(uri);
            TestSupport.dialog().getButton(folder ? AlertDialog.BUTTON_POSITIVE
                    : AlertDialog.BUTTON_NEUTRAL).performClick();
            TestSupport.idle();
        }
        // Kept before picking, so the wait ends only when a new dialog replaces it by reference.
        AlertDialog before = TestSupport.dialog();
        TestSupport.pick(launcher, uri);
        TestSupport.waitFor(() -> TestSupport.dialog() != before);
    }

    /** A folder in the cache holding name/content pairs. */
    private File tree(String name, String... files) throws IOException {
        File folder = new File(app.getCacheDir(), name);
        // files holds name and content in pairs, so its length must be even or the content lookup
        // runs past the end.
        for (int i = 0; i < files.length; i += 2) {
            File file = new File(folder, files[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), files[i + 1].getBytes(UTF_8));
        }
        return folder;
    }

    private static Uri doc(File file) {
        // The document id is the file's path, which Documents opens directly.
        return DocumentsContract.buildDocumentUri(DOCS, file.getPath());
    }

    private static SaveTransfer.Entry entry(String path) {
        // Each entry's content is its own path in UTF-8, so written files show where they came
        // from.
        return new SaveTransfer.Entry() {
            @Override public String path() { return path; }
            @Override public InputStream open() { return new ByteArrayInputStream(path.getBytes(UTF_8)); }
        };
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    /** Relative paths of the files under dir, sorted. */
    private static List<String> list(File dir) throws IOException {
        // Closes the walk stream, which holds open directory handles.
        try (var paths = Files.walk(dir.toPath())) {
            return paths.filter(Files::isRegularFile).map(p -> dir.toPath().relativize(p).toString())
                    .sorted().toList();
        }
    }

    /** Documents whose ids are file paths, as a document tree provider serves them. */
    public static class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Rows carry id, display name and MIME type in that order, so the projection asked for
            // must have those three columns in that order; the uri's document must be a directory,
            // or listFiles gives null.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File file : new File(DocumentsContract.getDocumentId(uri)).listFiles()) {
                cursor.addRow(new Object[] {file.getPath(), file.getName(), file.isDirectory()
                        ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream"});
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file at the document id path, with the requested mode string turned into
            // ParcelFileDescriptor flags.
            return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
                    ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * No type is reported, and inserts, deletes and updates change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] args) { return 0; }
    }
}
