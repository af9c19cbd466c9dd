package com.mibevan.app;

import android.os.Bundle;

/**
 * The 120 fps lane: loads its own native library and requests the panel's
 * fastest refresh mode.
 */
public class Game120Activity extends MainActivity {
  static { System.loadLibrary("mibevan120"); }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Request the fastest mode (>=119Hz) at the current resolution; failures are
    // only logged.
    try {
      android.view.Display display = getWindowManager().getDefaultDisplay();
      android.view.Display.Mode current = display.getMode();
      android.view.Display.Mode best = null;
      // Only modes at the current physical size qualify, so the refresh change never changes
      // resolution.
      for (android.view.Display.Mode m : display.getSupportedModes()) {
        if (m.getPhysicalWidth() == current.getPhysicalWidth()
            && m.getPhysicalHeight() == current.getPhysicalHeight()
            && m.getRefreshRate() >= 119f) {
          if (best == null || m.getRefreshRate() > best.getRefreshRate()) best = m;
        }
      }
      android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
      if (best != null) lp.preferredDisplayModeId = best.getModeId();
      // Set even when no mode qualified, leaving the rate choice to the system.
      lp.preferredRefreshRate = 120f;
      getWindow().setAttributes(lp);
      android.util.Log.i("GravityRush", "120 fps: display mode " + current + " -> preferred " + best);
    } catch (Throwable t) {
      android.util.Log.w("GravityRush", "120 Hz mode request failed: " + t);
    }
  }

}
