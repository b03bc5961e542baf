/*
 * Single callback for a click on cross promotion.
 */
package com.mirorix.events;

public interface CrossListener {
    void onClicked();
}
