/*
 * Saves the CAN controller id chosen in a spinner. The selected item's text is parsed as an int
 * and written under the prefixed setting key.
 */
package bratavia.vescmonitor;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

class CanIdSelectedListener implements AdapterView.OnItemSelectedListener {

    final Settings settings;
    final SharedPreferences.Editor editor;

    CanIdSelectedListener(Settings settings, SharedPreferences.Editor editor){
        this.settings = settings;
        this.editor = editor;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Integer.parseInt requires each spinner item to be a plain whole number such as "3", or
        // it throws NumberFormatException. apply() saves the value in the background.
        editor.putInt(Utils.getSettingKey("CAN_CONTROLLERID"), Integer.parseInt(adapterView.getItemAtPosition(position).toString()));
        editor.apply();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
