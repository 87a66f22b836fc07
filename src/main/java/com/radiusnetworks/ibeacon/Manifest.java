/*
 * Declares the same three permission name constants, with identical values, as the nineoldandroids
 * Manifest.
 */
package com.radiusnetworks.ibeacon;

public final class Manifest {
    public static final class permission {
        /**
         * These are compile-time constants, so code using them inlines the literal and must be
         * recompiled if a value changes.
         */
        public static final java.lang.String C2D_MESSAGE="com.talnevex.yocard.permission.C2D_MESSAGE";

        public static final java.lang.String READ="com.talnevex.yocard.data.READ";

        public static final java.lang.String WRITE="com.talnevex.yocard.data.WRITE";

     }
}
