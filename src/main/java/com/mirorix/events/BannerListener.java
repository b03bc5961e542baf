/*
 * Callbacks for a banner being shown or clicked.
 */
package com.mirorix.events;

public interface BannerListener {
    void onBannerShown();

    void onBannerClicked();
}
