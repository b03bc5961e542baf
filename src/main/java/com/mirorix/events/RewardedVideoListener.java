/*
 * Rewarded-video lifecycle callbacks; the rewarded one carries the amount as an int.
 */
package com.mirorix.events;

public interface RewardedVideoListener {
    void onRewardedVideoDidReady();

    void onRewardedVideoDidClosed();

    void onRewardedVideoWillAppear();

    void onRewardedVideoRewarded(int reward);
}
