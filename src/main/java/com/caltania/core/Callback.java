/*
 * Passes one value of type T to a listener; being a single-method interface, it can take a lambda.
 */
package com.caltania.core;

public interface Callback<T> {
    void call(T value);
}
