/*
 * Lets the pager's fragments reach their host activity to pick contacts, ask for permission, load
 * rewarded ads, buy products and switch tabs. The host also keeps flags for the screens: reward
 * state, and whether data or the follow-up list must be reloaded.
 */
package com.pelmevex.app.callbacks;

import com.pelmevex.app.vo.ProductType;

/**
 * What the pager's screens ask of their host activity.
 */
public interface HostCallbacks {
    void pickContact();

    void requestContactsPermission();

    void loadRewardedAd();

    void purchaseProduct(ProductType type);

    boolean isPremium();

    void selectTab(int index);

    void setRewardEarned(boolean rewardEarned);

    boolean getRewardEarned();

    void setRewardPending(boolean rewardPending);

    boolean isRewardPending();

    boolean needsRefresh();

    void setNeedsRefresh(boolean needsRefresh);

    boolean isFollowUpsUpdateNeeded();

    void setFollowUpsUpdateNeeded(boolean followUpsUpdateNeeded);
}
