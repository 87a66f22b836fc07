/*
 * Provides static helpers for file work: copying a directory's files after a free-space check,
 * saving and reading image bytes in the app's internal or external files directory, deleting files
 * across directories, and listing the app's storage directories. Most I/O errors are printed and
 * reported through a false or null result. copyFiles is the only method here that throws, and it
 * throws RemoteException when the target lacks space. The nested filters match file names by
 * prefix.
 */
package com.talnevex.yocard.ui.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.talnevex.yocard.R;
import com.talnevex.yocard.remote.RemoteException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.SimpleFormatter;

public class FileUtils {

    /**
     * Lists the source names not starting with "DATA" and sums their sizes. It then compares that
     * sum with the free space on the target and copies the files one by one. It returns false if
     * the source cannot be listed or a copy fails, and files copied before a failure stay in the
     * target.
     */
    public static boolean copyFiles(Context context, File sourceLocation, File targetLocation) throws RemoteException {
        SimpleFormatter sf = new SimpleFormatter();
        StatFs stat = new StatFs(targetLocation.getPath());
        // The free space in bytes is the number of blocks times the block size, computed as a
        // double. For example, 1,000,000 blocks × 4096 bytes is 4,096,000,000, which is larger
        // than any int.
        double availSize = (double) stat.getAvailableBlocks() * stat.getBlockSize();

        Log.d("Lavruk", "size: " + availSize / (1024 * 1024) + " Mb");
        // files starting with "DATA" are not copied
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return !filename.startsWith("DATA");
            }
        };
        // list() returns null when the source is not a readable directory, and nothing is copied.
        String[] files = sourceLocation.list(filter);
        if (files == null)
            return false;
        double total = 0;
        for (int i = 0; i < files.length; i++) {
            File file = new File(sourceLocation, files[i]);
            Log.d("Lavruk", files[i] + " size " + file.length());
            total += file.length();
        }
        Log.d("Lavruk", "total size " + total / (1024 * 1024) + " Mb");
        // A total equal to the free space also throws. For example, a 1048576-byte total with
        // 1048576 bytes free counts as not enough.
        if (!(total < availSize)) {
            throw new RemoteException(context.getString(R.string.err_space_for_move_files));
        }

        for (int i = 0; i < files.length; i++) {
            File file = new File(sourceLocation, files[i]);
            File newFile = new File(targetLocation, files[i]);
            boolean completed = copyFile(file, newFile);
            if (!completed)
                return false;


        }
        return true;
    }

    /**
     * The method returns false if opening either file or copying fails, and a partly written
     * target is kept. Both streams are closed in finally on every path.
     */
    public static boolean copyFile(File sourceLocation, File targetLocation) {
        boolean result = true;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(sourceLocation);
            out = new FileOutputStream(targetLocation);
            IOUtilities.copy(in, out);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            IOUtilities.closeStream(in);
            IOUtilities.closeStream(out);
        }
        // The result is never changed after it is set, so reaching this line always returns true.
        return result;
    }

    /**
     * The whole source is read into memory before the target is opened, so the target is not
     * created or truncated if reading fails. The memory used grows with the file size.
     */
    public static boolean copyFile_2(File sourceLocation, File targetLocation) {
        boolean result = false;
        InputStream input = null;
        FileOutputStream fos = null;
        try {
            input = new FileInputStream(sourceLocation);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) > 0) {
                baos.write(buffer, 0, bytesRead);
            }

            fos = new FileOutputStream(targetLocation);
            fos.write(baos.toByteArray());
            fos.close();
            // The streams are closed explicitly before result is set, so a failure while closing
            // makes the method return false.
            input.close();

            result = true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtilities.closeStream(input);
            IOUtilities.closeStream(fos);
        }
        return result;
    }

    /**
     * With external set, the file goes in getExternalFilesDir(null); otherwise openFileOutput in
     * MODE_PRIVATE replaces any existing file of that name. The method returns true only after
     * both the write and the close succeed.
     */
    public static boolean saveImageToFile(Context ctx, String name, byte[] data, boolean external) {
        boolean result = false;
        FileOutputStream outputStream = null;
        try {
            if (external) {
                File file = new File(ctx.getExternalFilesDir(null), name);
                outputStream = new FileOutputStream(file);
            } else
                outputStream = ctx.openFileOutput(name, Context.MODE_PRIVATE);
            outputStream.write(data);
            outputStream.close();
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtilities.closeStream(outputStream);
        }
        return result;
    }

    /**
     * The method returns null when the file is missing, when decoding runs out of memory, or when
     * decodeStream cannot decode the data. The options are passed to decodeStream unchanged, for
     * example to set inSampleSize.
     */
    public static Bitmap readImageFromFile(Context ctx, String name, boolean external, BitmapFactory.Options options) {
        Bitmap result = null;
        FileInputStream fis = null;
        try {
            if (external) {
                File file = new File(ctx.getExternalFilesDir(null), name);
                fis = new FileInputStream(file);
                result = BitmapFactory.decodeStream(fis, null, options);
            } else {
                fis = ctx.openFileInput(name);
                result = BitmapFactory.decodeStream(fis, null, options);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
        } finally {
            IOUtilities.closeStream(fis);
        }
        return result;
    }

    /**
     * Accepts names that begin with the given prefix. As a non-static inner class, it can only be
     * created through a FileUtils instance.
     */
    class NameFilter implements FilenameFilter {
        private String name;

        public NameFilter(String name) {
            this.name = name;
        }

        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith(name);
        }
    }

    public enum StorageType {internal, external}

    /**
     * Applies the same exclusion as the anonymous filter in copyFiles, rejecting names that begin
     * with "DATA".
     */
    public class ExcludeData implements FilenameFilter {

        private final String prefix = "DATA";

        @Override
        public boolean accept(File dir, String name) {
            return !name.startsWith(prefix);
        }

    }

    /**
     * Deletes fileName in each directory and ignores every result from delete. A null name or a
     * null array ends the method at once.
     */
    public static void deleteFileInDirs(String fileName, File... dirs) {
        if (fileName == null || dirs == null)
            return;
        for (File dir : dirs) {
            File file = new File(dir, fileName);
            file.delete();
        }
    }

    /**
     * Only the directory's direct entries are deleted. File.delete does not remove a directory
     * that still has contents, so such subdirectories remain.
     */
    public static void deleteFilesInDir(File dir) {
        if (dir == null)
            return;
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            file.delete();
        }
    }

    public static File[] getFilesDirectories(Context context) {
        // The external entries come from getExternalFilesDir and getExternalCacheDir, which can
        // return null when external storage is unavailable, so callers must allow null elements.
        return new File[]{context.getFilesDir(), context.getExternalFilesDir(null), context.getCacheDir(), context.getExternalCacheDir()};
    }

    public static File[] getCacheDirectories(Context context) {
        return new File[]{context.getCacheDir(), context.getExternalCacheDir()};
    }

    public static boolean saveImageInputStreamToFile(File dir, String fileName, InputStream inputStream) {
        boolean success = false;
        // If any precondition fails, the method returns false without touching or closing
        // inputStream. Otherwise inputStream is closed below whether or not the copy succeeds, so
        // callers must not reuse it.
        if (inputStream != null && !TextUtils.isEmpty(fileName) && dir != null && dir.exists()) {
            FileOutputStream out = null;
            try
            {
                out = new FileOutputStream(new File(dir, fileName));
                IOUtilities.copy(inputStream, out);
                success = true;
            }
            catch (FileNotFoundException e)
            {
                Utils.logError("saveImageInputStreamToFile", e);
            }
            catch (IOException e)
            {
                Utils.logError("saveImageInputStreamToFile", e);
            }
            IOUtilities.closeStream(inputStream);
            IOUtilities.closeStream(out);
        }
        return success;
    }
}
