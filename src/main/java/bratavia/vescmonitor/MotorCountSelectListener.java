/*
 * Spinner handler that writes the motor count through the shared editor as soon as an item is
 * chosen.
 */
package bratavia.vescmonitor;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

/**
 * Saves the chosen number of motors.
 */
class MotorCountSelectListener implements AdapterView.OnItemSelectedListener {

    final Settings settings;
    final SharedPreferences.Editor editor;

    MotorCountSelectListener(Settings settings, SharedPreferences.Editor editor){
        this.settings = settings;
        this.editor = editor;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // The item's numeric text is stored, not its position.
        editor.putInt(Utils.getSettingKey("NO_OF_MOTORS"), Integer.parseInt(adapterView.getItemAtPosition(position).toString()));
        // apply writes in the background; an item without numeric text would already have thrown
        // NumberFormatException from parseInt.
        editor.apply();
    }

    /**
     * Clearing the selection keeps the count already stored.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
