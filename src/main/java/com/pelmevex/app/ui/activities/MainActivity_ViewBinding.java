/*
 * Butter Knife binding for MainActivity. The constructor looks up the pager, the tab indicator
 * strip and the content layout, and connects the three tab buttons to their click handlers; unbind
 * undoes each of these assignments. Every lookup is required, so a layout missing one of these ids
 * fails at bind time instead of later with a null view.
 */
package com.pelmevex.app.ui.activities;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelmevex.app.R;

public class MainActivity_ViewBinding<T extends MainActivity> extends BaseActivity_ViewBinding<T> {
    /**
     * The button views are kept so that unbind can detach their listeners.
     */
    private View queryButton;
    private View myFollowUpsButton;
    private View settingsButton;

    public MainActivity_ViewBinding(final T target, View source) {
        super(target, source);

        target.mainPager = Utils.findRequiredViewAsType(source, R.id.mainPager, "field 'mainPager'", ViewPager.class);
        target.tabIndicatorsLayout = Utils.findRequiredViewAsType(source, R.id.tabIndicatorsLayout, "field 'tabIndicatorsLayout'", LinearLayout.class);
        target.contentLayout = Utils.findRequiredViewAsType(source, R.id.contentLayout, "field 'contentLayout'",
                RelativeLayout.class);
        View view;
        view = Utils.findRequiredView(source,
                R.id.queryButtonLayout, "method 'onQueryButtonLayoutClick'");
        queryButton = view;
        // The debouncing listener ignores further clicks until the main thread has handled the
        // first one, so a double tap switches tabs only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View v) {
                target.onQueryButtonLayoutClick();
            }
        });
        view = Utils.findRequiredView(source,
                R.id.myFollowUpsButtonLayout, "method 'onMyFollowUpsButtonLayoutClick'");
        myFollowUpsButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View v) {
                target.onMyFollowUpsButtonLayoutClick();
            }
        });

        view = Utils.findRequiredView(source, R.id.settingsButtonLayout, "method 'onSettingsButtonLayoutClick'");
        settingsButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View v) {
                target.onSettingsButtonLayoutClick();
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;

        // The base binding is released first, then this class's fields. Afterwards the activity's
        // mainPager is null, which its click handlers check for.
        super.unbind();


        target.mainPager = null;
        target.tabIndicatorsLayout = null;
        target.contentLayout = null;


        // Clearing each listener removes the button view's reference back to the activity.
        queryButton.setOnClickListener(null);
        queryButton = null;
        myFollowUpsButton.setOnClickListener(null);
        myFollowUpsButton = null;
        settingsButton.setOnClickListener(null);
        settingsButton = null;
    }
}
