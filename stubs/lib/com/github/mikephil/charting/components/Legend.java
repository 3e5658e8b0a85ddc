/*
 * Stand-in for MPAndroidChart v3.1.0 (com.github.PhilJay:MPAndroidChart, not served by the
 * package registries here), compiled into the app. Only what VoltageHistoryActivity uses.
 */
package com.github.mikephil.charting.components;

// Only its enabled flag is kept; this stand-in draws no legend.
public class Legend extends ComponentBase {
}
