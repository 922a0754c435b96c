/*
 * Saves the chosen distance unit as the spinner's position index, so the order of the spinner
 * entries decides what number is stored.
 */
package bratavia.vescmonitor;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

class DistanceUnitSelectedListener implements AdapterView.OnItemSelectedListener {

    final DriveGearSetup setup;
    final SharedPreferences.Editor editor;

    DistanceUnitSelectedListener(DriveGearSetup setup, SharedPreferences.Editor editor){
        this.setup = setup;
        this.editor = editor;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // ModeListAdapter reads this value and shows mi/h titles only for 1, and km/h for any
        // other value.
        editor.putInt(Utils.getSettingKey("DISTANCE_UNIT"), position);
        editor.apply();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
