/*
 * Applies the chart series chosen in a multi-choice dialog. On confirm it walks the label and
 * checked arrays in step, shows or hides the matching chart line, and records each choice as a
 * preference. Writes are gathered in one editor and applied once, then the chart is redrawn.
 */
package bratavia.vescmonitor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

class ChartSeriesSelectListener implements DialogInterface.OnClickListener {
    final LineChartActivity chartActivity;
    /**
     * checkedStates[i] holds the selection for labels[i]. Only the checked array's length bounds
     * the loop, so labels must be at least as long.
     */
    final boolean[] checkedStates;
    final CharSequence[] labels;

    ChartSeriesSelectListener(LineChartActivity chartActivity, boolean[] checkedStates, CharSequence[] labels) {
        this.chartActivity = chartActivity;
        this.checkedStates = checkedStates;
        this.labels = labels;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences sharedPref = chartActivity.getSharedPreferences("VESC_SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        for (int i = 0; i < checkedStates.length; i++) {
            // Labels are matched by exact text, so an item with any other spelling changes no line
            // and stores no preference.
            if (labels[i].equals("Temp")) {
                chartActivity.tempLine.setVisible(checkedStates[i]);
                sharedPrefEditor.putBoolean("LINE_CHART_TEMP_ACTIVATED", checkedStates[i]);
            }
            if (labels[i].equals("Motor A")) {
                chartActivity.motorAmpsLine.setVisible(checkedStates[i]);
                sharedPrefEditor.putBoolean("LINE_CHART_MOTOR_AMPS_ACTIVATED", checkedStates[i]);
            }
            if (labels[i].equals("Battery A")) {
                chartActivity.batteryAmpsLine.setVisible(checkedStates[i]);
                sharedPrefEditor.putBoolean("LINE_CHART_BATTERY_AMPS_ACTIVATED", checkedStates[i]);
            }
            if (labels[i].equals("Duty")) {
                chartActivity.dutyLine.setVisible(checkedStates[i]);
                sharedPrefEditor.putBoolean("LINE_CHART_DUTY_ACTIVATED", checkedStates[i]);
            }
            if (labels[i].equals("Speed")) {
                chartActivity.speedLine.setVisible(checkedStates[i]);
                sharedPrefEditor.putBoolean("LINE_CHART_SPEED_ACTIVATED", checkedStates[i]);
            }
            if (labels[i].equals("Volt")) {
                chartActivity.voltLine.setVisible(checkedStates[i]);
                sharedPrefEditor.putBoolean("LINE_CHART_VOLT_ACTIVATED", checkedStates[i]);
            }
            if (labels[i].equals("Watt")) {
                chartActivity.wattLine.setVisible(checkedStates[i]);
                sharedPrefEditor.putBoolean("LINE_CHART_WATT_ACTIVATED", checkedStates[i]);
                // Only the watt line drives the right axis here. That axis is enabled exactly when
                // the watt line is visible, so unchecking Watt hides both.
                if (chartActivity.wattLine.isVisible()) {
                    chartActivity.chart.getAxisRight().setEnabled(true);
                } else {
                    chartActivity.chart.getAxisRight().setEnabled(false);
                }
            }
        }
        // A single apply after the loop persists all the flags together, and invalidate then
        // redraws the chart so the visibility changes show at once.
        sharedPrefEditor.apply();
        chartActivity.chart.invalidate();
    }
}
