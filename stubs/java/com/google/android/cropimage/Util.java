// Stand-in for the crop library's com.google.android.cropimage.Util (missing from the vendored copy).
package com.google.android.cropimage;

import java.io.Closeable;

public class Util {

    /** Closes c, ignoring null and any failure. */
    public static void closeSilently(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Throwable t) {
            // nothing to do
        }
    }
}
