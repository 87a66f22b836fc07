/*
 * Builds, caches and looks up bitmaps for cards, coupons and category tiles. Source images are
 * decoded from app files or resources, with the sample size doubled after each OutOfMemoryError.
 * They are then scaled to sizes taken from dimension resources or the display metrics, given
 * rounded corners through ImageHelper, and kept at two levels: a PNG file in the cache directory
 * and a FastBitmapDrawable in the ImageCache singleton. Both levels use a key made of a hash or id
 * joined to an enum name. Lookups try memory first, then the cache file, and only then rebuild
 * from the source image or ask the server through GetImageByHashRequest. The static paints built
 * at class initialisation and one reusable Matrix in sScaleMatrix are the only state shared
 * between calls.
 */
package com.talnevex.yocard.ui.tools;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.talnevex.yocard.App;
import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.data.helper.ClientsDbHelper;
import com.talnevex.yocard.entries.BaseCard;
import com.talnevex.yocard.entries.BaseClient;
import com.talnevex.yocard.entries.UserCard;
import com.talnevex.yocard.remote.GetImageByHashRequest;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.service.SyncHelper;
import com.talnevex.yocard.ui.drawable.FastBitmapDrawable;
import com.talnevex.yocard.util.ImageCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Static-only helper: the private constructor blocks instances, and every member that keeps state
 * is static.
 */
public class ImageUtilities {
    
    private static final String LOG_TAG = "ImageUtilities";
    private static final String TAG = "ImageUtilities";
    
    /**
     * Each constant's name() is appended to an image hash to form both the cache file name and the
     * memory cache key. Renaming a constant therefore changes every key and leaves existing cache
     * files unreachable.
     */
    public enum DrawableType {preview, favorite, full, detailes};
    /**
     * The name() is used as a prefix before a numeric or string id, so shopCacheImage with id 42
     * maps to the key and file name "shopCacheImage42".
     */
    public enum ImageType {shopCacheImage, messageCardCacheImage};
    
    private static final boolean FLAG_DECODE_BITMAP_WITH_SKIA = false;

    /**
     * In createBitmap the output gains this many pixels of width and this much or half of it in
     * height, and the drawing is inset by half of it (7 px) to leave room for the shadow glow.
     */
    private static final float SHADOW_RADIUS = 14.0f;

    /**
     * The edge and fold ranges are x positions in pixels, measured after createCover has moved the
     * canvas by half the shadow radius, so they sit on the image rather than on the shadow margin.
     */
    private static final float EDGE_START = 0.0f;
    private static final float EDGE_END = 4.0f;
    private static final float FOLD_START = 5.0f;
    private static final float FOLD_END = 13.0f;

    /**
     * Colours are ARGB ints with alpha in the high byte, so each gradient only changes darkness:
     * for example, the left edge fades from half-opaque black at x 0 to fully transparent at x 4.
     */
    private static final int SHADOW_COLOR = 0xFF000000;
    private static final int EDGE_COLOR_START = 0x7F000000;
    private static final int EDGE_COLOR_END = 0x00000000;
    private static final int FOLD_COLOR_START = 0x00000000;
    private static final int FOLD_COLOR_END = 0x26000000;
    private static final int END_EDGE_COLOR_START = 0x00000000;
    private static final int END_EDGE_COLOR_END = 0x4F000000;

    private static final Paint EDGE_PAINT;
    private static final Paint END_EDGE_PAINT;
    private static final Paint FOLD_PAINT;
    private static final Paint SHADOW_PAINT;
    private static final Paint SCALE_PAINT;
    /**
     * Sentinel for a card image that could not be built. It is stored in the memory cache so later
     * lookups skip rebuilding, and callers detect it by identity rather than by content.
     */
    private static final FastBitmapDrawable NULL_DRAWABLE;

    /**
     * A single Matrix lent out to one createScaledBitmap call at a time under the Bitmap.class
     * lock; while it is lent the field is null, so a concurrent caller allocates its own matrix.
     */
    private static volatile Matrix sScaleMatrix;

    private ImageUtilities() {}

    /**
     * Decodes at full size first, falling back to smaller sample sizes as described in the
     * three-argument overload.
     */
    public static Bitmap readScaledBitmap(String path) {
        return readScaledBitmap(path, 1, true);
    }

    public static Bitmap readScaledBitmap(String path, int scale) {
        return readScaledBitmap(path, scale, true);
    }
    
    /**
     * Retries decoding with a growing inSampleSize: starting from 1 it tries 1, 2, 4, 8 and 16
     * (five attempts), and starting from 3 it tries 3, 6, 12 and 24, stopping once the scale
     * reaches 32. Returns null if no attempt produced a bitmap.
     */
    public static Bitmap readScaledBitmap(String path, int scale, boolean deleteIfErrorRead) {
        Bitmap result = null;
        BitmapFactory.Options options;
        options = new BitmapFactory.Options();
        while(result == null && scale < 32){
            options.inSampleSize = scale;
            try {
                result = BitmapFactory.decodeFile(path, options);
                // A null decode means the file could not be read as an image, and the file at path
                // is removed. Later iterations then find no file and also return null, so the
                // method ends with null.
                if(result == null){
                    new File(path).delete();
                }
            } catch(OutOfMemoryError e) {
                // Asks the app to release memory before the next, smaller attempt, so the retry
                // has a better chance of fitting.
                App.get().trimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
            }
            // Doubling keeps the sample size a power of two when the start is 1; the decoder
            // rounds other values down to a power of two anyway.
            scale *= 2;
        }
        return result;
    }
    
    public static Bitmap readScaledBitmap(Resources r, int id) {
        return readScaledBitmap(r, id, 1);
    }
    
    /**
     * Same retry ladder as the file version, but a null decode from resources deletes nothing; it
     * only moves on to the next, smaller scale.
     */
    public static Bitmap readScaledBitmap(Resources r, int id, int scale) {
        Bitmap result = null;
        BitmapFactory.Options options;
        options = new BitmapFactory.Options();
        while (result == null && scale < 32) {
            options.inSampleSize = scale;
            try {
                result = BitmapFactory.decodeResource(r, id, options);
            } catch (OutOfMemoryError e) {
                App.get().trimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
            }
            scale *= 2;
        }
        return result;
    }
    
    /**
     * Every cache file in this class is resolved through this choice, so switching
     * Config.storeToSdCard makes files written under the other setting invisible to lookups.
     */
    public static File getCacheDirectory(Context context) {
        File cacheDir;        
        if (Config.storeToSdCard(context)) {
            cacheDir = context.getExternalCacheDir();
        } else {
            cacheDir = context.getCacheDir();
        }
        
        return cacheDir;
    }
    
    /**
     * Delete cached card cover from disk and memory cache. 
     * @param uniqueId
     *  name of the cached cover file
     */
    public static void deleteCachedCover(Context context, String uniqueId) {
        // Here uniqueId is used unchanged as both the file name and the memory key, unlike card
        // images, whose keys carry a DrawableType suffix.
        File coverFile = new File(getCacheDirectory(context), uniqueId);
        coverFile.delete();
        ImageCache.getInstance().remove(uniqueId);
    }
    
    /**
     * Get the bitmap image or create file of cached image.
     * If have no image or can't be get, then return default cover image.
     * @param hash
     *          of file, if null then return default cover image.
     * @param type
     *          of drawable
     * @return a Drawable that can be used in views
     */
    public static FastBitmapDrawable getCachedCardImage(Context context, String hash, DrawableType type) {
        // The default image is chosen first and is replaced only by a real cached drawable. The
        // default is therefore returned for a null hash, for a failed build, or when a
        // NULL_DRAWABLE placeholder is cached.
        Utils.checkNativeHeap();
        FastBitmapDrawable result;
        
        result = getDefautCardImage(context, type);
        if (hash != null) {
            ImageCache imageCache = ImageCache.getInstance();
            String imageKey = hash + type.name();
            // The memory key, for example "abc123preview", equals the cache file name that
            // createCacheCardImage uses, so both levels stay in step.
            FastBitmapDrawable drawable = imageCache.get(imageKey);
            if (drawable != null) {
                Utils.LogMessage(LOG_TAG, "--- "+imageKey+" --- Memory cache");
            }
            if (drawable == null) {
                Bitmap roundedBitmap = createCacheCardImage(context, hash, type);
                if (roundedBitmap != null) {
                    drawable = new FastBitmapDrawable(roundedBitmap);
                } else {
                    // A failed build is cached as NULL_DRAWABLE, so repeated calls for a missing
                    // image do not decode from disk again until removeImageFromCache clears the
                    // key.
                    drawable = NULL_DRAWABLE;
                }
                imageCache.put(hash + type.name(), drawable);
            }
            if (drawable != NULL_DRAWABLE) result = drawable;
        }
        
        return result;
    }
    
    /**
     * Get the bitmap coupon image from file or create cached image.
     * @param couponFileHash
     *          hash field of coupon file 
     * @return Bitmap of coupon preview image.
     * If have no image then - null.
     */
    public static Bitmap getCachedCouponImage(Context context, String couponFileHash){
        // The coupon hash alone is the memory key. A failed build is not cached here, so the build
        // is retried on every call.
        Bitmap result = null;
        
        if (couponFileHash != null) {
            ImageCache imageCache = ImageCache.getInstance();
            FastBitmapDrawable drawable = imageCache.get(couponFileHash);
            if(drawable == null){
                result = createCacheCouponImage(context, couponFileHash);
                if(result != null){
                    imageCache.put(couponFileHash, new FastBitmapDrawable(result));
                }
            }else{
                result = drawable.getBitmap();
            }
        }
        
        return  result;
    }
    
    /**
     * This method create a bitmap image for cached usage
     * @param hash
     * @param type
     * @return bitmap with rounded corner and resized to
     * prepare for use.
     */
    public static Bitmap createCacheCardImage(Context context, String hash, DrawableType type) {
        // The order is: read the rounded PNG from the cache directory if present; otherwise decode
        // the full source image, scale it, round it and write it back as PNG. Only the bitmap is
        // returned; putting it in memory is left to the caller.
        Bitmap roundedBitmap = null;
        String cacheFileName = hash + type.name();
        int[] cardSize = new int[3];
        // cardSize receives width, height and corner radius in slots 0, 1 and 2, in that order.
        getCardSizeByType(cardSize, context, type);
        int originCardWidth = cardSize[0];
        int originCardHeight = cardSize[1];
        int typedCornerRadius = cardSize[2];
        File cachedFile = getCachedImageFile(context, hash, type);
        boolean cachFileExist = cachedFile.exists();     // have this file in cache
        if (cachFileExist) {
            Utils.LogMessage(LOG_TAG, "--- "+cacheFileName+" --- File cache");
            roundedBitmap = loadCacheImage(context, cacheFileName);
        }
        
        if (roundedBitmap == null) {
            Bitmap original = loadFullImage(context, hash);
            Bitmap resized = null;
            if (original != null) {
                // Scales to the exact target size without keeping the aspect ratio. For example, a
                // 1000x500 source becomes 300x190 if those are the preview dimensions.
                resized = Bitmap.createScaledBitmap(original, originCardWidth, originCardHeight, true);
                // createScaledBitmap can return the source object itself when the size already
                // matches, so the original is recycled only when a new bitmap was made.
                if(!original.equals(resized)){
                    original.recycle();
                }
            }
            
            if (resized != null) {
                Utils.LogMessage(LOG_TAG, "--- "+cacheFileName+" --- Full image");
                try {
                    roundedBitmap = ImageHelper.getRoundedCornerBitmap(resized, typedCornerRadius, true);
                } catch (OutOfMemoryError e) {
                    Utils.logError("getRoundedCornerBitmap", e.getMessage());
                } finally {
                    // The resized bitmap is recycled whether rounding succeeded or failed. If
                    // rounding ran out of memory, the method returns null and nothing is written
                    // to disk.
                    resized.recycle();
                }
                
                if (roundedBitmap != null) {
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(cachedFile);
                        // PNG keeps the transparent rounded corners; the quality argument has no
                        // effect for PNG.
                        roundedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    } catch (Exception e) {
                        Utils.logError("getCachedCard", e.getMessage());
                    } finally {
                        IOUtilities.closeStream(fos);
                    }
                }
            } 
        }
        
        return roundedBitmap;
    }
    
    /**
     * This method create a bitmap image for cached usage.
     * @param couponFileHash
     * @param context
     * @return Bitmap of coupon preview 
     */
    public static Bitmap createCacheCouponImage(Context context, String couponFileHash){
        // The source file is looked up in the files directory, not the cache directory, under the
        // raw coupon hash.
        Bitmap result = null;
        
        if(!TextUtils.isEmpty(couponFileHash)){
            File couponFile = new File(Config.storeToSdCard(context) ? 
                      context.getExternalFilesDir(null) : context.getFilesDir(), couponFileHash);
            if(couponFile.exists()){
                int previewWidth = context.getResources().getDimensionPixelSize(R.dimen.coupon_preview_image_width);
                // Width and height are equal, so previewWidth / previewHeight is integer division
                // giving 1, which means the crop aims for a square.
                int previewHeight = previewWidth;
                Bitmap original =  readScaledBitmap(couponFile.getPath());
                if(original != null){
                    Bitmap originalWithoutEmptyPixwls = ImageUtilities.createBitmapWithoutEmptyPixelsByRatio(original, previewWidth / previewHeight);
                    // if we can't modify decoded bitmap, then work with copy
                    if(originalWithoutEmptyPixwls == null){
                        originalWithoutEmptyPixwls = original.copy(original.getConfig(), false);
                    }
                    if(originalWithoutEmptyPixwls != null){
                        Rect sourceRect = new Rect(0, 0, originalWithoutEmptyPixwls.getWidth(), originalWithoutEmptyPixwls.getHeight());
                        //we added 1px white border around original preview 
                        Rect destinationRect = new Rect(1, 1, previewWidth - 1, previewHeight - 1);
                        // RGB_565 has no alpha channel, so any transparent areas of the source
                        // show as the white background.
                        result = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.RGB_565);
                        Canvas c = new Canvas(result);
                        c.drawColor(Color.WHITE);
                        c.drawBitmap(originalWithoutEmptyPixwls, sourceRect, destinationRect, new Paint());
                        originalWithoutEmptyPixwls.recycle();
                    }
                }   
            }  
        }
        
        return result;
        
    }
    
    /**
     * Prepare bitmap with full screen width and height by the card ratio
     * from the image file with given couponFileHash.
     * @param context
     * @param couponFileHash
     * @return
     */
    public static Bitmap createLoyaltyImage(Context context, String couponFileHash){
        Bitmap result = null;
        
        if(!TextUtils.isEmpty(couponFileHash)){
            File couponFile = new File(Config.storeToSdCard(context) ? 
                      context.getExternalFilesDir(null) : context.getFilesDir(), couponFileHash);
            if(couponFile.exists()){
                //we wanted full size image, so use DisplayMetrics for this
                Resources res = context.getResources();
                int widthCard = res.getDisplayMetrics().widthPixels;
                // The card height comes from the screen width divided by a fixed width-to-height
                // ratio. For example, 1080 px wide gives (int)(1080 / 1.5858...) = 681 px.
                int heightCard = (int)(widthCard / 1.585772508336421);
                Bitmap original =  readScaledBitmap(couponFile.getPath());
                if(original != null){
                    float ratio = (float)widthCard / (float)heightCard;
                    // The cutCorners variant trims an equal border found by scanning the diagonal
                    // from the top-left corner, then trims to the card ratio.
                    Bitmap originalWithoutEmptyPixwls = ImageUtilities.createBitmapWithoutEmptyPixelsByRatio(original, ratio, true);
                    // if we can't modify decoded bitmap, then work with copy
                    if(originalWithoutEmptyPixwls == null){
                        originalWithoutEmptyPixwls = original.copy(original.getConfig(), false);
                    }
                    if(originalWithoutEmptyPixwls != null){
                        RectF sourceRect = new RectF(0, 0, originalWithoutEmptyPixwls.getWidth(), originalWithoutEmptyPixwls.getHeight());
                        RectF destinationRect = new RectF(0, 0, widthCard, heightCard);
                        Matrix matrix = new Matrix();
                        // CENTER keeps the aspect ratio, scales the crop to fit inside the card
                        // and centres it. Any leftover band stays white from the drawColor call.
                        matrix.setRectToRect(sourceRect, destinationRect, Matrix.ScaleToFit.CENTER);
                        result = Bitmap.createBitmap(widthCard, heightCard, Bitmap.Config.RGB_565);
                        Canvas c = new Canvas(result);
                        c.drawColor(Color.WHITE);
                        c.drawBitmap(originalWithoutEmptyPixwls, matrix, null);
                        originalWithoutEmptyPixwls.recycle();
                    }
                }   
            }  
        }
        
        return result;
    }
    
    /**
     * Create bitmap from source bitmap by inside given rect. First crop empty pixels. Then create bitmap from result.
     * @param context
     * @param original
     * @param rect
     * @return
     */
    public static Bitmap createImageInRect(Context context, Bitmap original, Rect rect){
        Bitmap result = null;
         
        if(original != null){
            // The crop is matched to the rect's width-to-height ratio before drawing, so the
            // scaled image nearly fills the rect.
            Bitmap originalWithoutEmptyPixwls = ImageUtilities.createBitmapWithoutEmptyPixelsByRatio(original, (float)rect.width() / (float)rect.height());
            // if we can't modify decoded bitmap, then work with copy
            if(originalWithoutEmptyPixwls == null){
                originalWithoutEmptyPixwls = original.copy(original.getConfig(), false);
            }
            if(originalWithoutEmptyPixwls != null){
                RectF sourceRect = new RectF(0, 0, originalWithoutEmptyPixwls.getWidth(), originalWithoutEmptyPixwls.getHeight());
                RectF destinationRect = new RectF(rect);
                Matrix matrix = new Matrix();
                // The matrix maps into the rect in its own coordinates, while the output bitmap is
                // only rect.width() by rect.height() in size; the two line up when the rect starts
                // at 0,0.
                matrix.setRectToRect(sourceRect, destinationRect, Matrix.ScaleToFit.CENTER);
                // Unlike the coupon and loyalty builders, this output is ARGB_8888.
                result = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(result);
                c.drawColor(Color.WHITE);
                c.drawBitmap(originalWithoutEmptyPixwls, matrix, null);
                originalWithoutEmptyPixwls.recycle();
            }
        }
        
        return result;
    }
    
    /**
     * Get bitmap of full quality image for cached by imageHash, if it not found - load it from remote server.
     * @param context,
     * @param imageHash
     * @param cardType
     * @return Bitmap
     */
    public static Bitmap getCardDetailesImage(Context context, String imageHash, BaseCard.CardTemplateType cardType){
        Bitmap result = null;
        
        File file = new File(Config.storeToSdCard(context) ? 
                context.getExternalFilesDir(null) : context.getFilesDir(), imageHash);
        // Only RegularCoupon cards trigger a download of a missing source file; for other types
        // the method goes on and may return null from createLoyaltyImage.
        if(!file.exists()){
            switch(cardType){
            case RegularCoupon:
                SyncHelper.loadCouponImage(context, imageHash);
                break;
            //TODO All other
            }
        }
        
        // The cached result uses the detailes suffix, so getCacheBitmap finds it in memory or in
        // the cache directory before any rebuild happens.
        String cacheFileName = imageHash + DrawableType.detailes.name();
        result = getCacheBitmap(context, cacheFileName);
        if (result == null) {
            result = createLoyaltyImage(context, imageHash);
            File cacheDirectory;
            if (Config.storeToSdCard(context)) {
                cacheDirectory = context.getExternalCacheDir();
            } else {
                cacheDirectory = context.getCacheDir();
            }
            if (result != null) {
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(new File(cacheDirectory, cacheFileName));
                    result.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } catch (FileNotFoundException e) {
                    Utils.logError("getCachedCard", e.getMessage());
                } finally {
                    IOUtilities.closeStream(fos);
                }
                // The rebuilt bitmap is put in memory even if writing the file failed, so it is
                // served from memory until evicted and rebuilt afterwards.
                ImageCache.getInstance().put(cacheFileName, new FastBitmapDrawable(result));
            }
        }
        
        return result;
    }
    
    /**
     * Get the default card image.
     * @return a Drawable that can be used in views
     */
    public static FastBitmapDrawable getDefautCardImage(Context context, DrawableType type) {
        // Both full and favorite use the favorite default. detailes falls to NULL_DRAWABLE, so
        // getCachedCardImage for detailes has no default to return when the build fails.
        FastBitmapDrawable result;
    
        switch (type) {
        case full:
            result = Config.get(context).getDefaultFavoriteCardDrawable();
            break;
        case favorite:
            result = Config.get(context).getDefaultFavoriteCardDrawable();
            break;
        case preview:
            result = Config.get(context).getDefaultPreviewCardDrawable();
            break;
        default:
            result = NULL_DRAWABLE;
        }
    
        return result;
    }
    
    /**
     * Get Card Size for deferent image types
     * @param type
     * @param context 
     */
    public static void getCardSizeByType(int []cardSize, Context context, DrawableType type){
        Resources res = context.getResources();
        switch (type) {
        case full:
            cardSize[0] = res.getDisplayMetrics().widthPixels;
            cardSize[1] = res.getDisplayMetrics().heightPixels;
            cardSize[2] = res.getDimensionPixelSize(R.dimen.card_corner_radius);
            break;
        case favorite:
            cardSize[0] = res.getDimensionPixelSize(R.dimen.card_favorite_width);
            cardSize[1] = res.getDimensionPixelSize(R.dimen.card_favorite_height);
            cardSize[2] = res.getDimensionPixelSize(R.dimen.card_fav_corner_radius);
            break;
        case preview:
        default:
            cardSize[0] = res.getDimensionPixelSize(R.dimen.card_width);
            cardSize[1] = res.getDimensionPixelSize(R.dimen.card_height);
            cardSize[2] = res.getDimensionPixelSize(R.dimen.card_preview_corner_radius);
            break;
        }        
    }
    
    /**
     * Only builds the path; the file may not exist, and callers check exists() or delete it.
     */
    public static File getCachedImageFile(Context context, String hash, DrawableType type){
        File result;
        String cacheFileName = hash + type.name();
        
        File cacheDirectory = getCacheDirectory(context);
        result = new File(cacheDirectory, cacheFileName);
        
        return result;
    }
    
    /**
     * Get image in images cache dir in app cache dir with name baseValue + id.
     * @param context
     * @param baseValue
     * @param imageId
     * @return Bitmap
     */
    public static FastBitmapDrawable getCacheImage(Context context, ImageType baseValue, int imageId){
        
        // The enum name comes first and the id second, matching the names written by the ImageType
        // overloads of saveCacheImage.
        return getCacheImage(context, baseValue.name() + imageId);
    }
    
    /**
     * Get the cache image with imageName from app cache dir.
     * @param context
     * @param imageName
     * @return
     */
    public static FastBitmapDrawable getCacheImage(Context context, String imageName) {
        // Empty or null names return null. A memory miss falls back to the cache file, and only a
        // successful decode is stored back in memory, so missing files are checked again on each
        // call.
        FastBitmapDrawable result;
        
        if (TextUtils.isEmpty(imageName)) {
            result = null;
        } else {
            ImageCache imageCache = ImageCache.getInstance();
            FastBitmapDrawable drawable = imageCache.get(imageName);
            result = drawable;
            
            if (drawable == null) {
                Bitmap bitmap = null;
                File imageFile = new File(getCacheDirectory(context), imageName);
                if (imageFile.exists()) {
                    // loadCacheImage decodes through readScaledBitmap, which deletes the cache
                    // file if it cannot be decoded.
                    bitmap  = loadCacheImage(context, imageName);
                }
                
                if(bitmap != null){
                    drawable = new FastBitmapDrawable(bitmap);
                    imageCache.put(imageName, drawable);
                    result = drawable;
                }
            }
        }
        
        return result;
    }    
    
    /**
     * Get the bitmap for cached cache image
     * @param context
     * @param imageName
     * @return - bitmap or null if no image 
     */
    public static Bitmap getCacheBitmap(Context context, String imageName){
        // Returns the bitmap held by the cached drawable, so the caller shares it with the memory
        // cache and should not recycle it.
        Bitmap result = null;
        
        FastBitmapDrawable drawable = getCacheImage(context, imageName);
        if(drawable != null){
            result = drawable.getBitmap();
        }
        
        return result;
    }  
    
    public static void saveCacheImage(Context context, ImageType type, int fileId, Bitmap bitmap){
        saveCacheImage(context, type, Integer.toString(fileId), bitmap);
    }
    
    public static void saveCacheImage(Context context, ImageType type, String fileId, Bitmap bitmap){
        saveCacheImage(context, type.name() + fileId, bitmap);
    }
    
    public static void saveCacheImage(Context context, String fileName, Bitmap bitmap){
        // The three-argument form recycles the bitmap after writing, so callers of this and the
        // ImageType overloads must not use the bitmap afterwards.
        saveCacheImage(context, fileName, bitmap, true);
    }
    
    /**
     * Save the bitmap into cache dir with filename fileName.
     * @param context
     * @param fileName
     * @param bitmap
     * @param recycleBitmap
     * recycle a big bitmap after cach it
     */
    public static void saveCacheImage(Context context, String fileName, Bitmap bitmap, boolean recycleBitmap){           
        // A null bitmap is a no-op. The memory cache is not touched, so a stale entry under the
        // same name stays until it is removed.
        if(bitmap != null){
            FileOutputStream fos = null;
            try{
                fos = new FileOutputStream(new File(getCacheDirectory(context), fileName));
            }catch (FileNotFoundException e) {
                Utils.logError(TAG, "save: " + fileName, e);
            }
            if(fos != null){
                // Compression runs before recycling, which must come after it since a recycled
                // bitmap cannot be encoded. If the file cannot be opened, nothing is written and
                // the bitmap is not recycled.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos); 
                if(recycleBitmap){
                    bitmap.recycle();
                }
                try{
                    fos.close();
                }catch (IOException e){
                    Utils.logError(TAG, "save: " + fileName, e);
                }
            }
        }
    }
    
    /**
     * Gets only local path to cached image and generated file name
     * @param context
     * @param type
     * @param fn
     * @return
     */
    public static String getCacheImagePath(Context context, final DrawableType type, final String fn) {
        // The name order is file id then type, e.g. "abc123favorite", the same order
        // getCachedImageFile uses.
        return getCacheImagePath(context, fn + type.name());
    }
    
    /**
     * Gets only local path to cached image with full file name
     * @param context
     * @param fullName
     * @return
     */
    public static String getCacheImagePath(Context context, final String fullName) {
        File file = new File(getCacheDirectory(context), fullName);
        // Returns null instead of a path when the file is absent, so callers can treat null as not
        // cached.
        return file.exists() ? file.getPath() : null;
    }
    
    /**
     * Gets only local path to cached image
     * @param context
     * @param type
     * @param fileNameId
     * @return path to image
     */
    public static String getCacheImagePath(Context context, ImageType type, String fileNameId){
        // The order here is the reverse of the DrawableType variant: the type name comes first,
        // then the id.
        return getCacheImagePath(context, type.name() + fileNameId); 
    }
    
    /**
     * Does nothing.
     * @param hash
     * @param type
     */
    @Deprecated
    public static void removeCacheImage(String hash, DrawableType type) {
    }
    
    
    /**
     * Remove the image key from memory cache. 
     * @param hash
     * @param type
     */
    public static void removeImageFromCache(String hash, DrawableType type){
        // Only the memory entry is dropped; the PNG stays on disk and is read back on the next
        // getCachedCardImage call.
        ImageCache imageCache = ImageCache.getInstance();
        String fullHash = hash + type.name();
        imageCache.remove(fullHash);
        Utils.checkNativeHeap();
    }
    
    /**
     * Constructs bitmap with front side and rounded corners for given user card
     * @param context
     * @param card
     * @return bitmap prepared for show on screen
     */
    public static Bitmap createFrontBitmapFromTemplate(Context context, UserCard card){
        // Defaults to rounded corners.
        return createFrontBitmapFromTemplate(context, card, true);
    }
    
    /**
     * Constructs bitmap with front side for given user card
     * @param context
     * @param card
     * @param trimmed
     * if true - return bitmap with rounded corners
     * @return bitmap prepared for show on screen
     */
    public static Bitmap createFrontBitmapFromTemplate(Context context, UserCard card, boolean trimmed){
        // The client's front template is used when its file exists in the cache directory;
        // otherwise the bundled template is used and loyaltyCardImageLoaded is set. Logo and card
        // name are drawn only over the bundled template.
        Bitmap result = null;
        Resources resources = context.getResources();
        int []cardDimention= ImageUtilities.getCardDimention(resources);
        int fullWidth = cardDimention[0];
        int fullHeight = cardDimention[1];
        
        boolean loyaltyCardImageLoaded = false;
        
        // client may be null when no record matches, which leads to the bundled template and no
        // logo.
        BaseClient client = ClientsDbHelper.getClient(context.getContentResolver(), card.getClientId());
        String templateHash = client != null ? client.frontTemplateHash : null;
        Bitmap originalBitmap = null;
        
        if(!TextUtils.isEmpty(templateHash)){
            File file =  new File(ImageUtilities.getCacheDirectory(context), templateHash);
            if(file.exists()){
                originalBitmap = readScaledBitmap(file.getPath());
            }
        }
        
        if (originalBitmap == null) {
            originalBitmap = readScaledBitmap(resources, R.drawable.card_template_front);
            loyaltyCardImageLoaded = true;
        }
        
        Bitmap mutableBitmap = null;
        
        try{
            // The result must be a mutable bitmap for the Canvas. When createScaledBitmap hands
            // back the source, which came from a decoder and may be immutable, an ARGB_8888
            // mutable copy is made instead.
            mutableBitmap = Bitmap.createScaledBitmap(originalBitmap, fullWidth, fullHeight, true);
            if (mutableBitmap == originalBitmap) {
                mutableBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            originalBitmap.recycle();
        } catch (OutOfMemoryError e) {
            Utils.logError("createScaledBitmap", e.getMessage());
            // On OutOfMemoryError the unscaled, undecorated original is returned as is.
            return originalBitmap;
        }
        
        Canvas canvas = new Canvas(mutableBitmap);
        // Layout with fullWidth 1000: cropPaddingX 50, logo square 400-100 = 300, text starts at
        // 300+150 = 450, and text width is 1000-450-50 = 500.
        int cropPaddingX = (int) (0.05 * fullWidth);
        
        int leftPaddingX = cropPaddingX; 
        int width = (int) ((0.4 * fullWidth)) - (2 * cropPaddingX);
        int textLeftPaddingX = width + (3 * cropPaddingX);
        int textWidth = (fullWidth - textLeftPaddingX) - cropPaddingX;
        
        
        FastBitmapDrawable logoBitmap = null;
        
        if (client != null && (!TextUtils.isEmpty(client.logoHash))) {
            logoBitmap = getCacheImage(context, client.logoHash);
        }

        boolean isLogoLoaded = logoBitmap != null;

        if (isLogoLoaded && loyaltyCardImageLoaded) {
            // The logo is scaled to a square of side width and centred vertically at leftPaddingX.
            Bitmap scaledLogo = Bitmap.createScaledBitmap(logoBitmap.getBitmap(), width, width, true);
            int topPaddingY = (fullHeight / 2) - (scaledLogo.getHeight() / 2);
            canvas.drawBitmap(scaledLogo, leftPaddingX, topPaddingY, new Paint(Paint.ANTI_ALIAS_FLAG));
        }
        
        String cardName = card.getCardName();
        
        if (!(TextUtils.isEmpty(cardName)) && loyaltyCardImageLoaded) {
            // init text style here
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            
            // Shorter names get larger text; see getFontSize.
            float fontSize = getFontSize(resources, cardName);            
            System.out.println("~~~~~~~~~~~fontSize: "+fontSize);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(fontSize);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setShadowLayer(1.2f, 0, 1.2f, Color.GRAY);
            
            // StaticLayout wraps the name within textWidth and centres each line, with 1.2 line
            // spacing.
            StaticLayout clientText = new StaticLayout(cardName, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1.2f, 1, false);
            
            canvas.save();
            // Centres the text block vertically. Without a logo it is centred horizontally too,
            // using the layout width, which equals textWidth.
            int topPaddingY = (fullHeight / 2) - (clientText.getHeight() / 2);
            int leftPaddingx = textLeftPaddingX;
            if(!isLogoLoaded){
                leftPaddingx = (fullWidth / 2) - (clientText.getWidth() / 2);
            }
            canvas.translate(leftPaddingx, topPaddingY);
            
            clientText.draw(canvas);
            canvas.restore();
        }
        
        if(trimmed){
            try {
                // If rounding runs out of memory, result stays null and the unrounded
                // mutableBitmap is returned instead.
                result = ImageHelper.getRoundedCornerBitmap(mutableBitmap, resources.getDimensionPixelSize(R.dimen.card_corner_radius));
                mutableBitmap.recycle();
            } catch (OutOfMemoryError e) {
                Utils.logError("getRoundedCornerBitmap", e.getMessage());
            }
        }
        
        if(result == null){
            result = mutableBitmap;
        }      
        
        return result;
    }
    
    /**
     * Get font size value of given str with ratio to size constant DIMEN R.dimen.add_card_front_text_size
     * @param resources
     * @param str
     * @return
     */
    private static float getFontSize(Resources resources, String str){
        
        float result;
        // Null and empty strings both give length 0 and fall to the base size.
        final int strLength = (str != null && str.length() > 0) ? str.length() : 0; 
         
        float baseTextSize = resources.getDimensionPixelSize(R.dimen.add_card_front_text_size);
        
        // Lengths 1 to 7 get 3x the base size, reduced by 0.1 of that for each extra character.
        // With a base of 20 px, length 3 gives 20*3*0.8 = 48 px and length 7 gives 24 px; length 8
        // or more gives 20 px.
        switch(strLength){
        // TODO Need to define and to get from res list with ratio for strings lengthes
        case 1:
            result = baseTextSize * 3f;
            break;
        case 2:
            result = baseTextSize * 3f * 0.9f;
            break;
        case 3:
            result = baseTextSize * 3f * 0.8f;
            break;
        case 4:
            result = baseTextSize * 3f * 0.7f;
            break;
        case 5:
            result = baseTextSize * 3f * 0.6f;
            break;
        case 6:
            result = baseTextSize * 3f * 0.5f;
            break;
        case 7:
            result = baseTextSize * 3f * 0.4f;
            break;
        default:
            result =  baseTextSize;
            break;
        }
        return result;
    }

    public static ByteArrayInputStream bitmapToInputStream(Bitmap bitmap){
        ByteArrayInputStream result;
        
        if (bitmap == null){
            result = null;
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Encodes the whole bitmap into memory, so the stream holds the complete PNG bytes.
            // Because it is a ByteArrayInputStream, callers can reset and read it again.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            result =  new ByteArrayInputStream(bos.toByteArray());
            IOUtilities.closeStream(bos);
        }
        
        return result;
    }
    
    /**
     * Constructs bitmap with back side and rounded corners for given user card
     * @param context
     * @param card
     * @return bitmap prepared for show on screen
     */
    public static Bitmap createBackBitmapFromTemplate(Context context, UserCard card){
        // Defaults to rounded corners.
        return createBackBitmapFromTemplate(context, card, true);
    }
    
    /**
     * Constructs bitmap with back side for given user card
     * @param context
     * @param card
     * @param trimmed
     * if true - return bitmap with rounded corners
     * @return bitmap prepared for show on screen
     */
    public static Bitmap createBackBitmapFromTemplate(Context context, UserCard card,  boolean trimmed) {
        // Follows the same template, fallback, scaling and rounding steps as the front side. Here
        // the card description is drawn, and only over the bundled back template.
        Bitmap result = null;
        Resources resources = context.getResources();
        int []cardDimention= ImageUtilities.getCardDimention(resources);
        int fullWidth = cardDimention[0];
        int fullHeight = cardDimention[1];
        BaseClient client = ClientsDbHelper.getClient(context.getContentResolver(), card.getClientId());
        String templateHash = client != null ? client.backTemplateHash : null;
        Bitmap originalBitmap = null;
        boolean loyaltyCardImageLoaded = false;
        
        if(!TextUtils.isEmpty(templateHash)){
            File file =  new File(ImageUtilities.getCacheDirectory(context), templateHash);
            if(file.exists()){
                originalBitmap = readScaledBitmap(file.getPath());
            }
        }
        
        if(originalBitmap == null){
            originalBitmap = readScaledBitmap(resources, R.drawable.card_template_back);
            loyaltyCardImageLoaded = true;
        }
        
        Bitmap mutableBitmap = null;
        
        try{
            mutableBitmap = Bitmap.createScaledBitmap(originalBitmap, fullWidth, fullHeight, true);
            if (mutableBitmap == originalBitmap) {
                mutableBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            originalBitmap.recycle();
        } catch (OutOfMemoryError e) {
            Utils.logError("createScaledBitmap", e.getMessage());
            return originalBitmap;
        }
        
        Canvas canvas = new Canvas(mutableBitmap);
        String description = card.getDescription();
        if (!TextUtils.isEmpty(description) && loyaltyCardImageLoaded) {
            // The margin is 10% of the width on each side, so the description wraps within 80% of
            // the card width and is centred vertically.
            int cropPaddingX = (int) (0.1 * fullWidth);
            int leftPaddingX = cropPaddingX;
            // init text style here
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            float fontSize = resources.getDimensionPixelSize(R.dimen.add_card_back_text_size);
            int textWidth = mutableBitmap.getWidth() - (2 * cropPaddingX);
            textPaint.setTextSize(fontSize);
            textPaint.setColor(Color.parseColor("#ffffff"));
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setShadowLayer(1.2f, 0, 1.2f, Color.GRAY);

            StaticLayout gescrText = new StaticLayout(description, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1.2f, 1,
                    false);

            canvas.save();
            int topPaddingY = (fullHeight / 2) - (gescrText.getHeight() / 2);
            canvas.translate(leftPaddingX, topPaddingY);
            gescrText.draw(canvas);
            canvas.restore();
        }
        
        if(trimmed){
            try {
                result = ImageHelper.getRoundedCornerBitmap(mutableBitmap, resources.getDimensionPixelSize(R.dimen.card_corner_radius));
                mutableBitmap.recycle();
            } catch (OutOfMemoryError e) {
                Utils.logError("getRoundedCornerBitmap", e.getMessage());
            }
        }
        
        if(result == null){
            result = mutableBitmap;
        }      

        return result;
    }
    
    /**
     * Get Card's width and height
     * @param resources
     * @return Card's width and height
     */
    private static int []getCardDimention(Resources resources){
        // Returns {width, height} for a landscape card derived from the screen. A 1080x1920
        // portrait screen gives width (int)(1080*1.5858...) = 1712 and height 1080. A 1920x1080
        // landscape screen takes the else branch and gives width 1080 and height
        // (int)(1080/1.5858...) = 681.
        final int []cardDimention = new int[2];
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        
        if (width < height / 1.585772508336421) {
            width = (int) (displayMetrics.widthPixels * 1.585772508336421);
            height = displayMetrics.widthPixels;
        } else {
            width = displayMetrics.heightPixels;
            height = (int) (width / 1.585772508336421);
        }
        
        cardDimention[0] = width;
        cardDimention[1] = height;
        
        return cardDimention;
    }

    /**
     * Constructs bitmap with demo front side.
     * @param context
     * @return bitmap prepared for show on screen
     */
    public static Bitmap createFrontDemoBitmap(Context context) {
        // Uses the same layout as the front template, with a fixed demo image and fixed text.
        Resources resources = context.getResources();
        int []cardDimention= ImageUtilities.getCardDimention(resources);
        int fullWidth = cardDimention[0];
        int fullHeight = cardDimention[1];

        Bitmap originalBitmap = readScaledBitmap(resources, R.drawable.card_demo_front);

        Bitmap mutableBitmap;

        // Unlike the template builders, there is no OutOfMemoryError handling or mutable copy
        // around this scaling step.
        mutableBitmap = Bitmap.createScaledBitmap(originalBitmap, fullWidth, fullHeight, true);
        originalBitmap.recycle();

        Canvas canvas = new Canvas(mutableBitmap);
        int cropPaddingX = (int) (0.05 * fullWidth);

        int width = (int) ((0.4 * fullWidth)) - (2 * cropPaddingX);
        int textLeftPaddingX = width + (3 * cropPaddingX);
        int textWidth = (mutableBitmap.getWidth() - textLeftPaddingX) - cropPaddingX;
        float fontSize = resources.getDimensionPixelSize(R.dimen.add_card_front_text_size);

        // The same text is drawn twice at the same spot: first as a white 2 px stroke and then
        // filled on top, which gives an outlined look.
        Paint emptyPaint = new Paint();
        emptyPaint.setARGB(0xff, 0xff, 0xff, 0xff);
        emptyPaint.setTextAlign(Paint.Align.CENTER);
        emptyPaint.setTextSize(fontSize);
        emptyPaint.setTypeface(Typeface.DEFAULT_BOLD);
        emptyPaint.setStyle(Paint.Style.STROKE);
        emptyPaint.setStrokeWidth(2.0f);

        Paint textPaint = new Paint();
        textPaint.setARGB(0xff, 0xff, 0x00, 0xff);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(fontSize);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        String topText = "ДОБРО\n пожаловать";

        int degrees = -10;
        canvas.save();
        // The canvas is moved to 20% of the width and 10% of the height, then rotated -10 degrees
        // about that point; the text origin (100, 100) is measured in that rotated frame.
        canvas.translate((int) (0.2 * fullWidth), (int) (0.1 * fullHeight));
        canvas.rotate(degrees);
        canvas.drawText(topText, 100, 100, emptyPaint);
        canvas.drawText(topText, 100, 100, textPaint);
        canvas.restore();

        Bitmap result = null;

        try {
            result = ImageHelper.getRoundedCornerBitmap(mutableBitmap, resources.getDimensionPixelSize(R.dimen.card_corner_radius));
            mutableBitmap.recycle();
        } catch (OutOfMemoryError e) {
            Utils.logError("getRoundedCornerBitmap", e.getMessage());
        }

        if(result == null){
            result = mutableBitmap;
        }      

        return result;
    }
    
    public static void cleanupCache(){
        // Clears the memory cache only; files in the cache directory remain and will be read back
        // on demand.
        ImageCache.getInstance().evictAll();
    }
        
    public static Bitmap createShadow(Bitmap bitmap, int screenWidth, int screenHeight) {
        if (bitmap == null) return null;

        final int bitmapWidth = bitmap.getWidth();
        final int bitmapHeight = bitmap.getHeight();
        // Scales to fit inside the screen while keeping the aspect ratio: 200x100 on a 1080x1920
        // screen gives min(5.4, 19.2) = 5.4, so 1080x540 before the shadow margins are added.
        final float scale = Math.min(screenWidth / (float) bitmapWidth, screenHeight / (float) bitmapHeight);
        final int shadowWidth = (int) (bitmapWidth * scale);
        final int shadowHeight = (int) (bitmapHeight * scale);

        // keepEdges false adds the full shadow radius to the height as well as the width.
        return createScaledBitmap(bitmap, shadowWidth, shadowHeight, SHADOW_RADIUS, false, SHADOW_PAINT);
    }

    public static Bitmap createCover(Bitmap bitmap, int width, int height) {
        final int bitmapWidth = bitmap.getWidth();
        final int bitmapHeight = bitmap.getHeight();
        // Uses the same fit-inside scaling as createShadow, but with keepEdges true, so only half
        // the radius is added to the height.
        final float scale = Math.min(width / (float) bitmapWidth, height / (float) bitmapHeight);
        final int scaledWidth = (int) (bitmapWidth * scale);
        final int scaledHeight = (int) (bitmapHeight * scale);
        final Bitmap decored = createScaledBitmap(bitmap, scaledWidth, scaledHeight, SHADOW_RADIUS, true, SHADOW_PAINT);

        final Canvas canvas = new Canvas(decored);
        // This offset matches the inset createBitmap used, so the decorations line up with the
        // image rather than with its shadow margin.
        canvas.translate(SHADOW_RADIUS / 2.0f, SHADOW_RADIUS / 2.0f);

        // DRAW THE EDGE -- on the left
        canvas.drawRect(EDGE_START, 0.0f, EDGE_END, scaledHeight, EDGE_PAINT);

        // DRAW THE FOLD -- near the edge
        canvas.drawRect(FOLD_START, 0.0f, FOLD_END, scaledHeight, FOLD_PAINT);

        // DRAW THE EDGE -- on the right
        canvas.translate(scaledWidth - EDGE_END, 0.0f);
        // After the shift the end edge covers the last EDGE_END pixels of the image width.
        canvas.drawRect(0.0f, 0.0f, EDGE_END, scaledHeight, END_EDGE_PAINT);

        return decored;
    }
    
    /**
     * Constructs category image from up to four first parts of category items
     * @param context
     * @param cardsImages
     * @return saved file hash
     */
    public static String createCategoryImage(Context context, List<String> cardsImages){
        // Draws up to four card previews into a 2x2 grid on a faint dark background, writes the
        // PNG to the files directory under a hash of its bytes, and returns that hash as the file
        // name.
        String result = null;
        
        final Resources resources = context.getResources();
        final int fullWidth = resources.getDimensionPixelSize(R.dimen.card_width);
        final int fullHeight = resources.getDimensionPixelSize(R.dimen.card_height);
        // Tiles are half the card minus 16 px. With card_width 400 each tile is 184 wide, at x 12
        // and 204, which leaves 12 px outside margins and an 8 px gap between tiles.
        final int width = (fullWidth / 2) - 16;
        final int height = (fullHeight / 2) - 16;
        final Bitmap finalBitmap = Bitmap.createBitmap(fullWidth, fullHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(finalBitmap);
        canvas.drawARGB(10, 0, 0, 0);
        final Rect src = new Rect();
        final RectF dst = new RectF();
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        int posX, posY;

        // Items beyond the fourth are ignored; with fewer than four, the remaining cells stay as
        // background.
        for (int index = 0; index < cardsImages.size() && index < 4; index++) {
            // getCachedCardImage returns the default preview when a card image is missing, and it
            // may decode and write a cache file for each entry.
            final Bitmap bitmap = getCachedCardImage(context, cardsImages.get(index), DrawableType.preview).getBitmap();
            src.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            int xIndex = index % 2;
            int yIndex = index <= 1 ? 0 : 1;
            posX = (fullWidth / 2 * xIndex) + (xIndex == 0 ? 12 : 4);
            posY = (fullHeight / 2 * yIndex) + (yIndex == 0 ? 12 : 4);
            dst.set(posX, posY, posX + width, posY + height);

            canvas.drawBitmap(bitmap, src, dst, p);
        }
        
        ByteArrayInputStream bais = bitmapToInputStream(finalBitmap);
        String filename = HashUtils.MD5(bais);
        
        File dir;
        if (Config.storeToSdCard(context)) {
            dir = context.getExternalFilesDir(null);
        } else {
            dir = context.getFilesDir();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(dir, filename));
            // reset returns the stream to its start, so the copy gets every byte even after the
            // hash call has read through it.
            bais.reset();
            IOUtilities.copy(bais, fos);
        } catch (FileNotFoundException e) {
            Utils.logError(LOG_TAG, e);
        } catch(IOException e){
            Utils.logError(LOG_TAG, e);
        }
        IOUtilities.closeStream(fos);
        IOUtilities.closeStream(bais);
        // The file name is returned even if opening or copying the file failed.
        result = filename;

        return result;
    }
    
    public static boolean saveInputStreamToCache(Context context, InputStream is, String savedFileName){
        // Always writes into the internal cache directory, whatever Config.storeToSdCard says.
        return saveInputStreamToDir(context.getCacheDir(), is, savedFileName);
    }
    /**
     * Store the InputStream into file in given directory with file name savedFileName.
     * @param dir
     * @param is
     * @param savedFileName
     * @return boolean false if no stream or on error
     */
    public static boolean saveInputStreamToDir(File dir, InputStream is, String savedFileName) {
        // Takes ownership of the stream: it is closed here whether the copy succeeds or not.
        // Returns true only after a complete copy, and false for a null stream without touching
        // anything.
        boolean result = false;
        
        if(is == null){
            result = false;
        }else{
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(new File(dir, savedFileName));
                IOUtilities.copy(is, fos);
                result = true;
            } catch (FileNotFoundException e) {
                Utils.logError(LOG_TAG, e);
            } catch (IOException e) {
                Utils.logError(LOG_TAG, e);
            }
            IOUtilities.closeStream(fos);
            IOUtilities.closeStream(is);
        }
        
        return result;
    }
    
    
    /**
     * Load scaled bitmap from file in cache dir with fullImageName
     * @param context
     * @param fullImageName
     * @return loaded from file bitmap
     */
    private static Bitmap loadCacheImage(Context context, String fullImageName){
        // Returns null when the file is absent. An unreadable file is deleted by readScaledBitmap.
        Bitmap result = null;
        
        File imageFile = new File(getCacheDirectory(context), fullImageName);
        if (imageFile.exists()) {
            result =  readScaledBitmap(imageFile.getPath());
        }
       
        return result;
    }
    
    /**
     * Get bitmap from remote cached in app cache dir with file name imageUniqueName. If no name - no load and return null. 
     * @param context
     * @param prefixName 
     * You may use HashUtils.getImageNamePrefix method.
     * @param imageUniqueName
     * @return bitmap
     */
    public static Bitmap remoteLoadBitmapByHashAndStoreToCache(Context context, String prefixName, String imageUniqueName, int scale){
        // Tries the cache before asking the server.
        return remoteLoadBitmapByHashAndStoreToCache(context, prefixName, imageUniqueName, scale, false);
    }
    
    /**
     * Get bitmap from remote cached in app cache dir with file name imageUniqueName. If no name - no load and return null. 
     * @param context
     * @param prefixName 
     * You may use HashUtils.getImageNamePrefix method.
     * @param imageUniqueName
     * @param forceReload
     * if true - install image from server. If false, first an attempt will be made to get the image from the cache.
     * @return bitmap
     */
    public static Bitmap remoteLoadBitmapByHashAndStoreToCache(Context context, String prefixName, String imageUniqueName, int scale, boolean forceReload){
        // The local key is prefix plus name, but the server is asked only for imageUniqueName. If
        // both are empty the method returns null without any request.
        Bitmap result = null;
        
        String cacheImageName;
        if(TextUtils.isEmpty(prefixName)){
            cacheImageName = imageUniqueName;
        }else{
            cacheImageName = prefixName + imageUniqueName;
        }
        
        if(TextUtils.isEmpty(cacheImageName)){
            result = null;
        } else {
            if (!forceReload) {
                // Without a forced reload, a memory or file hit returns at once and no request is
                // made.
                FastBitmapDrawable cachedDrawable = getCacheImage(context, cacheImageName);
                if (cachedDrawable != null) {
                    result = cachedDrawable.getBitmap();
                    return result;
                }
            }
            GetImageByHashRequest getImageByHashRequest = null;
            try{
                getImageByHashRequest = new GetImageByHashRequest(imageUniqueName, scale);
                result = getImageByHashRequest.exec();
            } catch (RemoteException | ConcurrentModificationException e) {
                Utils.logError(TAG, e);
            }

            if(result != null){
                File cacheDirectory;        
                if (Config.storeToSdCard(context)) {
                    cacheDirectory = context.getExternalCacheDir();
                } else {
                    cacheDirectory = context.getCacheDir();
                }
                FileOutputStream fos = null;
                try {
                    // A forced reload overwrites both the cache file and the memory entry under
                    // the same key.
                    fos = new FileOutputStream(new File(cacheDirectory, cacheImageName));
                    result.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } catch (FileNotFoundException e) {
                    Utils.logError("getCachedCard", e.getMessage());
                } finally {
                    IOUtilities.closeStream(fos);
                }
                ImageCache.getInstance().put(cacheImageName, new FastBitmapDrawable(result));
            }else{
                result = null;
            }
        }
        
        return result;
    }
    
    /**
     * Load bitmap from the local image file with given id,
     * halved when it is wider than the screen height.
     * @param context 
     * @param id local image file hash for load
     * @return Bitmap from file 
     */
    private static Bitmap loadFullImage(Context context, final String id) {
        // Checks the external files directory first and falls back to internal files. Reads only
        // the bounds on the first pass, then reopens the file for the real decode.
        Bitmap result = null;

        File image = new File(context.getExternalFilesDir(null), id);
        if (!image.exists()) {
            image = new File(context.getFilesDir(), id);
        }
        if (!image.exists()) return result;

        InputStream is = null;
        try {
            is = new FileInputStream(image);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            // The first stream is used up by the bounds pass and is closed here; a new stream is
            // opened for the second pass.
            is.close();

            int DESIRED_WIDTH = 0;
            int scale = 0;

            Resources resources = context.getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            DESIRED_WIDTH = displayMetrics.heightPixels;

            // Halves the image when it is wider than the screen's pixel height. For example, a
            // 2400 px image on a 1920 px-high screen decodes at 1200 px. Otherwise inSampleSize
            // stays 0, which the decoder treats as 1.
            if (options.outWidth > DESIRED_WIDTH) {
                scale = 2;
            }

            is = new FileInputStream(image);
            options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            result = BitmapFactory.decodeStream(is, null, options);

        } catch (FileNotFoundException e) {
            //NOP
        } catch (IOException e) {
            //NOP
        } finally {
            // Both IOException types are swallowed, so any read failure gives null.
            IOUtilities.closeStream(is);
        }

        return result;
    }

    private static Bitmap createScaledBitmap(
            Bitmap source, int width, int height,
            float shadowRadius, boolean keepEdges, Paint paint) {

        Matrix scaleMatrix = null;
        // Takes the shared matrix and clears the field, so only this call uses it until it is put
        // back below.
        synchronized (Bitmap.class) {
            if (sScaleMatrix != null) {
                scaleMatrix = sScaleMatrix;
                sScaleMatrix = null;
            }
        }

        if (scaleMatrix == null) {
            scaleMatrix = new Matrix();        
        }

        final int sourceWidth = source.getWidth();
        final int sourceHeight = source.getHeight();
        // Independent x and y factors: 200 px stretched to 1080 gives 5.4.
        final float scaleX = width / (float) sourceWidth;
        final float scaleY = height / (float) sourceHeight;
        scaleMatrix.setScale(scaleX, scaleY);

        final Bitmap bitmap = createBitmap(source, 0, 0, sourceWidth, sourceHeight,
                scaleMatrix, shadowRadius, keepEdges, paint);

        synchronized (Bitmap.class) {
            // Puts the matrix back for the next call; a matrix allocated by a concurrent caller
            // may replace it, which is harmless.
            sScaleMatrix = scaleMatrix;            
        }

        return bitmap;
    }

    private static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, float shadowRadius, boolean keepEdges,
            Paint paint) {

        final Canvas canvas = new Canvas();
        // Half the shadow radius is reserved on the left and top so the glow of SHADOW_PAINT is
        // not clipped.
        canvas.translate(shadowRadius / 2.0f, shadowRadius / 2.0f);

        final Rect from = new Rect(x, y, x + width, y + height);
        final RectF to = new RectF(0, 0, width, height);

        int scaledWidth = width;
        int scaledHeight = height;

        Bitmap bitmap;
        if (m != null && !m.isIdentity()) {
            final RectF mappedRect = new RectF();
            m.mapRect(mappedRect, to);

            // Maps the source-sized rect through the matrix to get the scaled size; Math.round
            // avoids losing a pixel to truncation, e.g. 199.6 becomes 200.
            scaledWidth = Math.round(mappedRect.width());
            scaledHeight = Math.round(mappedRect.height());

            // Example with radius 14 and a 300x200 scaled image: 314x214 when keepEdges is false,
            // and 314x207 when keepEdges is true.
            bitmap = Bitmap.createBitmap(((int) shadowRadius) + scaledWidth,
                    ((int) (keepEdges ? shadowRadius / 2.0f : shadowRadius)) +
                            scaledHeight, Bitmap.Config.ARGB_8888);
            // Cancels any offset the matrix adds, so the scaled image starts at the half-radius
            // inset.
            canvas.translate(-mappedRect.left, -mappedRect.top);
            canvas.concat(m);        
        } else {
            bitmap = Bitmap.createBitmap(((int) shadowRadius) + scaledWidth,
                    ((int) (keepEdges ? shadowRadius / 2.0f : shadowRadius)) +
                            scaledHeight, Bitmap.Config.ARGB_8888);
        }

        // The transforms are saved before setBitmap and restored after it, so the inset and scale
        // still apply once the bitmap is attached.
        final Matrix canvasMatrix = canvas.getMatrix();
        canvas.setBitmap(bitmap);
        canvas.setMatrix(canvasMatrix);
        canvas.drawBitmap(source, from, to, SHADOW_PAINT);

        return bitmap;
    }
    
    public static boolean cardImageInMemoryCache(DrawableType type, String imageUUID) {
        // Checks memory only. A cached NULL_DRAWABLE placeholder also counts as present.
        return ImageCache.getInstance().get(imageUUID + type.name()) != null;
    }
    
    public static void removeCacheCardImage(Context context, String imageUUID) {
        // Deletes the preview, favorite and detailes files and memory entries from the current
        // cache directory; the full variant is not touched.
        ImageUtilities.getCachedImageFile(context, imageUUID, DrawableType.preview).delete();
        ImageUtilities.getCachedImageFile(context, imageUUID, DrawableType.favorite).delete();
        ImageUtilities.getCachedImageFile(context, imageUUID, DrawableType.detailes).delete();
        ImageUtilities.removeImageFromCache(imageUUID, DrawableType.preview);
        ImageUtilities.removeImageFromCache(imageUUID, DrawableType.favorite);
        ImageUtilities.removeImageFromCache(imageUUID, DrawableType.detailes);
    }
    
    public static void deleteCacheCardImages(Context context, String... imageUUIDs) {
        for (String imageUUID : imageUUIDs) {
            ImageUtilities.removeImageFromCache(imageUUID, DrawableType.preview);
            // Covers preview and favorite only, but deletes from every directory
            // FileUtils.getCacheDirectories returns, so it also clears files written under the
            // other storage setting.
            FileUtils.deleteFileInDirs(imageUUID + DrawableType.preview.name(),
                    FileUtils.getCacheDirectories(context));
            ImageUtilities.removeImageFromCache(imageUUID, DrawableType.favorite);
            FileUtils.deleteFileInDirs(imageUUID + DrawableType.favorite.name(),
                    FileUtils.getCacheDirectories(context));
        }
    }
    
    public static Bitmap createBitmapWithoutEmptyPixelsByRatio(Bitmap originalBitmap, float requestRatio){
        // The defaults are a middle-row/column edge scan and RGB_565 output.
        return createBitmapWithoutEmptyPixelsByRatio(originalBitmap, requestRatio, false);
    }
    
    public static Bitmap createBitmapWithoutEmptyPixelsByRatio(Bitmap originalBitmap, float requestRatio, boolean cutCorners){
        return createBitmapWithoutEmptyPixelsByRatio(originalBitmap, requestRatio, cutCorners, Bitmap.Config.RGB_565);
    }
    
    public static Bitmap createBitmapWithoutEmptyPixelsByRatio(Bitmap originalBitmap, float requestRatio, boolean cutCorners, Bitmap.Config bitmapConfig){
        // Returns null for a null or zero-sized bitmap. Otherwise it trims fully transparent
        // borders, then crops the centre to requestRatio.
        Bitmap result = null; 
        
        if(originalBitmap != null && originalBitmap.getWidth() > 0 && originalBitmap.getHeight() > 0){
            int emptyPixelsUp = 0;
            int emptyPixelsRight = 0;
            int emptyPixelsDown = 0;
            int emptyPixelsLeft = 0;
            
            // With cutCorners, a run of transparent pixels along the diagonal from (0,0), counting
            // one opaque pixel as a miss, sets one border that is removed from all four sides. For
            // example, a run of 10 removes 20 px from each side.
            if(cutCorners){
                int foundTopLeft = 0;
                int skipsLeft = 1;
                
                // walk the top-left diagonal, allowing one non-empty pixel
                for(int i = 0; i < originalBitmap.getWidth() / 4; i++){
                    // A pixel counts as empty only when getPixel is exactly 0, that is fully
                    // transparent black; a transparent pixel carrying colour bits still counts as
                    // content.
                    if(originalBitmap.getPixel(i, i) == 0){
                        foundTopLeft++;
                    } else if(skipsLeft > 0){
                        foundTopLeft++;
                        skipsLeft--;
                    } else {
                        break;
                    }
                }
                
                emptyPixelsUp = emptyPixelsDown = foundTopLeft * 2;
                emptyPixelsLeft = emptyPixelsRight = foundTopLeft * 2;
                
            } else {
                // Without cutCorners, each side is scanned from its edge toward the centre along
                // the middle row or column, for at most a quarter of the width or height.
                for(int i = 0; i < originalBitmap.getWidth() / 4; i++){
                    if(originalBitmap.getPixel(i, originalBitmap.getHeight() / 2) == 0){
                        emptyPixelsLeft++;
                    } else {
                        break;
                    }
                }
                
                // Starts at i = 1 because width - i must be a valid column; the first pixel
                // checked is the last column.
                for(int i = 1; i < originalBitmap.getWidth() / 4; i++){
                    if(originalBitmap.getPixel(originalBitmap.getWidth() - i, originalBitmap.getHeight() / 2) == 0){
                        emptyPixelsRight++;
                    } else {
                        break;
                    }
                }
                
                for(int i = 0; i < originalBitmap.getHeight() / 4; i++){
                    if(originalBitmap.getPixel(originalBitmap.getWidth() / 2, i) == 0){
                        emptyPixelsUp++;
                    } else {
                        break;
                    }
                }
                
                for(int i = 1; i < originalBitmap.getHeight() / 4; i++){
                    if(originalBitmap.getPixel(originalBitmap.getWidth() / 2, originalBitmap.getHeight() - i) == 0){
                        emptyPixelsDown++;
                    } else {
                        break;
                    }
                }
            }
            
            int cutImageWidth = originalBitmap.getWidth() - emptyPixelsLeft - emptyPixelsRight;
            int cutImageHeight = originalBitmap.getHeight() - emptyPixelsUp - emptyPixelsDown;
            
            // A ratio of 0 or less skips the centre crop. For example, a trimmed 800x400 with
            // ratio 1 has foundRatio 2, so the width becomes 400 and 200 px is added to each side
            // offset.
            if(requestRatio > 0f){
                float foundRatio = (float)cutImageWidth / (float)cutImageHeight;
                if(foundRatio > requestRatio){
                    int originalWidth = cutImageWidth;
                    cutImageWidth = (int)((float)cutImageHeight * requestRatio);
                    int delta = originalWidth - cutImageWidth;
                    // Only the left (or top) offset matters for drawing, since the output size is
                    // set by cutImageWidth; odd deltas simply drop one pixel on the far side.
                    emptyPixelsLeft += delta / 2;
                    emptyPixelsRight += delta / 2;
                }else{
                    int originalHeight = cutImageHeight;
                    cutImageHeight = (int)((float)cutImageWidth / requestRatio);
                    int delta = originalHeight - cutImageHeight;
                    emptyPixelsUp += delta / 2;
                    emptyPixelsDown += delta / 2;
                }  
            }
            
            try{
                // A zero or negative size, e.g. from a diagonal run that eats the whole width,
                // makes createBitmap throw, and a plain copy of the original is returned instead.
                result = Bitmap.createBitmap(cutImageWidth, cutImageHeight, bitmapConfig);
            }catch (IllegalArgumentException e) {
                result = originalBitmap.copy(bitmapConfig, false);
                return result;
            }

            Canvas c = new Canvas(result);
            Paint paint = new Paint();
            // Drawing at negative offsets moves the chosen window to the origin; content outside
            // the output bounds is clipped.
            c.drawBitmap(originalBitmap, emptyPixelsLeft  * -1, emptyPixelsUp  * -1, paint);
        }
        
        return result;
    }
    
    static {
        // The gradients run horizontally between the given x values; CLAMP repeats the end colours
        // beyond them.
        final Paint edgePaint = new Paint();
        final Shader edgeShader = new LinearGradient(
                EDGE_START, 0.0f, EDGE_END, 0.0f, EDGE_COLOR_START, EDGE_COLOR_END, Shader.TileMode.CLAMP);
        edgePaint.setShader(edgeShader);
        EDGE_PAINT = edgePaint;

        final Paint endEdgePaint = new Paint();
        final Shader endEdgeShader = new LinearGradient(
                EDGE_START, 0.0f, EDGE_END, 0.0f, END_EDGE_COLOR_START, END_EDGE_COLOR_END, Shader.TileMode.CLAMP);
        endEdgePaint.setShader(endEdgeShader);
        END_EDGE_PAINT = endEdgePaint;

        final Paint foldPaint = new Paint();
        // The fold fades from transparent to darkest at its midpoint (x 9) and back to transparent
        // at x 13.
        final Shader foldShader = new LinearGradient(FOLD_START, 0.0f, FOLD_END, 0.0f,
                new int[] { FOLD_COLOR_START, FOLD_COLOR_END, FOLD_COLOR_START },
                new float[] { 0.0f, 0.5f, 1.0f }, Shader.TileMode.CLAMP);
        foldPaint.setShader(foldShader);
        FOLD_PAINT = foldPaint;

        SHADOW_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The black shadow has radius 7 and no offset, so it glows evenly around the drawn bitmap
        // inside the margin createBitmap reserves.
        SHADOW_PAINT.setShadowLayer(SHADOW_RADIUS / 2.0f, 0.0f, 0.0f, SHADOW_COLOR);
        SHADOW_PAINT.setAntiAlias(true);
        SHADOW_PAINT.setFilterBitmap(true);
        SHADOW_PAINT.setStyle(Paint.Style.FILL);
        SCALE_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        // A drawable with no bitmap, used only as an identity sentinel by getCachedCardImage and
        // getDefautCardImage.
        NULL_DRAWABLE = new FastBitmapDrawable(null);
    }
}
