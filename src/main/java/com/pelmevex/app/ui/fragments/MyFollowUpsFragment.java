package com.pelmevex.app.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bluelinelabs.logansquare.LoganSquare;
import com.pelmevex.app.R;
import com.pelmevex.app.api.ApiCallback;
import com.pelmevex.app.api.ApiClient;
import com.pelmevex.app.api.ApiResponse;
import com.pelmevex.app.callbacks.HostCallbacks;
import com.pelmevex.app.utils.AppLauncher;
import com.pelmevex.app.utils.DialogUtils;
import com.pelmevex.app.utils.ErrorLogger;
import com.pelmevex.app.ui.adapters.LogListAdapter;
import com.pelmevex.app.vo.Log;
import com.pelmevex.app.vo.Number;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFollowUpsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, LogListAdapter.LogClickListener {
    /**
     * Index into numbers of the selected tab, from 0 to 2, or -1 when none is selected.
     */
    int selectedNumberIndex = -1;
    boolean isLoadingMore = false;
    /**
     * 1-based number of the last log page requested for the selected number.
     */
    int currentPage = 1;
    /**
     * Size of the most recently received page. A value of 30 allows another page request.
     */
    int lastPageSize;

    @BindView(R.id.tabLayout)
    LinearLayout tabLayout;

    @BindView(R.id.firstTabLayout)
    RelativeLayout firstTabLayout;
    @BindView(R.id.firstPersonButton)
    Button firstPersonButton;
    @BindView(R.id.firstAddButton)
    ImageButton firstAddButton;

    @BindView(R.id.secondTabLayout)
    RelativeLayout secondTabLayout;
    @BindView(R.id.secondPersonButton)
    Button secondPersonButton;
    @BindView(R.id.secondAddButton)
    ImageButton secondAddButton;

    @BindView(R.id.thirdTabLayout)
    RelativeLayout thirdTabLayout;
    @BindView(R.id.thirdPersonButton)
    Button thirdPersonButton;
    @BindView(R.id.thirdAddButton)
    ImageButton thirdAddButton;

    @BindView(R.id.contentLayout)
    RelativeLayout contentLayout;
    @BindView(R.id.logsListView)
    ListView logsLV;
    @BindView(R.id.refreshLayout)
    SwipeRefreshLayout refreshLayout;
    @BindView(R.id.nextQueryDateTextView)
    TextView nextQueryDateTV;

    @BindView(R.id.errorContentLayout)
    LinearLayout errorContentLayout;

    HostCallbacks callbacks;
    View footerView;
    ProgressBar footerProgressBar;

    /**
     * Assigned only after get_numbers parses successfully. Until then it is null.
     */
    List<Number> numbers;

    public static MyFollowUpsFragment newInstance() {
        // The arguments bundle is empty, and nothing in this class reads arguments.
        Bundle arguments = new Bundle();
        MyFollowUpsFragment fragment = new MyFollowUpsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my_follow_ups;
    }

    @Override
    protected boolean shouldLoadOnActivityCreated() {
        return true;
    }

    @OnClick(R.id.tryAgainContentButton)
    public void onTryAgainContentButtonClick() {
        try {
            // Throws and only logs when no numbers have been loaded or no tab is selected.
            loadLogs(numbers.get(selectedNumberIndex).getNumberId());
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @OnClick(R.id.leaveFollowButton)
    public void onLeaveFollowButtonClick() {
        DialogUtils.showConfirm(
                getActivity(),
                getString(R.string.info),
                getString(R.string.are_you_sure_to_want_leave_follow_this_person),
                getString(R.string.yes),
                getString(R.string.no),
                new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();

                        Number selectedNumber = null;
                        try {
                            // If numbers is null or the index is -1, get throws. selectedNumber
                            // then stays null and no unsubscribe request is sent.
                            selectedNumber = numbers.get(selectedNumberIndex);
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }

                        if (selectedNumber != null) {
                            unsubscribe(selectedNumber.getSubId());
                        }
                    }
                },
                new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                }, SweetAlertDialog.NORMAL_TYPE);
    }


    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.firstPersonButton:
                    // Clicking the tab that is already selected does nothing, so it does not
                    // reload.
                    if (selectedNumberIndex != 0) {
                        // The index is set before the list lookup, so it stays changed even if
                        // numbers.get throws below.
                        selectedNumberIndex = 0;
                        firstPersonButton.setBackgroundResource(R.drawable.tab_button_bg_with_green_border);
                        secondPersonButton.setBackgroundResource(R.drawable.tab_button_bg_with_black_border);
                        thirdPersonButton.setBackgroundResource(R.drawable.tab_button_bg_with_black_border);

                        try {
                            Number number = numbers.get(0);
                            loadLogs(number.getNumberId());
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                    break;
                case R.id.secondPersonButton:
                    if (selectedNumberIndex != 1) {
                        selectedNumberIndex = 1;
                        firstPersonButton.setBackgroundResource(R.drawable.tab_button_bg_with_black_border);
                        secondPersonButton.setBackgroundResource(R.drawable.tab_button_bg_with_green_border);
                        thirdPersonButton.setBackgroundResource(R.drawable.tab_button_bg_with_black_border);

                        try {
                            Number number = numbers.get(1);
                            loadLogs(number.getNumberId());
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                    break;
                case R.id.thirdPersonButton:
                    if (selectedNumberIndex != 2) {
                        selectedNumberIndex = 2;
                        firstPersonButton.setBackgroundResource(R.drawable.tab_button_bg_with_black_border);
                        secondPersonButton.setBackgroundResource(R.drawable.tab_button_bg_with_black_border);
                        thirdPersonButton.setBackgroundResource(R.drawable.tab_button_bg_with_green_border);

                        try {
                            Number number = numbers.get(2);
                            loadLogs(number.getNumberId());
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                    break;
            }
        }
    };

    @OnClick(R.id.thirdAddButton)
    public void onThirdAddButtonClick() {
        DialogUtils.showMessageWithAction(
                getActivity(),
                getString(R.string.info),
                getString(R.string.follow_up_add_text),
                getString(R.string.ok),
                SweetAlertDialog.WARNING_TYPE,
                new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        callbacks.selectTab(0);
                    }
                }
        );
    }

    @OnClick(R.id.secondAddButton)
    public void onSecondAddButtonClick() {
        DialogUtils.showMessageWithAction(
                getActivity(),
                getString(R.string.info),
                getString(R.string.follow_up_add_text),
                getString(R.string.ok),
                SweetAlertDialog.WARNING_TYPE,
                new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        callbacks.selectTab(0);
                    }
                }
        );
    }

    @OnClick(R.id.firstAddButton)
    public void onFirstAddButtonClick() {
        DialogUtils.showMessageWithAction(
                getActivity(),
                getString(R.string.info),
                getString(R.string.follow_up_add_text),
                getString(R.string.ok),
                SweetAlertDialog.WARNING_TYPE,
                new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        callbacks.selectTab(0);
                    }
                }
        );
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // A host Activity must implement HostCallbacks, or this cast throws
            // ClassCastException. For a non-Activity context, callbacks stays null.
            callbacks = (HostCallbacks) context;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listeners are registered only between onStart and onStop, so scrolling or pulling to
        // refresh cannot start requests while the fragment is stopped.
        logsLV.setOnScrollListener(this);
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        logsLV.setOnScrollListener(null);
        refreshLayout.setOnRefreshListener(null);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isAdded comes first because this can be called before onAttach, while callbacks is still
        // null. The data reloads only when the host has flagged it as out of date.
        if (isAdded() && isVisibleToUser && callbacks.isFollowUpsUpdateNeeded()) {
            loadData();
        }
    }

    @Override
    protected void setupViews() {
        // All three person buttons share one listener, which tells them apart by view id.
        firstPersonButton.setOnClickListener(tabClickListener);
        secondPersonButton.setOnClickListener(tabClickListener);
        thirdPersonButton.setOnClickListener(tabClickListener);
    }

    private void unsubscribe(int subId) {
        final SweetAlertDialog progressDialog = DialogUtils.showLoading(
                getActivity(),
                getString(R.string.loading),
                R.color.tab_selected_bg
        );

        JSONObject jsonObject = new JSONObject();
        String params = "";
        try {
            jsonObject.put("user_id", getAppManager().getUserId());
            jsonObject.put("access_token", getAppManager().getAccessToken());
            jsonObject.put("sub_id", subId);

            params = jsonObject.toString();
        } catch (JSONException e) {
            ErrorLogger.log(e);
        }

        ApiClient.request(
                "app.number.unsubscribe",
                params,
                null,
                new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        // The dialog is dismissed before any result dialog, so two dialogs never
                        // overlap.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        if (response.isError()) {
                            DialogUtils.showMessage(
                                    getActivity(),
                                    getString(R.string.error),
                                    getString(R.string.an_error_occurred),
                                    getString(R.string.ok),
                                    SweetAlertDialog.ERROR_TYPE
                            );
                        } else {
                            // A successful unsubscribe reloads the whole numbers list, because the
                            // number of tabs and the selected tab both change.
                            loadData();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        ErrorLogger.log(t);
                    }
                }
        );
    }

    @Override
    protected void loadData() {
        final SweetAlertDialog progressDialog = DialogUtils.showLoading(
                getActivity(),
                getString(R.string.loading),
                R.color.tab_selected_bg
        );

        // Both layouts are hidden while loading. updateTabs shows the tab bar again, and onFailure
        // shows the error layout.
        errorLayout.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);

        JSONObject jsonObject = new JSONObject();
        String params = "";
        try {
            jsonObject.put("user_id", getAppManager().getUserId());
            jsonObject.put("access_token", getAppManager().getAccessToken());

            params = jsonObject.toString();
        } catch (JSONException e) {
            ErrorLogger.log(e);
        }

        ApiClient.request(
                "app.number.get_numbers",
                params,
                null,
                new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        try {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            // On a parse failure, IOException goes to onFailure, which shows the
                            // error layout. The tab bar stays hidden, because loadData hid it
                            // before the request.
                            numbers = LoganSquare.parseList(response.getDataList().toString(), Number.class);
                            // The update flag is cleared only after the list parses. On failure it
                            // stays set, so the next time the tab becomes visible loadData runs
                            // again.
                            callbacks.setFollowUpsUpdateNeeded(false);
                            updateTabs(numbers);
                        } catch (IOException e) {
                            onFailure(e);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        ErrorLogger.log(t);
                        errorLayout.setVisibility(View.VISIBLE);
                    }
                }
        );
    }

    /**
     * Builds at most three tabs from the followed numbers. One slot after the last number shows an
     * add button instead of a person button. With zero numbers the content area is hidden, the
     * list is emptied and nothing is selected. A size above three matches no branch, so only the
     * tab bar is made visible.
     */
    private void updateTabs(List<Number> numbers) {
        tabLayout.setVisibility(View.VISIBLE);
        if (numbers.size() == 0) {
            firstTabLayout.setVisibility(View.VISIBLE);
            firstAddButton.setVisibility(View.VISIBLE);
            firstPersonButton.setVisibility(View.GONE);

            secondTabLayout.setVisibility(View.GONE);
            thirdTabLayout.setVisibility(View.GONE);

            contentLayout.setVisibility(View.GONE);

            LogListAdapter adapter;
            // Once a footer view exists, ListView wraps the adapter in a HeaderViewListAdapter, so
            // the LogListAdapter has to be unwrapped. With no header or footer, getAdapter may
            // still be null here if logs were never shown, and the null check below covers that.
            if (logsLV.getHeaderViewsCount() == 0 && logsLV.getFooterViewsCount() == 0) {
                adapter = (LogListAdapter) logsLV.getAdapter();
            } else {
                adapter = (LogListAdapter) ((HeaderViewListAdapter) logsLV.getAdapter()).getWrappedAdapter();
            }

            if (adapter != null) {
                adapter.clear();
            }

            // -1 means no tab is selected. Handlers that read numbers.get(selectedNumberIndex)
            // then throw, and the catch logs it, so nothing is requested.
            selectedNumberIndex = -1;
        } else if (numbers.size() == 1) {
            // Resetting to -1 first makes the listener's "selectedNumberIndex != 0" check pass.
            // The first tab's logs then reload even when it was already the selected tab, for
            // example after unsubscribe calls loadData again.
            selectedNumberIndex = -1;
            // performClick invokes tabClickListener straight away, before this branch sets the
            // button's visibility and text. That is why the new numbers list must already be
            // assigned when updateTabs runs.
            firstPersonButton.performClick();

            Number firstNumber = numbers.get(0);

            firstTabLayout.setVisibility(View.VISIBLE);
            firstAddButton.setVisibility(View.GONE);
            firstPersonButton.setVisibility(View.VISIBLE);
            firstPersonButton.setText(firstNumber.getName());

            secondTabLayout.setVisibility(View.VISIBLE);
            secondAddButton.setVisibility(View.VISIBLE);
            secondPersonButton.setVisibility(View.GONE);

            thirdTabLayout.setVisibility(View.GONE);

            contentLayout.setVisibility(View.VISIBLE);
        } else if (numbers.size() == 2) {
            selectedNumberIndex = -1;
            firstPersonButton.performClick();

            Number firstNumber = numbers.get(0);
            Number secondNumber = numbers.get(1);

            firstTabLayout.setVisibility(View.VISIBLE);
            firstAddButton.setVisibility(View.GONE);
            firstPersonButton.setVisibility(View.VISIBLE);
            firstPersonButton.setText(firstNumber.getName());

            secondTabLayout.setVisibility(View.VISIBLE);
            secondAddButton.setVisibility(View.GONE);
            secondPersonButton.setVisibility(View.VISIBLE);
            secondPersonButton.setText(secondNumber.getName());

            thirdTabLayout.setVisibility(View.VISIBLE);
            thirdAddButton.setVisibility(View.VISIBLE);
            thirdPersonButton.setVisibility(View.GONE);

            contentLayout.setVisibility(View.VISIBLE);
        } else if (numbers.size() == 3) {
            selectedNumberIndex = -1;
            firstPersonButton.performClick();

            Number firstNumber = numbers.get(0);
            Number secondNumber = numbers.get(1);
            Number thirdNumber = numbers.get(2);

            firstTabLayout.setVisibility(View.VISIBLE);
            firstAddButton.setVisibility(View.GONE);
            firstPersonButton.setVisibility(View.VISIBLE);
            firstPersonButton.setText(firstNumber.getName());

            secondTabLayout.setVisibility(View.VISIBLE);
            secondAddButton.setVisibility(View.GONE);
            secondPersonButton.setVisibility(View.VISIBLE);
            secondPersonButton.setText(secondNumber.getName());

            thirdTabLayout.setVisibility(View.VISIBLE);
            thirdAddButton.setVisibility(View.GONE);
            thirdPersonButton.setVisibility(View.VISIBLE);
            thirdPersonButton.setText(thirdNumber.getName());

            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    private void loadLogs(int numberId) {
        errorContentLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        // Cleared here so a failed or empty load never leaves the previous number's date on
        // screen.
        nextQueryDateTV.setText("");

        final SweetAlertDialog progressDialog = DialogUtils.showLoading(
                getActivity(),
                getString(R.string.loading),
                R.color.tab_selected_bg
        );

        JSONObject jsonObject = new JSONObject();
        String params = "";
        try {
            jsonObject.put("user_id", getAppManager().getUserId());
            jsonObject.put("access_token", getAppManager().getAccessToken());
            jsonObject.put("number_id", numberId);

            params = jsonObject.toString();
        } catch (JSONException e) {
            ErrorLogger.log(e);
        }

        ApiClient.request(
                "app.number.get_logs",
                params,
                null,
                new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        if (!response.isError()) {
                            try {
                                List<Log> logs = LoganSquare.parseList(response.getDataList().toString(), Log.class);

                                // A fresh load always restarts paging at page 1. This first
                                // request sends no "page" key.
                                currentPage = 1;
                                lastPageSize = logs.size();

                                showLogs(logs);

                                try {
                                    // With an empty page, get(0) throws IndexOutOfBoundsException.
                                    // That is caught and logged, and the text keeps the empty
                                    // value set at the start of loadLogs.
                                    Log log = logs.get(0);
                                    nextQueryDateTV.setText(getString(R.string.next_query_text, log.getNextAutoquery()));
                                } catch (Exception e) {
                                    ErrorLogger.log(e);
                                }
                            } catch (IOException e) {
                                onFailure(e);
                            }
                        } else {
                            errorContentLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        ErrorLogger.log(t);
                        errorContentLayout.setVisibility(View.VISIBLE);
                    }
                }
        );
    }

    private void loadMoreLogs(final int numberId, int page) {
        // This is set before the request and cleared only in the callbacks. onScroll can fire many
        // times while a single page is loading.
        isLoadingMore = true;
        footerProgressBar.setVisibility(View.VISIBLE);

        JSONObject jsonObject = new JSONObject();
        String params = "";
        try {
            jsonObject.put("user_id", getAppManager().getUserId());
            jsonObject.put("access_token", getAppManager().getAccessToken());
            jsonObject.put("number_id", numberId);
            jsonObject.put("page", page);

            params = jsonObject.toString();
        } catch (JSONException e) {
            ErrorLogger.log(e);
        }

        ApiClient.request(
                "app.number.get_logs",
                params,
                null,
                new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        // A page of a number whose tab is no longer selected only ends the loading.
                        if (!isSelectedNumber(numberId)) {
                            footerProgressBar.setVisibility(View.INVISIBLE);
                            isLoadingMore = false;
                            return;
                        }
                        if (!response.isError()) {
                            try {
                                List<Log> logs = LoganSquare.parseList(response.getDataList().toString(), Log.class);

                                // onScroll reads this to decide whether another page may exist.
                                lastPageSize = logs.size();

                                LogListAdapter adapter;
                                if (logsLV.getHeaderViewsCount() == 0 && logsLV.getFooterViewsCount() == 0) {
                                    adapter = (LogListAdapter) logsLV.getAdapter();
                                } else {
                                    adapter = (LogListAdapter) ((HeaderViewListAdapter) logsLV.getAdapter()).getWrappedAdapter();
                                }
                                adapter.addLogs(logs);
                            } catch (IOException e) {
                                // onFailure also subtracts from currentPage and resets the loading
                                // state. The lines after this try block then reset the loading
                                // state again with the same values.
                                onFailure(e);
                            }
                        } else {
                            // An error response means the page was not received, so the counter is
                            // undone to keep currentPage equal to the last page actually appended.
                            currentPage -= 1;
                        }

                        // Runs after both success and an error response, so the spinner is hidden
                        // and paging can resume.
                        footerProgressBar.setVisibility(View.INVISIBLE);
                        isLoadingMore = false;
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        ErrorLogger.log(t);

                        footerProgressBar.setVisibility(View.INVISIBLE);
                        isLoadingMore = false;
                        if (isSelectedNumber(numberId))
                            currentPage -= 1;
                    }
                }
        );
    }

    private boolean isSelectedNumber(int numberId) {
        return selectedNumberIndex >= 0 && numbers.get(selectedNumberIndex).getNumberId() == numberId;
    }

    private void showLogs(List<Log> logs) {
        refreshLayout.setVisibility(View.VISIBLE);
        if (logsLV.getAdapter() == null) {
            // The footer is added before setAdapter, so the first adapter set is already wrapped
            // together with the footer. The else branch relies on this when it casts straight to
            // HeaderViewListAdapter.
            setupFooter();
            LogListAdapter adapter = new LogListAdapter(getActivity(), logs, true);
            logsLV.setAdapter(adapter);
            adapter.setLogClickListener(MyFollowUpsFragment.this);
        } else {
            // Reuses the existing adapter and swaps its items, so scroll and click listeners stay
            // attached across tab changes and refreshes.
            LogListAdapter adapter = (LogListAdapter) ((HeaderViewListAdapter) logsLV.getAdapter()).getWrappedAdapter();
            adapter.setLogs(logs);
        }
    }

    private void setupFooter() {
        footerView = getActivity().getLayoutInflater().inflate(R.layout.layout_progress_bar_footer, null);
        // Adds the footer only once. footerProgressBar still points at the view inflated on this
        // call.
        if (logsLV.getFooterViewsCount() == 0) {
            logsLV.addFooterView(footerView);
        }
        footerProgressBar = ButterKnife.findById(footerView, R.id.loadingBar);
        footerProgressBar.setVisibility(View.INVISIBLE);
    }

    private void queryNumber(String name, String numberId) {
        final SweetAlertDialog progressDialog = DialogUtils.showLoading(
                getActivity(),
                getString(R.string.loading),
                R.color.tab_selected_bg
        );

        JSONObject jsonObject = new JSONObject();
        String params = "";
        try {
            jsonObject.put("user_id", getAppManager().getUserId());
            jsonObject.put("access_token", getAppManager().getAccessToken());
            // The number id is sent as a String. onQueryClick builds that
            // String from the log's numeric id.
            jsonObject.put("number_id", numberId);
            jsonObject.put("name", name);

            params = jsonObject.toString();
        } catch (JSONException e) {
            ErrorLogger.log(e);
        }

        ApiClient.request(
                "app.number.query",
                params,
                null,
                new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        if (response.isError()) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            // Only this error code gets its own message. Every other error code
                            // shows the query limit text.
                            if (response.getErrorCode().equals("wrong_number_or_empty_name")) {
                                DialogUtils.showMessage(
                                        getActivity(),
                                        getString(R.string.error),
                                        getString(R.string.wrong_number_or_empty_name),
                                        getString(R.string.ok),
                                        SweetAlertDialog.ERROR_TYPE
                                );
                            } else {
                                DialogUtils.showMessage(
                                        getActivity(),
                                        getString(R.string.error),
                                        getString(R.string.query_limit_exceeded),
                                        getString(R.string.ok),
                                        SweetAlertDialog.ERROR_TYPE
                                );
                            }
                        } else {
                            try {
                                int queryId = response.getData().getInt("query_id");
                                // The progress dialog is passed on still open. pollQueryResult
                                // dismisses it only on success or on timeout.
                                pollQueryResult(System.currentTimeMillis(), queryId, progressDialog);
                            } catch (JSONException e) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                ErrorLogger.log(e);

                                DialogUtils.showMessage(
                                        getActivity(),
                                        getString(R.string.error),
                                        getString(R.string.query_limit_exceeded),
                                        getString(R.string.ok),
                                        SweetAlertDialog.ERROR_TYPE
                                );
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        ErrorLogger.log(t);

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        DialogUtils.showMessage(
                                getActivity(),
                                getString(R.string.error),
                                getString(R.string.an_error_occurred),
                                getString(R.string.ok),
                                SweetAlertDialog.ERROR_TYPE
                        );
                    }
                }
        );
    }

    // Asks for the query result again until it is ready or 30 seconds have passed.
    private void pollQueryResult(final long startTime, final int queryId, final SweetAlertDialog progressDialog) {
        // startTime is fixed when the first result request is made, so the 30000 ms limit covers
        // the whole run of retries, not each single request.
        if (System.currentTimeMillis() - startTime > 30000) {
            //ERROR
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            DialogUtils.showMessage(
                    getActivity(),
                    getString(R.string.error),
                    getString(R.string.an_error_occurred_while_query),
                    getString(R.string.ok),
                    SweetAlertDialog.ERROR_TYPE
            );
        } else {
            JSONObject jsonObject = new JSONObject();
            String params = "";
            try {
                jsonObject.put("user_id", getAppManager().getUserId());
                jsonObject.put("access_token", getAppManager().getAccessToken());
                jsonObject.put("query_id", queryId);

                params = jsonObject.toString();
            } catch (JSONException e) {
                ErrorLogger.log(e);
            }

            ApiClient.request(
                    "app.number.result",
                    params,
                    null,
                    new ApiCallback() {
                        @Override
                        public void onResponse(ApiResponse response) {
                            if (response.isError()) {
                                // An error response means the result is not ready yet. The next
                                // request is sent at once with no delay, until the time limit
                                // above is reached.
                                pollQueryResult(startTime, queryId, progressDialog);
                            } else {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                // Only raises the host's flag that queries need updating. This
                                // fragment's own list is not reloaded.
                                callbacks.setNeedsRefresh(true);
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            ErrorLogger.log(t);

                            pollQueryResult(startTime, queryId, progressDialog);
                        }
                    }
            );
        }
    }

    @Override
    public void onQueryClick(final Log log) {
        DialogUtils.showConfirm(
                getActivity(),
                getString(R.string.info),
                getString(R.string.are_you_sure_to_want_to_query),
                getString(R.string.yes),
                getString(R.string.no),
                new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        // The log's numeric id is converted to a String for queryNumber.
                        queryNumber(log.getName(), String.valueOf(log.getNumberId()));
                    }
                },
                new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                }, SweetAlertDialog.NORMAL_TYPE);
    }

    @Override
    public void onFollowClick(Log log) {

    }

    @Override
    public void onExternalFollowClick() {
        DialogUtils.showConfirm(
                getActivity(),
                getString(R.string.info),
                getString(R.string.follow_with_whatscope_text),
                getString(R.string.follow),
                getString(R.string.cancel),
                new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        AppLauncher.openApp(getActivity(), "com.cekirdekbilgisayar.whatscope");
                    }
                },
                new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                }, SweetAlertDialog.NORMAL_TYPE
        );
    }

    @Override
    public void onImageClick(Log log) {
        // A non-premium user gets a message, and OK opens page 2 through the host. The image is
        // only shown for premium users.
        if (!callbacks.isPremium()) {
            DialogUtils.showMessageWithAction(
                    getActivity(),
                    getString(R.string.info),
                    getString(R.string.you_need_premium_account_for_to_download_and_save_image),
                    getString(R.string.ok),
                    SweetAlertDialog.NORMAL_TYPE,
                    new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            callbacks.selectTab(2);
                        }
                    }
            );
        } else {
            // A log whose picture equals this fixed path shows the image_closed message instead of
            // the large image dialog.
            if (log.getPicture().equals("images/avatar.png")) {
                DialogUtils.showMessage(
                        getActivity(),
                        getString(R.string.info),
                        getString(R.string.image_closed),
                        getString(R.string.ok),
                        SweetAlertDialog.WARNING_TYPE
                );
            } else {
                BigProfileImageDialogFragment.newInstance(log.getPicture()).show(getActivity().getSupportFragmentManager(), BigProfileImageDialogFragment.class.getSimpleName());
            }
        }
    }

    @Override
    public void onRefresh() {
        // The refresh spinner is stopped at once, because loadLogs hides refreshLayout and shows
        // its own progress dialog.
        refreshLayout.setRefreshing(false);

        try {
            // Reloads page 1 of the selected number. This throws and only logs when no tab is
            // selected.
            loadLogs(numbers.get(selectedNumberIndex).getNumberId());
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view,
                         int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        LogListAdapter adapter;
        // This uses the same unwrapping as updateTabs. Before any logs are shown the adapter is
        // null, and the check below then skips paging.
        if (logsLV.getHeaderViewsCount() == 0 && logsLV.getFooterViewsCount() == 0) {
            adapter = (LogListAdapter) logsLV.getAdapter();
        } else {
            adapter = (LogListAdapter) ((HeaderViewListAdapter) logsLV.getAdapter()).getWrappedAdapter();
        }

        // Only a full page of 30 logs means there may be another page to load.
        if (firstVisibleItem + visibleItemCount == totalItemCount && !isLoadingMore && adapter != null) {
            // For example, page 1 returns 30 logs, so reaching the end asks for page 2. If page 2
            // returns 12, lastPageSize becomes 12 and the next end-of-list scroll only hides the
            // footer.
            if (lastPageSize == 30) {
                try {
                    // The page number is incremented before the request is made. loadMoreLogs
                    // subtracts it back on an error response or a failure, so the next scroll
                    // retries the same page.
                    loadMoreLogs(numbers.get(selectedNumberIndex).getNumberId(), ++currentPage);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            } else {
                // A short last page means there is nothing more to load, so the footer spinner is
                // removed from the layout.
                footerProgressBar.setVisibility(View.GONE);
            }
        }
    }
}
