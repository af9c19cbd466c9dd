/*
 * STAND-IN for the phone's memory-mapped file reads in the platform's APK signature check. On the
 * phone, android.util.apk.MemoryMappedFileDataSource maps the APK with mmap and wraps it in a
 * java.nio.DirectByteBuffer, which the JVM does not let the platform's code construct. This shadow
 * feeds the same bytes to the digester with plain positional reads, so getPackageArchiveInfo with
 * GET_SIGNING_CERTIFICATES checks a signed APK (the update download) for real.
 */
package com.mibevan.host;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.DigestException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    @RealObject
    private Object realObject;

    /** Feeds size bytes from offset (relative to this source's start) to the digester. */
    @Implementation
    public void feedIntoDataDigester(
            @org.robolectric.annotation.ClassName("android.util.apk.DataDigester") Object digester,
            long offset, int size) throws IOException, DigestException {
        FileDescriptor fd = ReflectionHelpers.getField(realObject, "mFd");
        long start = ReflectionHelpers.<Long>getField(realObject, "mFilePosition") + offset;
        ByteBuffer bytes = ByteBuffer.allocate(size);
        // The channel is not closed: the descriptor belongs to the caller's RandomAccessFile.
        FileChannel channel = new FileInputStream(fd).getChannel();
        while (bytes.hasRemaining()) {
            if (channel.read(bytes, start + bytes.position()) < 0) {
                throw new IOException("APK ended early");
            }
        }
        bytes.flip();
        try {
            Method consume = Class.forName("android.util.apk.DataDigester", true,
                    realObject.getClass().getClassLoader()).getMethod("consume", ByteBuffer.class);
            consume.setAccessible(true);
            consume.invoke(digester, bytes);
        } catch (InvocationTargetException e) {
            throw (DigestException) e.getCause();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
