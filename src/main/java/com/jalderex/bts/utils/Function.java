package com.jalderex.bts.utils;

// function type used by FunctionalUtils

public interface Function<R, S> {
    /**
     * Maps one argument of type S to a result of type R.
     */
    public R execute(S arg);
}
