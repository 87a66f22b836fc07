package com.talnevex.yocard.util;

import java.util.ArrayList;

/**
 * List factory that lets the element type be inferred.
 */
public class Lists {

    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<E>();
    }
}
