/*
 * Builds a multipart HTTP body whose writeTo wraps the target stream in a counter, so the listener
 * hears the running byte total after each write while the body is sent. log() writes the same body
 * into memory without the counter and prints the content type followed by the body text.
 */
package com.talnevex.yocard.remote;

import com.talnevex.yocard.ui.tools.Utils;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Multipart form body that reports the number of bytes written so far while it is sent.
 */
public class ProgressMultiPartEntity extends MultipartEntity {
    private static final String TAG = "ProgressMultiPartEntity";

    public interface ProgressListener {
        void transferred(long bytes);
    }

    private final ProgressListener mListener;

    public ProgressMultiPartEntity(ProgressListener listener) {
        mListener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // A new counter is made on each call, so a second send, such as a retry, reports from zero
        // again.
        super.writeTo(new CountingOutputStream(outstream, mListener));
    }

    /**
     * Writes the whole body, headers and parts, to the debug log.
     */
    public void log() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            // Goes around the counting override, so logging never calls the progress listener.
            super.writeTo(body);
            Utils.LogMessage(TAG, getContentType().getValue() + "\n" + body.toString());
        } catch (IOException e) {
            Utils.logError(TAG, e);
        }
    }

    private static class CountingOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private long transferred;

        CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
        }

        /**
         * Overridden so a whole chunk is passed straight to the wrapped stream;
         * FilterOutputStream's own version would loop over write(int) one byte at a time.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            // The listener gets the total so far, not the chunk size: writes of 4096 and then 100
            // bytes report 4096 and then 4196. The listener must not be null, since every write
            // calls it.
            transferred += len;
            listener.transferred(transferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            transferred++;
            listener.transferred(transferred);
        }
    }
}
