/*
 * Result of one internet check: connected or not connected.
 */
package com.mirorix.events;

public interface InternetConnectionListener {
    void onInternetConnectionSucceeded();

    void onInternetConnectionNotEstablished();
}
