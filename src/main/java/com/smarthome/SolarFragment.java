/*
 * Shows the full solar station readout, fetched every 10 seconds and on swipe-to-refresh. Creating
 * the view binds the text fields, makes the card holding the battery reading open the voltage
 * history screen, loads once, and starts a self-rescheduling runnable on a main-looper handler
 * that onDestroyView cancels. Each fetch runs on a new background thread; a non-null result is
 * posted to updateUI, which writes every field as text with a unit suffix or a dash placeholder.
 */
package com.smarthome;

import android.content.Intent;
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

public class SolarFragment extends Fragment {
    private SmartHomeApi api;
    private Handler handler;
    private SwipeRefreshLayout swipeRefresh;
    private TextView tvBattery, tvPanel, tvBackup, tvTemp, tvWind, tvGust;
    private TextView tvAzimuth, tvAltitude, tvCharge, tvMode, tvInternet;
    private LinearLayout batteryCard;

    /**
     * Posts itself again after each run, keeping a single 10 s cycle alive until it is removed.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override public void run() {
            refresh();
            handler.postDelayed(this, 10000);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_solar, container, false);
        // The same shared client as the other tabs, taken from the host activity.
        api = ((MainActivity) requireActivity()).getApi();

        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        tvBattery = view.findViewById(R.id.tv_solar_battery);
        tvPanel = view.findViewById(R.id.tv_solar_panel);
        tvBackup = view.findViewById(R.id.tv_solar_backup);
        tvTemp = view.findViewById(R.id.tv_solar_temp);
        tvWind = view.findViewById(R.id.tv_solar_wind);
        tvGust = view.findViewById(R.id.tv_solar_gust);
        tvAzimuth = view.findViewById(R.id.tv_solar_azimuth);
        tvAltitude = view.findViewById(R.id.tv_solar_altitude);
        tvCharge = view.findViewById(R.id.tv_solar_charge);
        tvMode = view.findViewById(R.id.tv_solar_mode);
        tvInternet = view.findViewById(R.id.tv_solar_internet);

        // Battery card → voltage history chart
        batteryCard = (LinearLayout) tvBattery.getParent();
        // The cast assumes the battery text sits directly inside a LinearLayout; the whole card,
        // not just the text, becomes clickable.
        if (batteryCard != null) {
            batteryCard.setClickable(true);
            batteryCard.setFocusable(true);
            batteryCard.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), VoltageHistoryActivity.class);
                startActivity(intent);
            });
        }

        // Uses the same refresh path as the timer, so a pull and a scheduled tick can run as two
        // concurrent fetches.
        swipeRefresh.setOnRefreshListener(() -> {
            refresh();
            swipeRefresh.setRefreshing(false);
        });

        refresh();
        handler.postDelayed(refreshRunnable, 10000);

        return view;
    }

    private void refresh() {
        new Thread(() -> {
            try {
                SmartHomeApi.SolarFullData d = api.getSolar();
                // A null payload posts nothing, so the screen keeps its last values.
                if (d == null) return;
                handler.post(() -> updateUI(d));
            } catch (Exception e) {
                // Keep old data on error
            }
        }).start();
    }

    private void updateUI(SmartHomeApi.SolarFullData d) {
        // Each value is shown exactly as the server string; null becomes a dash that keeps the
        // unit where one applies, so a null panel voltage shows a dash followed by the volt
        // suffix.
        tvBattery.setText(d.v_battery != null ? d.v_battery + " В" : "— В");
        tvPanel.setText(d.v_panel != null ? d.v_panel + " В" : "— В");
        tvBackup.setText(d.v_backup != null ? d.v_backup + " В" : "— В");
        tvTemp.setText(d.temperature != null ? d.temperature + "°C" : "—");
        tvWind.setText(d.wind_speed != null ? d.wind_speed + " м/с" : "— м/с");
        tvGust.setText(d.wind_gust != null ? d.wind_gust + " м/с" : "— м/с");
        tvAzimuth.setText(d.sun_azimuth != null ? d.sun_azimuth + "°" : "—");
        tvAltitude.setText(d.sun_altitude != null ? d.sun_altitude + "°" : "—");
        // The charge state is shown raw here, not mapped to labels as on the dashboard.
        tvCharge.setText(d.charge_state != null ? d.charge_state : "—");
        // Putting the constant first in equals makes a null value count as day and as offline.
        tvMode.setText("night".equals(d.sun_mode) ? "Ночь" : "День");
        tvInternet.setText("online".equals(d.internet_status) ? "Онлайн" : "Оффлайн");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the polling loop together with the view; a new view starts a fresh loop in
        // onCreateView.
        handler.removeCallbacks(refreshRunnable);
    }
}
