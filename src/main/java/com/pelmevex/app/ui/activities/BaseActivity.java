/*
 * Shared lifecycle for the app's screens. onCreate sets the API address, lets the subclass set its
 * layout, binds annotated views, opens a Realm instance and styles the action bar. It then runs
 * subclass setup and, when isNotFromApp says so, starts registration. The order matters: the
 * layout must be set before binding, and initComponents may use bound views and getRealm.
 * onDestroy closes the Realm and unbinds views. The try-again button on the error layout starts
 * registration again.
 */
package com.pelmevex.app.ui.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.pelmevex.app.R;
import com.pelmevex.app.api.ApiClient;
import com.pelmevex.app.utils.AppManager;

import io.realm.Realm;

/**
 * Base for screens that set their layout, bind views, hold a default Realm instance and register
 * the device on start unless another app opened them.
 */
public abstract class BaseActivity extends FragmentActivity {

    @BindView(R.id.errorLayout)
    LinearLayout errorLayout;
    private Unbinder unbinder;
    private Realm realm;

    protected abstract void setLayout();

    protected abstract boolean isNotFromApp();

    public abstract void startRegistration();

    protected abstract void initComponents();

    protected abstract String getToolbarTitle();

    protected abstract int getNavigationIconRes();

    protected abstract int getLogoResId();

    protected abstract int getBottomBarRes();

    @OnClick(R.id.tryAgainButton)
    public void onTryAgainButtonClick() {
        startRegistration();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any subclass code runs, so requests from initComponents or startRegistration
        // already have a base address.
        ApiClient.setAddress(getString(R.string.api_address));
        setLayout();
        // Must follow setLayout, because binding looks up views in the layout just set and fails
        // when a required one is missing.
        unbinder = ButterKnife.bind(this);
        realm = Realm.getDefaultInstance();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getToolbarTitle());
            actionBar.setLogo(getLogoResId());
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        initComponents();
        if (isNotFromApp())
            startRegistration();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The instance returned by getRealm must not be used after this point.
        realm.close();
        unbinder.unbind();
    }

    protected AppManager getAppManager() {
        return AppManager.getInstance(this);
    }

    protected Realm getRealm() {
        return realm;
    }
}
