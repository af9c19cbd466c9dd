package com.mibevan.app;

import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** SKELETON: to be written. */
final class VitaKeyDownload {
    static byte[] download(BooleanSupplier cancelled, Consumer<String> status) throws IOException {
        throw new UnsupportedOperationException();
    }
}
