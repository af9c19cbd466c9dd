/*
 * Runs the launcher that takes a user from importing their own game data, through a three-step
 * setup guide, to a tabbed settings page and then the game. onCreate picks one screen from the
 * preferences and from any work still running. Each screen is rebuilt in code with setContentView,
 * so view fields only belong to whichever screen was built last. Long work runs on named threads
 * and reports back on the main thread: package and dump import, driver install, save and
 * compiled-build transfers, game build, and update check and download. The PACKAGE_BUSY and
 * BUILD_CACHE_BUSY process-wide flags, plus the importing and driverWorker fields, keep these jobs
 * from overlapping. Settings live in SharedPreferences and are copied to a key=value text file
 * just before each launch.
 */
package com.mibevan.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AtomicFile;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipFile;

/**
 * Launcher: game import, settings, and the first-Play build. Settings are
 * written to gr_settings.txt in the external files directory.
 */
public class LauncherActivity extends Activity {
    /**
     * Render scales offered in the resolution group. Index i pairs with SCALE_NAMES[i], and the
     * chosen float is stored under P_SCALE. A saved value is matched with a 0.01 tolerance, so a
     * stored 1.5f selects the third entry.
     */
    private static final float[] SCALES = {0.75f, 1.0f, 1.5f, 2.0f, 3.0f};
    /**
     * Labels shown beside each scale, in the same order as SCALES; the pixel sizes are display
     * text only and take part in no calculation here.
     */
    private static final String[] SCALE_NAMES = {
            "0.75x  (720 x 408)",
            "1x  (960 x 544, Vita native)",
            "1.5x  (1440 x 816)",
            "2x  (1920 x 1088, default)",
            "3x  (2880 x 1632)"};

    /**
     * Name of the SharedPreferences file. The P_ keys below are package-visible so other classes
     * can read the same entries, and writeSettingsFile mirrors their values into the settings text
     * file.
     */
    static final String PREFS = "gr_settings";
    static final String P_SCALE = "scale";
    /**
     * Stick sensitivity stored as a percentage, so 140 means 1.40x. The seek bar shows the stored
     * value minus 100, clamped to 0..100, so the stored range is 100..200.
     */
    static final String P_STICK = "stick_x100";
    /**
     * Slide steering in whole percent, 0..60; 0 turns it off, and the file receives the value
     * divided by 100.
     */
    static final String P_STEER = "slide_steer_pct";
    /**
     * Stick-to-tilt angle in whole degrees, 0..70, default 35; 0 turns it off.
     */
    static final String P_TILT = "slide_tilt_deg";
    static final String P_PS4 = "ps4_controls";
    static final String P_PERF = "verbose_perf";
    static final String P_SKIP = "skip_launcher";
    /**
     * Older boolean, read only when P_ASPECT is absent: true maps to the native aspect and false
     * to 16:9.
     */
    static final String P_WIDE = "widescreen";
    static final String P_TOUCH = "touch_controls";
    static final String P_RATE = "framerate";
    static final String P_ASPECT = "aspect";
    /**
     * Free text as typed, either width:height or a plain ratio; it is parsed only when the
     * settings file is written.
     */
    static final String P_ASPECT_CUSTOM = "aspect_custom";
    /**
     * Intent extra that forces the settings screen even when P_SKIP is on.
     */
    static final String EXTRA_SHOW_SETTINGS = "show_settings";

    /**
     * Values stored under P_ASPECT; each index pairs with ASPECT_NAMES. aspectValue turns every
     * key except native and custom into a fixed ratio.
     */
    private static final String[] ASPECT_KEYS =
            {"native", "16:9", "21:9", "4:3", "custom"};
    private static final String[] ASPECT_NAMES = {
            "Fill screen \u00b7 Match this device",
            "16:9 \u00b7 Original Vita view",
            "21:9 \u00b7 Ultrawide",
            "4:3 \u00b7 Narrow view",
            "Custom"};

    /**
     * Request codes for startActivityForResult. They only need to be distinct, since
     * onActivityResult dispatches on them.
     */
    private static final int REQ_PKG = 71;
    private static final int REQ_LIC = 72;
    private static final int REQ_DECRYPTED_ZIP = 77;
    private static final int REQ_SAVE_TREE = 73;
    private static final int REQ_SAVE_ZIP = 74;
    private static final int REQ_SAVE_OUT = 75;
    private static final int REQ_DRIVER_ZIP = 76;
    private static final int REQ_VITA_KEYS = 78;
    private static final int REQ_BUILD_IN = 79;
    private static final int REQ_BUILD_OUT = 80;
    /**
     * Used both as status text and as entry 0 of the driver chooser, where it stands for no custom
     * driver, stored as an empty id.
     */
    private static final String SYSTEM_DRIVER = "System driver";

    private SharedPreferences prefs;
    /**
     * Absolute path of the external files directory, or of internal storage when external is
     * unavailable. Game data, save transfers and package staging are all rooted here.
     */
    private String filesDir;

    /**
     * Picks for the package form. They survive recreation through the pkgForm bundle and are
     * cleared after a successful import.
     */
    private Uri pkgUri, licenseUri, keysUri;
    /**
     * Non-null only while the package form is on screen, because every other screen builder resets
     * it. onSaveInstanceState and onBackPressed use it to tell which screen is shown.
     */
    private EditText zrifField;
    private TextView pkgLabel, licLabel, keysLabel;
    private ProgressBar progressBar;
    private TextView progressText;
    private Button startBtn;
    private Button play;
    private TextView driverStatus;
    private Button chooseDriver;
    private Button importDriver;
    private Button fetchDriver;
    private Button updateButton;
    private Button exportCompiledBuild;
    private Button importCompiledBuild;
    /**
     * Non-null from the start of a driver install until its UI callback runs. While set, it
     * disables the driver buttons and Play and blocks updates and transfers.
     */
    private Thread driverWorker;
    /**
     * True while a package or dump import runs. It is written on the main thread and also checked
     * by updateBlocked and refreshBuildTransferButtons.
     */
    private volatile boolean importing;
    /**
     * Set by the Cancel button or onDestroy and polled by import worker threads; volatile so the
     * workers see the change.
     */
    private volatile boolean cancelFlag;
    /**
     * True on the setup guide, and on import screens shown while setup is still pending.
     * onBackPressed uses it with setupStep to step back through the guide.
     */
    private boolean setupActive;
    private int setupStep = 1;
    /**
     * Absent on first launch; onCreate initialises it so that an install which already has game
     * data skips the guide.
     */
    private static final String P_SETUP_COMPLETE = "setup_complete";
    /**
     * Last guide step shown, so a restart resumes at the same step; removed once setup finishes.
     */
    private static final String P_SETUP_STEP = "setup_step";

    /**
     * Chooses the first screen in a fixed order. A running compiled-build transfer wins, then a
     * saved package form, then the import screen when no game data exists, then the unfinished
     * setup guide, then a direct launch when Go straight to the game is on, and otherwise the
     * settings page. The direct launch is skipped after recreation, when the settings extra is
     * set, or while a build or package import holds its lock.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (savedInstanceState != null) {
            // Restores the selected settings tab before buildUi reads it.
            settingsPage = savedInstanceState.getInt("settingsPage");
        }
        boolean showSettings = getIntent() != null
                && getIntent().getBooleanExtra(EXTRA_SHOW_SETTINGS, false);
        File ext = getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so internal storage
        // is the fallback.
        filesDir = (ext != null ? ext : getFilesDir()).getAbsolutePath();

        if (!prefs.contains(P_SETUP_COMPLETE)) {
            // Guarded by contains, so this default is computed only once; the guide and later
            // imports change the flag explicitly.
            prefs.edit().putBoolean(P_SETUP_COMPLETE, hasGameData()).apply();
        }
        Bundle form = savedInstanceState == null
                ? null : savedInstanceState.getBundle("pkgForm");
        // BuildTransferOperation.active is static, so a transfer started by an earlier instance
        // keeps running and this instance reattaches to its progress screen.
        if (BuildTransferOperation.active != null) {
            showBuildTransferUi(BuildTransferOperation.active);
        } else if (form != null) {
            pkgUri = form.getParcelable("pkg");
            licenseUri = form.getParcelable("license");
            keysUri = form.getParcelable("keys");
            buildPkgImportUi();
            // Set after buildPkgImportUi, which creates a fresh field, so the restored text is not
            // overwritten.
            zrifField.setText(form.getString("zrif"));
        } else if (!hasGameData()) {
            buildImportUi();
        } else if (!prefs.getBoolean(P_SETUP_COMPLETE, false)) {
            showSetupStep(prefs.getInt(P_SETUP_STEP, 1));
        } else if (savedInstanceState == null && prefs.getBoolean(P_SKIP, false)
                && !showSettings && !BUILD_CACHE_BUSY.get()
                && !PACKAGE_BUSY.get()) {
            // Writes the current preferences before launching, just as the Play button does.
            writeSettingsFile();
            startGame();
        } else {
            buildUi();
        }
        // updateAvailable is static, so once a check has found a release, later instances skip the
        // automatic check. A failed or empty check leaves it null, and the next instance checks
        // again.
        if (updateAvailable == null) {
            checkForRelease(false);
        }
    }

    /**
     * Records this instance as the one that static update and build callbacks redraw, then redraws
     * the update button from the shared static state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        currentLauncher = new java.lang.ref.WeakReference<>(this);
        refreshUpdateUi();
    }

    /**
     * Clears the reference only while it still points at this instance, so a pause never drops
     * another launcher's registration.
     */
    @Override
    protected void onPause() {
        if (currentLauncher.get() == this) {
            currentLauncher.clear();
        }
        super.onPause();
    }

    /**
     * Starts one background release check. A call made while a check is running only records
     * whether the user asked: manual is ORed into showCheckResult, so a button press during an
     * automatic check still gets a result message. The first check in the process also asks
     * BootstrapUpdate to discard an abandoned download from the cache directory; either outcome of
     * that step only posts a notice. Results go through UPDATE_MAIN, so the static state changes
     * only on the main thread.
     */
    private void checkForRelease(boolean manual) {
        showCheckResult |= manual;
        if (checkingRelease) {
            return;
        }
        checkingRelease = true;
        boolean firstCheck = !checkedUpdateCache;
        checkedUpdateCache = true;
        // Application context, so the thread keeps no reference to this activity.
        Context app = getApplicationContext();
        refreshCurrentUpdateUi();
        new Thread(() -> {
            try {
                if (firstCheck && BootstrapUpdate.discardAbandonedDownload(
                        app.getCacheDir().toPath())) {
                    UPDATE_MAIN.post(() -> reportDiscardedUpdate(
                            "The previous update download was cleared. Download it again to install."));
                }
            } catch (IOException | SecurityException e) {
                UPDATE_MAIN.post(() -> reportDiscardedUpdate(
                        "The previous update cannot be resumed. Download it again to install."));
            }
            try {
                // Passes the fixed version string of this build; a null result is later reported
                // as no newer release.
                BootstrapReleaseCheck.Update found =
                        BootstrapReleaseCheck.check(BuildConfig.VERSION_NAME);
                UPDATE_MAIN.post(() -> finishReleaseCheck(found, null));
            } catch (IOException | SecurityException e) {
                UPDATE_MAIN.post(() -> finishReleaseCheck(null,
                        "Could not check for updates. "
                                + "Check your connection and try again."));
            }
        }, "gr-release-check").start();
    }

    /**
     * Stores the message so refreshUpdateUi can toast it once the launcher is visible and idle.
     */
    private static void reportDiscardedUpdate(String message) {
        updateNotice = message;
        refreshCurrentUpdateUi();
    }

    /**
     * Runs on the main thread. A failure keeps any earlier updateAvailable, while a successful
     * check replaces it, possibly with null. A failure or empty result becomes a notice only when
     * a manual check asked for one. A found release always sets showCheckResult, so
     * refreshUpdateUi opens the prompt. Example: an automatic check that finds nothing leaves
     * showCheckResult false and shows nothing.
     */
    private static void finishReleaseCheck(
            BootstrapReleaseCheck.Update found, String failure) {
        checkingRelease = false;
        if (failure == null) {
            updateAvailable = found;
        }
        if (showCheckResult && (failure != null || found == null)) {
            updateNotice = failure != null
                    ? failure : "No newer installable release found.";
            showCheckResult = false;
        }
        if (found != null) {
            showCheckResult = true;
        }
        refreshCurrentUpdateUi();
    }

    /**
     * Static callbacks reach the UI only through currentLauncher. When no launcher is resumed,
     * nothing is drawn and the state waits for the next onResume.
     */
    private static void refreshCurrentUpdateUi() {
        LauncherActivity launcher = currentLauncher.get();
        if (launcher != null && !launcher.isFinishing()) {
            launcher.refreshUpdateUi();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("settingsPage", settingsPage);
        if (zrifField != null) {
            Bundle form = new Bundle();
            form.putParcelable("pkg", pkgUri);
            form.putParcelable("license", licenseUri);
            form.putParcelable("keys", keysUri);
            form.putString("zrif", zrifField.getText().toString());
            out.putBundle("pkgForm", form);
        }
    }

    /**
     * Converts density-independent pixels to whole pixels with rounding; for example 16 becomes 32
     * at a density of 2.0.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    /**
     * Builds a text view with its size in sp units; callers add padding and layout.
     */
    private TextView label(String text, int sizeSp, int color) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        return tv;
    }

    /* Update control for setup cards and ordinary settings pages. */
    private void addUpdateButton(LinearLayout parent) {
        updateButton = actionButton(parent, "Check for updates", false,
                this::onUpdateClick);
        renderUpdateButton();
    }

    /**
     * Called from static callbacks through refreshUpdateUi, so it returns quietly on a screen
     * without the button. The text follows a fixed priority: downloading, checking, downloaded
     * file ready, release known, then idle. For instance, a ready download shows Install update
     * with updateAvailable's version.
     */
    private void renderUpdateButton() {
        if (updateButton == null) {
            return;
        }
        updateButton.setText(downloading ? "Downloading update\u2026"
                : checkingRelease ? "Checking for updates\u2026"
                : preparedUpdate != null
                ? "Install update " + updateAvailable.version()
                : updateAvailable != null
                ? "Update to " + updateAvailable.version()
                : "Check for updates");
        // The button stays disabled while either flag is set, so it cannot start a second download
        // or check.
        updateButton.setEnabled(!downloading && !checkingRelease);
    }

    /**
     * Updates the button, then shows any pending notice or update prompt
     * while this screen is visible and no other work is running.
     */
    private void refreshUpdateUi() {
        // The notice and prompt are skipped unless the button is attached, so nothing opens over a
        // progress screen, which has no button. They are also skipped while updateBlocked reports
        // work.
        renderUpdateButton();
        if (updateButton == null || !updateButton.isAttachedToWindow()
                || updateBlocked()) {
            return;
        }
        if (updateNotice != null) {
            Toast.makeText(this, updateNotice, Toast.LENGTH_LONG).show();
            // Consumed here so the notice shows once.
            updateNotice = null;
        }
        if (showCheckResult && !checkingRelease && updateAvailable != null) {
            // Cleared before prompting so a later refresh does not open the dialog again.
            showCheckResult = false;
            promptUpdate();
        }
    }

    /**
     * Any running import, package lock, build-cache lock or driver install blocks updating.
     * BUILD_CACHE_BUSY covers both game builds and compiled-build transfers.
     */
    private boolean updateBlocked() {
        return BUILD_CACHE_BUSY.get() || PACKAGE_BUSY.get() || importing
                || driverWorker != null;
    }

    /**
     * One button covers three actions depending on state: install a downloaded file, prompt for a
     * known release, or start a manual check.
     */
    private void onUpdateClick() {
        if (updateBlocked()) {
            showMessage("App is busy",
                    "Finish the current import, transfer, or build before updating.");
            return;
        }
        if (preparedUpdate != null) {
            installUpdate();
        } else if (updateAvailable != null) {
            showCheckResult = false;
            promptUpdate();
        } else {
            checkForRelease(true);
        }
    }

    /**
     * Captures updateAvailable when the prompt opens, so the dialog's buttons act on that release
     * even if a later check replaces the field.
     */
    private void promptUpdate() {
        BootstrapReleaseCheck.Update update = updateAvailable;
        new AlertDialog.Builder(this)
                .setTitle("Update to " + update.version() + "?")
                .setMessage("Download the update and confirm installation "
                        + "in Android. Your game data, saves, and settings "
                        + "stay in place.")
                .setPositiveButton("Download",
                        (dialog, which) -> downloadUpdate(update))
                .setNeutralButton("Release notes", (dialog, which) -> {
                    try {
                        // When no app can open the release URL, the URL is shown as text instead.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(update.releaseUrl())));
                    } catch (ActivityNotFoundException ignored) {
                        showMessage("Release notes", update.releaseUrl());
                    }
                })
                .setNegativeButton("Not now", null)
                .show();
    }

    /**
     * Returns early while a check or download is running. The flags are static, so another
     * launcher instance sees them too.
     */
    private void downloadUpdate(BootstrapReleaseCheck.Update update) {
        if (downloading || checkingRelease) {
            return;
        }
        downloading = true;
        renderUpdateButton();
        Context app = getApplicationContext();
        new Thread(() -> {
            try {
                // The result file goes to the static finish method, which keeps it in
                // preparedUpdate until install.
                File file = BootstrapUpdate.download(app, update);
                UPDATE_MAIN.post(() -> finishUpdateDownload(file,
                        "Download complete. Select Install update to continue."));
            } catch (IOException | SecurityException e) {
                UPDATE_MAIN.post(() -> finishUpdateDownload(null,
                        "Update download failed: " + e.getMessage()
                                + ". Check for updates to try again."));
            }
        }, "gr-update-download").start();
    }

    /**
     * On failure updateAvailable is dropped as well, so the button returns to Check for updates
     * and a fresh check is needed. On success the file is kept and the button becomes Install
     * update.
     */
    private static void finishUpdateDownload(File file, String notice) {
        downloading = false;
        preparedUpdate = file;
        if (file == null) {
            updateAvailable = null;
            showCheckResult = false;
        }
        updateNotice = notice;
        refreshCurrentUpdateUi();
    }

    /**
     * The file is checked first because the cache can be cleared between download and install;
     * when it is gone, the state is reset.
     */
    private void installUpdate() {
        if (!preparedUpdate.isFile()) {
            preparedUpdate = null;
            renderUpdateButton();
            showMessage("Update not found",
                    "Android cleared the download. Download it again "
                            + "to continue.");
            return;
        }
        try {
            // Without the install-unknown-apps permission the user is sent to this app's entry in
            // that settings screen. They must press Install update again on return.
            if (!getPackageManager().canRequestPackageInstalls()) {
                new AlertDialog.Builder(this)
                        .setTitle("Allow app updates")
                        .setMessage("Allow Gravity Rush to install apps in "
                                + "Android Settings. Return here and select "
                                + "Install update again.")
                        .setPositiveButton("Open Android Settings",
                                (dialog, which) -> {
                                    try {
                                        startActivity(new Intent(
                                                Settings
                                                        .ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                Uri.fromParts("package",
                                                        getPackageName(),
                                                        null)));
                                    } catch (ActivityNotFoundException
                                            | SecurityException ignored) {
                                        showMessage("Installation blocked",
                                                "Android does not allow "
                                                        + "installation from this app.");
                                    }
                                })
                        .setNegativeButton("Cancel", null)
                        .show();
                return;
            }
            // The authority is the package name plus .fileprovider. getUriForFile throws
            // IllegalArgumentException when the file lies outside the provider's configured paths,
            // and the catch below reports that.
            Uri apk = FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", preparedUpdate);
            // The read-permission flag lets the installer open the content Uri.
            startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(
                            apk,
                            "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (ActivityNotFoundException | IllegalArgumentException
                | SecurityException e) {
            showMessage("Could not open installer",
                    "Install the APK manually from the GitHub release.");
        }
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /**
     * Secondary text with padding below, used for every explanatory line.
     */
    private void hint(LinearLayout parent, String text) {
        TextView tv = label(text, 13, 0xFFA0AEC0);
        tv.setPadding(0, dp(4), 0, dp(12));
        parent.addView(tv);
    }

    /**
     * Each panel becomes one tab page. Panels must be added to pages in the same order as the tab
     * titles in addSettingsNavigation, because tab i toggles child i.
     */
    private LinearLayout settingsPanel(LinearLayout pages) {
        LinearLayout panel = column();
        panel.setPadding(dp(8), 0, dp(8), dp(24));
        pages.addView(panel);
        return panel;
    }

    /**
     * Builds the tab strip that shows one settings page at a time. It relies on pages already
     * holding four children in tab order and on settingsPage being within 0..3. The chosen index
     * is written back to settingsPage, which onSaveInstanceState keeps across recreation.
     */
    private void addSettingsNavigation(
            LinearLayout root, ScrollView scroll, LinearLayout pages) {
        RadioGroup tabs = new RadioGroup(this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        String[] titles = {"Graphics", "Controls", "Saves & data", "App"};
        int[] ids = new int[titles.length];
        // Checked tabs get dark text on a light fill and unchecked tabs the reverse; both lists
        // key on state_checked.
        ColorStateList textColors = new ColorStateList(
                new int[][] {
                        new int[] {android.R.attr.state_checked},
                        new int[] {}},
                new int[] {0xFF101820, 0xFFFFFFFF});
        ColorStateList fillColors = new ColorStateList(
                new int[][] {
                        new int[] {android.R.attr.state_checked},
                        new int[] {}},
                new int[] {0xFF70CFC3, 0xFF1C2B38});
        for (int i = 0; i < titles.length; i++) {
            RadioButton tab = radio(titles[i], i);
            ids[i] = tab.getId();
            // With the radio circle removed, only the rounded background shows which tab is
            // selected.
            tab.setButtonDrawable(null);
            tab.setTextColor(textColors);
            tab.setGravity(Gravity.CENTER);
            tab.setMinHeight(dp(48));
            tab.setPadding(dp(4), dp(8), dp(4), dp(8));
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(dp(8));
            background.setColor(fillColors);
            tab.setBackground(background);
            // Zero width with weight 1 shares the row equally among the four tabs.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(dp(2), 0, dp(2), 0);
            tabs.addView(tab, params);
            pages.getChildAt(i).setVisibility(
                    i == settingsPage ? View.VISIBLE : View.GONE);
        }
        // Checking before the listener is attached avoids writing settingsPage or scrolling during
        // setup.
        tabs.check(ids[settingsPage]);
        tabs.setOnCheckedChangeListener((group, checkedId) -> {
            for (int i = 0; i < ids.length; i++) {
                boolean active = ids[i] == checkedId;
                pages.getChildAt(i).setVisibility(
                        active ? View.VISIBLE : View.GONE);
                if (active) {
                    settingsPage = i;
                }
            }
            // Each page starts at the top instead of keeping the previous page's offset.
            scroll.scrollTo(0, 0);
        });
        root.addView(tabs);
    }

    /**
     * Full-width button with a 48dp minimum height; primary picks the light fill with dark text.
     */
    private Button actionButton(LinearLayout parent, String text,
                                boolean primary, Runnable onClick) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setMinHeight(dp(48));
        button.setTextColor(primary ? 0xFF101820 : 0xFFFFFFFF);
        button.setBackgroundTintList(ColorStateList.valueOf(
                primary ? 0xFF70CFC3 : 0xFF26394A));
        button.setOnClickListener(view -> onClick.run());
        parent.addView(button,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    private LinearLayout card(LinearLayout parent) {
        LinearLayout card = column();
        card.setPadding(dp(16), dp(4), dp(16), dp(12));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF1C2B38);
        background.setCornerRadius(dp(12));
        card.setBackground(background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(12), 0, 0);
        parent.addView(card, params);
        return card;
    }

    /**
     * Draws the four-step header with current as the highlighted index. Import screens pass 0 to
     * mark Import, and the setup guide passes its step number 1..3.
     */
    private void setupProgress(LinearLayout parent, int current) {
        LinearLayout progress = new LinearLayout(this);
        String[] names = {"Import", "Graphics", "Controls", "Ready"};
        for (int i = 0; i < names.length; i++) {
            TextView step = label((i + 1) + "  " + names[i], 13,
                    i == current ? 0xFF70CFC3 : 0xFFA0AEC0);
            step.setPadding(0, dp(8), 0, dp(12));
            step.setGravity(Gravity.CENTER);
            if (i == current) {
                step.setTypeface(null, Typeface.BOLD);
            }
            progress.addView(step,
                    new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        parent.addView(progress);
    }

    /**
     * After an import, only a user who has not finished setup goes through the guide; an already
     * set-up user returns straight to settings.
     */
    private void afterGameImport() {
        if (prefs.getBoolean(P_SETUP_COMPLETE, false)) {
            buildUi();
        } else {
            showSetupStep(1);
        }
    }

    /**
     * Shows guide step 1..3 and records it in P_SETUP_STEP so a restart resumes there. The title
     * and description arrays have an empty slot 0 because step numbers double as indexes. Nulling
     * zrifField and updateButton marks the package form and the old update button as gone. Back on
     * step 1 closes the activity; Finish on step 3 marks setup complete and opens the Graphics
     * tab.
     */
    private void showSetupStep(int step) {
        setupActive = true;
        setupStep = step;
        zrifField = null;
        updateButton = null;
        prefs.edit().putInt(P_SETUP_STEP, step).apply();

        LinearLayout root = column();
        root.setBackgroundColor(0xFF101820);
        root.setPadding(dp(24), dp(12), dp(24), dp(12));
        setupProgress(root, step);

        String[] titles = {"", "Make it look right", "Choose your controls",
                "You're ready"};
        String[] descriptions = {"",
                "Start simple. You can change all of this later in Graphics.",
                "Use your built-in controls, a gamepad, or the touchscreen.",
                "Your game is imported and your settings are saved."};
        root.addView(label(titles[step], 26, 0xFFFFFFFF));
        hint(root, descriptions[step]);

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = column();
        scroll.addView(content);
        root.addView(scroll,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (step == 1) {
            // Step 1 reuses the same builders as the Graphics tab, so the values chosen here are
            // already saved when the guide ends.
            addFrameRateSettings(card(content));
            LinearLayout resolution = card(content);
            addResolutionSettings(resolution);
            hint(resolution,
                    "Unsure? Try 30 fps at 1x first. "
                            + "Keep the system GPU driver unless you encounter "
                            + "graphics problems.");
        } else if (step == 2) {
            LinearLayout controls = card(content);
            controls.addView(section("Gamepad"));
            controls.addView(toggle("Use L2 / R2 shortcuts", P_PS4, true));
            hint(controls,
                    "L2 + R2: Gravity Slide. R2: dodge. L1 / R1 remain Vita L / R.");

            LinearLayout touch = card(content);
            addTouchSettings(touch);
            hint(touch,
                    "Automatic hides touch controls when a gamepad is connected. "
                            + "Stick and slide tuning are under Controls later.");
        } else {
            LinearLayout done = card(content);
            done.addView(section("Your setup"));
            hint(done, "Game: Gravity Rush \u00b7 PCSA00011 01.01");
            // Reads the saved values back, so the summary reflects the choices from steps 1 and 2.
            // selectedFrameRate may also reset an unavailable rate to 30 at this point.
            hint(done, String.format(Locale.US,
                    "Graphics: %d fps \u00b7 %.2fx resolution",
                    selectedFrameRate(), prefs.getFloat(P_SCALE, 2.0f)));
            String touchMode = prefs.getString(P_TOUCH, "auto");
            hint(done, "Touch controls: " + ("on".equals(touchMode)
                    ? "always visible"
                    : "off".equals(touchMode) ? "hidden" : "automatic"));
            LinearLayout notice = card(content);
            notice.addView(section("One more step on first Play"));
            hint(notice, "The app builds game code and translates shaders locally. "
                    + "This can take several minutes. Keep the app open and the "
                    + "screen on. No game download or Termux is needed.");
            hint(content,
                    "Hold Back in game to open the menu. You can return to "
                            + "settings, recenter the gyro, or quit from there.");
        }

        LinearLayout navigation = new LinearLayout(this);
        Button back = new Button(this);
        back.setText(step == 1 ? "Close" : "Back");
        back.setAllCaps(false);
        // Each step rebuilds the whole screen; none of the previous step's views are kept.
        back.setOnClickListener(view -> {
            if (step == 1) {
                finish();
            } else {
                showSetupStep(step - 1);
            }
        });
        navigation.addView(back,
                new LinearLayout.LayoutParams(0, dp(52), 1));

        Button next = new Button(this);
        next.setText(step == 3 ? "Finish setup" : "Continue");
        next.setAllCaps(false);
        next.setTextColor(0xFF101820);
        next.setBackgroundTintList(ColorStateList.valueOf(0xFF70CFC3));
        next.setOnClickListener(view -> {
            if (step < 3) {
                showSetupStep(step + 1);
            } else {
                // Marks completion and drops the saved step in one edit, so the next launch goes
                // to settings.
                prefs.edit()
                        .putBoolean(P_SETUP_COMPLETE, true)
                        .remove(P_SETUP_STEP)
                        .apply();
                // Resets the tab so buildUi opens on Graphics.
                settingsPage = 0;
                buildUi();
            }
        });
        navigation.addView(next,
                new LinearLayout.LayoutParams(0, dp(52), 1));
        root.addView(navigation);
        setContentView(root);
    }

    /**
     * Lists 30 and 60, and adds 120 only when hasFrameRate allows it; a rate that is not installed
     * is shown disabled. The group checks the radio for selectedFrameRate and stores 30, 60 or 120
     * when the choice changes.
     */
    private void addFrameRateSettings(LinearLayout body) {
        body.addView(section("Frame rate"));
        hint(body, "30 fps is the original timing. 60 fps is smoother but needs more performance.");
        RadioGroup group = new RadioGroup(this);
        group.setOrientation(LinearLayout.VERTICAL);
        RadioButton r30 = radio("30 fps \u00b7 Original", 30);
        RadioButton r60 = optionalRate("60 fps \u00b7 Patched", 60);
        RadioButton r120 = optionalRate(
                "120 fps \u00b7 Experimental", 120);
        group.addView(r30);
        group.addView(r60);
        if (hasFrameRate(120)) {
            group.addView(r120);
        }
        int saved = selectedFrameRate();
        group.check(saved == 120 ? r120.getId()
                : saved == 60 ? r60.getId() : r30.getId());
        group.setOnCheckedChangeListener((g, id) ->
                prefs.edit().putInt(P_RATE,
                        id == r120.getId() ? 120
                                : id == r60.getId() ? 60 : 30).apply());
        body.addView(group);
    }

    /**
     * One radio per SCALES entry. A saved value that matches none leaves the group without a
     * selection until the user picks one.
     */
    private void addResolutionSettings(LinearLayout body) {
        body.addView(section("Internal resolution"));
        hint(body, "Lower this first if the game is slow. Higher resolutions make 3D graphics sharper.");
        RadioGroup group = new RadioGroup(this);
        group.setOrientation(LinearLayout.VERTICAL);
        float current = prefs.getFloat(P_SCALE, 2.0f);
        int[] ids = new int[SCALES.length];
        for (int i = 0; i < SCALES.length; i++) {
            RadioButton button = radio(SCALE_NAMES[i], i);
            ids[i] = button.getId();
            group.addView(button);
            // Compared with a tolerance because the saved value is a float.
            if (Math.abs(SCALES[i] - current) < 0.01f) {
                group.check(button.getId());
            }
        }
        // Maps the checked id back to its index and stores the matching scale.
        group.setOnCheckedChangeListener((g, id) -> {
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == id) {
                    prefs.edit().putFloat(P_SCALE, SCALES[i]).apply();
                }
            }
        });
        body.addView(group);
    }

    /**
     * Stores on, off or auto under P_TOUCH; any other stored value is shown as Automatic.
     */
    private void addTouchSettings(LinearLayout body) {
        body.addView(section("On-screen touch controls"));
        RadioGroup group = new RadioGroup(this);
        group.setOrientation(LinearLayout.VERTICAL);
        RadioButton auto = radio("Automatic \u00b7 "
                + "Only without a gamepad", 0);
        RadioButton always = radio("Always visible", 1);
        RadioButton hidden = radio("Hidden", 2);
        group.addView(auto);
        group.addView(always);
        group.addView(hidden);
        String current = prefs.getString(P_TOUCH, "auto");
        group.check(current.equals("on") ? always.getId()
                : current.equals("off") ? hidden.getId() : auto.getId());
        group.setOnCheckedChangeListener((g, id) -> prefs.edit()
                .putString(P_TOUCH, id == always.getId() ? "on"
                        : id == hidden.getId() ? "off" : "auto")
                .apply());
        body.addView(group);
    }

    /**
     * Builds the main settings screen: a header with Play, four tab pages in a scroll view
     * (Graphics, Controls, Saves and data, App), and the tab strip. Every control writes its
     * preference immediately, while writeSettingsFile only runs when the game starts. Play starts
     * disabled while a build or package lock is held; refreshDriverSection and
     * refreshBuildTransferButtons later recompute it.
     */
    private void buildUi() {
        zrifField = null;
        setupActive = false;
        LinearLayout root = column();
        root.setBackgroundColor(0xFF101820);
        root.setPadding(dp(16), dp(12), dp(16), 0);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titleBlock = column();
        titleBlock.addView(label("Gravity Rush", 24, 0xFFFFFFFF));
        hint(titleBlock, "Settings save automatically. Applied on your next Play.");
        header.addView(titleBlock,
                new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        play = new Button(this);
        play.setText("Play");
        play.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        play.setAllCaps(false);
        play.setEnabled(!BUILD_CACHE_BUSY.get() && !PACKAGE_BUSY.get());
        play.setOnClickListener(view -> {
            // Settings are written first because startGame may launch the game right away.
            writeSettingsFile();
            startGame();
        });
        LinearLayout.LayoutParams playParams =
                new LinearLayout.LayoutParams(dp(132), dp(56));
        playParams.leftMargin = dp(12);
        header.addView(play, playParams);
        root.addView(header);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout body = column();
        scroll.addView(body);

        LinearLayout graphics = settingsPanel(body);
        addFrameRateSettings(graphics);
        addResolutionSettings(graphics);

        addAspectSettings(graphics);
        // The driver section is built only on devices that GpuDrivers accepts; without it,
        // installDriver returns early because driverStatus was never set.
        if (GpuDrivers.supportsCustomDrivers(this)) {
            graphics.addView(section("GPU driver"));
            hint(graphics, "Start with the system driver. Try a custom driver only for graphics or compatibility problems.");
            driverStatus = label("", 14, 0xFFFFFFFF);
            graphics.addView(driverStatus);
            chooseDriver = driverButton(graphics, "Choose GPU driver",
                    this::showDriverChooser);
            importDriver = driverButton(graphics, "Import driver ZIP",
                    () -> openPicker(REQ_DRIVER_ZIP));
            fetchDriver = driverButton(graphics, "Download Turnip v27 R2",
                    this::confirmTurnipFetch);
            refreshDriverSection();
        }

        LinearLayout controls = settingsPanel(body);
        controls.addView(section("Controls"));
        controls.addView(toggle("Use L2 / R2 shortcuts", P_PS4, true));
        hint(controls, "L2 + R2: Gravity Slide. R2: dodge. L1 / R1 remain Vita L / R.");

        TextView stickInfo = label("", 14, 0xFFFFFFFF);
        SeekBar stick = new SeekBar(this);
        stick.setMax(100);
        // A stored 100..200 maps to 0..100 on the bar; for example, the default 140 shows progress
        // 40, read as 1.40x.
        stick.setProgress(Math.max(0, Math.min(100, prefs.getInt(P_STICK, 140) - 100)));
        stickInfo.setText(String.format(Locale.US, "Left stick sensitivity: %.2fx", 1.0f + stick.getProgress() / 100.0f));
        stick.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean u) {
                stickInfo.setText(String.format(Locale.US, "Left stick sensitivity: %.2fx", 1.0f + p / 100.0f));
                // Stored as 100 plus the progress, so progress 25 saves 125 and the file gets
                // 1.25.
                prefs.edit().putInt(P_STICK, 100 + p).apply();
            }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
        stickInfo.setPadding(0, dp(8), 0, 0);
        controls.addView(stickInfo);
        controls.addView(stick);

        controls.addView(section("Gravity Slide steering"));
        hint(controls, "These map the left stick to tilt and touch gestures "
                + "while sliding. Set either to 0 to turn it off.");

        TextView steerInfo = label("", 14, 0xFFFFFFFF);
        SeekBar steer = new SeekBar(this);
        steer.setMax(60);
        // Clamped to the bar's 0..60 range in case an out-of-range value was stored.
        steer.setProgress(Math.max(0,
                Math.min(60, prefs.getInt(P_STEER, 0))));
        steerInfo.setText(steerText(steer.getProgress()));
        steer.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar s, int p,
                                                  boolean u) {
                        steerInfo.setText(steerText(p));
                        prefs.edit().putInt(P_STEER, p).apply();
                    }
                    public void onStartTrackingTouch(SeekBar s) {}
                    public void onStopTrackingTouch(SeekBar s) {}
                });
        steerInfo.setPadding(0, dp(8), 0, 0);
        controls.addView(steerInfo);
        controls.addView(steer);

        TextView tiltInfo = label("", 14, 0xFFFFFFFF);
        SeekBar tilt = new SeekBar(this);
        tilt.setMax(70);
        // Defaults to 35 degrees when unset and is clamped to 0..70.
        tilt.setProgress(Math.max(0,
                Math.min(70, prefs.getInt(P_TILT, 35))));
        tiltInfo.setText(tiltText(tilt.getProgress()));
        tilt.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar s, int p,
                                                  boolean u) {
                        tiltInfo.setText(tiltText(p));
                        prefs.edit().putInt(P_TILT, p).apply();
                    }
                    public void onStartTrackingTouch(SeekBar s) {}
                    public void onStopTrackingTouch(SeekBar s) {}
                });
        tiltInfo.setPadding(0, dp(8), 0, 0);
        controls.addView(tiltInfo);
        controls.addView(tilt);
        addTouchSettings(controls);
        hint(controls, "Tap the settings cog at the top-right in game for Recenter, "
                + "Share log, performance controls, and settings.");

        LinearLayout saves = settingsPanel(body);
        saves.addView(section("Saves"));
        hint(saves, "Move your progress between devices. Import a Vita or Vita3K save folder, "
                + "or a ZIP. Your current save is backed up first.");
        // Folder picks return as REQ_SAVE_TREE and ZIP picks as REQ_SAVE_ZIP; both end in
        // runSaveTransfer.
        Button in = new Button(this);
        in.setText("Import save");
        in.setAllCaps(false);
        in.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Import save")
                .setMessage("Pick the savedata folder (with data0000.bin and sce_sys) or a .zip containing it.")
                .setPositiveButton("Folder", (d, w) -> startActivityForResult(
                        new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),
                        REQ_SAVE_TREE))
                .setNeutralButton("Zip file", (d, w) -> {
                    Intent zip = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    zip.addCategory(Intent.CATEGORY_OPENABLE);
                    zip.setType("*/*");
                    startActivityForResult(zip, REQ_SAVE_ZIP);
                })
                .setNegativeButton("Cancel", null).show());
        saves.addView(in);
        Button out = new Button(this);
        out.setText("Export save as ZIP");
        out.setAllCaps(false);
        out.setOnClickListener(v -> {
            // CREATE_DOCUMENT asks the user where to write; the returned Uri goes to
            // SaveTransfer.exportSave.
            Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            save.addCategory(Intent.CATEGORY_OPENABLE);
            save.setType("application/zip");
            save.putExtra(Intent.EXTRA_TITLE,
                    "gravity_rush_save.zip");
            startActivityForResult(save, REQ_SAVE_OUT);
        });
        saves.addView(out);

        saves.addView(section("Compiled build"));
        hint(saves,
                "Moves compiled game code and shaders; game data and saves are separate; device GPU drivers are not copied.");
        importCompiledBuild = actionButton(saves,
                "Import compiled build ZIP", false,
                this::confirmBuildImport);
        exportCompiledBuild = actionButton(saves,
                "Export compiled build ZIP", false,
                () -> pickBuildTransfer(true));
        // Sets the enabled state of both transfer buttons and Play from the busy flags.
        refreshBuildTransferButtons();

        saves.addView(section("Installed game"));
        hint(saves,
                "Game files are installed. You can remove the original ZIP or PKG from Downloads.");
        // Offered only when a cached key bundle exists; the button removes itself after a
        // successful delete.
        if (vitaKeyCache().isFile()) {
            Button clearKeys = new Button(this);
            clearKeys.setText("Clear cached Vita keys");
            clearKeys.setAllCaps(false);
            clearKeys.setOnClickListener(v -> {
                // A running package import may read this cache through readKeyBundle, so clearing
                // is refused until PACKAGE_BUSY is released.
                if (PACKAGE_BUSY.get()) {
                    showMessage("Import in progress",
                            "Wait for the package import to finish before clearing its keys.");
                    return;
                }
                if (vitaKeyCache().delete()) {
                    ((ViewGroup) clearKeys.getParent())
                            .removeView(clearKeys);
                } else {
                    showMessage("Could not clear cached Vita keys",
                            "Try again after restarting the app.");
                }
            });
            saves.addView(clearKeys);
        }
        Button danger = new Button(this);
        danger.setText("Remove installed game files");
        danger.setAllCaps(false);
        danger.setTextColor(0xFFFFB4AB);
        danger.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Delete game data?")
                .setMessage("Removes the imported dump. "
                        + "Your saves and compiled game cache stay.")
                .setPositiveButton("Delete", (d, w) -> new Thread(() -> {
                    try {
                        DecryptedDump.remove(new File(filesDir,
                                "decrypted-game").toPath());
                        runOnUiThread(() -> {
                            if (!isFinishing() && !isDestroyed()) {
                                buildImportUi();
                            }
                        });
                    } catch (IOException failure) {
                        runOnUiThread(() -> {
                            if (!isFinishing() && !isDestroyed()) {
                                showMessage("Could not delete game data",
                                        failure.getMessage());
                            }
                        });
                    }
                }).start())
                .setNegativeButton("Cancel", null).show());
        saves.addView(danger);
        hint(saves, "Keeps your saves and compiled game cache.");

        LinearLayout application = settingsPanel(body);
        application.addView(section("On-screen information"));
        // Shows the current overlay mode's label; the chooser callback updates it after a new mode
        // is picked.
        TextView overlayState = label(PerformanceOverlay.read(prefs).label(this), 13, 0xFFA0AEC0);
        actionButton(application, getString(R.string.performance_overlay), false,
                () -> PerformanceOverlay.choose(this, prefs,
                        overlay -> overlayState.setText(overlay.label(this))));
        application.addView(overlayState);
        hint(application,
                "All visible modes record the same performance CSV.");

        application.addView(section("Startup"));
        application.addView(toggle("Go straight to the game", P_SKIP, false));
        hint(application, "Skip this screen on startup. Open the in-game cog menu "
                + "and choose Graphics & control settings to return.");
        // Clears completion before showing the guide, so the stored state matches the screen and a
        // restart reopens the guide.
        actionButton(application, "Run setup guide", false, () -> {
            prefs.edit().putBoolean(P_SETUP_COMPLETE, false).apply();
            showSetupStep(1);
        });

        application.addView(section("Troubleshooting"));
        application.addView(toggle("Detailed performance logging", P_PERF, false));
        hint(application, "Records GPU profiling details in a larger log. "
                + "Leave off for normal play.");
        addUpdateButton(application);

        TextView foot = label("Tap the in-game cog for settings, gyro recenter, logs, performance CSV, and quit.", 13, 0xFFA0AEC0);
        foot.setPadding(0, dp(16), 0, 0);
        application.addView(foot);
        // Added after all four pages exist, because the navigation toggles children by index.
        addSettingsNavigation(root, scroll, body);

        // Zero height with weight 1 lets the scroll area take the space left under the header and
        // tabs.
        root.addView(scroll,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private void openImportUi(View ignored) {
        buildImportUi();
    }

    /**
     * 0 degrees reads as off, matching how the slider turns the feature off.
     */
    private static String tiltText(int degrees) {
        return degrees == 0 ? "Stick-to-tilt: off" :
                String.format(Locale.US,
                        "Stick-to-tilt: %d\u00b0 at full stick", degrees);
    }

    private static String steerText(int percent) {
        return percent == 0 ? "Stick-to-touch steering: off"
                : String.format(Locale.US,
                "Stick-to-touch steering: %d%% screen travel", percent);
    }

    /**
     * Prefers the explicit P_ASPECT choice; otherwise it falls back to the older widescreen
     * switch, which defaults to on and therefore to native.
     */
    private String aspectKey() {
        String key = prefs.getString(P_ASPECT, null);
        if (key != null) {
            return key;
        }
        return prefs.getBoolean(P_WIDE, true) ? "native" : "16:9";
    }

    /**
     * Returns the ratio text written as GR_ASPECT, or an empty string for no override; fixed keys
     * map to four-decimal ratios. Custom text is split at the first colon: 21:9 gives 21 / 9 =
     * 2.3333, and 2.5 gives 2.5000. 4:1 gives 4.0, which is above 3.0 and is dropped. Blank or
     * malformed text throws NumberFormatException and also yields empty. 16:0 yields Infinity and
     * 0:0 yields NaN, and both fail the range test.
     */
    private String aspectValue() {
        switch (aspectKey()) {
            case "16:9":
                return "1.7778";
            case "21:9":
                return "2.3333";
            case "4:3":
                return "1.3333";
            case "custom": {
                String value = prefs.getString(P_ASPECT_CUSTOM, "").trim();
                try {
                    double ratio = value.contains(":")
                            ? Double.parseDouble(
                            value.substring(0, value.indexOf(':')).trim())
                            / Double.parseDouble(
                            value.substring(value.indexOf(':') + 1).trim())
                            : Double.parseDouble(value);
                    // Values outside 1.0-3.0 are ignored.
                    return ratio >= 1.0 && ratio <= 3.0
                            ? String.format(Locale.US, "%.4f", ratio) : "";
                } catch (RuntimeException ignored) {
                    // Unparseable input: write no override.
                    return "";
                }
            }
            default:
                // "native" uses the screen shape; no override.
                return "";
        }
    }

    /**
     * Radio group for ASPECT_KEYS plus a text field that is visible only for custom. The field
     * saves every edit as typed and validation waits for aspectValue, so partial input such as 21:
     * is stored without complaint.
     */
    private void addAspectSettings(LinearLayout body) {
        body.addView(section("Aspect ratio"));
        hint(body, "Changes the 3D view. HUD and menus keep their original proportions.");
        RadioGroup group = new RadioGroup(this);
        group.setOrientation(LinearLayout.VERTICAL);
        int[] ids = new int[ASPECT_KEYS.length];
        String current = aspectKey();
        for (int i = 0; i < ASPECT_KEYS.length; i++) {
            RadioButton button = radio(ASPECT_NAMES[i], i);
            ids[i] = button.getId();
            group.addView(button);
            if (ASPECT_KEYS[i].equals(current)) {
                group.check(button.getId());
            }
        }
        EditText custom = new EditText(this);
        custom.setHint("Width:height, e.g. 21:9, or a number from 1.0 to 3.0");
        custom.setText(prefs.getString(P_ASPECT_CUSTOM, ""));
        custom.setTextColor(0xFFFFFFFF);
        custom.setHintTextColor(0xFF888888);
        custom.setSingleLine(true);
        // Plain text so that a colon can be typed.
        custom.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        custom.setVisibility(current.equals("custom")
                ? View.VISIBLE : View.GONE);
        custom.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b,
                                          int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b,
                                      int c) {
            }

            public void afterTextChanged(Editable edit) {
                prefs.edit().putString(P_ASPECT_CUSTOM,
                        edit.toString()).apply();
            }
        });
        // Stores the key and shows or hides the custom field in the same step.
        group.setOnCheckedChangeListener((g, id) -> {
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == id) {
                    prefs.edit().putString(P_ASPECT, ASPECT_KEYS[i]).apply();
                    custom.setVisibility(ASPECT_KEYS[i].equals("custom")
                            ? View.VISIBLE : View.GONE);
                }
            }
        });
        body.addView(group);
        body.addView(custom);
    }

    /**
     * Gives each radio the next id from the counter. RadioGroup tracks its checked button by id,
     * and callers map checked ids back to their buttons.
     */
    private RadioButton radio(String text, int index) {
        RadioButton button = new RadioButton(this);
        button.setText(text);
        button.setTextColor(0xFFFFFFFF);
        button.setId(nextId++);
        button.setPadding(dp(4), dp(6), dp(16), dp(6));
        return button;
    }

    /**
     * Accent header marked as an accessibility heading, so screen readers can jump between
     * sections.
     */
    private TextView section(String text) {
        TextView tv = label(text, 18, 0xFF70CFC3);
        tv.setAccessibilityHeading(true);
        tv.setPadding(0, dp(16), 0, dp(4));
        return tv;
    }

    /**
     * Starts at 1000 and only increases, so every radio in this activity gets a distinct id, even
     * across screen rebuilds.
     */
    private int nextId = 1000;

    /**
     * Switch bound to one boolean preference; its initial state is the stored value, or defaultOn
     * when unset.
     */
    private android.widget.Switch toggle(String text, final String key,
                                         boolean defaultOn) {
        android.widget.Switch sw = new android.widget.Switch(this);
        sw.setText(text);
        sw.setTextColor(0xFFFFFFFF);
        sw.setChecked(prefs.getBoolean(key, defaultOn));
        sw.setPadding(0, dp(8), 0, dp(8));
        sw.setOnCheckedChangeListener((buttonView, isChecked) ->
                prefs.edit().putBoolean(key, isChecked).apply());
        return sw;
    }

    /**
     * Returns the stored rate only when it is 60 or 120 and hasFrameRate allows it. Any other
     * stored value, such as 120 here or a stray 45, is rewritten to 30 and 30 is returned. Reading
     * the rate therefore also repairs the preference.
     */
    private int selectedFrameRate() {
        int requested = prefs.getInt(P_RATE, 30);
        if ((requested == 60 || requested == 120)
                && hasFrameRate(requested)) {
            return requested;
        }
        if (requested != 30) {
            prefs.edit().putInt(P_RATE, 30).apply();
        }
        return 30;
    }

    /**
     * Rates that are not available are still listed, but disabled and with a suffix.
     */
    private RadioButton optionalRate(String text, int frameRate) {
        boolean available = hasFrameRate(frameRate);
        RadioButton button = radio(available ? text
                : text + " (not installed in this build)", frameRate);
        button.setEnabled(available);
        return button;
    }

    /**
     * Resolves the stored id through GpuDrivers.find. An id that no longer resolves is cleared, so
     * later reads go straight to the system driver.
     */
    private GpuDrivers.Driver selectedDriver() {
        String id = prefs.getString(P_GPU_DRIVER, "");
        if (id.isEmpty()) {
            return null;
        }
        GpuDrivers.Driver driver = GpuDrivers.find(this, id);
        if (driver == null) {
            selectDriver(null);
        }
        return driver;
    }

    private void selectDriver(GpuDrivers.Driver driver) {
        prefs.edit()
                .putString(P_GPU_DRIVER,
                        driver == null ? "" : driver.id)
                .apply();
    }

    private Button driverButton(
            LinearLayout body, String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setOnClickListener(v -> action.run());
        body.addView(button);
        return button;
    }

    /**
     * Works only after buildUi has created the driver section and Play. While a worker runs, the
     * status shows progress and the selection is not read.
     */
    private void refreshDriverSection() {
        boolean installing = driverWorker != null;
        GpuDrivers.Driver driver = installing
                ? null : selectedDriver();
        driverStatus.setText(installing
                ? "Installing GPU driver\u2026"
                : driver == null ? SYSTEM_DRIVER : driver.label());
        // Play is recomputed from all three busy sources because refreshBuildTransferButtons also
        // controls it.
        play.setEnabled(!installing && !BUILD_CACHE_BUSY.get()
                && !PACKAGE_BUSY.get());
        chooseDriver.setEnabled(!installing);
        importDriver.setEnabled(!installing);
        fetchDriver.setEnabled(!installing);
    }

    /**
     * Entry 0 is the system driver, so each list index is one more than the drivers index: with
     * two drivers and the second one selected, checked is 2. Choosing writes the preference at
     * once and closes the dialog.
     */
    private void showDriverChooser() {
        GpuDrivers.Driver selected = selectedDriver();
        List<GpuDrivers.Driver> drivers =
                GpuDrivers.list(this);
        String[] labels = new String[drivers.size() + 1];
        labels[0] = SYSTEM_DRIVER;
        int checked = 0;
        for (int i = 0; i < drivers.size(); i++) {
            GpuDrivers.Driver candidate = drivers.get(i);
            labels[i + 1] = candidate.label();
            if (selected != null
                    && candidate.id.equals(selected.id)) {
                checked = i + 1;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle("Choose GPU driver")
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    selectDriver(which == 0 ? null
                            : drivers.get(which - 1));
                    refreshDriverSection();
                    dialog.dismiss();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Asks before calling installDriver with null, which selects the download path instead of a
     * picked ZIP.
     */
    private void confirmTurnipFetch() {
        new AlertDialog.Builder(this)
                .setTitle("Fetch Turnip v27 R2")
                .setMessage("Download DriverSmith's Turnip v27 R2 from GitHub? "
                        + "The ZIP contains native GPU driver code that "
                        + "Gravity Rush will use on the next Play.")
                .setPositiveButton("Fetch",
                        (dialog, which) -> installDriver(null))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Installs a driver on gr-driver-install: a null Uri downloads through GpuDrivers, and a
     * non-null Uri reads a picked ZIP. Does nothing while a worker runs or when the driver section
     * was never built. Success makes the new driver the selected one; failure shows the exception
     * message, or its class name when there is none. driverWorker is set before
     * refreshDriverSection so the buttons disable first, and it is cleared on the UI thread even
     * when the activity is finishing.
     */
    private void installDriver(Uri driverZip) {
        if (driverWorker != null || driverStatus == null) {
            return;
        }
        driverWorker = new Thread(() -> {
            GpuDrivers.Driver installed = null;
            String failure = null;
            try {
                if (driverZip == null) {
                    installed = GpuDrivers.fetchTurnipR2(
                            getApplicationContext());
                } else {
                    try (InputStream input =
                                 getContentResolver().openInputStream(
                                         driverZip)) {
                        // openInputStream can return null, which is treated like a failed open.
                        if (input == null) {
                            throw new IOException("The document provider "
                                    + "could not open the ZIP.");
                        }
                        installed = GpuDrivers.install(
                                getApplicationContext(), input);
                    }
                }
            } catch (IOException | SecurityException e) {
                failure = e.getMessage() == null
                        ? e.getClass().getSimpleName()
                        : e.getMessage();
            }
            GpuDrivers.Driver result = installed;
            String error = failure;
            runOnUiThread(() -> {
                driverWorker = null;
                if (!isFinishing() && !isDestroyed()) {
                    if (error == null) {
                        selectDriver(result);
                    }
                    refreshDriverSection();
                    if (error != null) {
                        showMessage("Could not install GPU driver", error);
                    }
                }
            });
        }, "gr-driver-install");
        refreshDriverSection();
        driverWorker.start();
    }

    /**
     * Stops the work tied to this instance. It interrupts the driver worker, cancels a running
     * game build and flags the package import through cancelFlag. A compiled-build transfer is
     * cancelled only when this instance is its current launcher.
     */
    @Override
    protected void onDestroy() {
        Thread worker = driverWorker;
        if (worker != null) {
            worker.interrupt();
        }
        GameBuild activeBuild = gameBuild;
        if (activeBuild != null) {
            activeBuild.cancel();
        }
        BuildTransferOperation transfer = BuildTransferOperation.active;
        // Compared through the weak reference, so a transfer already reattached to another
        // instance is left running.
        if (transfer != null && transfer.launcher.get() == this) {
            BuildTransferOperation.active.cancelled = true;
            BuildTransferOperation.active.launcher.clear();
        }
        cancelFlag = true;
        super.onDestroy();
    }

    /**
     * Writes the current preferences as KEY=value lines to gr_settings.txt, replacing its
     * contents. Floats use two decimals in Locale.US so no decimal comma appears; for instance,
     * stick 140 and steer 30 give GR_STICK_MULT=1.40 and GR_SLIDE_STEER=0.30. GR_ASPECT is left
     * out when aspectValue is empty, and GXM_PROFILE appears only when detailed logging is on.
     * Without external storage nothing is written, and write errors are ignored.
     */
    private void writeSettingsFile() {
        File external = getExternalFilesDir(null);
        if (external == null) {
            return;
        }
        StringBuilder out = new StringBuilder();
        out.append("# written by the launcher settings screen; "
                + "gr_env.txt overrides these\n");
        out.append(String.format(Locale.US, "GR_SCALE=%.2f\n",
                prefs.getFloat(P_SCALE, 2.0f)));
        out.append(String.format(Locale.US, "GR_STICK_MULT=%.2f\n",
                prefs.getInt(P_STICK, 140) / 100.0f));
        out.append(String.format(Locale.US, "GR_SLIDE_STEER=%.2f\n",
                prefs.getInt(P_STEER, 0) / 100.0f));
        out.append(String.format(Locale.US,
                "GR_SLIDE_TILT_DEG=%d\n",
                prefs.getInt(P_TILT, 35)));
        out.append("GR_PS4_CONTROLS=")
                .append(prefs.getBoolean(P_PS4, true) ? 1 : 0).append('\n');
        out.append("GR_WIDESCREEN=1\n");
        String aspect = aspectValue();
        if (!aspect.isEmpty()) {
            out.append("GR_ASPECT=").append(aspect).append('\n');
        }
        // selectedFrameRate may rewrite an unavailable stored rate to 30 before it is written.
        out.append("GR_FRAMERATE=")
                .append(selectedFrameRate()).append('\n');
        if (prefs.getBoolean(P_PERF, false)) {
            out.append("GXM_PROFILE=1\n");
        }
        try (FileWriter writer =
                     new FileWriter(new File(external, "gr_settings.txt"))) {
            writer.write(out.toString());
        } catch (IOException ignored) {
        }
    }

    /**
     * Every path to the import screen ends at the dump-choice screen.
     */
    private void buildImportUi() {
        // No work runs on the import screen, so the display may sleep again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        buildDumpImportUi();
    }

    /** Advanced import from a local PKG, license, and Vita key bundle. */
    private void buildPkgImportUi() {
        // setupActive follows whether setup is still pending, so the guide's back handling applies
        // only to first-time users.
        setupActive = !prefs.getBoolean(P_SETUP_COMPLETE, false);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF101820);
        scroll.setFillViewport(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(24), dp(24), dp(24));
        scroll.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        root.addView(label("Import a game package", 26, 0xFFFFFFFF));
        TextView info = label("You need your own Gravity Rush PKG and "
                + "its matching license. Only PCSA00011 version 01.01 "
                + "is supported.", 13, 0xFFA0AEC0);
        info.setPadding(0, 0, 0, dp(12));
        root.addView(info);

        root.addView(section("1. Game package"));
        Button pkgButton = new Button(this);
        pkgButton.setText("Choose game PKG");
        pkgButton.setAllCaps(false);
        pkgButton.setOnClickListener(v -> openPicker(REQ_PKG));
        root.addView(pkgButton,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        pkgLabel = label(pkgUri != null
                ? "Selected: " + displayName(pkgUri)
                : "No file selected", 13, 0xFFA0AEC0);
        root.addView(pkgLabel);

        root.addView(section("2. License"));
        hint(root, "Choose a work.bin / .rif file OR paste its zRIF text below.");
        // Carries typed zRIF text over when the form is rebuilt in the same instance, for example
        // after a failed import; after recreation the text comes from the saved bundle instead.
        EditText previousZrif = zrifField;
        zrifField = new EditText(this);
        zrifField.setHint("zRIF text \u00b7 Leave blank if using a license file");
        zrifField.setTextColor(0xFFFFFFFF);
        zrifField.setHintTextColor(0xFFA0AEC0);
        zrifField.setInputType(android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | android.text.InputType.TYPE_CLASS_TEXT);
        zrifField.setMinLines(2);
        zrifField.setMaxLines(4);
        if (previousZrif != null) {
            zrifField.setText(previousZrif.getText());
        }
        root.addView(zrifField);

        LinearLayout licenseButtons = new LinearLayout(this);
        licenseButtons.setOrientation(LinearLayout.HORIZONTAL);
        Button pasteButton = new Button(this);
        pasteButton.setText("Paste");
        pasteButton.setAllCaps(false);
        pasteButton.setOnClickListener(v -> {
            ClipboardManager clipboard =
                    (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Checks the clip count before reading item 0; the text is trimmed before it goes into
            // the field.
            if (clipboard != null && clipboard.hasPrimaryClip()
                    && clipboard.getPrimaryClip().getItemCount() > 0) {
                CharSequence text =
                        clipboard.getPrimaryClip().getItemAt(0).coerceToText(this);
                zrifField.setText(text == null ? "" : text.toString().trim());
            }
        });
        Button licenseButton = new Button(this);
        licenseButton.setText("Pick work.bin / .rif file");
        licenseButton.setAllCaps(false);
        licenseButton.setOnClickListener(v -> openPicker(REQ_LIC));
        licenseButtons.addView(pasteButton);
        licenseButtons.addView(licenseButton);
        root.addView(licenseButtons);
        licLabel = label(licenseUri != null
                ? "License file: " + displayName(licenseUri) : "", 13,
                0xFFA0AEC0);
        root.addView(licLabel);

        root.addView(section("3. Decryption keys"));
        hint(root, "First import? Use Download Vita3K sources and import below. "
                + "Have a local .grkeys file? Choose it here instead.");
        Button keysButton = new Button(this);
        keysButton.setText("Choose Vita key bundle");
        keysButton.setAllCaps(false);
        keysButton.setOnClickListener(v -> openPicker(REQ_VITA_KEYS));
        root.addView(keysButton);
        // The label tells which key source the import will use: a picked bundle, the cached file,
        // or none.
        keysLabel = label(keysUri != null ? "Key bundle selected"
                        : vitaKeyCache().isFile()
                        ? "Cached keys ready \u00b7 Start import works offline"
                        : "No local keys \u00b7 Use the download option below",
                13, 0xFFA0AEC0);
        root.addView(keysLabel);

        root.addView(section("4. Import"));
        startBtn = new Button(this);
        startBtn.setText("Start import");
        startBtn.setAllCaps(false);
        startBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        startBtn.setOnClickListener(v -> startImport(false));
        LinearLayout.LayoutParams startParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(60));
        startParams.topMargin = dp(20);
        root.addView(startBtn, startParams);
        // Start import needs a key source, so it stays hidden until a bundle is picked or cached
        // keys exist; the download button is always shown.
        if (keysUri == null && !vitaKeyCache().isFile()) {
            startBtn.setVisibility(View.GONE);
        }

        Button downloadButton = new Button(this);
        downloadButton.setText("Download Vita3K sources and import");
        downloadButton.setAllCaps(false);
        downloadButton.setOnClickListener(v -> startImport(true));
        root.addView(downloadButton,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));

        Button backButton = new Button(this);
        backButton.setText("Choose another import method");
        backButton.setAllCaps(false);
        backButton.setOnClickListener(v -> buildDumpImportUi());
        root.addView(backButton);

        TextView space = label("Needs about 4 GB of free space while importing "
                + "(about 1.6 GB remain afterwards). Importing takes a few minutes; "
                + "keep the app open and the screen on. Only Gravity Rush "
                + "(PCSA00011, version 01.01) is supported.", 12, 0xFFA0AEC0);
        space.setPadding(0, dp(16), 0, 0);
        root.addView(space);
        addUpdateButton(root);
        setContentView(scroll);
    }

    /**
     * Opens a generic document picker; the result returns to onActivityResult under requestCode.
     */
    private void openPicker(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, requestCode);
    }

    /**
     * Prefers the provider's display name and falls back to the Uri's last path segment when the
     * query fails or returns no row.
     */
    private String displayName(Uri uri) {
        String name = uri.getLastPathSegment();
        try (Cursor cursor = getContentResolver().query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception ignored) {
        }
        return name;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        if (requestCode == REQ_BUILD_IN || requestCode == REQ_BUILD_OUT) {
            startBuildTransfer(uri, requestCode == REQ_BUILD_OUT);
        } else if (requestCode == REQ_DECRYPTED_ZIP) {
            importDump(uri);
        } else if (requestCode == REQ_VITA_KEYS) {
            // Picking a bundle reveals Start import, which is hidden while there is no key source.
            keysUri = uri;
            if (keysLabel != null) {
                keysLabel.setText("Key bundle selected");
            }
            if (startBtn != null) {
                startBtn.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == REQ_DRIVER_ZIP) {
            installDriver(uri);
        } else if (requestCode == REQ_SAVE_TREE || requestCode == REQ_SAVE_ZIP
                || requestCode == REQ_SAVE_OUT) {
            runSaveTransfer(requestCode, uri);
        } else if (requestCode == REQ_PKG) {
            pkgUri = uri;
            if (pkgLabel != null) {
                pkgLabel.setText("Selected: " + displayName(uri));
            }
        } else if (requestCode == REQ_LIC) {
            licenseUri = uri;
            if (licLabel != null) {
                licLabel.setText("License file: " + displayName(uri));
            }
        }
    }

    /**
     * Runs a save import or export on a plain thread and shows the result in a dialog. A folder is
     * listed through the document tree. A ZIP is copied into the cache first, and that copy is
     * deleted in finally whatever the outcome. Any exception becomes the failure text: its
     * message, or its string form when the message is null.
     */
    private void runSaveTransfer(final int op, final Uri uri) {
        Toast.makeText(this, op == REQ_SAVE_OUT
                        ? "Exporting save..." : "Importing save...",
                Toast.LENGTH_SHORT).show();
        final File base = new File(filesDir);
        new Thread(() -> {
            String message;
            boolean ok;
            File temp = null;
            try {
                if (op == REQ_SAVE_OUT) {
                    message = SaveTransfer.exportSave(
                            getContentResolver(), base, uri);
                } else if (op == REQ_SAVE_TREE) {
                    message = SaveTransfer.importSave(SaveTransfer.listTree(
                            getContentResolver(), uri), base);
                } else {
                    // Copy the picked ZIP to the app cache so ZipFile can
                    // read it.
                    temp = SaveTransfer.copyToCache(
                            getContentResolver(), uri, getCacheDir());
                    try (ZipFile zip = new ZipFile(temp)) {
                        message = SaveTransfer.importSave(
                                SaveTransfer.listZip(zip), base);
                    }
                }
                ok = true;
            } catch (Exception e) {
                message = e.getMessage() != null ? e.getMessage()
                        : String.valueOf(e);
                ok = false;
            } finally {
                if (temp != null) {
                    // Always delete the cached copy.
                    temp.delete();
                }
            }
            String resultMessage = message;
            boolean success = ok;
            runOnUiThread(() -> showMessage(op == REQ_SAVE_OUT
                            ? (success ? "Save exported" : "Export failed")
                            : (success ? "Save imported" : "Import failed"),
                    resultMessage));
        }).start();
    }

    private void showMessage(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title).setMessage(message)
                .setPositiveButton("OK", null).show();
    }

    /**
     * Returns true after explaining the reason when a game build or compiled-build transfer holds
     * the cache; callers stop on true. The transfer message takes priority because a transfer also
     * sets BUILD_CACHE_BUSY.
     */
    private boolean rejectBuildCacheWork() {
        if (!BUILD_CACHE_BUSY.get() && BuildTransferOperation.active == null) {
            return false;
        }
        showMessage("Compiled build busy",
                BuildTransferOperation.active != null
                        ? "Wait for the compiled build transfer to finish, "
                        + "or use Cancel to stop it."
                        : "Wait for the game build to finish, "
                        + "or use Cancel to stop it.");
        return true;
    }

    /**
     * Play and both transfer buttons share one busy rule: any cache lock, transfer, package lock
     * or import, plus a running driver install.
     */
    private void refreshBuildTransferButtons() {
        boolean busy = BUILD_CACHE_BUSY.get()
                || BuildTransferOperation.active != null
                || PACKAGE_BUSY.get() || importing;
        if (play != null) {
            play.setEnabled(!busy && driverWorker == null);
        }
        if (importCompiledBuild != null) {
            importCompiledBuild.setEnabled(!busy && driverWorker == null);
        }
        if (exportCompiledBuild != null) {
            exportCompiledBuild.setEnabled(!busy && driverWorker == null);
        }
    }

    /**
     * Only the import direction asks for confirmation; export goes straight to the picker.
     */
    private void confirmBuildImport() {
        if (rejectBuildCacheWork()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Import compiled build ZIP?")
                .setMessage("This ZIP contains native game code that will "
                        + "run on your device. Only import your own export "
                        + "or one from someone you trust. File hashes detect "
                        + "corruption, not whether code is safe.\n\nThe "
                        + "cache must match this app's build version. "
                        + "Game data and saves are separate, and "
                        + "device GPU drivers are not copied.")
                .setPositiveButton("Choose trusted ZIP",
                        (dialog, which) -> pickBuildTransfer(false))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Checks the lock here before opening the picker, and startBuildTransfer checks again once a
     * file is picked.
     */
    private void pickBuildTransfer(boolean export) {
        if (rejectBuildCacheWork()) {
            return;
        }
        Intent intent = new Intent(export
                ? Intent.ACTION_CREATE_DOCUMENT
                : Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        if (export) {
            intent.putExtra(Intent.EXTRA_TITLE,
                    "gravity_rush_compiled_build.zip");
        }
        int requestCode = export ? REQ_BUILD_OUT : REQ_BUILD_IN;
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException missing) {
            showMessage("File picker unavailable",
                    "Install or enable a document provider, then try again.");
        }
    }

    /**
     * Ties the operation to this instance and draws its progress screen. Cancel only sets the
     * cancelled flag, which the transfer polls through its supplier. A recreated activity also
     * calls this, so it shows the last recorded progress text, or Cancelling, instead of the
     * default.
     */
    private void showBuildTransferUi(BuildTransferOperation operation) {
        operation.launcher = new java.lang.ref.WeakReference<>(this);
        buildProgressUi(operation.exporting
                        ? "Exporting compiled build"
                        : "Importing compiled build",
                () -> operation.cancelled = true);
        progressBar.setIndeterminate(true);
        progressText.setText(operation.cancelled
                ? "Cancelling..." : operation.progress);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Chooses the screen to return to after a transfer, using the same order as onCreate but
     * without the skip-to-game case.
     */
    private void restoreAfterBuildTransfer() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (!hasGameData()) {
            buildImportUi();
        } else if (!prefs.getBoolean(P_SETUP_COMPLETE, false)) {
            showSetupStep(prefs.getInt(P_SETUP_STEP, 1));
        } else {
            buildUi();
        }
    }

    /**
     * Validates the request, then claims BUILD_CACHE_BUSY with compareAndSet, so only one caller
     * can own it; a caller that loses shows the busy message. The operation is stored in
     * BuildTransferOperation.active before the thread starts, so recreation and Back can see it.
     */
    private void startBuildTransfer(Uri uri, boolean export) {
        if (rejectBuildCacheWork()) {
            return;
        }
        if (PACKAGE_BUSY.get() || importing || driverWorker != null) {
            showMessage("Import in progress",
                    "Wait for the current import to finish before "
                            + "transferring a compiled build.");
            return;
        }
        if (!hasGameData()) {
            showMessage("Import game data first",
                    "Install your game data before transferring "
                            + "compiled game code and shaders.");
            return;
        }
        if (!BUILD_CACHE_BUSY.compareAndSet(false, true)) {
            rejectBuildCacheWork();
            return;
        }

        BuildTransferOperation operation = new BuildTransferOperation(
                export);
        BuildTransferOperation.active = operation;
        showBuildTransferUi(operation);
        Context app = getApplicationContext();
        new Thread(() -> runBuildTransfer(app, uri, operation),
                "gr-build-transfer").start();
    }

    /**
     * Static, so the worker keeps no strong reference to an activity and reaches the UI only
     * through operation.launcher. Progress is stored on the operation and drawn only while a live
     * launcher exists and the transfer is not cancelled. BUILD_CACHE_BUSY is always released in
     * finally. Afterwards the operation is cleared on the main thread, and the launcher redraws
     * its normal screen and reports failure, success or a cancelled export; a cancelled import
     * shows nothing.
     */
    private static void runBuildTransfer(
            Context app, Uri uri, BuildTransferOperation operation) {
        Handler main = new Handler(Looper.getMainLooper());
        java.util.function.Consumer<String> publish = progress ->
                main.post(() -> {
                    operation.progress = progress;
                    LauncherActivity launcher =
                            operation.launcher.get();
                    if (launcher != null && !operation.cancelled
                            && !launcher.isFinishing()
                            && !launcher.isDestroyed()) {
                        launcher.progressText.setText(progress);
                    }
                });

        String failure = null;
        boolean succeeded = false;
        try {
            // A cancel that arrived before the thread began skips the work entirely.
            if (operation.cancelled) {
                throw new CancellationException();
            }
            if (operation.exporting) {
                try (OutputStream output = app.getContentResolver()
                        .openOutputStream(uri, "wt")) {
                    if (output == null) {
                        throw new IOException("The document provider could "
                                + "not open the export file.");
                    }
                    GameBuildTransfer.exportBuild(app, output,
                            () -> operation.cancelled, publish);
                }
            } else {
                try (InputStream input = app.getContentResolver()
                        .openInputStream(uri)) {
                    if (input == null) {
                        throw new IOException("The document provider could "
                                + "not open the ZIP.");
                    }
                    GameBuildTransfer.importBuild(app, input,
                            () -> operation.cancelled, publish);
                }
            }
            succeeded = true;
        } catch (CancellationException cancelled) {
            // The UI requested this; reporting it as a failure would be noise.
        } catch (IOException | IllegalArgumentException
                | SecurityException e) {
            failure = e.getMessage() == null
                    ? e.getClass().getSimpleName() : e.getMessage();
        } finally {
            BUILD_CACHE_BUSY.set(false);
        }

        String error = failure;
        boolean success = succeeded;
        main.post(() -> {
            // Clears active only while it still refers to this operation.
            if (BuildTransferOperation.active == operation) {
                BuildTransferOperation.active = null;
            }
            LauncherActivity launcher = operation.launcher.get();
            operation.launcher.clear();
            if (launcher == null || launcher.isFinishing()
                    || launcher.isDestroyed()) {
                return;
            }
            launcher.restoreAfterBuildTransfer();
            if (error != null) {
                launcher.showMessage(operation.exporting
                                ? "Could not export compiled build"
                                : "Could not import compiled build",
                        error + (operation.exporting
                                ? "\n\nDelete the incomplete export ZIP "
                                + "before trying again." : ""));
            } else if (success) {
                launcher.showMessage(operation.exporting
                                ? "Compiled build exported"
                                : "Compatible compiled build ready",
                        operation.exporting
                                ? "The ZIP contains compiled game "
                                + "code and shaders. Move game data and saves "
                                + "separately. Only share it with someone "
                                + "who trusts you."
                                : "Compatible compiled game code and shaders "
                                + "are ready. Your settings and saves are "
                                + "unchanged. Press Play when you're "
                                + "ready.");
            } else if (operation.exporting) {
                launcher.showMessage("Export cancelled",
                        "Delete the incomplete export ZIP before trying again.");
            }
        });
    }

    /**
     * Validates the form, claims PACKAGE_BUSY and runs the package import on gr-import. Checks run
     * in order: cache work or an import already running, no package, no key source unless
     * downloading, then neither a license file nor zRIF text. On success the picks are cleared and
     * the user moves on. On failure the form is rebuilt with the zRIF text kept, and any error is
     * shown; a cancel reports nothing.
     */
    private void startImport(boolean downloadVitaKeys) {
        if (rejectBuildCacheWork() || importing) {
            return;
        }
        if (pkgUri == null) {
            showMessage("No package", "Choose the game's PKG file in step 1 first.");
            return;
        }
        if (!downloadVitaKeys && keysUri == null
                && !vitaKeyCache().isFile()) {
            showMessage("No Vita key bundle", "Choose a local key bundle or use Download Vita3K sources and import.");
            return;
        }
        String zrif = zrifField.getText().toString().trim();
        if (licenseUri == null && zrif.isEmpty()) {
            showMessage("No license", "Paste the zRIF text or pick the work.bin / .rif file.");
            return;
        }
        if (!PACKAGE_BUSY.compareAndSet(false, true)) {
            showMessage("Import in progress",
                    "Wait for the previous package import to finish.");
            return;
        }

        // The zRIF text was already read into a local, because the progress screen replaces the
        // form.
        buildProgressUi("Importing Gravity Rush", () -> cancelFlag = true);
        importing = true;
        cancelFlag = false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final Uri pkg = pkgUri;
        final Uri keys = keysUri;
        new Thread(() -> {
            String error = null;
            boolean ok = false;
            // Maps stage reports onto the 0..1000 bar: stage 1 fills 0..500, stage 2 fills
            // 500..1000 and stage 3 sets 1000. part is done*1000/total in long arithmetic. For
            // done 250 of 1000, part is 250, so stage 1 shows bar 125 at 25% and stage 2 shows bar
            // 625 at 25%. Each report returns cancelFlag to the importer.
            GameImporter.Listener listener = (stage, done, total, detail) -> {
                int part = total > 0 ? (int) (done * 1000L / total) : 0;
                final int bar;
                final String text;
                switch (stage) {
                    case 1:
                        bar = part / 2;
                        text = "Copying game files... " + (part / 10) + "%\n" + detail;
                        break;
                    case 2:
                        bar = 500 + part / 2;
                        text = "Decrypting game data... " + (part / 10) + "%\n" + detail;
                        break;
                    case 3:
                        bar = 1000;
                        text = "Finishing...";
                        break;
                    default:
                        bar = 0;
                        text = "Preparing...";
                        break;
                }
                runOnUiThread(() -> {
                    if (!cancelFlag && !isFinishing() && !isDestroyed()) {
                        progressBar.setProgress(bar);
                        progressText.setText(text);
                    }
                });
                return cancelFlag;
            };
            try (ParcelFileDescriptor pfd =
                         getContentResolver().openFileDescriptor(pkg, "r")) {
                if (pfd == null) {
                    throw new IOException("The file provider refused access to the package.");
                }
                // A size of 0 or less means the provider could not report the length, which the
                // space check and import both need.
                long size = pfd.getStatSize();
                if (size <= 0) {
                    throw new IOException("Cannot read the package. Copy it to internal storage "
                            + "and select that copy.");
                }
                // At most 8192 bytes of the license file are read; a longer file is cut at that
                // length.
                byte[] work = null;
                if (licenseUri != null) {
                    try (InputStream stream =
                                 getContentResolver().openInputStream(licenseUri)) {
                        if (stream == null) {
                            throw new IOException("Cannot open the license file.");
                        }
                        byte[] bytes = new byte[8192];
                        int count = 0;
                        while (count < bytes.length) {
                            int read = stream.read(bytes, count, bytes.length - count);
                            if (read <= 0) {
                                break;
                            }
                            count += read;
                        }
                        work = Arrays.copyOf(bytes, count);
                    }
                }
                // A file of 0x100 to 0x400 bytes inclusive is passed as binary license data.
                // Otherwise, when no zRIF text was typed, its bytes are read as ASCII text and
                // trimmed, so a text file holding zRIF also works. Typed text takes priority over
                // such a file.
                byte[] rif = work != null && work.length >= 0x100
                        && work.length <= 0x400 ? work : null;
                String license = rif == null && zrif.isEmpty() && work != null
                        ? new String(work, StandardCharsets.US_ASCII).trim()
                        : zrif;
                // Neither binary data nor text remains, for example from a 50-byte file of spaces.
                if (rif == null && license.isEmpty()) {
                    throw new IOException("The selected license is empty.");
                }
                if (cancelFlag) {
                    throw new CancellationException();
                }

                File base = new File(filesDir);
                // Clear leftover package staging before checking free space.
                DecryptedDump.reclaimPackageStages(base.toPath());
                long free = base.getUsableSpace();
                // Needs the package size plus one sixteenth plus 200 MiB. A 3,000,000,000-byte
                // package needs 3,000,000,000 + 187,500,000 + 209,715,200 = 3,397,215,200 bytes,
                // reported as about 3.4 GB.
                long required = size + (size >> 4) + (200L << 20);
                if (free < required) {
                    throw new IOException(String.format(Locale.US,
                            "Importing needs about %.1f GB free, only %.1f GB available.",
                            required / 1e9, free / 1e9));
                }
                // An empty license string is passed as null.
                importBootstrapPackage(pfd, size, license.isEmpty() ? null : license,
                        rif, keys, downloadVitaKeys, listener);
                ok = true;
            } catch (CancellationException cancelled) {
                // The UI has requested this; do not report it as an error.
            } catch (IOException | SecurityException e) {
                error = e.getMessage() != null ? e.getMessage()
                        : e.getClass().getSimpleName();
            } finally {
                // Released in finally, so the lock never outlives the worker, whatever the
                // outcome.
                PACKAGE_BUSY.set(false);
            }

            String message = error;
            boolean success = ok;
            runOnUiThread(() -> {
                // Cleared before the lifecycle check, so a finished import never leaves the flag
                // set.
                importing = false;
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (success) {
                    // Success clears all picks, so a later visit to the form starts empty.
                    pkgUri = licenseUri = keysUri = null;
                    Toast.makeText(this, "Game imported. You can delete the .pkg now.",
                            Toast.LENGTH_LONG).show();
                    afterGameImport();
                } else {
                    buildPkgImportUi();
                    if (message != null) {
                        showMessage("Import failed", message);
                    }
                }
            });
        }, "gr-import").start();
    }

    /** Decrypts the package into a staging directory and publishes it. */
    private void importBootstrapPackage(ParcelFileDescriptor packageFd,
                                        long packageSize,
                                        String zrif, byte[] packageRif,
                                        Uri keysUri, boolean downloadKeys,
                                        GameImporter.Listener listener)
            throws IOException {
        Path gameRoot = new File(filesDir).toPath();
        // Stage on the same filesystem as the final root.
        Path staging = java.nio.file.Files.createTempDirectory(
                gameRoot, "pkg-import-");
        try {
            // Downloaded keys come from VitaKeyDownload, which polls cancelFlag and reports status
            // to the progress text. Otherwise readKeyBundle reads the picked bundle, or the cached
            // file when none was picked.
            byte[] vitaKeys = downloadKeys
                    ? VitaKeyDownload.download(
                    () -> cancelFlag, LauncherActivity.this::showImportStatus)
                    : readKeyBundle(keysUri);
            try {
                if (cancelFlag) {
                    throw new CancellationException();
                }
                // GameImporter.run writes into staging; publishPackage then moves that staging
                // directory's result into gameRoot, polling the same cancel flag.
                GameImporter.run(packageFd.getFd(), packageSize, zrif,
                        packageRif, vitaKeys, staging.toString(), listener);
                DecryptedDump.publishPackage(gameRoot, staging,
                        () -> cancelFlag, LauncherActivity.this::showImportStatus);
                // Only downloaded keys are cached, and only after the package has been published;
                // a picked bundle is never copied.
                if (downloadKeys) {
                    cacheVitaKeys(vitaKeys);
                }
            } finally {
                // The key bytes are zeroed whether the import succeeds, fails or is cancelled.
                Arrays.fill(vitaKeys, (byte) 0);
            }
        } finally {
            // Staging is removed on every path, including cancellation and errors.
            DecryptedDump.remove(staging);
        }
    }

    /**
     * Callable from worker threads: it posts to the UI thread and drops the text once cancel is
     * requested, so Cancelling stays visible.
     */
    private void showImportStatus(String message) {
        runOnUiThread(() -> {
            if (!cancelFlag && !isFinishing() && !isDestroyed()) {
                progressText.setText(message);
            }
        });
    }

    /**
     * Kept in the no-backup directory, so the cached keys stay out of device backups.
     */
    private File vitaKeyCache() {
        return new File(getNoBackupFilesDir(), VITA_KEY_CACHE);
    }

    /**
     * AtomicFile writes to a side file and commits on finishWrite, so a failed write leaves any
     * previous cache in place. Failures are only logged, because this runs after the package was
     * published.
     */
    private void cacheVitaKeys(byte[] vitaKeys) {
        AtomicFile cache = new AtomicFile(vitaKeyCache());
        FileOutputStream output = null;
        try {
            output = cache.startWrite();
            output.write(vitaKeys);
            cache.finishWrite(output);
        } catch (IOException failure) {
            cache.failWrite(output);
            android.util.Log.w("MibeVan", "Could not cache Vita keys",
                    failure);
        }
    }

    /**
     * Reads the picked bundle, or the cached file when uri is null, into a buffer one byte larger
     * than the 8192-byte limit; filling all 8193 bytes means the bundle is too large. Returns a
     * copy sized to the bytes read and zeroes the working buffer in finally, so only the returned
     * array holds the key bytes.
     */
    private byte[] readKeyBundle(Uri uri) throws IOException {
        byte[] bytes = new byte[8193];
        try {
            int count = 0;
            try (InputStream input = uri == null
                    ? new FileInputStream(vitaKeyCache())
                    : getContentResolver().openInputStream(uri)) {
                if (input == null) {
                    throw new IOException(
                            "Cannot open the Vita key bundle.");
                }
                while (count < bytes.length) {
                    int read = input.read(bytes, count, bytes.length - count);
                    if (read == -1) {
                        break;
                    }
                    count += read;
                }
            }
            if (count == bytes.length) {
                throw new IOException(
                        "The Vita key bundle is too large.");
            }
            return Arrays.copyOf(bytes, count);
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * Replaces the screen with a title, a 0..1000 bar, status text and a Cancel button. Cancel
     * runs the given action once and then disables itself. updateButton is dropped because this
     * screen has none.
     */
    private void buildProgressUi(String title, Runnable cancel) {
        updateButton = null;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xFF101820);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(dp(32), dp(24), dp(32), dp(24));
        layout.addView(label(title, 24, 0xFFFFFFFF));
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(1000);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        barParams.topMargin = dp(20);
        layout.addView(progressBar, barParams);
        progressText = label("Preparing...", 14, 0xFFA0AEC0);
        progressText.setPadding(0, dp(12), 0, dp(12));
        layout.addView(progressText);
        Button cancelButton = new Button(this);
        cancelButton.setText("Cancel");
        cancelButton.setAllCaps(false);
        cancelButton.setOnClickListener(v -> {
            cancel.run();
            cancelButton.setEnabled(false);
            progressText.setText("Cancelling...");
        });
        layout.addView(cancelButton);
        setContentView(layout);
    }

    /**
     * Back never leaves while a transfer, build or import is running. On the guide it goes to the
     * previous step, and on the package form before any game data exists it returns to the import
     * choice. Otherwise default handling closes the activity.
     */
    @Override
    public void onBackPressed() {
        // Never abandon installation work already running in the background.
        if (BuildTransferOperation.active != null) {
            Toast.makeText(this,
                    "Transfer in progress. Use Cancel to stop it.",
                    Toast.LENGTH_SHORT).show();
        } else if (gameBuild != null) {
            Toast.makeText(this,
                    "Build in progress. Use Cancel to stop it.",
                    Toast.LENGTH_SHORT).show();
        } else if (importing) {
            Toast.makeText(this, "Import in progress - use Cancel to stop it.",
                    Toast.LENGTH_SHORT).show();
        } else if (setupActive && hasGameData() && setupStep > 1) {
            showSetupStep(setupStep - 1);
        } else if (!hasGameData() && zrifField != null) {
            buildDumpImportUi();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Launches the game when a compiled build exists for the selected rate, passing the rate and
     * any custom driver id, then finishes this activity. Without a build it starts prepareGame,
     * first asking about reuse when GameBuild.canReuseLegacy reports an older build. If a build is
     * already running, nothing happens here.
     */
    private void startGame() {
        if (rejectBuildCacheWork()) {
            return;
        }
        if (PACKAGE_BUSY.get() || importing) {
            showMessage("Import in progress",
                    "Wait for the game import to finish before playing.");
            return;
        }
        if (!hasGameData()) {
            buildImportUi();
            return;
        }
        int frameRate = selectedFrameRate();
        if (GameBuild.find(this, frameRate) != null) {
            Intent intent = new Intent(this, Game30Activity.class);
            // CLEAR_TOP brings a game activity already in the task forward instead of stacking a
            // second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("prepared_fps", frameRate);
            if (GpuDrivers.supportsCustomDrivers(this)) {
                GpuDrivers.Driver selectedDriver =
                        selectedDriver();
                if (selectedDriver != null) {
                    intent.putExtra("gpu_driver_id", selectedDriver.id);
                }
            }
            startActivity(intent);
            finish();
        } else if (gameBuild == null) {
            if (GameBuild.canReuseLegacy(this)) {
                if (play == null || !play.isAttachedToWindow()) {
                    // Redraw the main menu before asking a question that
                    // belongs to it rather than to the importer's wizard.
                    buildUi();
                }
                new AlertDialog.Builder(this)
                        .setTitle("Reuse the previous game build?")
                        .setMessage("Choose Reuse only if the saved build came "
                                + "from the compatible Vita3K-source download "
                                + "version of this app. Older builds did not "
                                + "record their inputs. If you are unsure, "
                                + "rebuild.")
                        .setPositiveButton("Reuse",
                                (dialog, which) -> prepareGame(true))
                        .setNeutralButton("Rebuild",
                                (dialog, which) -> prepareGame(false))
                        .setNegativeButton("Cancel", null).show();
            } else {
                prepareGame(false);
            }
        }
        // A running build is launched by prepareGame's success callback.
    }

    /**
     * Delegates to DecryptedDump.isInstalled on filesDir; every screen check calls it afresh
     * rather than caching the answer.
     */
    private boolean hasGameData() {
        return DecryptedDump.isInstalled(new File(filesDir).toPath());
    }

    /**
     * Import choice screen offering a decrypted ZIP or the package form. setupActive follows
     * whether setup is still pending.
     */
    private void buildDumpImportUi() {
        zrifField = null;
        setupActive = !prefs.getBoolean(P_SETUP_COMPLETE, false);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF101820);
        scroll.setFillViewport(true);
        LinearLayout root = column();
        root.setPadding(dp(24), dp(20), dp(24), dp(24));
        scroll.addView(root);
        setupProgress(root, 0);

        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        logo.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams logoParams =
                new LinearLayout.LayoutParams(dp(56), dp(56));
        logoParams.rightMargin = dp(16);
        titleRow.addView(logo, logoParams);

        titleRow.addView(label("Set up Gravity Rush", 28, 0xFFFFFFFF));
        root.addView(titleRow);
        hint(root, "Bring your own copy: PCSA00011 version 01.01. "
                + "We'll help you import it and choose your settings.");

        LinearLayout basicCard = card(root);
        basicCard.addView(section("I have a decrypted ZIP"));
        hint(basicCard, "Contains eboot.bin.elf, Gravite.psarc, and args.txt. No license or Vita keys needed.");
        actionButton(basicCard, "Choose decrypted dump ZIP", true,
                () -> openPicker(REQ_DECRYPTED_ZIP));

        LinearLayout advancedCard = card(root);
        advancedCard.addView(section("I have a PKG + license"));
        hint(advancedCard, "Use your game package and matching work.bin, .rif, or zRIF. "
                + "We'll guide you through decryption.");
        actionButton(advancedCard, "Import PKG + license", false,
                this::buildPkgImportUi);

        root.addView(section("What happens next?"));
        hint(root, "Graphics \u2192 Controls \u2192 Ready. "
                + "First Play builds the game locally. "
                + "No emulator or separate Termux install is needed.");
        addUpdateButton(root);
        setContentView(scroll);
    }

    /**
     * Imports a decrypted dump on gr-dump-import. The expected hash is read from the bundled
     * elf.sha256 asset as 65 ASCII bytes and trimmed, then passed to DecryptedDump.install with
     * the cancel supplier and a status sink. Unlike startImport it does not take PACKAGE_BUSY; the
     * importing flag blocks other work. On failure the import screen is rebuilt and the message
     * shown, while a cancel shows nothing.
     */
    private void importDump(Uri uri) {
        if (rejectBuildCacheWork() || importing) {
            return;
        }
        importing = true;
        cancelFlag = false;
        buildProgressUi("Importing decrypted dump", () -> cancelFlag = true);
        progressBar.setIndeterminate(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        new Thread(() -> {
            String error = null;
            boolean ok = false;
            try (InputStream assets = getAssets().open("elf.sha256");
                 InputStream input = getContentResolver().openInputStream(uri)) {
                if (input == null) {
                    throw new IOException(
                            "The file provider could not open the dump.");
                }
                byte[] expectedBytes = new byte[65];
                // readFully throws EOFException, an IOException, when the asset is shorter than 65
                // bytes, so a short asset is reported as a failure.
                new DataInputStream(assets).readFully(expectedBytes);
                String expected = new String(expectedBytes,
                        StandardCharsets.US_ASCII).trim();
                DecryptedDump.install(input, new File(filesDir).toPath(), expected,
                        () -> cancelFlag, status -> runOnUiThread(() -> {
                            if (!cancelFlag && !isDestroyed()
                                    && !isFinishing()) {
                                progressText.setText(status);
                            }
                        }));
                ok = true;
            } catch (CancellationException cancelled) {
                // The UI requested this; there is nothing to report.
            } catch (IOException | IllegalArgumentException
                    | SecurityException e) {
                error = e.getMessage() != null ? e.getMessage()
                        : e.getClass().getSimpleName();
            }
            boolean success = ok;
            String message = error;
            runOnUiThread(() -> {
                importing = false;
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (success) {
                    afterGameImport();
                } else {
                    buildImportUi();
                }
                if (message != null) {
                    showMessage("Could not import dump", message);
                }
            });
        }, "gr-dump-import").start();
    }

    /**
     * A total of 0 means no measurable progress, so the bar turns indeterminate. Otherwise the
     * bar's maximum follows the step's total; done 30 of total 120 fills a quarter.
     */
    private void showGameBuildProgress(GameBuild.Progress progress) {
        progressText.setText("Step " + progress.step + " of 8\n"
                + progress.detail);
        progressBar.setIndeterminate(progress.total == 0);
        if (progress.total != 0) {
            progressBar.setMax(progress.total);
            progressBar.setProgress(progress.done);
        }
    }

    /**
     * Starts the first-Play build on gr-game-build. gameBuild and BUILD_CACHE_BUSY keep it to one
     * build: compareAndSet claims the lock and finally releases it. Progress is drawn only while
     * this build is current and not cancelled. When the build ends, the resumed launcher's
     * transfer buttons are refreshed. This instance then either launches through startGame, which
     * now finds the build, or returns to settings and shows any failure unless the build was
     * cancelled.
     */
    private void prepareGame(boolean reuseLegacy) {
        if (gameBuild != null
                || rejectBuildCacheWork()) {
            return;
        }
        if (!BUILD_CACHE_BUSY.compareAndSet(false, true)) {
            rejectBuildCacheWork();
            return;
        }

        GameBuild build = new GameBuild();
        gameBuild = build;
        buildProgressUi("Preparing Gravity Rush", build::cancel);
        // Shows step 1 immediately, with an indeterminate bar, before the thread reports anything.
        showGameBuildProgress(new GameBuild.Progress(
                1, 0, 0,
                "Unpacking offline build tools"));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        File eboot = new File(new File(filesDir,
                "decrypted-game"), "eboot.bin.elf");
        new Thread(() -> {
            Context app = getApplicationContext();
            String failure = null;
            boolean succeeded = false;
            try {
                build.run(app, eboot, reuseLegacy,
                        progress -> runOnUiThread(() -> {
                            if (gameBuild == build && !build.isCancelled()
                                    && !isFinishing() && !isDestroyed()) {
                                showGameBuildProgress(progress);
                            }
                        }));
                succeeded = true;
            } catch (CancellationException cancelled) {
                // The button already reported the operation as stopping.
            } catch (IOException | InterruptedException e) {
                failure = e.getMessage() == null
                        ? e.getClass().getSimpleName() : e.getMessage();
            } finally {
                // Release the build lock whatever the outcome.
                BUILD_CACHE_BUSY.set(false);
            }
            String error = failure;
            boolean ready = succeeded;
            runOnUiThread(() -> {
                gameBuild = null;
                LauncherActivity launcher = currentLauncher.get();
                if (launcher != null && !launcher.isFinishing()
                        && !launcher.isDestroyed()) {
                    launcher.refreshBuildTransferButtons();
                }
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (ready && !build.isCancelled()) {
                    startGame();
                } else {
                    buildUi();
                    if (error != null && !build.isCancelled()) {
                        showMessage("Could not build Gravity Rush", error);
                    }
                }
            });
        }, "gr-game-build").start();
    }

    /**
     * Only 60 counts as available, so the 120 option is never listed and selectedFrameRate resets
     * a stored 120 to 30.
     */
    private boolean hasFrameRate(int frameRate) {
        return frameRate == 60;
    }

    static final String P_GPU_DRIVER = "gpu_driver_id";
    /**
     * Process-wide lock held while a package import runs; static so recreated instances see it.
     */
    private static final AtomicBoolean PACKAGE_BUSY =
            new AtomicBoolean();
    private static final String VITA_KEY_CACHE = "vita-import.grkeys";
    /**
     * Process-wide lock held during a game build or a compiled-build transfer, since both work on
     * the same compiled cache.
     */
    private static final AtomicBoolean BUILD_CACHE_BUSY =
            new AtomicBoolean();
    // The one compiled-build transfer running in this process.
    private static final class BuildTransferOperation {
        /**
         * Shared by all threads and instances. Set on the main thread when a transfer starts and
         * cleared by its completion callback.
         */
        static volatile BuildTransferOperation active;

        final boolean exporting;
        /**
         * Set by Cancel or onDestroy on the main thread and polled by the worker through a
         * supplier.
         */
        volatile boolean cancelled;
        /**
         * Last reported text, kept so a recreated launcher can redraw it; written only on the main
         * thread.
         */
        String progress = "Preparing...";
        /**
         * Weak, so a finished activity can be collected while the transfer runs;
         * showBuildTransferUi points it at the current instance.
         */
        java.lang.ref.WeakReference<LauncherActivity> launcher =
                new java.lang.ref.WeakReference<>(null);

        BuildTransferOperation(boolean exporting) {
            this.exporting = exporting;
        }
    }
    /**
     * The build this instance started. While non-null, it stops Back, startGame and prepareGame
     * from starting another.
     */
    private GameBuild gameBuild;
    /**
     * Update state is static so it survives activity recreation; it is read and written on the
     * main thread only, through UPDATE_MAIN or UI callbacks.
     */
    private static BootstrapReleaseCheck.Update updateAvailable;
    /**
     * Downloaded installer file. It is set when a download completes and cleared when the file is
     * found missing.
     */
    private static File preparedUpdate;
    private static String updateNotice;
    private static boolean checkingRelease;
    private static boolean downloading;
    /**
     * Ensures the abandoned-download cleanup runs only on the first check in the process.
     */
    private static boolean checkedUpdateCache;
    /**
     * Tells refreshUpdateUi to show the outcome; set by manual checks and by any check that finds
     * a release.
     */
    private static boolean showCheckResult;
    private static final Handler UPDATE_MAIN =
            new Handler(Looper.getMainLooper());
    /**
     * Launcher currently resumed, used by static callbacks; weak so it never keeps a destroyed
     * activity alive.
     */
    private static java.lang.ref.WeakReference<LauncherActivity> currentLauncher =
            new java.lang.ref.WeakReference<>(null);
    /**
     * Selected settings tab, 0..3. It is kept in instance state and reset to Graphics when setup
     * finishes.
     */
    private int settingsPage;
    }
