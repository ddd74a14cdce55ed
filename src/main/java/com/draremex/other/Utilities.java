package com.draremex.other;

import java.util.Arrays;

public final class Utilities {

    /** A new array with the items of first followed by those of second. */
    public static <T> T[] concat(T[] first, T[] second) {
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
