/*
 * Shows the backend's alert list as a vertical stack of inflated cards and keeps it current. When
 * the view is created it fetches once; refreshRunnable then re-fetches every 15 seconds on the
 * main-thread handler, and swipe-to-refresh triggers the same refresh. Each refresh makes the
 * network call on a new background thread and posts the result back to the main thread, where
 * updateUI rebuilds the container from scratch. Tapping a card sends an acknowledgement in the
 * background and dims the card right away. onDestroyView removes the repeating callback, so
 * polling lasts only as long as the view.
 */
package com.smarthome;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AlertsFragment extends Fragment {
    private SmartHomeApi api;
    private Handler handler;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout alertsContainer;

    /**
     * Reposts itself after each run, so one post gives an endless 15 s cycle until removeCallbacks
     * cancels the pending copy.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override public void run() {
            refresh();
            handler.postDelayed(this, 15000);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate rather than with the view, so the same handler survives when the
        // view is recreated; it is bound to the main looper so posted work can touch views.
        handler = new Handler(Looper.getMainLooper());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alerts, container, false);
        // The cast requires the host activity to be MainActivity; the fragment uses that
        // activity's single shared client instead of building its own.
        api = ((MainActivity) requireActivity()).getApi();

        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        alertsContainer = view.findViewById(R.id.alerts_container);

        swipeRefresh.setOnRefreshListener(() -> {
            refresh();
            swipeRefresh.setRefreshing(false);
        });

        refresh();
        // The immediate refresh above covers the first load; this schedules the first repeat,
        // after which the runnable keeps rescheduling itself.
        handler.postDelayed(refreshRunnable, 15000);

        return view;
    }

    private void refresh() {
        new Thread(() -> {
            try {
                // Blocking HTTP call, which is why it runs off the main thread.
                SmartHomeApi.AlertsData[] alerts = api.getAlerts();
                handler.post(() -> {
                    // getView is null once the view is destroyed, so results that arrive late are
                    // dropped instead of touching detached widgets.
                    if (getView() != null) updateUI(alerts);
                });
            } catch (Exception e) {
                // Keep old data on error
            }
        }).start();
    }

    private void updateUI(SmartHomeApi.AlertsData[] alerts) {
        // Every refresh clears and rebuilds all cards, so no per-card state survives between
        // refreshes except what the server reports.
        alertsContainer.removeAllViews();

        if (alerts.length == 0) {
            TextView tv = new TextView(getContext());
            tv.setText("Нет уведомлений");
            tv.setTextSize(16);
            tv.setTextColor(android.graphics.Color.parseColor("#757575"));
            tv.setPadding(0, 100, 0, 0);
            alertsContainer.addView(tv);
            return;
        }

        // One formatter is built per refresh and shared by all cards; it is only used on the main
        // thread.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault());

        for (SmartHomeApi.AlertsData alert : alerts) {
            View card = createAlertCard(alert, sdf);
            alertsContainer.addView(card);
        }
    }

    private View createAlertCard(SmartHomeApi.AlertsData alert, SimpleDateFormat sdf) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View card = inflater.inflate(R.layout.item_alert, alertsContainer, false);

        TextView tvType = card.findViewById(R.id.tv_alert_type);
        TextView tvMessage = card.findViewById(R.id.tv_alert_message);
        TextView tvTime = card.findViewById(R.id.tv_alert_time);
        View severityBar = card.findViewById(R.id.severity_bar);

        tvType.setText(alert.alert_type);
        tvMessage.setText(alert.message);

        try {
            // The server timestamp may separate date and time with a space; the replace below
            // turns that into the T form this pattern expects, and parse ignores any text after
            // the seconds.
            java.text.SimpleDateFormat parser = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            java.util.Date d = parser.parse(alert.created_at.replace(" ", "T"));
            tvTime.setText(sdf.format(d));
        } catch (Exception e) {
            // If parsing fails, including when created_at is null, the card shows the current time
            // instead.
            tvTime.setText(sdf.format(new java.util.Date()));
        }

        // Severity color
        int color;
        // A null severity maps to the empty string so the switch does not throw; any value other
        // than error or warning takes the default colour.
        switch (alert.severity != null ? alert.severity : "") {
            case "error": color = android.graphics.Color.parseColor("#F44336"); break;
            case "warning": color = android.graphics.Color.parseColor("#FF9800"); break;
            default: color = android.graphics.Color.parseColor("#2196F3"); break;
        }
        severityBar.setBackgroundColor(color);

        // Fade acknowledged
        if (alert.acknowledged) {
            // The acknowledged flag comes from the server; the click handler below applies the
            // same alpha locally.
            card.setAlpha(0.5f);
        }

        card.setOnClickListener(v -> {
            // Ack the alert
            new Thread(() -> {
                // The result of ackAlert and any error are discarded; the next refresh rebuilds
                // the card from server state.
                try { api.ackAlert(alert.id); } catch (Exception e) {}
            }).start();
            // Dims the card at once on the main thread, without waiting for the background
            // request.
            card.setAlpha(0.5f);
        });

        return card;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the polling loop; a refresh already in flight can still post, and the getView
        // check in refresh covers that case.
        handler.removeCallbacks(refreshRunnable);
    }
}
