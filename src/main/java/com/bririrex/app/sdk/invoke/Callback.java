/*
 * Generic hook whose invoke takes any number of arguments and returns any result.
 */
package com.bririrex.app.sdk.invoke;

public interface Callback {
    Object invoke(Object... paramAll);
}
