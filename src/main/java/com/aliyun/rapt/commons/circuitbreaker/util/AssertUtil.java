/*
 * Argument and null checks that throw a bare IllegalArgumentException or NullPointerException,
 * with no message.
 */
package com.aliyun.rapt.commons.circuitbreaker.util;

public class AssertUtil {

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Returns the same reference, so the check can sit inline in an assignment.
     */
    public static <T> T notNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
