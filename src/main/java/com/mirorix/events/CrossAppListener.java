/*
 * App hook that receives a CrossListener and is asked to enable cross promotion.
 */
package com.mirorix.events;

public interface CrossAppListener {
    void setCrossListener(CrossListener listener);

    void enableCross();
}
