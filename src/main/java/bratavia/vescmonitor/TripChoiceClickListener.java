/*
 * Saves which trip the board info screen should show, based on the chosen dialog item. Then it
 * finishes the activity and starts it again with its own intent so the choice takes effect.
 */
package bratavia.vescmonitor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

class TripChoiceClickListener implements DialogInterface.OnClickListener {

    final BoardInfo info;

    TripChoiceClickListener(BoardInfo info){
        this.info = info;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        SharedPreferences.Editor editor = info.getSharedPreferences("VESC_SETTINGS", Context.MODE_PRIVATE).edit();
        // Items 0 to 2 store trips "1" to "3", and item 3 stores an empty id, which stands for all
        // trips.
        switch (i) {
            case 0:
                // commit writes at once, so the choice is saved before the activity restarts
                // below.
                editor.putString(Utils.getSettingKey("BI_TRIP_TO_SHOW"), "1").commit();
                break;
            case 1:
                editor.putString(Utils.getSettingKey("BI_TRIP_TO_SHOW"), "2").commit();
                break;
            case 2:
                editor.putString(Utils.getSettingKey("BI_TRIP_TO_SHOW"), "3").commit();
                break;
            case 3:
                editor.putString(Utils.getSettingKey("BI_TRIP_TO_SHOW"), "").commit();
                break;
            // Any other index writes nothing, but the activity is still restarted.
            default:
        }
        info.finish();
        info.startActivity(info.getIntent());
    }
}
