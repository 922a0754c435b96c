package bratavia.vescmonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows the current board's trip totals: distance in the board's unit, Wh drawn, Wh charged and
 * net Wh per distance. The totals of all trips are stored under Utils.getSettingKey("BI_TOTAL_KM"),
 * "BI_WH_DRAWN" and "BI_WH_CHARGED" (distance in km), those of trip 1 to 3 under the same names
 * followed by the trip number. "BI_TRIP_TO_SHOW" holds the trip shown ("" for all trips). Tapping
 * the trip line chooses another trip; a long press offers to reset the shown totals.
 */
public class BoardInfo extends Activity implements View.OnClickListener {

    String tripId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_board_info);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        tripId = getSharedPreferences("VESC_SETTINGS", Context.MODE_PRIVATE).getString(Utils.getSettingKey("BI_TRIP_TO_SHOW"), "");
        TextView trip = (TextView) findViewById(R.id.textViewTrip);
        trip.setText(tripId.equals("") ? getString(R.string.bi_all_trips) : getString(R.string.bi_trip, tripId));
        trip.setOnClickListener(this);
        findViewById(R.id.boardInfoLayout).setOnLongClickListener(new BoardInfoLongClickListener(this));
        showTotals();
    }

    private void showTotals() {
        SharedPreferences prefs = getSharedPreferences("VESC_SETTINGS", Context.MODE_PRIVATE);
        boolean miles = prefs.getInt(Utils.getSettingKey("DISTANCE_UNIT"), 0) == 1;
        float distance = prefs.getFloat(Utils.getSettingKey("BI_TOTAL_KM" + tripId), 0) / (miles ? 1.60934f : 1.0f);
        float whDrawn = prefs.getFloat(Utils.getSettingKey("BI_WH_DRAWN" + tripId), 0);
        float whCharged = prefs.getFloat(Utils.getSettingKey("BI_WH_CHARGED" + tripId), 0);
        String unit = getString(miles ? R.string.mi : R.string.km);

        ((TextView) findViewById(R.id.textViewTotalDistance)).setText(String.format(Locale.US, getString(R.string.bi_distance), distance, unit));
        ((TextView) findViewById(R.id.textViewWhDrawn)).setText(String.format(Locale.US, getString(R.string.bi_wh_drawn), whDrawn));
        ((TextView) findViewById(R.id.textViewWhCharged)).setText(String.format(Locale.US, getString(R.string.bi_wh_charged), whCharged));
        // Net energy per distance, as in the launcher's list; no distance yet shows 0.
        ((TextView) findViewById(R.id.textViewWhPerDistance)).setText(String.format(Locale.US, getString(R.string.bi_wh_per_distance),
                distance > 0 ? (whDrawn - whCharged) / distance : 0, unit));
    }

    /**
     * Sets the totals of one trip ("" = the totals of all trips) back to zero and shows the
     * result.
     */
    void resetTripTotals(String trip) {
        getSharedPreferences("VESC_SETTINGS", Context.MODE_PRIVATE).edit()
                .putFloat(Utils.getSettingKey("BI_TOTAL_KM" + trip), 0)
                .putFloat(Utils.getSettingKey("BI_WH_DRAWN" + trip), 0)
                .putFloat(Utils.getSettingKey("BI_WH_CHARGED" + trip), 0)
                .commit();
        showTotals();
    }

    void showResetDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.bi_reset_title)
                .setMessage(tripId.equals("") ? getString(R.string.bi_reset_all) : getString(R.string.bi_reset_trip, tripId))
                .setPositiveButton(android.R.string.ok, new BoardInfoDialogClickListener(this))
                .setNegativeButton(android.R.string.cancel, new BoardInfoNoopClickListener(this))
                .show();
    }

    /**
     * The trip line opens the trip chooser; TripChoiceClickListener stores the choice.
     */
    @Override
    public void onClick(View view) {
        new AlertDialog.Builder(this)
                .setItems(R.array.bi_trip_choices, new TripChoiceClickListener(this))
                .show();
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
