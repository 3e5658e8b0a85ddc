/*
 * Builds the pager's pages: FragmentStateAdapter asks getItemCount for the fixed size and calls
 * createFragment for each position it shows.
 */
package com.smarthome;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * The three pages of MainActivity, in tab order: dashboard, solar, alerts.
 */
public class ViewPagerAdapter extends FragmentStateAdapter {

    public ViewPagerAdapter(@NonNull FragmentActivity activity) {
        super(activity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0: return new DashboardFragment();
            case 1: return new SolarFragment();
            // Positions 2 and above all get the alerts page.
            default: return new AlertsFragment();
        }
    }

    @Override
    public int getItemCount() {
        // Must match the switch cases; raising it alone only adds more alerts pages.
        return 3;
    }
}
