/*
 * Turns message HTML into a standalone page. makeHtml wraps a body in a head taken from
 * preferences, and replaceImages inlines server images. findImgTags pairs each img tag with a copy
 * whose src is a base64 data URI. To build that copy, it fetches the image by hash, saves it to
 * the message image cache and reads it back through getBase64FromFile. Each fetch returns its
 * bitmap directly, so the calling thread waits for one request per tag.
 */
package com.talnevex.yocard.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.talnevex.yocard.R;
import com.talnevex.yocard.remote.GetImageByHashRequest;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.ui.tools.ImageUtilities;
import com.talnevex.yocard.ui.tools.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtils {

    private static final String TAG = null;

    public static String makeHtml(Context context, String body) {
        String headerFromServer = "<meta name=\"viewport\" content=\"width=device-width\" />"
                + "<meta name=\"viewport\" content=\"initial-scale=1.0\" />"
                + "<style> html{ color: black;} </style>";
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored value for this key replaces the whole default head content, viewport and style
        // alike.
        headerFromServer = pref.getString(context.getString(R.string.preference_key_base_message_css), headerFromServer);
        StringBuilder htmlBuilder = new StringBuilder();
        htmlBuilder.append("<html>");
        htmlBuilder.append("<head>");
        htmlBuilder.append(headerFromServer);
        htmlBuilder.append("</head>");
        htmlBuilder.append("<body>");
        htmlBuilder.append(body == null ? "" : body);
        htmlBuilder.append("</body>");
        htmlBuilder.append("</html>");

        return htmlBuilder.toString();
    }

    public static String replaceImages(final Context context, String body) {
        if (TextUtils.isEmpty(body)) {
            // Null or empty input yields null rather than an empty string.
            return null;
        }
        final List<String[]> replaceList = new ArrayList<>();
        findImgTags(context, body, replaceList);
        for (String[] tag : replaceList) {
            // Tags whose image could not be resolved stay as they were.
            if (tag[0] == null || tag[1] == null) {
                continue;
            }
            // String.replace changes every occurrence, so identical tags in the body all take the
            // first matching entry's replacement.
            body = body.replace(tag[0], tag[1]);
        }
        return body;
    }

    public static void findImgTags(final Context context, String body, List<String[]> replaceList) {
        final Pattern pttr = Pattern.compile("<img.*?src=\"(.*?)\".*?>");
        Pattern srcPttn = Pattern.compile("(?<=src=['|\"])[^'|\"]*?(?=['|\"])");
        Matcher m = pttr.matcher(body);
        String[] tag;
        while (m.find()) {
            tag = new String[2];
            // tag[0] holds the full matched tag text, and tag[1] stays null unless a replacement
            // is built.
            tag[0] = m.group();
            String imgSrc = null;
            String imgHash = null;

            Matcher srcMatch = srcPttn.matcher(tag[0]);
            if (srcMatch.find()) {
                imgSrc = srcMatch.group();
                // The hash is the src with the path prefix removed, e.g. "/image/hash/abc" gives
                // "abc"; a src without that prefix is used whole.
                imgHash = imgSrc.replace("/image/hash/", "");
            }
            if (imgSrc == null || imgHash == null) {
                replaceList.add(tag);
                continue;
            }

            Bitmap bitmap = null;
            try {
                bitmap = new GetImageByHashRequest(imgHash, 480).exec();
            } catch (RemoteException e) {
                Utils.logError(TAG + "->findImgTags", e);
                replaceList.add(tag);
                continue;
            }
            ImageUtilities.saveCacheImage(context, ImageUtilities.ImageType.messageCardCacheImage, imgHash, bitmap);
            String imgPath = ImageUtilities.getCacheImagePath(context, ImageUtilities.ImageType.messageCardCacheImage, imgHash);
            // Only the src value inside the tag is swapped, so the tag's other attributes are
            // kept.
            tag[1] = tag[0].replace(imgSrc, "data:image/jpeg;base64," + getBase64FromFile(imgPath));
            replaceList.add(tag);
        }
    }

    public static String getBase64FromFile(String filePath) {
        String result = null;
        // Returns null when the path is empty, the file is absent, or reading fails.
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            return result;
        }
        byte[] imageRaw = null;
        try {
            InputStream in = new FileInputStream(filePath);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int value;
            while ((value = in.read()) != -1) {
                out.write(value);
            }
            out.flush();
            imageRaw = out.toByteArray();
            in.close();
            out.close();
        } catch (FileNotFoundException e) {
            Utils.logError(TAG, e);
        } catch (IOException e) {
            Utils.logError(TAG, e);
        }
        if (imageRaw != null) {
            // Base64.DEFAULT output contains line breaks.
            result = Base64.encodeToString(imageRaw, Base64.DEFAULT);
        }
        return result;
    }
}
