/*
 * Offers four overlay levels and stores the chosen one by constant name in SharedPreferences. read
 * resolves the saved level, also accepting an older boolean setting, and choose shows a
 * single-choice dialog that saves the pick and reports it to a listener.
 */
package com.mibevan.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.function.Consumer;

/** Persisted richness of the in-game diagnostic readout. */
enum PerformanceOverlay {
    OFF(R.string.performance_overlay_off),
    MINIMAL(R.string.performance_overlay_minimal),
    MEDIUM(R.string.performance_overlay_medium),
    FULL(R.string.performance_overlay_full);

    private static final String KEY = "performance_overlay_mode";
    private static final String LEGACY_KEY = "fps_overlay";
    /**
     * The array is cached once, and its order equals ordinal, which choose relies on to map dialog
     * positions to constants.
     */
    private static final PerformanceOverlay[] OPTIONS = values();

    private final int label;

    PerformanceOverlay(int label) {
        this.label = label;
    }

    static PerformanceOverlay read(SharedPreferences preferences) {
        // null means the named setting has never been written.
        String saved = preferences.getString(KEY, null);
        if (saved == null) {
            // Fall back to the older boolean FPS setting.
            return preferences.getBoolean(LEGACY_KEY, false) ? FULL : OFF;
        }
        for (PerformanceOverlay option : OPTIONS) {
            if (option.name().equals(saved)) {
                return option;
            }
        }
        // Any saved string that matches no constant name falls back to OFF.
        return OFF;
    }

    String label(Context context) {
        return context.getString(label);
    }

    static AlertDialog choose(Context context, SharedPreferences preferences,
                              Consumer<PerformanceOverlay> listener) {
        String[] labels = new String[OPTIONS.length];
        for (PerformanceOverlay option : OPTIONS) {
            labels[option.ordinal()] = option.label(context);
        }
        // The cancel button only dismisses the dialog, leaving the saved level and the listener
        // untouched.
        return new AlertDialog.Builder(context)
                .setTitle(R.string.performance_overlay)
                .setSingleChoiceItems(labels, read(preferences).ordinal(), (dialog, which) -> {
                    PerformanceOverlay selected = OPTIONS[which];
                    // Removing the legacy key means read never consults the old boolean again.
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background.
                    preferences.edit().putString(KEY, selected.name()).remove(LEGACY_KEY).apply();
                    listener.accept(selected);
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.menu_cancel, null)
                .show();
    }
}
