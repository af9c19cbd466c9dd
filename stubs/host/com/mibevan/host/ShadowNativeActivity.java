/*
 * STAND-IN for the phone's native runtime: a Robolectric shadow of android.app.NativeActivity.
 * The real onCreate loads the game's native library through the dex class loader and hands the
 * window's surface to it; neither exists on the host. This one does Activity's part, gives the
 * window a plain content view in place of the game's surface, then starts the native code, which
 * the plain runtime has none of (see NativeGame). As on the phone, the content view takes the focus
 * and key events go to the native code first; what it leaves unhandled goes on to the activity.
 */
package com.mibevan.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
        FrameLayout surface = new FrameLayout(realActivity);
        surface.setFocusable(true);
        surface.setFocusableInTouchMode(true);
        surface.setOnKeyListener((view, keyCode, event) -> onNativeKey(event));
        realActivity.setContentView(surface);
        surface.requestFocus();
        startNativeCode();
    }

    /** Where the runtime would call the library's ANativeActivity_onCreate. */
    protected void startNativeCode() {
    }

    /** Where the runtime hands a key event to the native input queue; true when it was handled. */
    protected boolean onNativeKey(KeyEvent event) {
        return false;
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
