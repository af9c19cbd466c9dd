package com.mibevan.app;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Import/export of the game's save. The source of an import is a document tree (SAF folder) or a
 * .zip; both are walked through {@link Entry}, so the save folder detection and the import are
 * one implementation for both. The save members are "data0000.bin" (data####.bin) at the save
 * folder root plus "sce_sys/sdslot.dat" and "sce_sys/slotN.bin".
 *
 * <p>Import writes a staging copy inside the root folder first and then swaps it in by rename;
 * the previous save is kept as save_backup_* (up to 5). A failed import leaves the old save
 * untouched.
 */
final class SaveTransfer {

    /** 64 MiB limit on a single save file. */
    private static final long MAX_SAVE_BYTE = 64L * 1024 * 1024;
    /** 256 MiB limit on a copied zip. */
    private static final long MAX_ZIP_BYTE = 256L * 1024 * 1024;
    /** Number of save_backup_* to keep; older ones are pruned during import. */
    private static final int KEEP_BACKUP = 5;

    /** Save data file: data0000.bin, data0123.bin... */
    private static final Pattern DATA = Pattern.compile("data\\d{4}\\.bin", Pattern.CASE_INSENSITIVE);
    /** Slot binaries in sce_sys: slot0.bin, slot12.bin... */
    private static final Pattern SLOTBIN =
            Pattern.compile("slot\\d+\\.bin", Pattern.CASE_INSENSITIVE);

    private SaveTransfer() {}

    /** A flat source entry: a document of a SAF tree or a zip entry. */
    interface Entry {
        /** Path relative to the walk start, '/' separator, case preserved. */
        String path();
        /** Opens the content as an InputStream; may return null. */
        InputStream open() throws IOException;
    }

    // ================= The source: document tree (SAF folder) =================

    static List<Entry> listTree(ContentResolver cr, Uri tree) {
        List<Entry> out = new ArrayList<>();
        walk(cr, tree, DocumentsContract.getTreeDocumentId(tree), "", 0, out);
        return out;
    }

    private static void walk(ContentResolver cr, Uri tree, String parentDoc, String prefix,
                             int depth, List<Entry> out) {
        // The limits are checked only on entering a folder, so one large folder can still push out
        // past 5000 entries.
        if (depth > 8 || out.size() > 5000) return;   // folder bomb protection
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentDoc);
        List<String[]> rows = new ArrayList<>();      // [docId, name, mime]
        try (Cursor c = cr.query(children, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            // A null cursor gives no rows; a query failure drops this folder silently.
            while (c != null && c.moveToNext())
                rows.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
        } catch (Exception e) { return; }
        for (String[] r : rows) {
            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(r[2])) {
                // Paths are built from display names, so they keep the provider's case.
                walk(cr, tree, r[0], prefix + r[1] + "/", depth + 1, out);
            } else {
                Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, r[0]);
                final String path = prefix + r[1];
                out.add(new Entry() {
                    @Override public String path() { return path; }
                    @Override public InputStream open() throws IOException {
                        return cr.openInputStream(uri);
                    }
                });
            }
        }
    }

    // ================= The source: zip =================

    /** The non-directory entries of a zip. */
    static List<Entry> listZip(java.util.zip.ZipFile zf) {
        List<Entry> out = new ArrayList<>();
        java.util.Enumeration<? extends java.util.zip.ZipEntry> en = zf.entries();
        while (en.hasMoreElements()) {
            final java.util.zip.ZipEntry ze = en.nextElement();
            if (ze.isDirectory()) continue;
            out.add(new Entry() {
                // Backslash separators are turned into '/' so that dirName/baseName split them.
                @Override public String path() { return ze.getName().replace('\\', '/'); }
                @Override public InputStream open() throws IOException { return zf.getInputStream(ze); }
            });
        }
        return out;
    }

    // ================= The shared logic: the save folder root =================

    /** Parent part (with trailing "/") of a path, or "" if it has none. */
    private static String dirName(String path) {
        int s = path.lastIndexOf('/');
        return s < 0 ? "" : path.substring(0, s + 1);
    }

    private static String baseName(String path) {
        int s = path.lastIndexOf('/');
        return s < 0 ? path : path.substring(s + 1);
    }

    /**
     * The save member's path relative to the save folder, or null if the entry does not belong to
     * it. Accepted: data####.bin directly in the folder, and sce_sys/sdslot.dat or
     * sce_sys/slotN.bin. The returned path is lower-cased.
     */
    private static String rel(String entryPath, String folder) {
        // The folder prefix is compared case-insensitively. An empty folder (the walk root)
        // matches every entry.
        if (!entryPath.regionMatches(true, 0, folder, 0, folder.length())) return null;
        String r = entryPath.substring(folder.length());
        String name = baseName(r);
        // r equal to its base name means r holds no '/', so the data file sits directly in the
        // folder.
        if (r.equals(name) && DATA.matcher(name).matches())
            return name.toLowerCase(Locale.US);
        // The length test allows only a name directly under sce_sys/, not deeper. For folder "a/"
        // and entry "a/SCE_SYS/slot0.bin", r is "SCE_SYS/slot0.bin": 8 + 9 = 17 characters, so it
        // is accepted.
        if (r.length() == "sce_sys/".length() + name.length()
                && r.regionMatches(true, 0, "sce_sys/", 0, 8)
                && (name.equalsIgnoreCase("sdslot.dat") || SLOTBIN.matcher(name).matches()))
            return "sce_sys/" + name.toLowerCase(Locale.US);
        return null;
    }

    // ================= IMPORT =================

    /**
     * Import from the given source entries: finds the save folder (the folder with the most save
     * files), then copies its members to <root>/save/. Returns a human-readable summary.
     */
    static String importSave(List<Entry> entries, File root) throws IOException {
        // --- Detect the save folder: each save file votes for the folder it belongs to
        HashMap<String, Integer> votes = new HashMap<>();
        for (Entry e : entries) {
            String p = e.path().replace('\\', '/');
            String name = baseName(p);
            String folder = null;
            if (DATA.matcher(name).matches()) {
                folder = dirName(p);
            } else if (name.equalsIgnoreCase("sdslot.dat") || SLOTBIN.matcher(name).matches()) {
                String d = dirName(p);
                if (d.toLowerCase(Locale.US).endsWith("sce_sys/"))
                    folder = d.substring(0, d.length() - "sce_sys/".length());
            }
            if (folder != null) votes.put(folder, votes.getOrDefault(folder, 0) + 1);
        }
        if (votes.isEmpty())
            throw new IOException("No Gravity Rush save found there (expected data0000.bin and sce_sys/sdslot.dat, usually in ux0/user/00/savedata/PCSA00011).");
        String base = null;
        // Ties with equal votes and equal length are decided by HashMap iteration order.
        for (Map.Entry<String, Integer> v : votes.entrySet())
            // Most votes; on a tie the shorter (shallower) folder
            if (base == null || v.getValue() > votes.get(base)
                    || (v.getValue().equals(votes.get(base)) && v.getKey().length() < base.length()))
                base = v.getKey();

        // --- Collect the members of the chosen folder and their target paths
        List<Entry> members = new ArrayList<>();
        List<String> outs = new ArrayList<>();
        for (Entry e : entries) {
            String o = rel(e.path().replace('\\', '/'), base);
            if (o != null) {
                members.add(e);
                outs.add(o);
            }
        }

        // --- Write a complete staging copy first (a failed import leaves the old save untouched)
        File staging = new File(root, "save_import_tmp");
        // Clears a staging copy left by an earlier failed import, so its files cannot mix into
        // this one.
        deleteRec(staging);
        int total = 0;
        int nFiles = 0;
        boolean hasData = false, hasMeta = false;
        for (int i = 0; i < members.size(); i++) {
            File out = new File(staging, outs.get(i));
            out.getParentFile().mkdirs();
            long written = 0;
            try (InputStream in = members.get(i).open(); OutputStream os = new FileOutputStream(out)) {
                // A null stream skips the entry without counting it as a file or as data, and its
                // empty output file is removed.
                if (in == null) { os.close(); out.delete(); continue; }
                byte[] b = new byte[65536];
                int n;
                while ((n = in.read(b)) > 0) {
                    os.write(b, 0, n);
                    written += n;
                    // Throwing here leaves the partial staging copy behind; the next import clears
                    // it first.
                    if (written > MAX_SAVE_BYTE)
                        throw new IOException("File too large: " + outs.get(i));
                }
            }
            // Zero-length entries are removed and count neither as files nor as data.
            if (written == 0) { out.delete(); continue; }   // empty entry: dropped
            // total is an int shown as total/1024, e.g. 1,572,864 bytes gives 1536 KiB.
            total += (int) Math.min(written, 536870911L);
            nFiles++;
            // rel() returns either "data####.bin" or "sce_sys/...", so the "data" prefix tells the
            // two kinds apart.
            if (outs.get(i).startsWith("data")) hasData = true; else hasMeta = true;
        }
        if (!hasData) {
            deleteRec(staging);
            throw new IOException("The folder contains no save data (data0000.bin missing or empty).");
        }

        // --- Swap: the current save dir becomes save_backup_* (renameTo), then the staging
        //     copy is moved into place.
        File saveDir = new File(root, "save");
        File backup = null;
        String prevNote;
        // Only a save dir holding at least one file is backed up; a file-less one is just deleted.
        if (saveDir.isDirectory() && hasFiles(saveDir)) {
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            backup = new File(root, "save_backup_" + stamp);
            if (!saveDir.renameTo(backup)) {
                // no backup = do not replace either (we'd lose the current save without trace)
                deleteRec(staging);
                throw new IOException("Could not back up the current save.");
            }
            prevNote = "previous save kept in " + backup.getName();
            // Pruning runs after the new backup exists, so the new backup counts among the 5 kept.
            pruneBackups(root, KEEP_BACKUP);
        } else {
            deleteRec(saveDir);
            prevNote = "no previous save";
        }
        if (!staging.renameTo(saveDir)) {
            // The backup goes back in place, so a failed import leaves the old save untouched.
            if (backup != null) backup.renameTo(saveDir);
            deleteRec(staging);
            throw new IOException("Could not move the imported save into place.");
        }

        return "Imported " + nFiles + " files (" + (total / 1024) + " KiB)"
                + (hasMeta ? "" : ", no slot info (the game will find the data anyway)")
                + "; " + prevNote + ". Use Continue in the game.";
    }

    /** Does the dir contain any file (even if deeper). */
    private static boolean hasFiles(File dir) {
        File[] kids = dir.listFiles();
        if (kids == null) return false;
        for (File k : kids) {
            if (k.isFile()) return true;
            if (hasFiles(k)) return true;
        }
        return false;
    }

    /** Delete the save_backup_* dirs beyond the newest "keep" (timestamp-named, so name order =
     *  age order). */
    private static void pruneBackups(File root, int keep) {
        File[] backups = root.listFiles((d, name) -> name.startsWith("save_backup_"));
        if (backups == null || backups.length <= keep) return;
        // Names use fixed-width yyyyMMdd_HHmmss, so path order matches creation order.
        java.util.Arrays.sort(backups);   // timestamped name = oldest first
        // Deletes the oldest entries; e.g. 7 backups with keep 5 removes the first 2.
        for (int i = 0; i < backups.length - keep; i++) deleteRec(backups[i]);
    }

    /** Recursive delete (files and folders). */
    static void deleteRec(File f) {
        // listFiles is null for a plain or missing file, so only the delete runs.
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteRec(k);
        f.delete();
    }

    /** Copies a picked file into the root folder as save_import.zip. */
    static File copyToCache(ContentResolver cr, Uri uri, File root) throws IOException {
        File tmp = new File(root, "save_import.zip");
        try (InputStream in = cr.openInputStream(uri);
             OutputStream os = new FileOutputStream(tmp)) {
            if (in == null) throw new IOException("Cannot open the file.");
            byte[] b = new byte[65536];
            int n;
            long written = 0;
            // A read returning 0 ends the copy like end of stream.
            while ((n = in.read(b)) > 0) {
                os.write(b, 0, n);
                written += n;
                // bound the copied size
                if (written > MAX_ZIP_BYTE)
                    throw new IOException("The zip is too large to be a save.");
            }
        }
        return tmp;
    }

    // ================= EXPORT =================

    /**
     * Writes the save into one zip at the given Uri, the members under "save/". save_backup_* is
     * not included.
     */
    static String exportSave(ContentResolver cr, File root, Uri zipUri) throws IOException {
        File saveDir = new File(root, "save");
        List<File> files = new ArrayList<>();
        collect(saveDir, files);
        if (files.isEmpty()) throw new IOException("There is no save to export yet.");
        // Sorted so that entries appear in the zip in a stable path order.
        java.util.Collections.sort(files);
        // 'wt': write and truncate
        int written = 0;
        // "wt" truncates, so a shorter zip leaves none of the old file's bytes behind.
        try (OutputStream os = cr.openOutputStream(zipUri, "wt");
             ZipOutputStream zo = os == null ? null : new ZipOutputStream(os)) {
            if (os == null) throw new IOException("Cannot write the chosen file.");
            for (File f : files) {
                // empty files are skipped
                if (f.length() == 0) continue;
                // relativize yields '/'-separated paths, e.g. save/sce_sys/slot0.bin.
                String name = "save/" + saveDir.toURI().relativize(f.toURI()).getPath();
                zo.putNextEntry(new ZipEntry(name));
                try (InputStream in = new FileInputStream(f)) {
                    byte[] b = new byte[65536];
                    int n;
                    while ((n = in.read(b)) > 0) zo.write(b, 0, n);
                }
                zo.closeEntry();
                written++;
            }
        }
        return "Exported " + written + " files.";
    }

    private static void collect(File dir, List<File> out) {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            if (k.isDirectory()) collect(k, out);
            else out.add(k);
        }
    }
}
