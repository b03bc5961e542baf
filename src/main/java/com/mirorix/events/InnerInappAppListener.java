/*
 * App side that shows the inner in-app and keeps its result listener.
 */
package com.mirorix.events;

public interface InnerInappAppListener {
    void showAutoInApp();

    void setInnerInAppListener(InnerInappListener listener);
}
