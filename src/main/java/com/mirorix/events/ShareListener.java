/*
 * Sharing outcome per network name; a failure also carries its error text.
 */
package com.mirorix.events;

public interface ShareListener {
    void onSharingCompleted(String nameNetworks);

    void onSharingCanceled(String nameNetworks);

    void onSharingFailed(String nameNetworks, String errorText);
}
