/*
 * Interstitial ready, shown and closed callbacks, plus a separate commercial-ready signal.
 */
package com.mirorix.events;

public interface InterstitialListener {
    void onInterstitialReady();

    void onInterstitialShown();

    void onInterstitialClosed();

    void onCommercialInterstitialReady();
}
