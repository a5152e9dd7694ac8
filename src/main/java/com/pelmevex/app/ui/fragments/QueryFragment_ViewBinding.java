/*
 * Attaches a QueryFragment to its layout. After the base binding, it looks up the parallax list of
 * logs, the refresh layout and the root layout, and it fails if any is missing. unbind clears the
 * same three fields.
 */
package com.pelmevex.app.ui.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.internal.Utils;

import com.pelmevex.app.R;
import com.poliveira.apps.parallaxlistview.ParallaxListView;

public class QueryFragment_ViewBinding<T extends QueryFragment> extends BaseFragment_ViewBinding<T> {

    public QueryFragment_ViewBinding(T target, View source) {
        super(target, source);

        target.logsLV = Utils.findRequiredViewAsType(source, R.id.logsLV, "field 'logsLV'", ParallaxListView.class);
        target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refreshLayout, "field 'refreshLayout'", SwipeRefreshLayout.class);
        target.rootLayout = Utils.findRequiredViewAsType(source, R.id.rootLayout, "field 'rootLayout'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        // The target is saved first because super.unbind sets this.target to null before these
        // fields are cleared.
        T target = this.target;
        super.unbind();

        target.logsLV = null;
        target.refreshLayout = null;
        target.rootLayout = null;
    }
}
