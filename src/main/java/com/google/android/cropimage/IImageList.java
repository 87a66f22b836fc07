/*
 * Declares a parcelable, indexed collection of IImage entries. The collection is opened against a
 * ContentResolver, looked up by index or Uri, pruned, and then closed or deactivated.
 */
package com.google.android.cropimage;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashMap;

public interface IImageList extends Parcelable {
    IImage getImageAt(int i);

    IImage getImageForUri(Uri uri);

    boolean removeImage(IImage image);

    boolean removeImageAt(int i);

    int getImageIndex(IImage image);

    int getCount();

    boolean isEmpty();

    void checkThumbnail(int i) throws IOException;

    void open(ContentResolver contentresolver);

    void close();

    void deactivate();

    HashMap<String, String> getBucketIds();
}
