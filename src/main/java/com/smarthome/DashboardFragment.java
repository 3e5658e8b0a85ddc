/*
 * Shows a summary of the home system, polled every 10 seconds: broker connection, solar station
 * readings and the alert count. The first fetch happens when the view is created; refreshRunnable
 * then reschedules itself on a main-looper handler until onDestroyView removes it. Each fetch runs
 * on its own background thread and posts the parsed data to updateUI on the main thread. Tapping
 * the card that holds the battery reading opens the voltage history screen.
 */
package com.smarthome;

import android.content.Intent;
import android.graphics.Color;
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

import java.util.Locale;

public class DashboardFragment extends Fragment {
    private SmartHomeApi api;
    private Handler handler;
    private TextView tvMqtt, tvBattery, tvTemperature, tvWind, tvGust, tvCharge, tvMode, tvInternet, tvAlerts;
    private LinearLayout batteryCard;

    /**
     * Self-rescheduling 10 s loop; only one copy is pending at a time, because it is posted once
     * per view.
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
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        // The cast relies on the host being MainActivity, and the fragment reuses that activity's
        // shared client.
        api = ((MainActivity) requireActivity()).getApi();

        tvBattery = view.findViewById(R.id.tv_battery);
        tvTemperature = view.findViewById(R.id.tv_temperature);
        tvWind = view.findViewById(R.id.tv_wind);
        tvGust = view.findViewById(R.id.tv_gust);
        tvCharge = view.findViewById(R.id.tv_charge);
        tvMode = view.findViewById(R.id.tv_mode);
        tvInternet = view.findViewById(R.id.tv_internet);
        tvMqtt = view.findViewById(R.id.tv_mqtt);
        tvAlerts = view.findViewById(R.id.tv_alerts);

        // Battery card → opens voltage history chart
        // tv_battery is inside a LinearLayout
        batteryCard = (LinearLayout) tvBattery.getParent();
        // getParent is null only for a detached view; the cast above assumes the battery text's
        // direct parent is a LinearLayout.
        if (batteryCard != null) {
            batteryCard.setClickable(true);
            batteryCard.setFocusable(true);
            batteryCard.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), VoltageHistoryActivity.class);
                startActivity(intent);
            });
        }

        refresh();
        handler.postDelayed(refreshRunnable, 10000);

        return view;
    }

    private void refresh() {
        new Thread(() -> {
            try {
                SmartHomeApi.DashboardData data = api.getDashboard();
                // If there is no data section, nothing is posted and the previous values stay on
                // screen.
                if (data == null) return;
                handler.post(() -> updateUI(data));
            } catch (Exception e) {
                // Keep old data on error
            }
        }).start();
    }

    /**
     * Writes fields from one response; the solar block is skipped when absent, so those texts keep
     * their last values, while the MQTT status and alert count are always rewritten.
     */
    private void updateUI(SmartHomeApi.DashboardData data) {
        // MQTT status
        tvMqtt.setText(data.mqtt ? "MQTT: Онлайн" : "MQTT: Оффлайн");
        tvMqtt.setTextColor(data.mqtt ? Color.parseColor("#43A047") : Color.parseColor("#F44336"));

        if (data.solar != null) {
            // Formatting uses the device locale, so the decimal separator follows it; with one
            // decimal place, 12.46 shows as 12.5.
            tvBattery.setText(String.format(Locale.getDefault(), "%.1f В", data.solar.battery));
            tvBattery.setTextColor(getBatteryColor(data.solar.battery));
            tvTemperature.setText(String.format(Locale.getDefault(), "%.1f°C", data.solar.temperature));
            tvWind.setText(String.format(Locale.getDefault(), "%.1f м/с", data.solar.wind));
            tvGust.setText(String.format(Locale.getDefault(), "%.1f м/с", data.solar.gust));
            tvCharge.setText(chargeRu(data.solar.charge));
            // Only the exact value night shows the night label; null or any other value shows day.
            tvMode.setText(data.solar.sunMode != null && data.solar.sunMode.equals("night") ? "Ночь" : "День");
            // The constant is on the left so that a null status counts as offline without
            // throwing.
            tvInternet.setText("online".equals(data.solar.internet) ? "Онлайн" : "Оффлайн");
            tvInternet.setTextColor("online".equals(data.solar.internet) ? Color.parseColor("#43A047") : Color.parseColor("#F44336"));
        }

        // A missing alerts block and a zero total both show the no-alerts text.
        tvAlerts.setText(data.alerts != null && data.alerts.total > 0
                ? String.format(Locale.getDefault(), "Уведомлений: %d", data.alerts.total)
                : "Нет уведомлений");
    }

    /**
     * Three voltage bands: 12.5 and above, 11.5 up to 12.5, and below 11.5. For example, 12.0
     * falls into the middle band.
     */
    private int getBatteryColor(double v) {
        if (v >= 12.5) return Color.parseColor("#43A047");
        if (v >= 11.5) return Color.parseColor("#FF9800");
        return Color.parseColor("#F44336");
    }

    /**
     * Null gives a dash; any unrecognised value, not only an idle one, gets the waiting label.
     */
    private String chargeRu(String s) {
        if (s == null) return "—";
        switch (s) {
            case "full": return "Полный";
            case "charging": return "Зарядка";
            case "balance": return "Баланс";
            default: return "Ожидание";
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels only the pending loop; a fetch that is already running may still post to
        // updateUI.
        handler.removeCallbacks(refreshRunnable);
    }
}
