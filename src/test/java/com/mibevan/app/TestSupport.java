package com.mibevan.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared steps of the tests: game data, screens, pickers and waiting for worker threads. */
final class TestSupport {
    /** The stand-in game dump that the tests import or install. */
    static final File DUMP = new File("stubs/dump");

    private TestSupport() {}

    /** The launcher's game root: the external files dir. */
    static File gameRoot(Context context) {
        return context.getExternalFilesDir(null);
    }

    /** Puts the stand-in dump in place as an earlier import would have. */
    static void installGame(Context context) throws IOException {
        File game = new File(gameRoot(context), "decrypted-game");
        game.mkdirs();
        for (String name : DecryptedDump.FILES) {
            Files.copy(new File(DUMP, name).toPath(), new File(game, name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Installs the game and marks the setup guide as done, so the launcher opens its settings. */
    static void installGameAndFinishSetup(Context context) throws IOException {
        installGame(context);
        context.getSharedPreferences(LauncherActivity.PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("setup_complete", true).commit();
    }

    /** Builds the installed game's code as first Play does. */
    static void buildGame(Context context) throws IOException, InterruptedException {
        File eboot = new File(new File(gameRoot(context), "decrypted-game"), "eboot.bin.elf");
        new GameBuild().run(context, eboot, false, progress -> { });
    }

    /**
     * Empties FileProvider's cache of roots: it keeps them for the process (static, per authority),
     * while each test has data dirs of its own.
     */
    static void forgetFileProviderRoots() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The first view on screen whose text is exactly text, or null. */
    @SuppressWarnings("unchecked")
    static <T extends TextView> T find(Activity activity, String text) {
        return (T) find(activity.getWindow().getDecorView(), text, true);
    }

    /** True when a visible view's text contains text. */
    static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text, false) != null;
    }

    private static TextView find(View view, String text, boolean exact) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            if (exact ? shown.equals(text) : shown.contains(text)) {
                return (TextView) view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view showing text and runs what it posted. */
    static void click(Activity activity, String text) {
        TextView view = find(activity, text);
        if (view == null) {
            fail("No view shows \"" + text + "\"");
        }
        view.performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, while worker threads do their part (20 s at most). */
    static void waitFor(BooleanSupplier done) {
        // Counted in 20 ms sleeps: this package is instrumented, so System.nanoTime here is
        // Robolectric's clock, which stands still while the test waits.
        int steps = 0;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (++steps > 1000) {
                fail("Timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("Interrupted");
            }
        }
    }

    /** Waits until no thread named name runs, then runs what it posted (e.g. gr-release-check). */
    static void waitForThread(String name) {
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals(name)));
        idle();
    }

    /** Answers the picker that the activity opened last, as the system would, with uri. */
    static void pick(Activity activity, Uri uri) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        if (request == null) {
            fail("No picker was opened");
        }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** The dialog shown last, or null. */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Title and message of the dialog shown last, or "" when there is none. */
    static String dialogText() {
        AlertDialog dialog = dialog();
        if (dialog == null) {
            return "";
        }
        ShadowAlertDialog shadow = shadowOf(dialog);
        return shadow.getTitle() + "\n" + shadow.getMessage();
    }
}
