/*
 * Callback taking one value and returning nothing, used for asynchronous results.
 */
package com.jalderex.bts.utils;

public interface Thunk<S> {
    public void execute(S arg);
}
