/*
 * Attaches a MyFollowUpsFragment to its layout. The constructor first lets the base binding attach
 * shared views. It then looks up the three tab rows, each with a person button and an add button,
 * the content area, the log list, the refresh layout, the next-query date text and the content
 * error layout. Every lookup fails if its view is missing. Five views share one debounced click
 * listener, which chooses the fragment's handler by view id: try again, leave follow, and the
 * three add buttons. unbind detaches the listener and clears every field so the fragment no longer
 * holds views.
 */
package com.pelmevex.app.ui.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelmevex.app.R;

public class MyFollowUpsFragment_ViewBinding<T extends MyFollowUpsFragment> extends BaseFragment_ViewBinding<T> {
    private View[] clickViews;

    public MyFollowUpsFragment_ViewBinding(final T target, View source) {
        // Runs first so fields and clicks from the base binding are set before the
        // fragment-specific ones.
        super(target, source);

        // The three tab groups follow one pattern: a layout, a person button and an add button for
        // each of first, second and third.
        target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tabLayout, "field 'tabLayout'", LinearLayout.class);
        target.firstTabLayout = Utils.findRequiredViewAsType(source, R.id.firstTabLayout, "field 'firstTabLayout'", RelativeLayout.class);
        target.firstPersonButton = Utils.findRequiredViewAsType(source, R.id.firstPersonButton, "field 'firstPersonButton'", Button.class);
        target.firstAddButton = Utils.findRequiredViewAsType(source, R.id.firstAddButton, "field 'firstAddButton'", ImageButton.class);
        target.secondTabLayout = Utils.findRequiredViewAsType(source, R.id.secondTabLayout, "field 'secondTabLayout'", RelativeLayout.class);
        target.secondPersonButton = Utils.findRequiredViewAsType(source, R.id.secondPersonButton, "field 'secondPersonButton'", Button.class);
        target.secondAddButton = Utils.findRequiredViewAsType(source, R.id.secondAddButton, "field 'secondAddButton'", ImageButton.class);
        target.thirdTabLayout = Utils.findRequiredViewAsType(source, R.id.thirdTabLayout, "field 'thirdTabLayout'", RelativeLayout.class);
        target.thirdPersonButton = Utils.findRequiredViewAsType(source, R.id.thirdPersonButton, "field 'thirdPersonButton'", Button.class);
        target.thirdAddButton = Utils.findRequiredViewAsType(source, R.id.thirdAddButton, "field 'thirdAddButton'", ImageButton.class);
        target.contentLayout = Utils.findRequiredViewAsType(source, R.id.contentLayout, "field 'contentLayout'", RelativeLayout.class);
        // The layout id logsListView is bound to the field logsLV.
        target.logsLV = Utils.findRequiredViewAsType(source, R.id.logsListView, "field 'logsLV'", ListView.class);
        target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refreshLayout, "field 'refreshLayout'", SwipeRefreshLayout.class);
        target.nextQueryDateTV = Utils.findRequiredViewAsType(source, R.id.nextQueryDateTextView, "field 'nextQueryDateTV'", TextView.class);
        target.errorContentLayout = Utils.findRequiredViewAsType(source, R.id.errorContentLayout, "field 'errorContentLayout'", LinearLayout.class);

        // The two buttons with no field are looked up here only to receive clicks. The add buttons
        // reuse the views just bound to fields.
        clickViews = new View[]{
                Utils.findRequiredView(source, R.id.tryAgainContentButton, "method 'onTryAgainContentButtonClick'"),
                Utils.findRequiredView(source, R.id.leaveFollowButton, "method 'onLeaveFollowButtonClick'"),
                target.firstAddButton, target.secondAddButton, target.thirdAddButton};
        // One shared listener; the debouncing base class ignores a tap that comes right after
        // another.
        DebouncingOnClickListener listener = new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // Only the five registered views can reach this switch, so each click maps to
                // exactly one handler.
                switch (v.getId()) {
                    case R.id.tryAgainContentButton:
                        target.onTryAgainContentButtonClick();
                        break;
                    case R.id.leaveFollowButton:
                        target.onLeaveFollowButtonClick();
                        break;
                    case R.id.firstAddButton:
                        target.onFirstAddButtonClick();
                        break;
                    case R.id.secondAddButton:
                        target.onSecondAddButtonClick();
                        break;
                    case R.id.thirdAddButton:
                        target.onThirdAddButtonClick();
                        break;
                }
            }
        };
        // Listeners are attached only after every lookup has succeeded, so a missing view fails
        // before any click is wired.
        for (View view : clickViews)
            view.setOnClickListener(listener);
    }

    @Override
    public void unbind() {
        // The target is saved first because super.unbind sets this.target to null, and the fields
        // below still have to be cleared.
        T target = this.target;
        super.unbind();

        // Listeners are removed before the array is dropped, so the views stop calling the
        // fragment.
        for (View view : clickViews)
            view.setOnClickListener(null);
        clickViews = null;
        target.tabLayout = null;
        target.firstTabLayout = null;
        target.firstPersonButton = null;
        target.firstAddButton = null;
        target.secondTabLayout = null;
        target.secondPersonButton = null;
        target.secondAddButton = null;
        target.thirdTabLayout = null;
        target.thirdPersonButton = null;
        target.thirdAddButton = null;
        target.contentLayout = null;
        target.logsLV = null;
        target.refreshLayout = null;
        target.nextQueryDateTV = null;
        target.errorContentLayout = null;
    }
}
