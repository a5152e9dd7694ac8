// Stand-in for Google Mobile Ads (not served here): what a watched video earned.
package com.google.android.gms.ads.reward;

/**
 * No members here; the library's RewardItem has getType and getAmount.
 */
public interface RewardItem {
}
