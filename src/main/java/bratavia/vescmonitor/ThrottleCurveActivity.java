/*
 * Lets the user edit a throttle response curve for one riding mode and draws it on a chart against
 * a straight linear reference. The stored firmware version string picks one of two editors. A
 * version starting with "3" gets two exponent pickers and a mode spinner, evaluated by applyExpo.
 * Any other value, including the empty default, gets twelve control-point pickers and two blend
 * pickers, evaluated by interpolateCurve. onCreate reads each value from SharedPreferences under a
 * per-mode key, falling back to a global key and then a fixed default, loads it into a picker and
 * draws the chart; saveSettings turns picker indexes back into floats when the user leaves by back
 * or the home button.
 */
package bratavia.vescmonitor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Only the picker group matching the layout chosen in onCreate is looked up, and the other group's
 * fields stay null, so any code that touches pickers must make the same firmware check.
 */
public class ThrottleCurveActivity extends Activity {
    /**
     * Exponent pickers use indexes 0..200 mapped linearly onto -5..5, with index 100 meaning zero.
     */
    NumberPicker expPicker;
    NumberPicker expBrakePicker;
    Spinner expModeSpinner;

    /**
     * Curve pickers use indexes 0..200 stored as index / 200 (0..1); the N-prefixed ones drive the
     * negative half of the chart and the others the positive half.
     */
    NumberPicker curveNy3Picker;
    NumberPicker curveNy2Picker;
    NumberPicker curveNy1Picker;
    NumberPicker curveY1Picker;
    NumberPicker curveY2Picker;
    NumberPicker curveY3Picker;
    NumberPicker curveNx3Picker;
    NumberPicker curveNx2Picker;
    NumberPicker curveNx1Picker;
    NumberPicker curveX1Picker;
    NumberPicker curveX2Picker;
    NumberPicker curveX3Picker;
    /**
     * Blend pickers use indexes 0..10 stored as index / 10, giving the b factor passed to
     * interpolateCurve.
     */
    NumberPicker bezierNegPicker;
    NumberPicker bezierPosPicker;

    /**
     * Read from the "MODE" intent extra (default 0) and passed to Utils.getModeKey, so each mode
     * keeps its own saved values.
     */
    private int mode;
    private LineDataSet linearDataSet;
    private LineDataSet curveDataSet;
    /**
     * List handed to LineData in both plot methods; each plot call appends the linear and curve
     * sets to it.
     */
    ArrayList<ILineDataSet> dataSets = new ArrayList<>();

    /**
     * Read once in onCreate; its default of "" makes a missing setting select the control-point
     * editor.
     */
    String firmwareVersion;

    LineData lineData;
    private LineChart chart;

    private void saveSettings() {
        SharedPreferences settings = getSharedPreferences("VESC_SETTINGS", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Same test as onCreate, so only the pickers that were actually looked up are read.
        if (firmwareVersion.startsWith("3")) {
            // Inverse of setupExpPicker: index 150 gives (150 - 100) / 100 * 5 = 2.5, and index 0
            // gives -5.
            editor.putFloat(Utils.getModeKey(mode, "THROTTLE_EXP"), (expPicker.getValue() - 100) / 100.0f * 5.0f);
            editor.putFloat(Utils.getModeKey(mode, "THROTTLE_EXP_BRAKE"), (expBrakePicker.getValue() - 100) / 100.0f * 5.0f);
            // The spinner position itself is stored as the mode number that applyExpo switches on.
            editor.putInt(Utils.getModeKey(mode, "THROTTLE_EXP_MODE"), expModeSpinner.getSelectedItemPosition());
        } else {
            // Index 150 is saved as 0.75; negative-side pickers also store a positive fraction,
            // and their sign comes only from their labels and the mirroring in plotCurves.
            editor.putFloat(Utils.getModeKey(mode, "TC_NY3"), curveNy3Picker.getValue() / 200.0f);
            editor.putFloat(Utils.getModeKey(mode, "TC_NY2"), curveNy2Picker.getValue() / 200.0f);
            editor.putFloat(Utils.getModeKey(mode, "TC_NY1"), curveNy1Picker.getValue() / 200.0f);
            editor.putFloat(Utils.getModeKey(mode, "TC_Y1"), curveY1Picker.getValue() / 200.0f);
            editor.putFloat(Utils.getModeKey(mode, "TC_Y2"), curveY2Picker.getValue() / 200.0f);
            editor.putFloat(Utils.getModeKey(mode, "TC_Y3"), curveY3Picker.getValue() / 200.0f);

            editor.putFloat(Utils.getModeKey(mode, "TC_NX3"), curveNx3Picker.getValue() / 200.0f);
            editor.putFloat(Utils.getModeKey(mode, "TC_NX2"), curveNx2Picker.getValue() / 200.0f);
            editor.putFloat(Utils.getModeKey(mode, "TC_NX1"), curveNx1Picker.getValue() / 200.0f);
            editor.putFloat(Utils.getModeKey(mode, "TC_X1"), curveX1Picker.getValue() / 200.0f);
            editor.putFloat(Utils.getModeKey(mode, "TC_X2"), curveX2Picker.getValue() / 200.0f);
            editor.putFloat(Utils.getModeKey(mode, "TC_X3"), curveX3Picker.getValue() / 200.0f);

            editor.putFloat(Utils.getModeKey(mode, "TC_BEZIER_NEG"), bezierNegPicker.getValue() / 10.0f);
            editor.putFloat(Utils.getModeKey(mode, "TC_BEZIER_POS"), bezierPosPicker.getValue() / 10.0f);
        }
        // commit writes synchronously, so the values are stored before onBackPressed lets the
        // activity finish; its boolean result is ignored.
        editor.commit();
    }

    @Override
    public void onBackPressed() {
        // Saving must come before super.onBackPressed, because the superclass call finishes the
        // activity.
        saveSettings();

        // Go back to the previous activity
        super.onBackPressed();
    }

    /**
     * Fills a 201-entry picker labelled -100..100, so the label shows the exponent as a percent of
     * the ±5 range.
     */
    private void setupExpPicker(NumberPicker picker, float value) {
        String labels[] = new String[201];

        for (int i = 0; i <= 100 * 2; i++) {
            labels[i] = String.valueOf(i - 100);
        }

        // setDisplayedValues needs at least max - min + 1 labels; 201 labels match the 0..200
        // range.
        picker.setMaxValue(labels.length - 1);
        picker.setMinValue(0);
        picker.setWrapSelectorWheel(false);
        picker.setDisplayedValues(labels);
        // Keeps the picker's inner text field from taking focus, so values are changed by
        // scrolling rather than typing.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Rounds rather than truncates so a saved float maps back to its index: 2.5 gives 2.5 *
        // 100 / 5 + 100 = 150, and -5 gives 0.
        picker.setValue(Math.round(((value * 100.0f) / 5.0f)) + 100);

        // Each picker gets its own listener instance, constructed with this activity.
        picker.setOnValueChangedListener(new ThrottleCurveStepListener(this));
    }

    private void setupPercentPicker(NumberPicker picker, float value) {
        String labels[] = new String[11];

        for (int i = 0; i <= 10; i++) {
            // US locale keeps the decimal point independent of the device language.
            labels[i] = String.format(Locale.US, "%.1f", ((float)i / 10.0f));
        }

        picker.setMaxValue(labels.length - 1);
        picker.setMinValue(0);
        picker.setWrapSelectorWheel(false);
        picker.setDisplayedValues(labels);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // The cast truncates toward zero, so 1.0 gives index 10 and 0.75 gives 7.
        picker.setValue((int)(value * 10));

        picker.setOnValueChangedListener(new ThrottleValueChangeListener(this));
    }

    private void setupCurvePicker(NumberPicker picker, float value, float scale) {
        String labels[] = new String[201];

        for (int i = 0; i <= 200; i++) {
            // With scale -1 the same index range is labelled 0.0 down to -100.0; index 150 shows
            // "75.0" or "-75.0" depending on the side.
            labels[i] = String.format(Locale.US, "%.1f", (((float)i / 2.0f) * scale));
        }

        picker.setMaxValue(labels.length - 1);
        picker.setMinValue(0);
        picker.setWrapSelectorWheel(false);
        picker.setDisplayedValues(labels);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Truncating cast: 0.75 * 200 gives index 150.
        picker.setValue((int)(value * 200.0f));

        picker.setOnValueChangedListener(new ThrottleCurveValueListener(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = getSharedPreferences("VESC_SETTINGS", MODE_PRIVATE);
        // An empty or unset version falls through to the else branch.
        firmwareVersion = settings.getString(Utils.getSettingKey("FIRWMWARE_VERSION"), "");

        if (firmwareVersion.startsWith("3")) {
            setContentView(R.layout.activity_throttle_curve_exp);

            // getActionBar can return null when the theme has no action bar; the empty catch then
            // leaves the activity without an up button instead of crashing.
            try {
                getActionBar().setDisplayHomeAsUpEnabled(true);
            } catch (Exception e) {
            }

            mode = getIntent().getIntExtra("MODE", 0);

            expPicker = (NumberPicker)findViewById(R.id.numberPickerThrottleExp);
            expBrakePicker = (NumberPicker)findViewById(R.id.numberPickerThrottleExpBrake);

            // Nested lookup: the per-mode key wins, then the global key, then 0.
            int expoMode = settings.getInt(Utils.getModeKey(mode, "THROTTLE_EXP_MODE"), settings.getInt(Utils.getSettingKey("THROTTLE_EXP_MODE"), 0));
            expModeSpinner = (Spinner)findViewById(R.id.spinnerThrottleExpMode);
            // Clamped to 0..3, the four modes applyExpo handles, so a stored value outside that
            // range never reaches setSelection.
            expoMode = Utils.clampInt(expoMode, 0, 3);
            expModeSpinner.setSelection(expoMode);
            expModeSpinner.setOnItemSelectedListener(new ThrottleSelectionListener(this));

            float exp = settings.getFloat(Utils.getModeKey(mode, "THROTTLE_EXP"), settings.getFloat(Utils.getSettingKey("THROTTLE_EXP"), 0.0f));
            float expBrake = settings.getFloat(Utils.getModeKey(mode, "THROTTLE_EXP_BRAKE"), settings.getFloat(Utils.getSettingKey("THROTTLE_EXP_BRAKE"), 0.0f));

            // Clamping to -5..5 keeps the index computed in setupExpPicker inside 0..200.
            float exp_set = Utils.clampFloat(exp, -5.0f, 5.0f);
            float expBrake_set = Utils.clampFloat(expBrake, -5.0f, 5.0f);

            setupExpPicker(expPicker, exp_set);
            setupExpPicker(expBrakePicker, expBrake_set);

            // Runs last because plotExpCurve reads both pickers and the spinner.
            plotExpCurve();
        } else {
            setContentView(R.layout.activity_throttle_curve);

            try {
                getActionBar().setDisplayHomeAsUpEnabled(true);
            } catch (Exception e) {
            }

            mode = getIntent().getIntExtra("MODE", 0);

            curveNy3Picker = (NumberPicker)findViewById(R.id.numberPickerNY3);
            curveNy2Picker = (NumberPicker)findViewById(R.id.numberPickerNY2);
            curveNy1Picker = (NumberPicker)findViewById(R.id.numberPickerNY1);
            curveY1Picker = (NumberPicker)findViewById(R.id.numberPickerY1);
            curveY2Picker = (NumberPicker)findViewById(R.id.numberPickerY2);
            curveY3Picker = (NumberPicker)findViewById(R.id.numberPickerY3);

            curveNx3Picker = (NumberPicker)findViewById(R.id.numberPickerNX3);
            curveNx2Picker = (NumberPicker)findViewById(R.id.numberPickerNX2);
            curveNx1Picker = (NumberPicker)findViewById(R.id.numberPickerNX1);
            curveX1Picker = (NumberPicker)findViewById(R.id.numberPickerX1);
            curveX2Picker = (NumberPicker)findViewById(R.id.numberPickerX2);
            curveX3Picker = (NumberPicker)findViewById(R.id.numberPickerX3);

            // The defaults put every control point at 0.25, 0.5 and 0.75 on both axes, on the
            // diagonal, so an unsaved mode starts with a linear curve.
            float ny3 = settings.getFloat(Utils.getModeKey(mode, "TC_NY3"), settings.getFloat(Utils.getSettingKey("TC_NY3"), 0.75f));
            float ny2 = settings.getFloat(Utils.getModeKey(mode, "TC_NY2"), settings.getFloat(Utils.getSettingKey("TC_NY2"), 0.5f));
            float ny1 = settings.getFloat(Utils.getModeKey(mode, "TC_NY1"), settings.getFloat(Utils.getSettingKey("TC_NY1"), 0.25f));
            float y1 = settings.getFloat(Utils.getModeKey(mode, "TC_Y1"), settings.getFloat(Utils.getSettingKey("TC_Y1"), 0.25f));
            float y2 = settings.getFloat(Utils.getModeKey(mode, "TC_Y2"), settings.getFloat(Utils.getSettingKey("TC_Y2"), 0.5f));
            float y3 = settings.getFloat(Utils.getModeKey(mode, "TC_Y3"), settings.getFloat(Utils.getSettingKey("TC_Y3"), 0.75f));
            float nx3 = settings.getFloat(Utils.getModeKey(mode, "TC_NX3"), settings.getFloat(Utils.getSettingKey("TC_NX3"), 0.75f));
            float nx2 = settings.getFloat(Utils.getModeKey(mode, "TC_NX2"), settings.getFloat(Utils.getSettingKey("TC_NX2"), 0.5f));
            float nx1 = settings.getFloat(Utils.getModeKey(mode, "TC_NX1"), settings.getFloat(Utils.getSettingKey("TC_NX1"), 0.25f));
            float x1 = settings.getFloat(Utils.getModeKey(mode, "TC_X1"), settings.getFloat(Utils.getSettingKey("TC_X1"), 0.25f));
            float x2 = settings.getFloat(Utils.getModeKey(mode, "TC_X2"), settings.getFloat(Utils.getSettingKey("TC_X2"), 0.5f));
            float x3 = settings.getFloat(Utils.getModeKey(mode, "TC_X3"), settings.getFloat(Utils.getSettingKey("TC_X3"), 0.75f));

            // Scale -1 only changes the labels of the negative-side pickers; their values stay
            // positive fractions.
            setupCurvePicker(curveNy3Picker, ny3, -1.0f);
            setupCurvePicker(curveNy2Picker, ny2, -1.0f);
            setupCurvePicker(curveNy1Picker, ny1, -1.0f);
            setupCurvePicker(curveY1Picker, y1, 1.0f);
            setupCurvePicker(curveY2Picker, y2, 1.0f);
            setupCurvePicker(curveY3Picker, y3, 1.0f);
            setupCurvePicker(curveNx3Picker, nx3, -1.0f);
            setupCurvePicker(curveNx2Picker, nx2, -1.0f);
            setupCurvePicker(curveNx1Picker, nx1, -1.0f);
            setupCurvePicker(curveX1Picker, x1, 1.0f);
            setupCurvePicker(curveX2Picker, x2, 1.0f);
            setupCurvePicker(curveX3Picker, x3, 1.0f);

            bezierNegPicker = (NumberPicker)findViewById(R.id.numberPickerBezierNeg);
            bezierPosPicker = (NumberPicker)findViewById(R.id.numberPickerBezierPos);

            // The default of 1.0 maps to blend index 10, where interpolateCurve returns the
            // piecewise linear value alone.
            float bezierNeg = settings.getFloat(Utils.getModeKey(mode, "TC_BEZIER_NEG"), settings.getFloat(Utils.getSettingKey("TC_BEZIER_NEG"), 1.0f));
            float bezierPos = settings.getFloat(Utils.getModeKey(mode, "TC_BEZIER_POS"), settings.getFloat(Utils.getSettingKey("TC_BEZIER_POS"), 1.0f));

            setupPercentPicker(bezierNegPicker, bezierNeg);
            setupPercentPicker(bezierPosPicker, bezierPos);

            // Must run after every curve and blend picker is set up, because plotCurves reads all
            // of them.
            plotCurves();
        }
    }

    // Blends the polynomial through the control points with the piecewise linear curve by factor b, clamped to 0..1
    double interpolateCurve(float []x, float []y, float xv, float b) {
        // px ends as the piecewise linear value through (0,0), the three inner points and (1,1);
        // dx, dy, py and c are scratch values.
        float dx = 0.0f, dy = 0.0f, px = 0.0f, py = 0.0f, c = 0.0f;
        float result;

        // The first segment starts at the origin, so its value is xv times the slope y[1] / x[1].
        if (xv < x[1]) {
            dx = x[1];
            dy = y[1];
            py = dy / dx;
            c = py;
            px = xv * py;
        } else if (xv > x[3]) {
            dx = x[4] - x[3];
            dy = y[4] - y[3];
            px = xv - x[3];
            c = (dy / dx) * px;
            py = y[3];
            px = py + c;
        } else if (xv > x[2]) {
            dx = x[3] - x[2];
            dy = y[3] - y[2];
            px = xv - x[2];
            c = (dy / dx) * px;
            py = y[2];
            px = py + c;
        } else if (xv > x[1]) {
            dx = x[2] - x[1];
            dy = y[2] - y[1];
            px = xv - x[1];
            c = (dy / dx) * px;
            py = y[1];
            px = py + c;
        } else {
            px = y[1];
        }

        float poly[] = new float[5];

        // Neville's scheme overwrites its working array, and the caller reuses y for all 201
        // samples, so the caller's array must stay untouched.
        System.arraycopy(y, 0, poly, 0, 5); // deep copy

        // k runs downward so that poly[k - 1] still holds the previous column's value when poly[k] is
        // overwritten. After the loops, poly[4] is the degree-4 polynomial through the five points,
        // evaluated at xv.
        for (int i = 1; i < 5; i++) {
            for (int k = 4; k >= i; k--) {
                poly[k] = (poly[k] * (xv - x[k - i]) - poly[k-1] * (xv - x[k])) / (x[k] - x[k - i]); // Neville's polynomial interpolation
            }
        }

        // Linear mix: b = 0 keeps the polynomial and b = 1 gives the piecewise value; with poly
        // 0.6, px 0.5 and b 0.3 the result is 0.6 - 0.1 * 0.3 = 0.57.
        result = poly[4] - (poly[4] - px) * b;

        // A degree-4 polynomial through five points can swing past 0 or 1 between them, which is
        // why the clamp is needed.
        if (result > 1.0f) {
            result = 1.0f;
        } else if (result < 0.0f) {
            result = 0.0f;
        }

        return result;
    }

    /**
     * Reads the pickers directly, so the chart shows edits that have not been saved yet.
     */
    final void plotCurves() {
        chart = (LineChart)findViewById(R.id.throttleCurveChart);

        if (chart.getData() != null) {
            chart.clearValues();
        }

        ArrayList<Entry> throttleLine = new ArrayList<>();
        ArrayList<Entry> throttleCurve = new ArrayList<>();

        float xArray[] = new float[5];
        float yArray[] = new float[5];
        float nxArray[] = new float[5];
        float nyArray[] = new float[5];

        // The end points are fixed at (0,0) and (1,1) for both halves; only the three inner points
        // come from pickers.
        xArray[0] = 0.0f;
        xArray[1] = ((float)curveX1Picker.getValue()) / 200.0f;
        xArray[2] = ((float)curveX2Picker.getValue()) / 200.0f;
        xArray[3] = ((float)curveX3Picker.getValue()) / 200.0f;
        xArray[4] = 1.0f;

        yArray[0] = 0.0f;
        yArray[1] = ((float)curveY1Picker.getValue()) / 200.0f;
        yArray[2] = ((float)curveY2Picker.getValue()) / 200.0f;
        yArray[3] = ((float)curveY3Picker.getValue()) / 200.0f;
        yArray[4] = 1.0f;

        nxArray[0] = 0.0f;
        nxArray[1] = ((float)curveNx1Picker.getValue()) / 200.0f;
        nxArray[2] = ((float)curveNx2Picker.getValue()) / 200.0f;
        nxArray[3] = ((float)curveNx3Picker.getValue()) / 200.0f;
        nxArray[4] = 1.0f;

        nyArray[0] = 0.0f;
        nyArray[1] = ((float)curveNy1Picker.getValue()) / 200.0f;
        nyArray[2] = ((float)curveNy2Picker.getValue()) / 200.0f;
        nyArray[3] = ((float)curveNy3Picker.getValue()) / 200.0f;
        nyArray[4] = 1.0f;

        // 201 samples, one per percent of throttle from -100 to 100; the loop counter is the
        // chart's x position and each y value is a percent.
        for (int x = -100; x <= 100; x++) {
            float xv = (float)x / 100.0f;

            throttleLine.add(new Entry(x, xv * 100.0f));

            // Zero takes the positive side, where both the first segment and the polynomial give 0
            // because they pass through (0,0).
            if (xv >= 0.0f) {
                throttleCurve.add(new Entry(x, (float) (interpolateCurve(xArray, yArray, xv, bezierPosPicker.getValue() / 10.0f) * 100.0f)));
            } else {
                // The negative half is evaluated on the mirrored input -xv with its own points and
                // the result negated, so each half is shaped independently.
                throttleCurve.add(new Entry(x, (float) -(interpolateCurve(nxArray, nyArray, -xv, bezierNegPicker.getValue() / 10.0f) * 100.0f)));
            }
        }

        linearDataSet = new LineDataSet(throttleLine, "Linear");
        linearDataSet.setDrawCircles(false);
        linearDataSet.setColor(Color.RED);
        linearDataSet.setLineWidth(0.75f);

        curveDataSet = new LineDataSet(throttleCurve, "Throttle Curve");
        curveDataSet.setDrawCircles(false);
        curveDataSet.setColor(Color.BLACK);
        curveDataSet.setLineWidth(1.5f);

        dataSets.add(linearDataSet); // add the datasets
        dataSets.add(curveDataSet); // add the datasets

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(5f);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextSize(5f);
        leftAxis.setTextColor(Color.BLACK);
        // Both y axes are fixed at ±100 to match the percent range of the two curves.
        leftAxis.setAxisMaximum(100f);
        leftAxis.setAxisMinimum(-100f);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setTextSize(5f);
        rightAxis.setTextColor(Color.BLACK);
        rightAxis.setDrawGridLines(false);
        rightAxis.setAxisMaximum(100f);
        rightAxis.setAxisMinimum(-100f);

        Description description = new Description();
        description.setText("");
        chart.setDescription(description);

        // create a data object with the data sets
        lineData = new LineData(dataSets);
        lineData.setDrawValues(true);

        // set data
        chart.setData(lineData);
        // Scaling is disabled on both axes so the fixed ±100 view cannot be zoomed away.
        chart.setScaleYEnabled(false);
        chart.setScaleXEnabled(false);
        chart.invalidate();
    }

    /**
     * Maps a throttle position to a shaped output with the same sign: x is clamped to -1..1,
     * shaping acts on its magnitude, and every mode keeps 0 at 0 and ±1 at ±1.
     */
    float applyExpo(double x, double exp, double expBrake, int expMode) {
        double x2 = x;
        double expCoeff = 0.0;
        double num;
        double den;

        if (x2 < -1.0) {
            x2 = -1.0;
        }

        if (x2 > 1.0) {
            x2 = 1.0;
        }

        num = Math.abs(x2);

        // Zero and positive input use exp; negative input uses expBrake.
        if (x2 >= 0.0) {
            expCoeff = exp;
        } else {
            expCoeff = expBrake;
        }

        // At num 0.5, coefficient 1 gives 1 - 0.5^2 = 0.75 and coefficient -1 gives 0.5^2 = 0.25,
        // so positive coefficients lift the curve and negative ones lower it.
        if (expMode == 0) { // power
            if (expCoeff >= 0.0) {
                num = 1.0 - Math.pow(1.0 - num, expCoeff + 1.0);
            } else {
                num = Math.pow(num, 1.0 - expCoeff);
            }
        } else if (expMode == 1) { // average of power and exponential
            double power;
            if (expCoeff >= 0.0) {
                power = 1.0 - Math.pow(1.0 - num, expCoeff + 1.0);
            } else {
                power = Math.pow(num, 1.0 - expCoeff);
            }

            // When the coefficient is near zero, the denominator e^c - 1 approaches 0, so the
            // exponential shape falls back to the identity, its limit.
            if (Math.abs(expCoeff) < 1e-10) {
                den = num;
            } else {
                if (expCoeff >= 0.0) {
                    den = 1.0 - (Math.exp((1.0 - num) * expCoeff) - 1.0) / (Math.exp(expCoeff) - 1.0);
                } else {
                    den = (Math.exp(num * -expCoeff) - 1.0) / (Math.exp(-expCoeff) - 1.0);
                }
            }

            // Plain mean of the two shapes, each computed as in modes 0 and 2.
            num = (power + den) / 2.0;
        } else if (expMode == 2) { // exponential
            if (Math.abs(expCoeff) < 1e-10) {
                den = num;
            } else {
                if (expCoeff >= 0.0) {
                    den = 1.0 - (Math.exp((1.0 - num) * expCoeff) - 1.0) / (Math.exp(expCoeff) - 1.0);
                } else {
                    den = (Math.exp(num * -expCoeff) - 1.0) / (Math.exp(-expCoeff) - 1.0);
                }
            }

            num = den;
        } else if (expMode == 3) { // rational
            // At num 0.5, coefficient 1 gives den 1.5 and 1 - 0.5 / 1.5 ≈ 0.667; coefficient -1
            // gives 0.5 / 1.5 ≈ 0.333.
            if (expCoeff >= 0.0) {
                den = expCoeff * num + 1.0;
                num = 1.0 - (1.0 - num) / den;
            } else {
                num = num / (1.0 - expCoeff * (1.0 - num));
            }
        }

        // A mode outside 0..3 leaves num unchanged, giving a linear output; the input's sign is
        // restored here.
        if (x2 < 0.0) {
            num = -num;
        }

        return (float)num;
    }

    /**
     * Builds the chart like plotCurves, but the curve comes from applyExpo with exponents decoded
     * from the picker indexes exactly as saveSettings decodes them.
     */
    final void plotExpCurve() {
        chart = (LineChart)findViewById(R.id.throttleCurveChart);

        if (chart.getData() != null) {
            chart.clearValues();
        }

        ArrayList<Entry> throttleLine = new ArrayList<>();
        ArrayList<Entry> throttleCurve = new ArrayList<>();

        for (int x = -100; x <= 100; x++) {
            float x_scale = (float)x / 100.0f;

            throttleLine.add(new Entry(x, x_scale * 100.0f));

            // Each sample reads the live pickers and spinner, so the chart shows edits before they
            // are saved.
            throttleCurve.add(new Entry(x, applyExpo(x_scale,
                    (expPicker.getValue() - 100) / 100.0f * 5.0f,
                    (expBrakePicker.getValue() - 100) / 100.0f * 5.0f,
                    expModeSpinner.getSelectedItemPosition()) * 100.0f));
        }

        linearDataSet = new LineDataSet(throttleLine, "Linear");
        linearDataSet.setDrawCircles(false);
        linearDataSet.setColor(Color.RED);
        linearDataSet.setLineWidth(0.75f);

        curveDataSet = new LineDataSet(throttleCurve, "Throttle Curve");
        curveDataSet.setDrawCircles(false);
        curveDataSet.setColor(Color.BLACK);
        curveDataSet.setLineWidth(1.5f);

        dataSets.add(linearDataSet); // add the datasets
        dataSets.add(curveDataSet); // add the datasets

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(5f);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextSize(5f);
        leftAxis.setTextColor(Color.BLACK);
        leftAxis.setAxisMaximum(100f);
        leftAxis.setAxisMinimum(-100f);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setTextSize(5f);
        rightAxis.setTextColor(Color.BLACK);
        rightAxis.setDrawGridLines(false);
        rightAxis.setAxisMaximum(100f);
        rightAxis.setAxisMinimum(-100f);

        Description description = new Description();
        description.setText("");
        chart.setDescription(description);

        // create a data object with the data sets
        lineData = new LineData(dataSets);
        lineData.setDrawValues(true);

        // set data
        chart.setData(lineData);
        chart.setScaleYEnabled(false);
        chart.setScaleXEnabled(false);
        chart.invalidate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up button goes through onBackPressed, so it saves settings the same way as the back
        // key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
