/*
 * Callbacks for a flex ad getting ready, shown and closed.
 */
package com.mirorix.events;

public interface FlexListener {
    void onFlexReady();

    void onFlexShown();

    void onFlexClosed();
}
