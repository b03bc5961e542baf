/*
 * Outcome of a disable-ads request: done, or an error text.
 */
package com.mirorix.events;

public interface DisableAdListener {
    void onAdDisabled();

    void onAdDisableError(String error);
}
