/*
 * Supplies the three tabs of the main pager. The middle tab is the follow-ups screen for premium
 * users and the explanation screen for others. Changing premium notifies the pager.
 * getItemPosition marks the old middle fragment for removal, and getItemId gives a new id for the
 * middle page, so the pager builds the other kind. instantiateItem records each fragment, which
 * getFragment returns.
 */
package com.pelmevex.app.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.pelmevex.app.ui.fragments.BuyPremiumFragment;
import com.pelmevex.app.ui.fragments.HowDoesItWorkFragment;
import com.pelmevex.app.ui.fragments.MyFollowUpsFragment;
import com.pelmevex.app.ui.fragments.QueryFragment;

/**
 * The three tabs: query, then my follow-ups for premium users or how it works for the others,
 * then buy premium.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    /**
     * Holds the latest fragment for each position. A slot stays null until the pager instantiates
     * that page.
     */
    private final Fragment[] fragments = new Fragment[3];
    private boolean premium;

    public MainPagerAdapter(FragmentManager fragmentManager, boolean premium) {
        super(fragmentManager);
        this.premium = premium;
    }

    public void setPremium(boolean premium) {
        if (this.premium != premium) {
            this.premium = premium;
            // The notify is skipped when nothing changed, so the middle page is not rebuilt for no
            // reason.
            notifyDataSetChanged();
        }
    }

    public Fragment getFragment(int position) {
        return fragments[position];
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0)
            return QueryFragment.newInstance();
        if (position == 1)
            return premium ? MyFollowUpsFragment.newInstance() : HowDoesItWorkFragment.newInstance();
        return BuyPremiumFragment.newInstance();
    }

    // Page 1 gets its own id per kind, so a swap makes a new fragment.
    @Override
    public long getItemId(int position) {
        // Premium gives page 1 the id 3 (the array length) and non-premium gives it 1. Pages 0 and
        // 2 keep their positions. Because the ids differ, a swap cannot reuse the fragment already
        // stored under the other id.
        return position == 1 && premium ? fragments.length : position;
    }

    @Override
    public int getItemPosition(Object object) {
        if (object instanceof MyFollowUpsFragment || object instanceof HowDoesItWorkFragment)
            return (object instanceof MyFollowUpsFragment) == premium ? POSITION_UNCHANGED : POSITION_NONE;
        return POSITION_UNCHANGED;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Also records fragments restored by the base class, so getFragment returns the one
        // actually shown.
        fragments[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return fragments.length;
    }
}
