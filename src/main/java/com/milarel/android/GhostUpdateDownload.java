/*
 * Streams an update download to an output while hashing it, and throws unless the total size and
 * the SHA-256 hex both match the expected release. The Cancellation callback is polled after each
 * read and once at the end, so the caller can abort by throwing.
 */
package com.milarel.android;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public final class GhostUpdateDownload {
    public interface Cancellation { void check() throws Exception; }

    private GhostUpdateDownload() {}

    public static void copyAndVerify(
            InputStream source,
            OutputStream output,
            GhostUpdatePolicy.Release expected,
            Cancellation cancellation) throws Exception {
        if (source == null || output == null || expected == null || cancellation == null) {
            throw new IllegalArgumentException();
        }
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        final byte[] buffer = new byte[16 * 1024];
        long copied = 0;
        while (true) {
            final int read = source.read(buffer);
            if (read == -1) break;
            cancellation.check();
            copied += read;
            // Fails as soon as the running total exceeds the expected size, before the surplus
            // bytes are written.
            if (copied > expected.bytes) throw new IllegalArgumentException();
            digest.update(buffer, 0, read);
            output.write(buffer, 0, read);
        }
        cancellation.check();
        // hex yields lowercase digits, so expected.sha256 must be lowercase to compare equal.
        if (copied != expected.bytes || !expected.sha256.equals(hex(digest.digest()))) {
            throw new IllegalArgumentException();
        }
    }

    static String hex(byte[] bytes) {
        final StringBuilder output = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // High nibble first, then low; for example, byte 0xAB gives a then b.
            output.append(Character.forDigit((value >> 4) & 0x0f, 16));
            output.append(Character.forDigit(value & 0x0f, 16));
        }
        return output.toString();
    }
}
