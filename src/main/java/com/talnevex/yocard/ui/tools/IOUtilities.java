package com.talnevex.yocard.ui.tools;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers. None of them closes a stream it was not asked to close.
 */
public class IOUtilities {
    private static final String TAG = "IOUtilities";
    private static final int BUFFER_SIZE = 8 * 1024;

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Closes the stream, ignoring null and any failure.
     */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.e(TAG, "Could not close stream", e);
            }
        }
    }

    /**
     * Reads the whole input into memory, so it can be read again after reset(). Returns null for
     * a null input or when reading fails.
     */
    public static ByteArrayInputStream copyToByteArrayInputStream(InputStream in, boolean closeInput) {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(in, out);
            return new ByteArrayInputStream(out.toByteArray());
        } catch (IOException e) {
            Log.e(TAG, "Could not read stream", e);
            return null;
        } finally {
            if (closeInput) {
                closeStream(in);
            }
        }
    }
}
