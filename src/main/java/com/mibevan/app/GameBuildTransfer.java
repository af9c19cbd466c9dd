package com.mibevan.app;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** SKELETON: to be written. */
final class GameBuildTransfer {
    private GameBuildTransfer() {}

    static void exportBuild(Context context, OutputStream output, BooleanSupplier cancelled,
            Consumer<String> progress) throws IOException { throw new UnsupportedOperationException(); }

    static void importBuild(Context context, InputStream input, BooleanSupplier cancelled,
            Consumer<String> progress) throws IOException { throw new UnsupportedOperationException(); }
}
