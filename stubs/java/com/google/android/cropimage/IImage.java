// Stand-in for the crop library's com.google.android.cropimage.IImage (missing from the vendored copy): only named as a type by IImageList.
package com.google.android.cropimage;

public interface IImage {
}
