package com.jalderex.bts.utils;

// constrained to a return value of a boolean
public interface Predicate<S> extends Function<Boolean, S> {}
