/*
 * Hosts the three-tab pager, owns the single API client that the fragments get from it, and checks
 * once at startup whether a newer build is available. The client is created before the pager gets
 * its adapter, so fragments that call getApi while creating their views find it set. The update
 * check runs a background request, compares versionCode with the installed one, and on the main
 * thread offers a dialog whose download button hands the package to the system download manager.
 * onResume starts a refresh loop and onPause stops it; its runnable only reposts itself.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * In milliseconds; used only for the activity's own reposting loop.
     */
    private static final int REFRESH_INTERVAL = 10000; // 10s
    private SmartHomeApi api;
    private Handler refreshHandler;
    private static final String UPDATE_CHECK_URL = "https://home.example/download/smarthome-version.json";
    private static final String APK_DOWNLOAD_URL = "https://home.example/download/smarthome.apk";

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself and does nothing else; each fragment runs its own polling.
            refreshHandler.postDelayed(this, REFRESH_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The one client that every fragment shares through getApi.
        api = new SmartHomeApi();
        refreshHandler = new Handler(Looper.getMainLooper());

        ViewPager2 viewPager = findViewById(R.id.view_pager);
        TabLayout tabLayout = findViewById(R.id.tab_layout);

        ViewPagerAdapter adapter = new ViewPagerAdapter(this);
        viewPager.setAdapter(adapter);

        // Sets titles by page index; any position above 2 is left without a title.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            switch (position) {
                case 0: tab.setText(R.string.tab_dashboard); break;
                case 1: tab.setText(R.string.tab_solar); break;
                case 2: tab.setText(R.string.tab_alerts); break;
            }
        }).attach();

        // Check for app updates
        checkForUpdate();
    }

    public SmartHomeApi getApi() { return api; }

    private void checkForUpdate() {
        new Thread(() -> {
            try {
                // Goes through the shared client, so the same base URL and token header apply; a
                // non-2xx status throws and ends the check silently.
                String json = api.get("/download/smarthome-version.json");

                JSONObject obj = new JSONObject(json);
                // A missing versionCode reads as 0, so no dialog is offered unless the installed
                // code is lower.
                int serverVersion = obj.optInt("versionCode", 0);
                String serverVersionName = obj.optString("versionName", "");

                // Get current app version
                int currentVersion = 0;
                try {
                    // If the package lookup fails, currentVersion stays 0 and any positive server
                    // code triggers the dialog.
                    currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {}

                if (serverVersion > currentVersion) {
                    // Dialogs must be shown on the main thread, hence the post from the worker
                    // thread.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        showUpdateDialog(serverVersionName);
                    });
                }
            } catch (Exception e) {
                // Silently ignore update check errors
            }
        }).start();
    }

    private void showUpdateDialog(String newVersion) {
        // Not cancellable by back or an outside touch; only the two buttons close it, and the
        // later button does nothing else.
        new AlertDialog.Builder(this)
                .setTitle("Доступно обновление")
                .setMessage("Доступна новая версия " + newVersion + ". Скачать и установить?")
                .setPositiveButton("Скачать", (dialog, which) -> downloadAndInstallApk())
                .setNegativeButton("Позже", null)
                .setCancelable(false)
                .show();
    }

    private void downloadAndInstallApk() {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(APK_DOWNLOAD_URL));
            request.setTitle("Smart Home - Обновление");
            request.setDescription("Загрузка APK...");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Saves to the app's own external files directory; the download runs and notifies in
            // the background, and nothing here installs the file.
            request.setDestinationInExternalFilesDir(this, null, "smarthome-update.apk");

            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            dm.enqueue(request);
        } catch (Exception e) {
            // Fallback: open URL in browser
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(APK_DOWNLOAD_URL));
            // If building or enqueuing the download throws, the same URL is handed to whichever
            // app handles ACTION_VIEW.
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startRefresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopRefresh();
    }

    private void startRefresh() {
        // Removing first keeps repeated onResume calls from stacking two loops.
        stopRefresh();
        refreshHandler.postDelayed(refreshRunnable, REFRESH_INTERVAL);
    }

    private void stopRefresh() {
        refreshHandler.removeCallbacks(refreshRunnable);
    }
}
