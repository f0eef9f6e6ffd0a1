/*
 * Copies an input stream into an output stream in 8 KB chunks until the input ends, then closes
 * both.
 */
package com.callera.lagupophitsoff;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Moves bytes between streams: files of the app, pages and tracks from a server.
 */
final class StreamUtils {

    private StreamUtils() {
    }

    /** Copies all of in to out, and closes both. */
    static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Closing in finally releases both streams even when a read or write throws, so
            // callers must not use either stream after the call.
            in.close();
            out.close();
        }
    }
}
