/*
 * Callbacks for an inner in-app being shown, closed or succeeding.
 */
package com.mirorix.events;

public interface InnerInappListener {
    void onInnerInAppShow();

    void onInnerInAppClosed();

    void onInnerInAppSucces();
}
