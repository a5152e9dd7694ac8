/*
 * Subclasses supply a layout id and a setupViews step; onCreateView inflates the layout, binds its
 * views, opens the Realm and then calls setupViews. loadData runs from the optional retry button
 * and, if a subclass returns true from shouldLoadOnActivityCreated, from onActivityCreated as
 * well. getRealm returns null until the first onCreateView has run.
 */
package com.pelmevex.app.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;
import butterknife.Unbinder;

import com.pelmevex.app.R;
import com.pelmevex.app.utils.AppManager;

import io.realm.Realm;

/**
 * Base for screens that inflate getLayoutId(), bind views and hold a default Realm instance,
 * opened in the first onCreateView and closed in onDestroy.
 */
public abstract class BaseFragment extends Fragment {

    @BindView(R.id.errorLayout)
    LinearLayout errorLayout;
    private Unbinder unbinder;
    private Realm realm;

    @OnClick(R.id.tryAgainButton) @Optional
    public void onTryAgainButtonClick() {
        loadData();
    }

    protected abstract void setupViews();
    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);
        // A new Unbinder replaces the old one on each view creation, and onDestroy unbinds only
        // the latest.
        unbinder = ButterKnife.bind(this, rootView);
        // The null check keeps one Realm when the view is recreated, since onCreateView can run
        // several times before a single onDestroy.
        if (realm == null)
            realm = Realm.getDefaultInstance();
        setupViews();
        return rootView;
    }

    protected boolean shouldLoadOnActivityCreated() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With the default false, nothing loads here and subclasses must trigger loadData
        // themselves.
        if (shouldLoadOnActivityCreated())
            loadData();
    }

    // Subclasses override this to load their content.
    protected void loadData() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // realm stays null if no view was ever created.
        if (realm != null)
            realm.close();
        if (unbinder != null)
            unbinder.unbind();
    }

    protected AppManager getAppManager() {
        return AppManager.getInstance(getActivity());
    }


    protected Realm getRealm() {
        return realm;
    }
}
