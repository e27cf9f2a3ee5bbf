/*
 * Evaluates against an untyped context, and the tests pass a ThWafermap and cast it.
 */
package com.quariro.expression;

public interface Expression<T> {
    T evaluate(Object context);
}
