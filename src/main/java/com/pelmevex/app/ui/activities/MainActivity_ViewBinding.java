package com.pelmevex.app.ui.activities;

import android.support.v4.g.s;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.a.b;

import com.pelmevex.app.R;

public class MainActivity_ViewBinding<T extends MainActivity> extends BaseActivity_ViewBinding<T> {
    private View queryButton;
    private View myFollowUpsButton;
    private View settingsButton;

    public MainActivity_ViewBinding(final T target, View source) {
        super(target, source);

        target.mainPager = b.b(source, R.id.mainPager, "field 'mainPager'", s.class);
        target.tabIndicatorsLayout = b.b(source, R.id.tabIndicatorsLayout, "field 'tabIndicatorsLayout'", LinearLayout.class);
        target.contentLayout = b.b(source, R.id.contentLayout, "field 'contentLayout'",
                RelativeLayout.class);
        View view;
        view = b.a(source,
                R.id.queryButtonLayout, "method 'onQueryButtonLayoutClick'");
        queryButton = view;
        view.setOnClickListener(new butterknife.a.a() {
            public void a(View v) {
                target.onQueryButtonLayoutClick();
            }
        });
        view = b.a(source,
                R.id.myFollowUpsButtonLayout, "method 'onMyFollowUpsButtonLayoutClick'");
        myFollowUpsButton = view;
        view.setOnClickListener(new butterknife.a.a() {
            public void a(View v) {
                target.onMyFollowUpsButtonLayoutClick();
            }
        });

        view = b.a(source, R.id.settingsButtonLayout, "method 'onSettingsButtonLayoutClick'");
        settingsButton = view;
        view.setOnClickListener(new butterknife.a.a() {
            public void a(View v) {
                target.onSettingsButtonLayoutClick();
            }
        });
    }

    @Override
    public void a() {
        T target = this.target;

        super.a();


        target.mainPager = null;
        target.tabIndicatorsLayout = null;
        target.contentLayout = null;


        queryButton.setOnClickListener(null);
        queryButton = null;
        myFollowUpsButton.setOnClickListener(null);
        myFollowUpsButton = null;
        settingsButton.setOnClickListener(null);
        settingsButton = null;
    }
}
