package com.mibevan.app;

/**
 * The 30 fps game: a plain subclass of MainActivity that loads the 30 fps
 * native library.
 */
public class Game30Activity extends MainActivity {
    static {
        // Runs once at class initialization, before any instance exists, so the library is loaded
        // before onCreate.
        System.loadLibrary("mibevan");
    }
}
