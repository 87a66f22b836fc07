/*
 * Names Android API level numbers as int constants for version comparisons.
 */
package com.talnevex.yocard.util;

public interface AndroidApiVersions {
    int GINGERBREAD = 9;
    int ANDROID_API_VERSION_HONEYCOMB_MR2 = 13;
}
