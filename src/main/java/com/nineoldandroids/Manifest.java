/*
 * Holds custom permission names as string constants, nested in a permission class so callers write
 * Manifest.permission.NAME.
 */
package com.nineoldandroids;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.talnevex.yocard.permission.C2D_MESSAGE";

        /**
         * READ and WRITE share the data prefix, which differs from the C2D_MESSAGE prefix.
         */
        public static final java.lang.String READ="com.talnevex.yocard.data.READ";

        public static final java.lang.String WRITE="com.talnevex.yocard.data.WRITE";

     }
}
