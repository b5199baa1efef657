/*
 * Eager map, reduce and filter over any Iterable, each walking it once in iteration order and
 * returning a new ArrayList or an accumulated value.
 */
package com.jalderex.bts.utils;

import java.util.ArrayList;
import java.util.List;

// functional programming helpers

public class FunctionalUtils {
    public static <T, R> List<R> map(Iterable<T> it, Function<R, T> f) {
        List<R> result = new ArrayList<>();

        for (T item : it) {
            R transformedItem = f.execute(item);
            result.add(transformedItem);
        }

        return result;
    }

    /**
     * Left fold: summing 1, 2, 3 from 0 computes f(f(f(0,1),2),3) = 6; an empty input returns
     * initial unchanged.
     */
    public static <T, R> R reduce(Iterable<T> it, Function2<R, R, T> f, R initial) {
        R result = initial;

        for (T item : it) {
            result = f.execute(result, item);
        }

        return result;
    }

    public static <T> List<T> filter(Iterable<T> it, Function<Boolean, T> predicate) {
        List<T> result = new ArrayList<>();

        for (T item : it) {
            if (predicate.execute(item)) {
                result.add(item);
            }
        }

        return result;
    }
}
