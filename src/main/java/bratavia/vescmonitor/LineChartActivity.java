/*
 * Loads a comma-separated log file whose path comes from the intent extra "FILENAMECHART" and
 * plots seven series from it (temperature, motor amps, battery amps, duty, speed, voltage, watts)
 * against elapsed seconds. onCreate calls loadSamples first, which fills samples; it then turns
 * each sample into chart entries and styles one LineDataSet per series. Each series' starting
 * visibility is read from the "VESC_SETTINGS" preferences. The line fields stay null when no row
 * parses, and showLineSelectionDialog checks for that before building its checkbox dialog from the
 * lines' current visibility. TimeAxisFormatter renders x values as minutes:seconds.
 */
package bratavia.vescmonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class LineChartActivity extends Activity {

	/**
	 * Assigned only when at least one sample was loaded.
	 */
	LineChart chart;
	private final String tempLabel = "Temp";
	private final String motorAmpsLabel = "Motor A";
	private final String batteryAmpsLabel = "Battery A";
	private final String speedLabel = "Speed";
	private final String dutyLabel = "Duty";
	private final String voltLabel = "Volt";
	private final String wattLabel = "Watt";
	/**
	 * Filled by loadSamples in file order; the first element's time becomes the chart's zero
	 * point.
	 */
	List<VescValues> samples = new ArrayList<VescValues>();
	ArrayList<ILineDataSet> dataSets = new ArrayList<>();
	/**
	 * These line fields stay null if onCreate found no samples.
	 */
	LineDataSet tempLine;
	LineDataSet motorAmpsLine;
	LineDataSet batteryAmpsLine;
	LineDataSet speedLine;
	LineDataSet dutyLine;
	LineDataSet voltLine;
	LineDataSet wattLine;
	LineData lineData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_line_chart);
		// getActionBar() returns null when the theme has no action bar; the empty catch lets the
		// activity open anyway.
		try {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
		}
		// If the extra is missing, filename is null, and new File(null) throws a
		// NullPointerException inside loadSamples' try. That exception is caught, so samples
		// simply stays empty.
		String filename = getIntent().getStringExtra("FILENAMECHART");
		SharedPreferences settings = getSharedPreferences("VESC_SETTINGS", MODE_PRIVATE);

		loadSamples(filename);

		ArrayList<Entry> tempValues = new ArrayList<>();
		ArrayList<Entry> motorAmpsValues = new ArrayList<>();
		ArrayList<Entry> batteryAmpsValues = new ArrayList<>();
		ArrayList<Entry> dutyValues = new ArrayList<>();
		ArrayList<Entry> speedValues = new ArrayList<>();
		ArrayList<Entry> voltValues = new ArrayList<>();
		ArrayList<Entry> wattValues = new ArrayList<>();
		long zeroTime;
		// With no samples the chart is never configured, and only the toast is shown.
		if (samples.size() == 0) {
			Toast.makeText(this, "File doesn't contain readable Vesc data", Toast.LENGTH_LONG).show();
		} else {
			zeroTime = samples.get(0).time.getTime();

			for (VescValues sample : samples) {
				// Converts to seconds since the first sample. For example, a sample 1500 ms after
				// the first gives x = 1.5.
				float timeInSeconds = (float) (sample.time.getTime() - zeroTime) / 1000;
				tempValues.add(new Entry(timeInSeconds, sample.temperature));
				motorAmpsValues.add(new Entry(timeInSeconds, sample.motorAmps));
				batteryAmpsValues.add(new Entry(timeInSeconds, sample.batteryAmps));
				dutyValues.add(new Entry(timeInSeconds, sample.duty));
				speedValues.add(new Entry(timeInSeconds, sample.speed));
				voltValues.add(new Entry(timeInSeconds, sample.voltage));
				wattValues.add(new Entry(timeInSeconds, sample.watts));
			}


			tempLine = new LineDataSet(tempValues, tempLabel);
			tempLine.setDrawCircles(false);
			tempLine.setColor(Color.BLUE);
			tempLine.setLineWidth(1.5f);
			// Each series has its own preference key, and the default of true shows every line on
			// first use.
			tempLine.setVisible(settings.getBoolean("LINE_CHART_TEMP_ACTIVATED", true));
			motorAmpsLine = new LineDataSet(motorAmpsValues, motorAmpsLabel);
			motorAmpsLine.setDrawCircles(false);
			motorAmpsLine.setColor(Color.BLACK);
			motorAmpsLine.setLineWidth(1.5f);
			motorAmpsLine.setVisible(settings.getBoolean("LINE_CHART_MOTOR_AMPS_ACTIVATED", true));
			batteryAmpsLine = new LineDataSet(batteryAmpsValues, batteryAmpsLabel);
			batteryAmpsLine.setDrawCircles(false);
			batteryAmpsLine.setColor(Color.RED);
			batteryAmpsLine.setLineWidth(1.5f);
			batteryAmpsLine.setVisible(settings.getBoolean("LINE_CHART_BATTERY_AMPS_ACTIVATED", true));
			dutyLine = new LineDataSet(dutyValues, dutyLabel);
			dutyLine.setDrawCircles(false);
			dutyLine.setColor(Color.argb(255, 153, 77, 0));
			dutyLine.setLineWidth(1.5f);
			dutyLine.setVisible(settings.getBoolean("LINE_CHART_DUTY_ACTIVATED", true));
			speedLine = new LineDataSet(speedValues, speedLabel);
			speedLine.setDrawCircles(false);
			speedLine.setColor(Color.argb(255, 0, 205, 0));
			speedLine.setLineWidth(1.5f);
			speedLine.setVisible(settings.getBoolean("LINE_CHART_SPEED_ACTIVATED", true));
			voltLine = new LineDataSet(voltValues, voltLabel);
			voltLine.setDrawCircles(false);
			voltLine.setColor(Color.argb(255, 255, 193, 37));
			voltLine.setLineWidth(1.5f);
			voltLine.setVisible(settings.getBoolean("LINE_CHART_VOLT_ACTIVATED", true));
			wattLine = new LineDataSet(wattValues, wattLabel);
			wattLine.setDrawCircles(false);
			wattLine.setColor(Color.MAGENTA);
			wattLine.setLineWidth(1.5f);
			// Watts goes on the right axis so its scale does not squeeze the other series on the
			// left axis.
			wattLine.setAxisDependency(YAxis.AxisDependency.RIGHT);
			wattLine.setVisible(settings.getBoolean("LINE_CHART_WATT_ACTIVATED", true));


			dataSets.add(tempLine); // add the data sets
			dataSets.add(motorAmpsLine); // add the data sets
			dataSets.add(batteryAmpsLine); // add the data sets
			dataSets.add(dutyLine); // add the data sets
			dataSets.add(speedLine); // add the data sets
			dataSets.add(voltLine); // add the data sets
			dataSets.add(wattLine); // add the data sets

			// create a chart definition with the data sets
			chart = (LineChart) findViewById(R.id.lineChart);
			XAxis xAxis = chart.getXAxis();
			xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
			xAxis.setTextSize(5.0f);
			xAxis.setTextColor(Color.BLACK);
			xAxis.setDrawAxisLine(true);
			xAxis.setDrawGridLines(false);
			xAxis.setValueFormatter(new TimeAxisFormatter());
			ComponentBase leftAxis = chart.getAxisLeft();
			leftAxis.setTextSize(5f);
			leftAxis.setTextColor(Color.BLACK);
			YAxis rightAxis = chart.getAxisRight();
			rightAxis.setTextSize(5f);
			rightAxis.setTextColor(Color.MAGENTA);
			rightAxis.setDrawGridLines(false);
			// The watt line is the only series on the right axis, so that axis is shown only while
			// the watt line is visible.
			if (wattLine.isVisible()) {
				chart.getAxisRight().setEnabled(true);
			} else {
				chart.getAxisRight().setEnabled(false);
			}
			Description desc = new Description();
			desc.setText("");
			chart.setDescription(desc);
			lineData = new LineData(dataSets);
			lineData.setDrawValues(true);
			chart.setData(lineData);
			// At most 120 seconds are shown at once, and the user scrolls horizontally for the
			// rest. Y scaling is off, so pinch zoom affects only time.
			chart.setVisibleXRangeMaximum(120);
			chart.setVisibleXRangeMinimum(1);
			chart.setScaleYEnabled(false);
			chart.invalidate(); // refresh
		}
	}

	/**
	 * Treats the first line as a header and splits every later line on commas. A row with too few
	 * columns, a bad number or an unparseable time is logged and skipped, so one malformed row
	 * does not stop the rest from loading.
	 */
	private void loadSamples(String filename) {
		BufferedReader bufferedReader = null;
		FileInputStream inputStream = null;
		try {
			File file = new File(filename);
			inputStream = new FileInputStream(file);
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			//skip header
			bufferedReader.readLine();
			//load samples line by line
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				String[] strings = line.split(",");
				try {
					VescValues vescValues = new VescValues();
					// Column order: 0 time, 1 temperature, 2 motor amps, 3 battery amps, 4 duty, 5
					// speed, 6 voltage.
					vescValues.time = Utils.dateFormat.parse(strings[0]);
					vescValues.temperature = Float.parseFloat(strings[1]);
					vescValues.motorAmps = Float.parseFloat(strings[2]);
					vescValues.batteryAmps = Float.parseFloat(strings[3]);
					vescValues.duty = Float.parseFloat(strings[4]);
					vescValues.speed = Float.parseFloat(strings[5]);
					vescValues.voltage = Float.parseFloat(strings[6]);
					// Watts is read from column index 12; columns 7 through 11 are not read.
					vescValues.watts = Float.parseFloat(strings[12]);
					samples.add(vescValues);
				} catch (Exception ignored) {
					ignored.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.linechart_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home returns true straight away. The setup item opens the dialog and then falls through
		// to the superclass call.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.menu_lineChartSetup:
				showLineSelectionDialog();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	public class TimeAxisFormatter implements IAxisValueFormatter {

		@Override
		public String getFormattedValue(float value, AxisBase axis) {
			// Truncates to whole seconds and splits off minutes. For example, 125.7 gives 125,
			// then m = 2 and seconds = 5, which formats as "2:05".
			int seconds = (int) value;
			int m = seconds / 60;
			seconds -= m * 60;

			return String
					.valueOf(m)
					.concat(":")
					.concat(
							seconds < 10
									? "0" + String.valueOf(seconds)
									: String.valueOf(seconds));
		}
	}

	/**
	 * Builds a multi-choice dialog with one checkbox per line, each starting from that line's
	 * current visibility. The same checkedItems and itemsChar arrays go to both the choice list
	 * and the OK listener, so the listener sees the boxes as toggled when OK is pressed.
	 */
	private void showLineSelectionDialog() {
		// A file with no readable rows has no lines to choose from.
		if (tempLine == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Which lines should be shown");
		// A LinkedHashMap keeps insertion order, so itemsChar[i] and checkedItems[i] always
		// describe the same line.
		LinkedHashMap<String, Boolean> values = new LinkedHashMap<>();
		values.put(tempLabel, tempLine.isVisible());
		values.put(motorAmpsLabel, motorAmpsLine.isVisible());
		values.put(batteryAmpsLabel, batteryAmpsLine.isVisible());
		values.put(dutyLabel, dutyLine.isVisible());
		values.put(speedLabel, speedLine.isVisible());
		values.put(voltLabel, voltLine.isVisible());
		values.put(wattLabel, wattLine.isVisible());
		CharSequence[] itemsChar = new CharSequence[values.keySet().size()];
		boolean[] checkedItems = new boolean[values.values().size()];
		values.keySet().toArray(itemsChar);
		int i = 0;
		for (Boolean bool : values.values()) {
			checkedItems[i] = bool;
			i += 1;
		}

		builder.setMultiChoiceItems(itemsChar, checkedItems, new ChartChoiceLogger(this))
				.setPositiveButton(android.R.string.ok, new ChartSeriesSelectListener(this, checkedItems, itemsChar))
				.setCancelable(true)
				.create()
				.show();
	}
}
