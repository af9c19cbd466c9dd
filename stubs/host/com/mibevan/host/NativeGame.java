/*
 * STAND-IN for the native game (libmibevan, libmibevan60, libmibevan120): a Robolectric shadow of
 * MainActivity's native methods. At start it does what the game does first: it asks the activity
 * for the prepared build, the GPU driver and the shaders (through the private methods that native
 * code calls) and logs what it got. Touch, stick, gyro recenter and display rotation each add a
 * line to its log. Back is the game's key: it takes every Back event, and a held Back opens the
 * in-game menu through showGameMenu(), called from a thread of its own; other keys it leaves
 * unhandled. Like a plain game it keeps the log in memory until nativeFlushLog writes it out to
 * mibevan.log in the external files dir, the path nativeGetLogPath gives. The other native
 * methods keep Robolectric's defaults (0, null, nothing done).
 */
package com.mibevan.host;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.StandardOpenOption.APPEND;
import static java.nio.file.StandardOpenOption.CREATE;

import android.view.KeyEvent;

import com.mibevan.app.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MainActivity.class)
public class NativeGame extends ShadowNativeActivity {
    /** Lines not yet written out. */
    private final StringBuilder pending = new StringBuilder();
    private File log;

    @Override
    protected void startNativeCode() {
        File base = realActivity.getExternalFilesDir(null);
        log = new File(base, "mibevan.log");
        // Each start is a new session.
        log.delete();
        log("preparedGameSpec " + Arrays.toString((String[]) call("preparedGameSpec")));
        log("gpuDriverLoadSpec " + Arrays.toString((String[]) call("gpuDriverLoadSpec")));
        call("extractShaders");
        log("extractShaders " + Arrays.toString(new File(base, "shaders").list()));
    }

    @Override
    protected boolean onNativeKey(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // The first repeat after the long-press timeout carries FLAG_LONG_PRESS.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.isLongPress()) {
            new Thread(((MainActivity) realActivity)::showGameMenu, "mibevan-input").start();
        }
        return true;
    }

    /** Calls one of the activity's private Java methods, as native code does through JNI. */
    private Object call(String name) {
        try {
            Method method = MainActivity.class.getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(realActivity);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(name + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The activity has no " + name + "()", e);
        }
    }

    private void log(String line) {
        pending.append(line).append('\n');
    }

    @Implementation
    protected String nativeGetLogPath() {
        return log.getAbsolutePath();
    }

    @Implementation
    protected void nativeFlushLog() {
        try {
            Files.write(log.toPath(), pending.toString().getBytes(UTF_8), CREATE, APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pending.setLength(0);
    }

    @Implementation
    protected void nativeTouchButton(int id, boolean down) {
        log("nativeTouchButton " + id + (down ? " down" : " up"));
    }

    @Implementation
    protected void nativeTouchStick(int stick, float x, float y, boolean active) {
        log("nativeTouchStick " + stick + " " + x + " " + y + (active ? " active" : " released"));
    }

    @Implementation
    protected void nativeRecenterMotion() {
        log("nativeRecenterMotion");
    }

    @Implementation
    protected void nativeSetDisplayRotation(int rotation) {
        log("nativeSetDisplayRotation " + rotation);
    }
}
