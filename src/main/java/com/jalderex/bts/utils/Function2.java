package com.jalderex.bts.utils;

// function type used by FunctionalUtils

public interface Function2<R, S, T> {
    /**
     * Takes two arguments, S and T, and returns R.
     */
    public R execute(S arg1, T arg2);
}
