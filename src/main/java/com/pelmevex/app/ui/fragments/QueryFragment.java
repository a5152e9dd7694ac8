package com.pelmevex.app.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bluelinelabs.logansquare.LoganSquare;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.poliveira.apps.parallaxlistview.ParallaxListView;
import com.pelmevex.app.R;
import com.pelmevex.app.api.ApiCallback;
import com.pelmevex.app.api.ApiClient;
import com.pelmevex.app.api.ApiResponse;
import com.pelmevex.app.callbacks.HostCallbacks;
import com.pelmevex.app.utils.AnimationHelper;
import com.pelmevex.app.utils.AppLauncher;
import com.pelmevex.app.utils.CountryRepository;
import com.pelmevex.app.utils.DialogUtils;
import com.pelmevex.app.utils.ErrorLogger;
import com.pelmevex.app.ui.adapters.LogListAdapter;
import com.pelmevex.app.vo.ContactInfo;
import com.pelmevex.app.vo.IdentifiedValue;
import com.pelmevex.app.vo.Log;

import io.realm.Realm;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tab screen with a name and number form in the list header. From it the user starts a number
 * query or a subscription on the server, and below it sees past query logs, loaded a page at a
 * time. The header views are bound only in setupHeader, so every header field is null until the
 * first load where both requests succeed.
 */
public class QueryFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, LogListAdapter.LogClickListener {
    @BindView(R.id.logsLV)
    ParallaxListView logsLV;
    @BindView(R.id.refreshLayout)
    SwipeRefreshLayout refreshLayout;
    @BindView(R.id.rootLayout)
    RelativeLayout rootLayout;
    /**
     * selectedCountryIndex and selectedCountry are always assigned together. The index is the
     * value saved as the last country and read back by restoreFormState, so it must point at
     * selectedCountry in CountryRepository.getCountries().
     */
    int selectedCountryIndex;
    ContactInfo selectedCountry;
    SweetAlertDialog loadingDialog;
    /**
     * completedRequests and successCount track the two parallel requests started by loadData. Both
     * are reset there before the requests go out.
     */
    int completedRequests;
    int successCount;
    /**
     * Remaining normal queries as reported by the server. Local decrements can push it below zero,
     * so every display clamps it to 0.
     */
    int queryBenefitLeft;
    int currentPage = 1;
    /**
     * Size of the most recently loaded page. A value of 30 means a full page, so another page may
     * exist.
     */
    int lastPageSize;
    /**
     * Set while a page request is in flight. onScroll fires many times at the bottom, and this
     * flag stops it from starting overlapping page loads.
     */
    boolean isLoadingMore = false;
    List<Log> logs;
    ProgressBar footerProgressBar;
    HostCallbacks hostCallbacks;
    View headerView;
    View footerView;
    TextView nameTV;
    EditText nameED;
    TextView countryCodeHintTV;
    TextView numberTV;
    EditText numberED;
    RelativeLayout headerLayout;
    LinearLayout queryFieldsLayout;
    TextView queryBenefitLeftTV;
    LinearLayout queryButtonLayout;
    LinearLayout followButtonLayout;
    TextView countryCodeTV;
    RelativeLayout numberContainerLayout;
    ImageButton chooseContactButton;
    TextView additionQueryBenefitLeftTV;
    LinearLayout watchAndEarnLayout;

    /**
     * Day-precision key. All additional-query records stored on the same local calendar day share
     * one key, so the count starts over when the day changes.
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    public static QueryFragment newInstance() {
        Bundle args = new Bundle();
        QueryFragment fragment = new QueryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private View.OnClickListener watchAndEarnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnimationHelper.animateClick(watchAndEarnLayout, 75, .5f);
            hostCallbacks.loadRewardedAd();
        }
    };

    /**
     * Entry point for the query button. Order of checks: both fields must be filled, then the
     * normal quota is tried, then the additional quota. Only when both are used up does a dialog
     * appear. Premium users are offered only the rewarded video, and other users are sent to tab
     * 2. Relies on selectedCountry being non-null, which setDefaultCountry guarantees once the
     * header exists.
     */
    public void queryNumber() {
        AnimationHelper.animateClick(queryButtonLayout, 50, .5f);
        final String name = nameED.getText().toString();
        final int countryCode = selectedCountry.getDialCode();
        final String number = numberED.getText().toString();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(number))
            DialogUtils.showMessage(getActivity(), getString(R.string.error), getString(R.string.please_fill_all_fields), getString(R.string.ok), SweetAlertDialog.ERROR_TYPE);
        else {
            // Zero or a negative local count means no normal queries are left, so the request must
            // be charged to the additional quota instead.
            if (queryBenefitLeft <= 0) {
                if (getAdditionQueryBenefitLeft() == 0) {
                    if (hostCallbacks.isPremium()) {
                        DialogUtils.showConfirm(getActivity(), getString(R.string.no_query_right_title), getString(R.string.no_query_right_desc_only_video),
                                getString(R.string.yes), getString(R.string.no), new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                hostCallbacks.loadRewardedAd();
                            }
                        }, new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                            }
                        }, SweetAlertDialog.WARNING_TYPE);
                    } else {
                        DialogUtils.showMessageWithAction(getActivity(), getString(R.string.no_query_right_title), getString(R.string.no_query_right_desc),
                                getString(R.string.ok), SweetAlertDialog.WARNING_TYPE, new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                hostCallbacks.selectTab(2);
                            }
                        });
                    }
                } else {
                    queryPhoneNumber(true, name, String.valueOf(countryCode), number, selectedCountry.getRegionCode());
                }
            } else {
                queryPhoneNumber(false, name, String.valueOf(countryCode), number, selectedCountry.getRegionCode());
            }
        }
    }

    /**
     * Premium is checked here before the fields, so non-premium users are redirected even with an
     * empty form. Unlike queryNumber, the number is not validated locally; only the server rejects
     * a bad one.
     */
    public void followNumber() {
        AnimationHelper.animateClick(followButtonLayout, 50, .5f);
        if (hostCallbacks.isPremium()) {
            final String name = nameED.getText().toString();
            final int countryCode = selectedCountry.getDialCode();
            final String number = numberED.getText().toString();
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(number))
                DialogUtils.showMessage(getActivity(), getString(R.string.error), getString(R.string.please_fill_all_fields), getString(R.string.ok), SweetAlertDialog.ERROR_TYPE);
            else {
                subscribeNumber(name, String.valueOf(countryCode), number, selectedCountry.getRegionCode());
            }
        } else {
            DialogUtils.showMessageWithAction(getActivity(), getString(R.string.info), getString(R.string.you_need_premium_account_for_to_use_this_feature),
                    getString(R.string.ok), SweetAlertDialog.WARNING_TYPE, new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                    hostCallbacks.selectTab(2);
                }
            });
        }
    }

    /**
     * A selection changes only the in-memory country. It is saved as the last country only after a
     * query is accepted by the server.
     */
    public void showCountryPicker() {
        CountriesDialogFragment dialogFragment = CountriesDialogFragment.newInstance();
        dialogFragment.show(getActivity().getSupportFragmentManager(), CountriesDialogFragment.class.getSimpleName());
        dialogFragment.setOnCountrySelectedListener(new CountriesDialogFragment.OnCountrySelectedListener() {
            @Override
            public void onCountrySelected(ContactInfo contactInfo, int position) {
                selectedCountryIndex = position;
                selectedCountry = contactInfo;
                countryCodeTV.setText(getString(R.string.country_with_d_code, selectedCountry.getName(), selectedCountry.getDialCode()));
            }
        });
    }

    /**
     * The host Activity must implement HostCallbacks, otherwise this cast throws
     * ClassCastException. For a context that is not an Activity, hostCallbacks stays null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            hostCallbacks = (HostCallbacks) context;
        }
    }

    /**
     * This hint can arrive before the fragment is attached. isAdded() keeps hostCallbacks and the
     * views from being used while still null. The fragment reloads only when the host has marked
     * its data stale.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isAdded() && isVisibleToUser && hostCallbacks.needsRefresh()) {
            loadData();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_query;
    }

    @Override
    protected void setupViews() {
        rootLayout.requestFocus();
    }

    @Override
    protected boolean shouldLoadOnActivityCreated() {
        return true;
    }

    /**
     * Listeners are attached in onStart and removed in onStop, so scrolling or a pull-to-refresh
     * cannot start a network load while the fragment is stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        logsLV.setOnScrollListener(this);
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        logsLV.setOnScrollListener(null);
        refreshLayout.setOnRefreshListener(null);
    }

    /**
     * Called after setDefaultCountry, so a saved country overrides the locale default. A saved
     * index of -1 means no country has been saved yet.
     */
    private void restoreFormState() {
        nameED.setText(getAppManager().getLastQueryName());
        if (getAppManager().getLastCountryIndex() != -1) {
            ContactInfo info = CountryRepository.getCountries().get(getAppManager().getLastCountryIndex());
            if (info != null) {
                selectedCountryIndex = getAppManager().getLastCountryIndex();
                selectedCountry = info;
                countryCodeTV.setText(getString(R.string.country_with_d_code, info.getName(), info.getDialCode()));
            }
        }
        numberED.setText(getAppManager().getLastQueryNumber());
    }

    /**
     * Hides the content and shows a modal loading dialog, then fires the limit and log requests in
     * parallel. Each callback reports to checkLoadingComplete, which acts only once both have
     * finished. The swipe spinner is turned off because the modal dialog takes its place.
     */
    @Override
    protected void loadData() {
        refreshLayout.setRefreshing(false);
        completedRequests = 0;
        successCount = 0;
        rootLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        loadingDialog = DialogUtils.showLoading(getActivity(), getString(R.string.loading), R.color.tab_selected_bg);
        loadQueryLimit();
        loadLogs();
    }

    /**
     * Loads the first page; the request carries no page field. On success, paging starts over from
     * page 1 with lastPageSize taken from this response.
     */
    private void loadLogs() {
        JSONObject postData = new JSONObject();
        String postString = "";
        try {
            postData.put("user_id", getAppManager().getUserId());
            postData.put("access_token", getAppManager().getAccessToken());
            postString = postData.toString();
        } catch (JSONException ex) {
            ErrorLogger.log(ex);
        }

        ApiClient.request("app.number.get_logs", postString, null, new ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (response.isError()) { // error
                    completedRequests++;
                    checkLoadingComplete();
                } else { // success
                    try {
                        logs = LoganSquare.parseList(response.getDataList().toString(), Log.class);
                        currentPage = 1;
                        lastPageSize = logs.size();
                        successCount++;
                        completedRequests++;
                        checkLoadingComplete();
                    } catch (IOException ex) {
                        // A parse failure is routed to onFailure, so it counts as completed but
                        // not successful, and the error layout appears.
                        onFailure(ex);
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                ErrorLogger.log(t);
                completedRequests++;
                checkLoadingComplete();
            }
        });
    }

    /**
     * The content is shown only when both requests succeeded. If both are done but either one
     * failed, the error layout appears instead. setupHeader must run before equalizeHeaderWidths
     * and before queryBenefitLeftTV is used, because those views exist only after the header is
     * inflated.
     */
    private void checkLoadingComplete() {
        if (completedRequests == 2 && successCount == 2) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            rootLayout.setVisibility(View.VISIBLE);
            rootLayout.requestFocus();
            setupHeader();
            equalizeHeaderWidths();
            showLogs(logs);
            queryBenefitLeftTV.setText(getString(R.string.query_benefit_left, (queryBenefitLeft < 0 ? 0 : queryBenefitLeft)));
            // The refresh flag is cleared only on full success, so the next time the tab becomes
            // visible after a failure, loading is tried again.
            hostCallbacks.setNeedsRefresh(false);
        } else if (completedRequests == 2 && successCount != 2) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On the first call the footer is added before setAdapter, and the parallax header is already
     * set by setupHeader. The ListView then wraps LogListAdapter in a HeaderViewListAdapter, which
     * is why the later branch and other callers unwrap it.
     */
    private void showLogs(List<Log> logs) {
        if (logsLV.getAdapter() == null) {
            setupFooter();
            LogListAdapter adapter = new LogListAdapter(getActivity(), logs, false);
            logsLV.setAdapter(adapter);
            adapter.setLogClickListener(QueryFragment.this);
        } else {
            ((LogListAdapter) ((HeaderViewListAdapter) logsLV.getAdapter()).getWrappedAdapter()).setLogs(logs);
            // Returns the list to the first log row below the form header after new data is
            // loaded.
            logsLV.setSelectionAfterHeaderView();
        }
    }

    /**
     * The null check on the parallax view makes binding and listener setup happen once. Later
     * reloads reuse the same header, so typed text and the chosen country stay as they were.
     */
    private void setupHeader() {
        if (logsLV.getParallaxView() == null) {
            headerView = getActivity().getLayoutInflater().inflate(R.layout.layout_header_logs_list, null, false); // header view of ListView
            logsLV.setParallaxView(headerView);
            // A transparent divider 30 px high works as plain spacing between log rows.
            ColorDrawable d = new ColorDrawable(ContextCompat.getColor(getActivity(), android.R.color.transparent));
            logsLV.setDivider(d);
            logsLV.setDividerHeight(30);
            nameTV = ButterKnife.findById(headerView, R.id.nameTV);
            nameED = ButterKnife.findById(headerView, R.id.nameED);
            countryCodeHintTV = ButterKnife.findById(headerView, R.id.countryCodeHintTV);
            numberTV = ButterKnife.findById(headerView, R.id.numberTV);
            numberED = ButterKnife.findById(headerView, R.id.numberED);
            headerLayout = ButterKnife.findById(headerView, R.id.headerLayout);
            queryFieldsLayout = ButterKnife.findById(headerView, R.id.queryFieldsLayout);
            queryBenefitLeftTV = ButterKnife.findById(headerView, R.id.queryBenefitLeftTV);
            additionQueryBenefitLeftTV = ButterKnife.findById(headerView, R.id.additionQueryBenefitLeftTV);
            followButtonLayout = ButterKnife.findById(headerView, R.id.followButtonLayout);
            queryButtonLayout = ButterKnife.findById(headerView, R.id.queryButtonLayout);
            countryCodeTV = ButterKnife.findById(headerView, R.id.countryCodeTV);
            numberContainerLayout = ButterKnife.findById(headerView, R.id.numberContainerLayout);
            chooseContactButton = ButterKnife.findById(headerView, R.id.chooseContactButton);
            watchAndEarnLayout = ButterKnife.findById(headerView, R.id.watchAndEarnLayout);

            // Must come after additionQueryBenefitLeftTV is bound, because it writes to that view.
            updateAdditionBenefitText();
            watchAndEarnLayout.setOnClickListener(watchAndEarnClickListener);
            chooseContactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // READ_CONTACTS is checked on every tap, since it can be granted or revoked at
                    // any time. Picking a contact and requesting the permission are both left to
                    // the host.
                    if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        hostCallbacks.pickContact();
                    } else {
                        hostCallbacks.requestContactsPermission();
                    }
                }
            });
            countryCodeTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCountryPicker();
                }
            });
            queryButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    queryNumber();
                }
            });
            followButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    followNumber();
                }
            });
            numberED.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                // A number beginning with 0 is wiped entirely, because the dial code is prepended
                // to the typed digits and a leading trunk zero would corrupt the result. The clear
                // re-enters this callback with empty text, which does not start with "0", so it
                // does not loop.
                @Override
                public void afterTextChanged(Editable s) {
                    String txt = s.toString();
                    if (txt.startsWith("0")) {
                        numberED.getText().clear();
                    }
                }
            });
            // Order matters: the locale default is set first, then restoreFormState replaces it
            // with the saved country and fields, if any.
            setDefaultCountry();
            restoreFormState();
        }
    }

    /**
     * The footer spinner starts INVISIBLE, so it keeps its space in the list. onScroll switches it
     * to GONE once no more pages exist. It is added only when the list has no footer yet.
     */
    private void setupFooter() {
        footerView = getActivity().getLayoutInflater().inflate(R.layout.layout_progress_bar_footer, null); // footer view
        if (logsLV.getFooterViewsCount() == 0) { // not added
            logsLV.addFooterView(footerView);
            footerProgressBar = ButterKnife.findById(footerView, R.id.loadingBar);
            footerProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The number is checked locally before any request is made. Only numbers the check accepts as
     * MOBILE or FIXED_LINE_OR_MOBILE are sent; any other type, and a NumberParseException, produce
     * the same wrong-number message with no network call. regionCode is upper-cased for the
     * parser.
     */
    private void queryPhoneNumber(final boolean additionalQuery, final String name, final String countryCode, final String number, final String regionCode) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, regionCode.toUpperCase());
            boolean valid = phoneUtil.isValidNumber(phoneNumber);
            PhoneNumberUtil.PhoneNumberType type = phoneUtil.getNumberType(phoneNumber);
            if (valid && (type == PhoneNumberUtil.PhoneNumberType.MOBILE || type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE)) {
                // Dial code followed by the typed national digits, with no plus sign. For example,
                // 44 and "7700900123" become "447700900123".
                final String fullNumber = countryCode + number;
                // This local dialog shadows the field. Each query owns its own dialog, and
                // pollResult is responsible for dismissing it.
                final SweetAlertDialog loadingDialog = DialogUtils.showLoading(getActivity(), getString(R.string.loading), R.color.tab_selected_bg);
                JSONObject postData = new JSONObject();
                String postString = "";
                try {
                    postData.put("user_id", getAppManager().getUserId());
                    postData.put("access_token", getAppManager().getAccessToken());
                    postData.put("number", fullNumber);
                    postData.put("name", name);
                    postData.put("country_code", regionCode);
                    // Tells the server which quota to charge. It must agree with the branch chosen
                    // in queryNumber.
                    postData.put("query_type", additionalQuery ? "additional" : "normal");
                    postString = postData.toString();
                } catch (JSONException ex) {
                    ErrorLogger.log(ex);
                }

                ApiClient.request("app.number.query", postString, null, new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        if (response.isError()) { // error
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            // Error codes not listed here dismiss the dialog and show nothing.
                            if (response.getErrorCode().equals("wrong_number_or_empty_name")) {
                                DialogUtils.showMessage(getActivity(), getString(R.string.error), getString(R.string.wrong_number_or_empty_name),
                                        getString(R.string.ok), SweetAlertDialog.ERROR_TYPE);
                            } else if (response.getErrorCode().equals("query_limit_exceeded")) {
                                DialogUtils.showMessage(getActivity(), getString(R.string.error), getString(R.string.query_limit_exceeded),
                                        getString(R.string.ok), SweetAlertDialog.ERROR_TYPE);
                            } else if (response.getErrorCode().equals("additional_query_limit_exceeded")) {
                                DialogUtils.showMessage(getActivity(), getString(R.string.error),
                                        getString(R.string.additional_query_limit_exceeded), getString(R.string.ok), SweetAlertDialog.ERROR_TYPE);
                            }
                        } else { // success
                            try {
                                // The server answers with only a query_id. The result itself is
                                // fetched by pollResult.
                                final int queryId = response.getData().getInt("query_id");
                                pollResult(System.currentTimeMillis(), queryId, loadingDialog, true);
                                // The quota shown on screen is updated locally without asking the
                                // server again. An additional query consumes one stored record for
                                // today, while a normal query decrements the counter.
                                if (additionalQuery) {
                                    consumeAdditionQueryBenefit();
                                } else {
                                    queryBenefitLeft--;
                                    queryBenefitLeftTV.setText(getString(R.string.query_benefit_left, (queryBenefitLeft < 0 ? 0 : queryBenefitLeft)));
                                }
                                // The form values are saved only after the server accepts a query,
                                // so restoreFormState brings back the last accepted input.
                                getAppManager().setLastQueryName(name);
                                getAppManager().setLastCountryIndex(selectedCountryIndex);
                                getAppManager().setLastQueryNumber(number);
                            } catch (JSONException ex) {
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                ErrorLogger.log(ex);
                                // A response that is missing query_id is reported with the
                                // query-limit text.
                                DialogUtils.showMessage(getActivity(), getString(R.string.error), getString(R.string.query_limit_exceeded), getString(R.string.ok), SweetAlertDialog.ERROR_TYPE);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        ErrorLogger.log(t);
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        DialogUtils.showMessage(getActivity(), getString(R.string.error), getString(R.string.an_error_occurred),
                                getString(R.string.ok), SweetAlertDialog.ERROR_TYPE);
                    }
                });
            } else {
                DialogUtils.showMessage(getActivity(), getString(R.string.error), getString(R.string.wrong_number_or_empty_name),
                        getString(R.string.ok), SweetAlertDialog.ERROR_TYPE);
            }
        } catch (NumberParseException ex) {
            ErrorLogger.log(ex);
            DialogUtils.showMessage(getActivity(), getString(R.string.error), getString(R.string.wrong_number_or_empty_name),
                    getString(R.string.ok), SweetAlertDialog.ERROR_TYPE);
        }
    }

    /**
     * Re-runs a query for a row in the log list, using the server's number id instead of a typed
     * number. No query_type is sent and no local quota check happens first. The form fields are
     * left as they are.
     */
    private void queryByNumberId(final String name, final String numberId) {
        final SweetAlertDialog loadingDialog = DialogUtils.showLoading(getActivity(), getString(R.string.loading), R.color.tab_selected_bg);
        JSONObject postData = new JSONObject();
        String postString = "";
        try {
            postData.put("user_id", getAppManager().getUserId());
            postData.put("access_token", getAppManager().getAccessToken());
            postData.put("number_id", numberId);
            postData.put("name", name);
            postString = postData.toString();
        } catch (JSONException ex) {
            ErrorLogger.log(ex);
        }
        ApiClient.request("app.number.query", postString, null, new ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (response.isError()) { // error
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    if (response.getErrorCode().equals("wrong_number_or_empty_name")) {
                        DialogUtils.showMessage(getActivity(), getString(R.string.error), getString(R.string.wrong_number_or_empty_name),
                                getString(R.string.ok), SweetAlertDialog.ERROR_TYPE);
                    } else {
                        DialogUtils.showMessage(getActivity(), getString(R.string.error), getString(R.string.query_limit_exceeded),
                                getString(R.string.ok), SweetAlertDialog.ERROR_TYPE);
                    }
                } else { // success
                    try {
                        queryBenefitLeft--;
                        queryBenefitLeftTV.setText(getString(R.string.query_benefit_left, (queryBenefitLeft < 0 ? 0 : queryBenefitLeft)));
                        final int queryId = response.getData().getInt("query_id");
                        pollResult(System.currentTimeMillis(), queryId, loadingDialog, false);
                    } catch (JSONException ex) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        ErrorLogger.log(ex);
                        DialogUtils.showMessage(getActivity(), getString(R.string.error), getString(R.string.query_limit_exceeded),
                                getString(R.string.ok), SweetAlertDialog.ERROR_TYPE);
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                ErrorLogger.log(t);
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                DialogUtils.showMessage(getActivity(), getString(R.string.error), getString(R.string.an_error_occurred),
                        getString(R.string.ok), SweetAlertDialog.ERROR_TYPE);
            }
        });
    }

    /**
     * Subscribes to a typed number with no local phone validation. The dialog is dismissed before
     * any branch runs. A transport failure is only logged; the user sees no message.
     */
    private void subscribeNumber(final String name, final String countryCode, final String number, final String regionCode) {
        final String fullNumber = countryCode + number;
        final SweetAlertDialog loadingDialog = DialogUtils.showLoading(getActivity(), getString(R.string.loading), R.color.tab_selected_bg);
        JSONObject postData = new JSONObject();
        String postString = "";
        try {
            postData.put("user_id", getAppManager().getUserId());
            postData.put("access_token", getAppManager().getAccessToken());
            postData.put("number", fullNumber);
            postData.put("name", name);
            postData.put("country_code", regionCode);
            postString = postData.toString();
        } catch (JSONException ex) {
            ErrorLogger.log(ex);
        }

        ApiClient.request("app.number.subscribe", postString, null, new ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (response.isError()) { // error
                    if (response.getErrorCode().equals("not_a_premium_member")) {
                        DialogUtils.showMessageWithAction(getActivity(), getString(R.string.info), getString(R.string.you_need_premium_account_for_to_use_this_feature),
                                getString(R.string.ok), SweetAlertDialog.WARNING_TYPE, new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                hostCallbacks.selectTab(2);
                            }
                        });
                    } else if (response.getErrorCode().equals("maximum_subscription_exceeded")) {
                        DialogUtils.showMessage(getActivity(), getString(R.string.info), getString(R.string.you_can_follow_maximum_three_member),
                                getString(R.string.ok), SweetAlertDialog.WARNING_TYPE);
                    } else if (response.getErrorCode().equals("already_subscribed")) {
                        DialogUtils.showMessage(getActivity(), getString(R.string.error), getString(R.string.already_subscribed),
                                getString(R.string.ok), SweetAlertDialog.ERROR_TYPE);
                    } else if (response.getErrorCode().equals("wrong_number_or_empty_name")) {
                        DialogUtils.showMessage(getActivity(), getString(R.string.error), getString(R.string.wrong_number_or_empty_name),
                                getString(R.string.ok), SweetAlertDialog.ERROR_TYPE);
                    }
                } else { // success
                    // Lets the host know that the subscription list shown elsewhere is now stale.
                    hostCallbacks.setFollowUpsUpdateNeeded(true);
                    DialogUtils.showMessage(getActivity(), getString(R.string.congrats), getString(R.string.subscribed_successfully),
                            getString(R.string.ok), SweetAlertDialog.SUCCESS_TYPE);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                ErrorLogger.log(t);
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Same flow as subscribeNumber, but identifies the number by its server id from a log row.
     */
    private void subscribeByNumberId(final String name, final String numberId) {
        final SweetAlertDialog loadingDialog = DialogUtils.showLoading(getActivity(), getString(R.string.loading), R.color.tab_selected_bg);
        JSONObject postData = new JSONObject();
        String postString = "";
        try {
            postData.put("user_id", getAppManager().getUserId());
            postData.put("access_token", getAppManager().getAccessToken());
            postData.put("name", name);
            postData.put("number_id", numberId);
            postString = postData.toString();
        } catch (JSONException ex) {
            ErrorLogger.log(ex);
        }

        ApiClient.request("app.number.subscribe", postString, null, new ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (response.isError()) { // error
                    if (response.getErrorCode().equals("not_a_premium_member")) {
                        DialogUtils.showMessageWithAction(getActivity(), getString(R.string.info), getString(R.string.you_need_premium_account_for_to_use_this_feature),
                                getString(R.string.ok), SweetAlertDialog.WARNING_TYPE, new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                hostCallbacks.selectTab(2);
                            }
                        });
                    } else if (response.getErrorCode().equals("maximum_subscription_exceeded")) {
                        DialogUtils.showMessage(getActivity(), getString(R.string.info), getString(R.string.you_can_follow_maximum_three_member),
                                getString(R.string.ok), SweetAlertDialog.WARNING_TYPE);
                    } else if (response.getErrorCode().equals("already_subscribed")) {
                        DialogUtils.showMessage(getActivity(), getString(R.string.error), getString(R.string.already_subscribed),
                                getString(R.string.ok), SweetAlertDialog.ERROR_TYPE);
                    } else if (response.getErrorCode().equals("wrong_number_or_empty_name")) {
                        DialogUtils.showMessage(getActivity(), getString(R.string.error), getString(R.string.wrong_number_or_empty_name),
                                getString(R.string.ok), SweetAlertDialog.ERROR_TYPE);
                    }
                } else { // success
                    hostCallbacks.setFollowUpsUpdateNeeded(true);
                    DialogUtils.showMessage(getActivity(), getString(R.string.congrats), getString(R.string.subscribed_successfully),
                            getString(R.string.ok), SweetAlertDialog.SUCCESS_TYPE);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                ErrorLogger.log(t);
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Polls again and again until a success arrives or 30000 ms have passed since startTime, which
     * is fixed at the first call. Error responses and transport failures are both treated as "not
     * ready yet". The next request goes out immediately, with no delay, so the number of requests
     * is limited only by time. Because the time check runs before each request, one sent at 29999
     * ms can still succeed afterwards.
     */
    private void pollResult(final long startTime, final int queryId,
                            final SweetAlertDialog dialog, final boolean clearFields) {
        long timeNow = System.currentTimeMillis();
        if (timeNow - startTime <= 30000) { // only allow for 30 seconds
            JSONObject postData = new JSONObject();
            String postString = "";
            try {
                postData.put("user_id", getAppManager().getUserId());
                postData.put("access_token", getAppManager().getAccessToken());
                postData.put("query_id", queryId);
                postString = postData.toString();
            } catch (JSONException ex) {
                ErrorLogger.log(ex);
            }

            ApiClient.request("app.number.result", postString, null, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    if (response.isError()) {
                        pollResult(startTime, queryId, dialog, clearFields); // poll again
                    } else {
                        try {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            // An IOException here goes to onFailure, which polls again even though
                            // the dialog has already been dismissed.
                            Log log = LoganSquare.parse(response.getData().toString(), Log.class);
                            LogListAdapter adapter = ((LogListAdapter) ((HeaderViewListAdapter) (logsLV.getAdapter())).getWrappedAdapter());
                            if (adapter != null) {
                                adapter.addLog(log);
                                logsLV.setSelectionAfterHeaderView();
                                logsLV.setSelection(0);
                            }
                            // Only queries started from the form clear it. Re-queries from a log
                            // row leave the fields alone.
                            if (clearFields) {
                                nameED.getText().clear();
                                numberED.getText().clear();
                                rootLayout.requestFocus();
                            }
                            // The rate prompt appears only when the result shows something: a
                            // status, a last-seen value, or a picture other than the default
                            // avatar path. Because of short-circuit evaluation, getPicture() is
                            // read only when both text fields are empty.
                            if (log != null &&
                                    (!TextUtils.isEmpty(log.getStatus()) || !TextUtils.isEmpty(log.getLastSeen()) ||
                                             !log.getPicture().equals("images/avatar.png"))) {
                                showRateDialogIfNeeded();
                            }
                        } catch (IOException ex) {
                            onFailure(ex);
                        }
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    ErrorLogger.log(t);
                    pollResult(startTime, queryId, dialog, clearFields);
                }
            });
        } else {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            DialogUtils.showMessage(getActivity(), getString(R.string.query_in_progress), getString(R.string.an_error_occurred_while_query),
                    getString(R.string.ok), SweetAlertDialog.WARNING_TYPE);
        }
    }

    /**
     * The prompt is shown at most once. The flag is set as soon as the dialog opens, whatever
     * button the user then presses.
     */
    private void showRateDialogIfNeeded() {
        if (!getAppManager().isRateDialogShown()) {
            DialogUtils.showConfirm(getActivity(), getString(R.string.rate_dialog_title), getString(R.string.rate_dialog_message),
                    getString(R.string.rate_dialog_ok), getString(R.string.rate_dialog_no),
                    new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            AppLauncher.openRatePage(getActivity());
                        }
                    }, new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                        }
                    }, SweetAlertDialog.SUCCESS_TYPE);
            getAppManager().setRateDialogShown(true);
        }
    }

    /**
     * Chooses the first entry whose region code exactly equals the locale's country code; the match
     * is case-sensitive. If none matches, index 0 is used, so selectedCountry is never null after
     * this method runs.
     */
    private void setDefaultCountry() {
        String countryCode = Locale.getDefault().getCountry();
        for (int i = 0; i < CountryRepository.getCountries().size(); i++) {
            ContactInfo info = CountryRepository.getCountries().get(i);
            String code = info.getRegionCode();
            if (code.equals(countryCode)) {
                selectedCountry = info;
                selectedCountryIndex = i;
                break;
            }
        }
        if (selectedCountry != null) {
            countryCodeTV.setText(getString(R.string.country_with_d_code, selectedCountry.getName(), selectedCountry.getDialCode()));
        } else { // fall back to the first country in the list
            selectedCountryIndex = 0;
            selectedCountry = CountryRepository.getCountries().get(0);
            countryCodeTV.setText(getString(R.string.country_with_d_code, selectedCountry.getName(), selectedCountry.getDialCode()));
        }
    }

    /**
     * Reads left_limit for the normal quota. A missing or non-integer field goes to onFailure, so
     * it counts as a completed but failed request.
     */
    private void loadQueryLimit() {
        JSONObject postData = new JSONObject();
        String postString = "";
        try {
            postData.put("user_id", getAppManager().getUserId());
            postData.put("access_token", getAppManager().getAccessToken());
            postString = postData.toString();
        } catch (JSONException ex) {
            ErrorLogger.log(ex);
        }

        ApiClient.request("app.number.get_limit", postString, null, new ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (response.isError()) { // error
                    completedRequests++;
                    checkLoadingComplete();
                } else { // success
                    JSONObject responseObj = response.getData();
                    try {
                        queryBenefitLeft = responseObj.getInt("left_limit");
                        successCount++;
                        completedRequests++;
                        checkLoadingComplete();
                    } catch (JSONException ex) {
                        onFailure(ex);
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                ErrorLogger.log(t);
                completedRequests++;
                checkLoadingComplete();
            }
        });
    }

    /**
     * Waits until layout so the widths are real. The widest of the three labels is applied to all
     * of them so the input fields line up; for example, widths 120, 180 and 150 become 180. The
     * listener removes itself after running, because setLayoutParams triggers another layout and
     * the listener would otherwise run on every pass. A new listener is registered on each
     * successful load.
     */
    private void equalizeHeaderWidths() {
        queryFieldsLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressWarnings("deprecation")
            public void onGlobalLayout() {
                int maxWidth = nameTV.getWidth();
                int width1 = countryCodeHintTV.getWidth();
                int width2 = numberTV.getWidth();
                if (width1 > maxWidth) maxWidth = width1;
                if (width2 > maxWidth) maxWidth = width2;
                LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) nameTV.getLayoutParams();
                params1.width = maxWidth;
                nameTV.setLayoutParams(params1);
                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) countryCodeHintTV.getLayoutParams();
                params2.width = maxWidth;
                countryCodeHintTV.setLayoutParams(params2);
                LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) numberTV.getLayoutParams();
                params3.width = maxWidth;
                numberTV.setLayoutParams(params3);
                // removeOnGlobalLayoutListener exists only from API 16. Older devices need the
                // deprecated name.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    queryFieldsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    queryFieldsLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * The caller has already incremented currentPage. If the request fails or the server returns
     * an error, currentPage is rolled back, so the next scroll to the bottom asks for the same
     * page again.
     */
    private void loadPage(int page) {
        isLoadingMore = true;
        footerProgressBar.setVisibility(View.VISIBLE);
        JSONObject postData = new JSONObject();
        String postString = "";
        try {
            postData.put("user_id", getAppManager().getUserId());
            postData.put("access_token", getAppManager().getAccessToken());
            postData.put("page", page);
            postString = postData.toString();
        } catch (JSONException ex) {
            ErrorLogger.log(ex);
        }
        ApiClient.request("app.number.get_logs", postString, null, new ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (!response.isError()) {
                    try {
                        List<Log> nextPageLogs = LoganSquare.parseList(response.getDataList().toString(), Log.class);
                        lastPageSize = nextPageLogs.size();
                        LogListAdapter adapter = (getActivity() != null && logsLV.getHeaderViewsCount() != 0 || logsLV.getFooterViewsCount() != 0) ?
                                ((LogListAdapter) ((HeaderViewListAdapter) logsLV.getAdapter()).getWrappedAdapter()) :
                                ((LogListAdapter) logsLV.getAdapter());
                        adapter.addLogs(nextPageLogs);
                    } catch (IOException ex) {
                        onFailure(ex);
                    }
                } else {
                    currentPage--;
                }
                // The spinner is hidden and the flag cleared on every response, successful or not,
                // so paging can continue.
                footerProgressBar.setVisibility(View.INVISIBLE);
                isLoadingMore = false;
            }

            @Override
            public void onFailure(Throwable t) {
                ErrorLogger.log(t);
                footerProgressBar.setVisibility(View.INVISIBLE);
                isLoadingMore = false;
                currentPage--;
            }
        });
    }

    /**
     * Each row action asks for confirmation before anything is sent, because a re-query uses up
     * quota.
     */
    @Override
    public void onQueryClick(final Log log) {
        DialogUtils.showConfirm(getActivity(), getString(R.string.info),
                getString(R.string.are_you_sure_to_want_to_query), getString(R.string.yes), getString(R.string.no),
                new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        queryByNumberId(log.getName(), String.valueOf(log.getNumberId()));
                    }
                }, new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                }, SweetAlertDialog.NORMAL_TYPE);
    }

    @Override
    public void onFollowClick(final Log log) {
        DialogUtils.showConfirm(getActivity(), getString(R.string.info),
                getString(R.string.are_you_sure_to_want_follow_this_person), getString(R.string.yes), getString(R.string.no),
                new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        subscribeByNumberId(log.getName(), String.valueOf(log.getNumberId()));
                    }
                }, new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                }, SweetAlertDialog.NORMAL_TYPE);
    }

    @Override
    public void onExternalFollowClick() {
        DialogUtils.showConfirm(getActivity(), getString(R.string.info), getString(R.string.follow_with_whatscope_text),
                getString(R.string.follow), getString(R.string.cancel),
                new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        AppLauncher.openAppPage(getActivity(), "com.cekirdekbilgisayar.whatscope");
                    }
                }, new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                }, SweetAlertDialog.NORMAL_TYPE);
    }

    /**
     * Saving images requires premium. The default avatar path means the picture is not available,
     * so a message is shown instead of the large-image dialog.
     */
    @Override
    public void onImageClick(Log log) {
        if (!hostCallbacks.isPremium()) {
            DialogUtils.showMessageWithAction(getActivity(), getString(R.string.info), getString(R.string.you_need_premium_account_for_to_download_and_save_image),
                    getString(R.string.ok), SweetAlertDialog.NORMAL_TYPE, new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            hostCallbacks.selectTab(2);
                        }
                    });
        } else {
            if (log.getPicture().equals("images/avatar.png")) {
                DialogUtils.showMessage(getActivity(), getString(R.string.info),
                        getString(R.string.image_closed), getString(R.string.ok), SweetAlertDialog.WARNING_TYPE);
            } else {
                BigProfileImageDialogFragment.newInstance(log.getPicture())
                        .show(getActivity().getSupportFragmentManager(), BigProfileImageDialogFragment.class.getSimpleName());
            }
        }
    }

    /**
     * Pull-to-refresh is enabled only when the first row is at the very top, so a downward swipe
     * inside the list scrolls it rather than reloading.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean enable = false;
        if (logsLV != null && logsLV.getChildCount() > 0) {
            boolean firstItemVisible = logsLV.getFirstVisiblePosition() == 0;
            boolean topOfFirstItemVisible = logsLV.getChildAt(0).getTop() == 0;
            enable = firstItemVisible && topOfFirstItemVisible;
        }
        refreshLayout.setEnabled(enable);

        LogListAdapter adapter = (logsLV.getHeaderViewsCount() == 0 && logsLV.getFooterViewsCount() == 0) ?
                ((LogListAdapter) logsLV.getAdapter()) :
                ((LogListAdapter) ((HeaderViewListAdapter) logsLV.getAdapter()).getWrappedAdapter());
        // True at the bottom of the list. The counts include the header and footer rows. adapter
        // is null until the first successful load.
        if (firstVisibleItem + visibleItemCount == totalItemCount &&
                !isLoadingMore && adapter != null) { // scroll at bottom of list
            // A full page of 30 means more may exist. If the last page held 12 rows, paging stops
            // and the footer is hidden. If the final page held exactly 30, one more request runs,
            // returns fewer rows, and paging then stops.
            if (lastPageSize == 30) { // load next page from server
                currentPage++;
                loadPage(currentPage);
            } else { // hide footer progress bar because there is no more data for show
                footerProgressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Focus moves from the inputs to the root layout before reloading.
     */
    @Override
    public void onRefresh() {
        nameED.clearFocus();
        numberED.clearFocus();
        rootLayout.clearFocus();
        rootLayout.requestFocus();
        loadData();
    }

    /**
     * Fills the form from a picked contact. The country is looked up by dial code, and an unknown
     * one leaves the form unchanged and shows the wrong-number error. getNationalNumber() is a
     * long, so the text written to the field never starts with 0, and the leading-zero watcher
     * does not clear it.
     */
    public void setContactNumber(String name, Phonenumber.PhoneNumber number) {
        CountryRepository.CountryEntry entry = CountryRepository.findByDialCode(number.getCountryCode());
        if (entry != null) {
            selectedCountry = entry.getCountry();
            selectedCountryIndex = entry.getIndex();
            nameED.setText(name);
            numberED.setText(number.getNationalNumber() + "");
            countryCodeTV.setText(getString(R.string.country_with_d_code, selectedCountry.getName(), selectedCountry.getDialCode()));
        } else {
            DialogUtils.showMessage(getActivity(), getString(R.string.error), getString(R.string.wrong_number_or_empty_name),
                    getString(R.string.ok), SweetAlertDialog.ERROR_TYPE);
        }
    }

    /**
     * Writes to a header view, so it can be called only after setupHeader has run.
     */
    public void updateAdditionBenefitText() {
        additionQueryBenefitLeftTV.setText(getString(R.string.addition_query_benefit_left, getAdditionQueryBenefitLeft()));
    }

    /**
     * Counts IdentifiedValue records, queried on field "date" with today's key from dateFormat.
     * queryNumber treats a count of zero as no additional queries left.
     */
    private long getAdditionQueryBenefitLeft() {
        return getRealm().where(IdentifiedValue.class)
                .equalTo("date", dateFormat.format(Calendar.getInstance().getTime()))
                .count();
    }

    /**
     * Consumes one stored record inside a Realm transaction, then refreshes the label from the new
     * count. If no record is found, nothing is consumed.
     */
    private void consumeAdditionQueryBenefit() {
        getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                IdentifiedValue info = realm.where(IdentifiedValue.class).findFirst();
                if (info != null) {
                    info.consume();
                }
                updateAdditionBenefitText();
            }
        });
    }
}
