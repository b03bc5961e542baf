/*
 * Receives the user-info string that the game passes to Event.setUserInfo.
 */
package com.mirorix.events;

public interface UserInfoAppListener {
    void onSetUserInfo(String userInfo);
}
