/*
 * Backs a list of query results, each row showing a Log's name, number, status, last-seen text and
 * picture. Rows offer query, external-follow and picture taps, and a follow button unless the
 * adapter lists followed numbers. The adapter owns a copy of its logs. Every change goes through a
 * method that calls notifyDataSetChanged, so the view redraws. Taps are sent to one optional
 * LogClickListener, which can be set or replaced at any time.
 */
package com.pelmevex.app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmevex.app.R;
import com.pelmevex.app.vo.Log;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of query results. Rows of followed numbers (followUps) have no follow button.
 */
public class LogListAdapter extends BaseAdapter {
    private final Context context;
    private final List<Log> logs;
    private final boolean followUps;
    private LogClickListener listener;

    public LogListAdapter(Context context, List<Log> logs, boolean followUps) {
        this.context = context;
        // Copied, so later changes to the caller's list do not affect the rows, and the adapter's
        // changes do not affect the caller.
        this.logs = new ArrayList<>(logs);
        this.followUps = followUps;
    }

    public void setLogClickListener(LogClickListener listener) {
        this.listener = listener;
    }

    public void setLogs(List<Log> logs) {
        this.logs.clear();
        // Clears without notifying; addLogs then notifies once for the whole replacement.
        addLogs(logs);
    }

    public void addLogs(List<Log> logs) {
        this.logs.addAll(logs);
        notifyDataSetChanged();
    }

    // A new result goes on top.
    public void addLog(Log log) {
        logs.add(0, log);
        notifyDataSetChanged();
    }

    public void clear() {
        logs.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return logs.size();
    }

    @Override
    public Log getItem(int position) {
        return logs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id shifts by one each time addLog inserts at the top.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses recycled rows, so every field below is set again for each position rather than
        // only on inflation.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_log, parent, false);
        final Log log = getItem(position);
        ((TextView) view.findViewById(R.id.logNameTV)).setText(log.getName());
        ((TextView) view.findViewById(R.id.logNumberTV)).setText(log.getNumber());
        ((TextView) view.findViewById(R.id.logStatusTV)).setText(log.getStatus());
        ((TextView) view.findViewById(R.id.logLastSeenTV)).setText(log.getLastSeen());
        ImageView pictureIV = view.findViewById(R.id.logPictureIV);
        // The picture URL is the media_address string, then a fixed size path, then the log's
        // picture name. For example, picture "p.jpg" ends in "image/w640h640/p.jpg".
        Picasso.with(context).load(context.getString(R.string.media_address) + "image/w640h640/" + log.getPicture()).into(pictureIV);
        View followButton = view.findViewById(R.id.logFollowButton);
        followButton.setVisibility(followUps ? View.GONE : View.VISIBLE);
        // A new listener is built on each bind and captures this position's log, so a recycled row
        // never reports the log it showed before.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read when a tap happens, not when the row is bound, so setting
                // it later still reaches rows already shown.
                if (listener == null)
                    return;
                if (v.getId() == R.id.logQueryButton)
                    listener.onQueryClick(log);
                else if (v.getId() == R.id.logFollowButton)
                    listener.onFollowClick(log);
                else if (v.getId() == R.id.logExternalFollowButton)
                    listener.onExternalFollowClick();
                else
                    listener.onImageClick(log);
            }
        };
        view.findViewById(R.id.logQueryButton).setOnClickListener(clickListener);
        followButton.setOnClickListener(clickListener);
        view.findViewById(R.id.logExternalFollowButton).setOnClickListener(clickListener);
        pictureIV.setOnClickListener(clickListener);
        return view;
    }

    public interface LogClickListener {
        void onQueryClick(Log log);

        void onFollowClick(Log log);

        void onExternalFollowClick();

        void onImageClick(Log log);
    }
}
