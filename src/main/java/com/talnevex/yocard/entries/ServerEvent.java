/*
 * Mutable pair of two public ints with no behavior.
 */
package com.talnevex.yocard.entries;

public class ServerEvent {
    public int typeId;
    public int objectId;
}
