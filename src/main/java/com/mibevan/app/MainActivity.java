/*
 * Runs the native game in a NativeActivity and layers Android UI over it: a floating menu button,
 * on-screen touch controls, a performance readout, and dialogs for sharing the log or a CSV,
 * opening settings and quitting. Lifecycle callbacks drive the shared state: onCreate and onResume
 * post overlay creation to the decor view so popups get a window token, `resumed` gates the
 * performance overlay, onPause hides the overlays and clears the game-state hint, and onDestroy
 * unregisters the listeners. Options come from two text files in the external files dir, read by
 * envString and envFlag, and from the "gr_settings" preferences. Each native call is wrapped to
 * swallow UnsatisfiedLinkError, so a missing native symbol does not crash the UI.
 */
package com.mibevan.app;

import android.app.AlertDialog;
import android.app.GameManager;
import android.app.GameState;
import android.app.NativeActivity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class MainActivity extends NativeActivity {
    /**
     * Intent extra read by gpuDriverLoadSpec; an absent or empty value means no driver was
     * requested.
     */
    static final String EXTRA_GPU_DRIVER_ID = "gpu_driver_id";
    /**
     * Intent extra read by preparedGameSpec; only 30 and 60 are accepted.
     */
    static final String EXTRA_PREPARED_FPS = "prepared_fps";
    /**
     * Fallback log name under the external files dir, used by shareLogFile when the native side
     * reports no path.
     */
    private static final String LOG_FILE_NAME = "mibevan.log";

    /**
     * Also reassigned to the performance picker dialog, so the "already showing" check in
     * showGameMenuUi covers the picker too.
     */
    private AlertDialog menuDialog;
    /**
     * Kept so unregisterDisplayRotationListener can remove the same instance in onDestroy.
     */
    private DisplayManager.DisplayListener displayListener;
    private DisplayManager displayManager;
    // On-screen touch controls; in auto mode they are hidden while a gamepad
    // is connected.
    private TouchControls touchControls;
    /**
     * Registered once (the null check in updateTouchControls), then unregistered and cleared in
     * onDestroy.
     */
    private InputManager.InputDeviceListener padListener;
    /**
     * Main-looper handler shared with GamePerformance and used for the overlay's 200 ms retry.
     */
    private final Handler performanceHandler = new Handler(Looper.getMainLooper());
    /**
     * A single stored instance, so removeCallbacks in hidePerformanceOverlay cancels a pending
     * retry; a fresh method reference would not match the posted one.
     */
    private final Runnable showPerformancePopup = this::updatePerformanceOverlay;
    /**
     * Created lazily by gamePerformance(), stopped whenever the overlay hides and closed in
     * onDestroy.
     */
    private GamePerformance performance;
    private PopupWindow menuOverlayPopup;
    private PopupWindow performancePopup;
    /**
     * Nonzero only while a native timing capture is open; hidePerformanceOverlay ends it and
     * resets it to 0, so each capture is ended once.
     */
    private long gpuTimingGeneration;
    /**
     * True from onResume until onPause; updatePerformanceOverlay and sharePerformanceCsv check it,
     * so neither starts while paused.
     */
    private boolean resumed;

    /** Game build for the frame rate passed by the launcher (30 or 60),
     *  or null when no valid rate was given. */
    private String[] preparedGameSpec() {
        // A missing extra defaults to 0, which fails the check; a value such as 45 also returns
        // null.
        int fps = getIntent().getIntExtra(EXTRA_PREPARED_FPS, 0);
        if (fps != 30 && fps != 60) return null;
        return GameBuild.find(this, fps);
    }

    /** GPU driver for this launch: {id, libraryDir, workingDir, name},
     *  {id} when the driver is unknown or unsupported, or null when none
     *  was requested. */
    private String[] gpuDriverLoadSpec() {
        String id = getIntent().getStringExtra(EXTRA_GPU_DRIVER_ID);
        if (id == null || id.isEmpty()) return null;
        GpuDrivers.Driver driver =
                GpuDrivers.supportsCustomDrivers(this) ? GpuDrivers.find(this, id) : null;
        if (driver == null) return new String[] { id }; // unknown or unsupported driver
        // Element order is the contract with the consumer: id, native library dir, the driver's
        // directory ending in a separator, library name.
        return new String[] {
            driver.id,
            getApplicationInfo().nativeLibraryDir,
            GpuDrivers.directory(this, driver.id).getAbsolutePath() + File.separator,
            driver.libraryName
        };
    }

    /** Long toast, safe to call from any thread. */
    public void showToast(final String message) {
        // runOnUiThread runs the toast at once when already on the UI thread and posts it
        // otherwise.
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    /** GR_TOUCH_CONTROLS env (or the saved preference): 0/off = never,
     *  1/on = always, else auto (show only while no gamepad is connected). */
    private String touchMode() {
        // A value from the text files takes precedence; the saved preference is only read when
        // neither file sets the key.
        String m = envString("GR_TOUCH_CONTROLS", null);
        if (m == null) m = getSharedPreferences("gr_settings", MODE_PRIVATE)
                .getString("touch_controls", "auto");
        // Normalised first, so " ON " becomes "on"; any unrecognised value such as "2" falls
        // through to auto.
        m = m.trim().toLowerCase(Locale.ROOT);
        if (m.equals("1") || m.equals("on")) return "on";
        if (m.equals("0") || m.equals("off")) return "off";
        return "auto";
    }

    /**
     * Returns the last value found for key across both files, or def when the external dir is
     * unavailable or no line matches. A missing file raises FileNotFoundException, an IOException,
     * and is skipped.
     */
    private String envString(String key, String def) {
        File d = getExternalFilesDir(null);
        if (d == null) return def;
        String value = def;
        // Both files are read in order; a later match overrides an earlier one.
        for (String name : new String[] { "gr_settings.txt", "gr_env.txt" }) {
            try (java.io.BufferedReader in =
                         new java.io.BufferedReader(new java.io.FileReader(new File(d, name)))) {
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    // The prefix includes "=", so "KEY =1" does not match while "KEY= 1" yields
                    // "1"; a longer key that merely begins with the same text is not matched
                    // either.
                    if (line.startsWith(key + "=")) value = line.substring(key.length() + 1).trim();
                }
            } catch (IOException ignored) {
            }
        }
        return value;
    }

    /** Re-evaluates touch-control visibility on the UI thread: creates the
     *  overlay on first need, shows/hides per mode + already-attached pads. */
    private void updateTouchControls() {
        // Posted runs can arrive after the activity has begun finishing, so nothing is created
        // then.
        if (isFinishing() || isDestroyed()) return;
        String mode = touchMode();
        // The gamepad state is re-checked on every call, so auto mode follows pads as they connect
        // and disconnect.
        boolean show = mode.equals("on") || (mode.equals("auto") && !TouchControls.gamepadConnected());
        if (touchControls == null) {
            // Created once; its Sink forwards button and stick events to the native side.
            touchControls = new TouchControls(this, new TouchControls.Sink() {
                @Override
                public void button(int id, boolean down) {
                    try { nativeTouchButton(id, down); } catch (UnsatisfiedLinkError ignored) {}
                }
                @Override
                public void stick(int stick, float x, float y, boolean active) {
                    try { nativeTouchStick(stick, x, y, active); } catch (UnsatisfiedLinkError ignored) {}
                }
            });
        }
        // isShown guards against showing twice; hide is called unconditionally, since hiding an
        // already hidden overlay is harmless here.
        if (show) {
            if (!touchControls.isShown()) touchControls.show();
        } else {
            touchControls.hide();
        }
        // The listener only posts a re-check onto the decor view, so updateTouchControls runs
        // later on the UI thread, not inside the listener callback.
        if (padListener == null) {
            padListener = TouchControls.listen(this,
                    () -> getWindow().getDecorView().post(this::updateTouchControls));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the screen on and apply the performance hints.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        applyPerformanceHints();
        // Full-screen immersive: hide the status/navigation bars so the game
        // gets the whole display (and reapplied on focus-gain below).
        applyImmersiveMode();
        // The listener only fires on changes, so the current rotation is pushed right after
        // registering.
        registerDisplayRotationListener();
        pushDisplayRotation();
        // Overlays are posted so they are added once the decor view has a
        // window token. The same deferral covers the touch-control overlay.
        scheduleOverlayControls();
    }

    /** Copies the bundled shaders from the APK assets to the app's external
     *  files dir, once per app update (keyed by lastUpdateTime). */
    private void extractShaders() {
        // Any failure below is logged and the stamp is left unwritten, so the next call tries the
        // whole copy again.
        try {
            File base = getExternalFilesDir(null);
            if (base == null) return;
            File outDir = new File(base, "shaders");
            outDir.mkdirs();
            // lastUpdateTime changes on each install or update, so a new APK no longer matches the
            // stored stamp and triggers a re-copy.
            String stamp = String.valueOf(
                    getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime);
            File stampFile = new File(outDir, ".apkstamp");
            // A missing stamp file throws, the error is ignored and the copy goes ahead.
            try (BufferedReader in = new BufferedReader(new FileReader(stampFile))) {
                if (stamp.equals(in.readLine())) return; // already current for this install
            } catch (IOException ignored) {
            }
            String[] names = getAssets().list("shaders");
            // With no shader assets it returns before writing the stamp, so the assets are listed
            // again on the next call.
            if (names == null || names.length == 0) return;
            // One 64 KiB buffer is reused for every copied asset, including the metadata file.
            byte[] buf = new byte[65536];
            for (String n : names) {
                try (InputStream in = getAssets().open("shaders/" + n);
                     OutputStream out = new FileOutputStream(new File(outDir, n))) {
                    // Each asset is overwritten in full; the streams close after each file even if
                    // a write fails, and that failure aborts the remaining copies.
                    int r;
                    while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
                }
            }
            // Function metadata; a missing or unreadable asset is ignored.
            try (InputStream in = getAssets().open("meta/functions.json");
                 OutputStream out = new FileOutputStream(
                         new File(metaDir(base), "functions.json"))) {
                int r;
                while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
            } catch (IOException ignored) {
            }
            // Written last, so an interrupted copy is never marked as current.
            try (FileWriter w = new FileWriter(stampFile)) {
                w.write(stamp);
            }
        } catch (Exception e) {
            Log.e("MibeVan", "shader extract failed: " + e);
        }
    }

    /**
     * mkdirs' result is ignored; an existing directory is fine.
     */
    private static File metaDir(File base) {
        File dir = new File(base, "meta");
        dir.mkdirs();
        return dir;
    }

    /**
     * Same file scan as envString, but any value other than exactly "0" after trimming reads as
     * true, e.g. "KEY=yes" gives true and "KEY=0" false.
     */
    private boolean envFlag(String key, boolean def) {
        File d = getExternalFilesDir(null);
        if (d == null) return def;
        boolean value = def;
        // Both files are read in order; a later match overrides an earlier one.
        for (String name : new String[] { "gr_settings.txt", "gr_env.txt" }) {
            try (java.io.BufferedReader in =
                         new java.io.BufferedReader(new java.io.FileReader(new File(d, name)))) {
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith(key + "="))
                        value = !line.substring(key.length() + 1).trim().equals("0");
                }
            } catch (IOException ignored) {
            }
        }
        return value;
    }

    private void applyPerformanceHints() {
        try {
            // Any Throwable from the window call is swallowed so startup continues without the
            // sustained-performance request.
            if (envFlag("GR_SUSTAINED", false))
                getWindow().setSustainedPerformanceMode(true);
        } catch (Throwable ignored) {
        }
        // Declares gameplay as running from startup; onPause and onResume toggle it afterwards.
        setGameState(true);
    }

    /** GameManager hint (API 33+) telling the system whether gameplay is
     *  currently running. */
    private void setGameState(boolean playing) {
        // GameManager.setGameState and GameState exist only from API 33, so older releases return
        // early.
        if (Build.VERSION.SDK_INT < 33) return;
        try {
            GameManager gm = getSystemService(GameManager.class);
            if (gm != null) {
                // The first GameState argument is the loading flag, always false here; only the
                // mode switches between gameplay and none.
                int mode = playing ? GameState.MODE_GAMEPLAY_UNINTERRUPTIBLE : GameState.MODE_NONE;
                gm.setGameState(new GameState(false, mode));
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before updatePerformanceOverlay runs below, which hides the overlay when this is
        // false.
        resumed = true;
        setGameState(true);
        applyImmersiveMode();
        // Rotation may have changed while paused without this activity seeing the change.
        pushDisplayRotation();
        scheduleOverlayControls();
        updatePerformanceOverlay();
    }

    @Override
    protected void onPause() {
        // Cleared first, so an overlay update arriving during pause hides instead of showing.
        resumed = false;
        hidePerformanceOverlay();
        // Cancels a CSV share still in progress, so its callback does not open a chooser over a
        // paused game.
        if (performance != null) performance.cancelShare();
        if (touchControls != null) touchControls.hide();
        setGameState(false);
        // super.onPause runs last, after the overlays and the game-state hint are torn down.
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (touchControls != null) touchControls.hide();
        if (padListener != null) {
            // Unregistered here, so the input manager no longer holds this activity.
            InputManager im = (InputManager) getSystemService(INPUT_SERVICE);
            if (im != null) im.unregisterInputDeviceListener(padListener);
            padListener = null;
        }
        // Stops the overlay and ends any GPU timing before performance.close() below releases the
        // sampler.
        hidePerformanceOverlay();
        if (performance != null) performance.close();
        unregisterDisplayRotationListener();
        if (menuOverlayPopup != null) {
            // dismiss can throw IllegalArgumentException once the popup's window is detached; that
            // case is ignored.
            try { menuOverlayPopup.dismiss(); } catch (IllegalArgumentException ignored) {}
            menuOverlayPopup = null;
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns after dialogs and other apps, which can restore the system bars, so
        // immersive mode and rotation are reapplied.
        if (hasFocus) { applyImmersiveMode(); pushDisplayRotation(); }
    }

    private void registerDisplayRotationListener() {
        displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        if (displayManager == null) return;
        displayListener = new DisplayManager.DisplayListener() {
            @Override public void onDisplayAdded(int displayId) {}
            @Override public void onDisplayRemoved(int displayId) {}
            // Fires for every display; changes to other displays are ignored unless the current
            // display is unknown, in which case each change pushes the rotation.
            @Override public void onDisplayChanged(int displayId) {
                Display d = getCurrentDisplay();
                if (d == null || d.getDisplayId() == displayId) pushDisplayRotation();
            }
        };
        // The main-looper handler makes pushDisplayRotation run on the UI thread.
        displayManager.registerDisplayListener(displayListener, new Handler(Looper.getMainLooper()));
    }

    private void unregisterDisplayRotationListener() {
        if (displayManager != null && displayListener != null) {
            try { displayManager.unregisterDisplayListener(displayListener); } catch (Exception ignored) {}
            displayListener = null;
        }
    }

    /**
     * From API 30 the activity's own display is preferred; getDisplay can throw
     * UnsupportedOperationException, and then the window manager's default display is used.
     */
    private Display getCurrentDisplay() {
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                Display d = getDisplay();
                if (d != null) return d;
            } catch (UnsupportedOperationException ignored) {}
        }
        WindowManager wm = getWindowManager();
        return wm != null ? wm.getDefaultDisplay() : null;
    }

    private void pushDisplayRotation() {
        Display d = getCurrentDisplay();
        // With no display available, ROTATION_90 is sent.
        int rotation = d != null ? d.getRotation() : Surface.ROTATION_90;
        try { nativeSetDisplayRotation(rotation); } catch (UnsatisfiedLinkError ignored) {}
    }

    /** Full-screen immersive sticky mode: status and navigation bars hidden,
     *  shown transiently on edge-swipe. */
    private void applyImmersiveMode() {
        // WindowInsetsController exists from API 30; older releases use the system-UI visibility
        // flags below.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController wic = getWindow().getInsetsController();
            if (wic != null) {
                wic.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                wic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /** Posts the menu button and touch controls. Deferred to the decor view's
     *  message queue so the PopupWindow has a live window token. */
    private void scheduleOverlayControls() {
        // Two separate posts run in order after the messages already queued, so the menu button is
        // attempted before the touch controls.
        View decor = getWindow().getDecorView();
        decor.post(this::showOverlayControls);
        decor.post(this::updateTouchControls);
    }

    private ImageButton makeMenuButton() {
        ImageButton button = new ImageButton(this);
        button.setImageResource(R.drawable.ic_game_menu);
        button.setContentDescription(getString(R.string.open_game_menu));
        button.setTooltipText(getString(R.string.open_game_menu));
        // Not focusable, so the button cannot take key or gamepad focus from the native window.
        button.setFocusable(false);
        button.setFocusableInTouchMode(false);

        // Translucent rounded fill with a 1 dp stroke, wrapped in a ripple of the same accent
        // colour and inset by 7 dp.
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(0x66182436);
        surface.setCornerRadius(dpToPx(9));
        surface.setStroke(dpToPx(1), 0x6656B6F7);
        RippleDrawable content = new RippleDrawable(
                ColorStateList.valueOf(0x6656B6F7), surface, null);
        InsetDrawable background = new InsetDrawable(content, dpToPx(7));
        button.setBackground(background);
        // 204 of 255 leaves the icon about 80 % opaque.
        button.setImageAlpha(204);
        // Inside the 48 dp popup, 15 dp padding on each side leaves an 18 dp icon area.
        int padding = dpToPx(15);
        button.setPadding(padding, padding, padding, padding);
        button.setOnClickListener(v -> showGameMenuUi());
        return button;
    }

    private void showOverlayControls() {
        if (isFinishing() || isDestroyed()) return;
        View decor = getWindow().getDecorView();
        // Without a window token showAtLocation would fail, so the method re-posts itself until
        // the decor view is attached.
        if (decor.getWindowToken() == null) {
            decor.post(this::showOverlayControls);
            return;
        }
        // onResume calls this again, so an existing visible button is kept instead of stacking
        // another.
        if (menuOverlayPopup != null && menuOverlayPopup.isShowing()) return;

        ImageButton menu = makeMenuButton();
        int buttonSize = dpToPx(48);

        // Not focusable, so the popup leaves input focus with the game window.
        PopupWindow menuPopup = new PopupWindow(menu, buttonSize, buttonSize, false);
        menuPopup.setTouchable(true);
        menuPopup.setOutsideTouchable(false);
        menuPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        int margin = dpToPx(16);
        WindowInsets wi = decor.getRootWindowInsets();
        int safeTop = 0;
        int safeRight = 0;
        if (wi != null && wi.getDisplayCutout() != null) {
            DisplayCutout cut = wi.getDisplayCutout();
            // Gravity.END is the left edge in RTL layouts, so the left safe inset applies there.
            safeRight = decor.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                    ? cut.getSafeInsetLeft() : cut.getSafeInsetRight();
            safeTop = cut.getSafeInsetTop();
        }
        // Offsets are measured from the top-right corner (top-left in RTL). For example, at
        // density 3 the 16 dp margin is 48 px, so with an 80 px right safe inset the x offset is
        // 128 px.
        menuPopup.showAtLocation(decor, Gravity.TOP | Gravity.END,
                margin + safeRight, margin + safeTop);

        menuOverlayPopup = menuPopup;
    }

    private void recenterGyro() {
        try { nativeRecenterMotion(); } catch (UnsatisfiedLinkError ignored) {}
        Toast.makeText(this, "Gyro recentered", Toast.LENGTH_SHORT).show();
    }

    /** Flush the native log, then hand it to the Android share sheet
     *  via FileProvider. */
    private void shareLogFile() {
        // Make sure the native log is fully written before reading it.
        try { nativeFlushLog(); } catch (UnsatisfiedLinkError ignored) {}

        File logFile = null;
        try {
            // The native path is preferred; the fixed name under the external files dir is only
            // used when it is null, empty or unavailable.
            String path = nativeGetLogPath();
            if (path != null && !path.isEmpty()) logFile = new File(path);
        } catch (UnsatisfiedLinkError ignored) {}
        if (logFile == null) {
            File base = getExternalFilesDir(null);
            if (base != null) logFile = new File(base, LOG_FILE_NAME);
        }
        // An empty file counts as unavailable, as does a path that does not exist.
        if (logFile == null || !logFile.exists() || logFile.length() == 0) {
            Toast.makeText(this, "Log file not available yet", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // getUriForFile throws IllegalArgumentException when the file lies outside the
            // provider's configured paths; the catch below turns that into a toast.
            Uri uri = FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", logFile);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.putExtra(Intent.EXTRA_SUBJECT, "Gravity Rush Log");
            send.putExtra(Intent.EXTRA_TEXT, "Gravity Rush diagnostic log");
            // The grant lets the receiving app read the content URI without a storage permission.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, getString(R.string.share_log)));
        } catch (IllegalArgumentException | ActivityNotFoundException e) {
            Toast.makeText(this, "Unable to share log: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Created on first use and reused; the method references tie its sampling to this activity's
     * native calls.
     */
    private GamePerformance gamePerformance() {
        if (performance == null) {
            performance = new GamePerformance(this, performanceHandler,
                    this::safePresentCount, this::nativeTakeGraphicsSample,
                    this::nativeGraphicsDriver);
        }
        return performance;
    }

    /**
     * Three outcomes: hide when off, paused or finishing; only update the mode when the popup
     * already exists; otherwise build the popup and start sampling.
     */
    private void updatePerformanceOverlay() {
        SharedPreferences preferences =
                getSharedPreferences("gr_settings", MODE_PRIVATE);
        PerformanceOverlay mode = PerformanceOverlay.read(preferences);
        if (!resumed || isFinishing() || isDestroyed() || mode == PerformanceOverlay.OFF) {
            hidePerformanceOverlay();
            return;
        }
        // An existing popup is kept and only switched to the new mode, so the GPU timing capture
        // stays open.
        if (performancePopup != null) {
            gamePerformance().setMode(mode);
            return;
        }
        View decor = getWindow().getDecorView();
        // No window token yet, so it retries through the stored runnable every 200 ms until the
        // decor view is attached.
        if (decor.getWindowToken() == null) {
            performanceHandler.postDelayed(showPerformancePopup, 200);
            return;
        }

        TextView label = new TextView(this);
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        label.setTypeface(Typeface.MONOSPACE);
        label.setBackgroundColor(0x99000000);
        label.setPadding(dpToPx(8), dpToPx(2), dpToPx(8), dpToPx(2));
        label.setText(R.string.performance_waiting);

        PopupWindow popup = new PopupWindow(label,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                false);
        popup.setTouchable(false);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.showAtLocation(decor, Gravity.TOP | Gravity.START, dpToPx(16), dpToPx(16));
        performancePopup = popup;

        // Generation of the native GPU timing capture (0 = unavailable).
        gpuTimingGeneration = beginGpuTiming();
        // The label's setText is the sink for each formatted reading; the timing generation is
        // passed so samples refer to this capture.
        gamePerformance().start(label::setText, gpuTimingGeneration, mode);
    }

    private void hidePerformanceOverlay() {
        // A pending retry is removed first, so it cannot reopen the popup after hiding.
        performanceHandler.removeCallbacks(showPerformancePopup);
        if (performance != null) performance.stop();
        if (performancePopup != null) {
            // Timing is only ended when a popup exists, since the capture begins only after a
            // popup is shown.
            if (gpuTimingGeneration != 0) {
                nativeEndGpuTiming(gpuTimingGeneration);
                gpuTimingGeneration = 0;
            }
            try {
                performancePopup.dismiss();
            } catch (IllegalArgumentException ignored) {
            }
            performancePopup = null;
        }
    }

    /**
     * Returns -1 when the native symbol is missing, a value no real count takes.
     */
    private long safePresentCount() {
        try {
            return nativeGetPresentCount();
        } catch (UnsatisfiedLinkError ignored) {
            return -1;
        }
    }

    /**
     * Returns 0 when the native symbol is missing, the same value that marks timing as
     * unavailable.
     */
    private long beginGpuTiming() {
        try {
            return nativeBeginGpuTiming();
        } catch (UnsatisfiedLinkError ignored) {
            return 0;
        }
    }

    private void sharePerformanceCsv() {
        if (!resumed) return;
        gamePerformance().shareCsv(file -> {
            // The callback can run after the activity has started finishing, so it stops before
            // touching UI.
            if (isFinishing() || isDestroyed()) return;
            if (file == null) {
                Toast.makeText(this, R.string.performance_csv_unavailable, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                Uri uri = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider", file);
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/csv");
                send.putExtra(Intent.EXTRA_STREAM, uri);
                // The URI is also placed in ClipData, so the read grant flag covers the streamed
                // URI.
                send.setClipData(ClipData.newRawUri(
                        getString(R.string.share_performance_csv), uri));
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(send, getString(R.string.share_performance_csv)));
            } catch (IllegalArgumentException | ActivityNotFoundException e) {
                Toast.makeText(this, R.string.performance_csv_share_failed, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Shows the in-game menu; may be called off the UI thread, so it hops
     *  to the UI thread. */
    public void showGameMenu() {
        // Safe to call from any thread; the dialog is always built on the UI thread.
        runOnUiThread(this::showGameMenuUi);
    }

    private void showGameMenuUi() {
        if (isFinishing() || isDestroyed()) return;
        // Prevents a second menu while this menu or the performance picker is showing.
        if (menuDialog != null && menuDialog.isShowing()) return;

        SharedPreferences preferences =
                getSharedPreferences("gr_settings", MODE_PRIVATE);
        PerformanceOverlay performanceMode = PerformanceOverlay.read(preferences);
        // Positions must match the switch below: index 0, resume, falls to the default case, and
        // the dialog's own dismissal returns to the game.
        String[] items = new String[] {
            getString(R.string.menu_resume),
            getString(R.string.menu_performance, performanceMode.label(this)),
            getString(R.string.recenter_gyro),
            getString(R.string.share_log),
            getString(R.string.share_performance_csv),
            "Touch controls: " + touchMode() + "  (tap to change)",
            getString(R.string.menu_settings),
            getString(R.string.menu_quit)
        };
        menuDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setItems(items, (d, which) -> {
                    switch (which) {
                        case 1:
                            // Performance overlay picker; the change is applied
                            // live through the overlay callback.
                            menuDialog = PerformanceOverlay.choose(this, preferences,
                                    selected -> updatePerformanceOverlay());
                            // Restore immersive mode when the picker closes.
                            menuDialog.setOnDismissListener(d2 -> applyImmersiveMode());
                            break;
                        case 2: recenterGyro(); break;
                        case 3: shareLogFile(); break;
                        case 4: sharePerformanceCsv(); break;
                        case 5: cycleTouchMode(); break;
                        case 6: openSettings(); break;
                        case 7: confirmQuit(); break;
                        default: break;
                    }
                })
                .setOnDismissListener(d -> applyImmersiveMode())
                .create();
        menuDialog.show();
    }

    /** Cycle touch-control visibility auto → on → off → auto (persisted). */
    private void cycleTouchMode() {
        String m = touchMode();
        // Cycles auto → on → off → auto; for example, off becomes auto.
        String next = m.equals("auto") ? "on" : m.equals("on") ? "off" : "auto";
        getSharedPreferences("gr_settings", MODE_PRIVATE)
                .edit().putString("touch_controls", next).apply();
        // Applied at once, so the overlay shows or hides without waiting for a gamepad change.
        updateTouchControls();
        Toast.makeText(this, "Touch controls: " + next, Toast.LENGTH_SHORT).show();
    }

    private void confirmQuit() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_quit)
                .setMessage(R.string.menu_quit_confirm)
                .setPositiveButton(R.string.menu_quit, (d, w) -> quitGame(false))
                .setNegativeButton(R.string.menu_cancel, null)
                .setOnDismissListener(d -> applyImmersiveMode())
                .show();
    }

    /** Asks for confirmation, then leaves the game for the launcher's
     *  Settings page. */
    private void openSettings() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_settings)
                .setMessage(R.string.menu_settings_confirm)
                .setPositiveButton(R.string.menu_settings, (d, w) -> quitGame(true))
                .setNegativeButton(R.string.menu_cancel, null)
                .setOnDismissListener(d -> applyImmersiveMode())
                .show();
    }

    /** Shared exit path: open the launcher (with Settings when requested) or
     *  finish the task, then kill the process after a short delay. */
    private void quitGame(boolean openSettings) {
        // Flushed first, because the process is killed shortly after.
        try { nativeFlushLog(); } catch (UnsatisfiedLinkError ignored) {}
        if (openSettings) {
            Intent i = new Intent(this, LauncherActivity.class);
            // NEW_TASK with CLEAR_TASK replaces this task with a fresh launcher, and the extra
            // asks it to open its settings page.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("show_settings", true);
            startActivity(i);
        } else {
            finishAndRemoveTask();
        }
        // The 350 ms delay gives startActivity or finishAndRemoveTask time to be dispatched before
        // the process is killed.
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> android.os.Process.killProcess(android.os.Process.myPid()), 350);
    }

    /**
     * Rounds to the nearest pixel; for example, 16 dp at density 2.625 gives 42 px.
     */
    private int dpToPx(int dp) {
        float value = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        return Math.round(value);
    }

    private native void nativeRecenterMotion();
    private native void nativeTouchButton(int id, boolean down);
    private native void nativeTouchStick(int stick, float x, float y, boolean active);
    private native void nativeSetDisplayRotation(int rotation);
    // Returns the log file path the native side is writing to (or null/empty
    // if there is none).
    private native String nativeGetLogPath();
    // Flushes the native log before it is shared.
    private native void nativeFlushLog();
    private native long nativeGetPresentCount();
    /**
     * Returns a generation that must later be passed to nativeEndGpuTiming, which
     * hidePerformanceOverlay does.
     */
    private native long nativeBeginGpuTiming();
    private native void nativeEndGpuTiming(long generation);
    private native int nativeTakeGraphicsSample(long generation, long[] lastPresent,
                                                long[] lastTextureUploads);
    private native String nativeGraphicsDriver();
}
