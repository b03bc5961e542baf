/*
 * Outcome of an enable-ads request: done, or an error text.
 */
package com.mirorix.events;

public interface EnableAdListener {
    void onAdEnabled();

    void onAdEnableError(String error);
}
