package com.mibevan.app;

/**
 * The 60 fps lane: a plain subclass of MainActivity that loads the 60 fps
 * native library.
 */
public class Game60Activity extends MainActivity {
    static {
        // Runs once at class initialization, before any instance exists, so the library is loaded
        // before onCreate.
        System.loadLibrary("mibevan60");
    }
}
